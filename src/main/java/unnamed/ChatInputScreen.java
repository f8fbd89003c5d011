package unnamed;

import chat.ChatMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ChatInputScreen extends DialogScreen {

	public static Image tileImage = null;
	public static Image tileBuffer = null;
	public static int tileHeight = 0;
	private int scrollOffset = 0;
	private int originX;
	private int originY;
	private int areaWidth;
	private int areaHeight;
	private TextArea messageText = null;
	private Button abortButton = null;

	public ChatInputScreen(MIDlet midlet) {
		super(midlet);
		mode = 1;
		mainPanel.scrollBar.disable();
		mainPanel.setHeight(getHeight());
		originX = 2;
		// The strip is 12 px high and centred vertically in the panel.
		originY = (mainPanel.getHeight() / 2) - 6;
		areaWidth = mainPanel.getWidth() - 4;
		areaHeight = 12;

		messageText = new TextArea(2, 10, mainPanel.getWidth() - 4, 50);
		messageText.replaceText(Messages.get(53));
		messageText.applyLayout();
		int sendWidth = DialogScreen.defaultStyle.getWidth(Messages.get(22)) + 5;
		// The button is centred and sits titleHeight + 5 above the panel bottom. Its id 10 is the
		// one onKeyAction handles.
		abortButton = new Button((mainPanel.getWidth() - sendWidth) / 2, mainPanel.getY() + mainPanel.getHeight() - Utils.titleHeight - 5, sendWidth, Utils.titleHeight, Messages.get(22), 10);
		setMenu(messageText);
		setMenu(abortButton);
	}

	/**
	 * Paints the screen and the tiled strip in the middle of the panel
	 */
	public final void paintContent(Graphics g) {
		g.setColor(0xffffff);
		super.paintContent(g);
		g.setClip(originX, originY, areaWidth, areaHeight);
		// Drawing begins scrollOffset pixels left of the strip so the tiles appear to move, and
		// the clip hides the overflow.
		int x = originX - scrollOffset;
		g.setColor(0);
		for (; x <= originX + areaWidth; x += tileImage.getWidth()) {
			for (int y = originY + 2; y < originY + areaHeight; y += tileImage.getHeight()) {
				g.drawImage(tileImage, x, y, 20);
			}
		}
		g.setColor(15526360);
		g.drawRect(originX + 1, originY + 1, areaWidth - 2, areaHeight - 2);
		g.setColor(12171177);
		g.drawRect(originX, originY, areaWidth, areaHeight);
	}

	/**
	 * Moves the tiled strip while this screen is shown.
	 */
	public final void tick() {
		if (Utils.mainScreen.currentScreen != this) {
			return;
		}
		super.tick();
		// The offset runs 30, 28, ..., 0 and then returns to 30, which is 16 ticks per cycle.
		if (scrollOffset > 0) {
			scrollOffset -= 2;
		} else {
			scrollOffset = 30;
		}
	}

	public final void setText(String str) {
		messageText.replaceText(str);
	}

	public final void setInputText(String str) {
		messageText.replaceText(str);
	}

	/**
	 * Enables the send button and focuses it.
	 */
	public final void layoutInput() {
		abortButton.enable();
		mainPanel.selectChild(abortButton);
	}

	/**
	 * Disables the send button and clears the focus.
	 */
	public final void scrollForward() {
		abortButton.disable();
		mainPanel.selectChild(null);
	}

	/**
	 * Handles the action of the control with the given id
	 * @param key the control id
	 * @param down unused
	 */
	public final void onKeyAction(int key, boolean down){
		if (key == 10) {
			// Disabling the button first means later keys are ignored until layoutInput enables it
			// again.
			abortButton.disable();
			ChatMidlet.loginScreen.cancelSession();
		}
	}

	/**
	 * Called when user presses a button
	 * @param key the virtual key code
	 */
	public final void onSoftKey(int key) {
		// While sending, no key reaches the panel.
		if (abortButton.isEnabled()) {
			super.onSoftKey(key);
		}
	}


	public final void requestRepaint() {
		super.requestRepaint();
	}

	/**
	 * Loads the tile image and builds a strip of five copies of it.
	 */
	public static final void loadTiles() {
		tileImage = Utils.loadImage("/img/p.png");
		// This must run before any ScrollBar or ChatInputScreen paints, since both read these
		// statics.
		tileHeight = tileImage.getHeight() * 5;
		tileBuffer = Image.createImage(tileImage.getWidth(), tileHeight);
		Graphics g = tileBuffer.getGraphics();
		for (int x = 0; x < 5; x++) {
			g.drawImage(tileImage, 0, x * tileImage.getHeight(), 20);
		}
	}
}
