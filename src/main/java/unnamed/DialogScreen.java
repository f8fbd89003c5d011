/*
 * Runs a canvas that stacks modal surfaces over a scrolling main list: an overlay menu, a text
 * input dialog with Ok and Cancel buttons, and a message panel, plus optional top and bottom bars
 * and a timed toast. onKeyPressed sends keys to the input dialog and then the message panel, while
 * onSoftKey opens or closes the overlay and otherwise sends keys to the overlay or the main panel.
 * Opening the input dialog or message panel pauses the canvas and stores the main panel's focused
 * child in previousMenu, and closing them resumes the canvas and selects that child again. A
 * panel's enabled state, or overlay.dirty for the overlay, is what marks it as open. paintContent
 * draws the layers in a fixed order, and results reach subclasses through empty hooks such as
 * onKeyAction, onDismissed, onPopupClosed and onUpdate.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/*==============================================================
	DialogScreen
	--------------------------------------------------------------
	Canvas with a main panel, an input dialog, a message panel,
	an overlay menu, top and bottom bars and a toast.
	Received key presses are passed to the open dialog,
	the overlay or the main panel.
==============================================================*/
public class DialogScreen extends CanvasController {
	//--------------------------------------------------------------
	// Main panel
	//--------------------------------------------------------------
	public ListScreen mainPanel;
	/**
	 * Holds one level of panel history for setActivePanel and restorePanel, so a second
	 * setActivePanel call without a restore loses the first saved panel.
	 */
	private ListScreen previousPanel = null;
	/**
	 * Scroll offset read when the overlay opens or closes, and written back to the main panel at
	 * the end of that call.
	 */
	private int scrollPos = 0;
	
	//--------------------------------------------------------------
	// Controls
	//--------------------------------------------------------------
	public boolean dismissible = false;
	/**
	 * Set by showChooser and cleared by showMessage, and read on the star key to choose between
	 * opening the chooser and dismissing.
	 */
	private boolean formShown = false;

	//--------------------------------------------------------------
	// Labels
	//--------------------------------------------------------------
	private boolean bottomBarVisible = false;
	/**
	 * Also gates getTopBarHeight, which returns 0 while this flag is false.
	 */
	private boolean topBarVisible = false;
	private String leftLabel = "";
	private String rightLabel = "";
	private String centerLabel = "";
	private String title = "";
	private int titleColor = 0;

	//--------------------------------------------------------------
	// Input
	//--------------------------------------------------------------
	private ListScreen inputPanel;
	private ImageView dialogImage;
	private ListScreen activePanel;
	private TextArea inputField;
	private Button okButton, cancelButton;
	/**
	 * Passed back unchanged to onKeyAction when the dialog is confirmed or cancelled, so callers
	 * can tell several dialogs apart.
	 */
	private int inputId = -1;

	//--------------------------------------------------------------
	// Menu
	//--------------------------------------------------------------
	public Control previousMenu = null;
	protected MIDlet midlet;
	/**
	 * Static, so the first instance builds both bar images at its own canvas size and every later
	 * instance reuses them.
	 */
	private static Image topBarImage = null, bottomBarImage = null;
	
	//--------------------------------------------------------------
	// Toast
	//--------------------------------------------------------------
	public int toastTimer = 0;
	public String toastText = "";
	
	//--------------------------------------------------------------
	// Styles
	//--------------------------------------------------------------
	public static TextFont defaultStyle = Painter.fontNormal;
	public static TextFont titleStyle = Painter.fontBold;
	public static TextFont toastStyle = Painter.fontItalic;

	//--------------------------------------------------------------
	// Overlay
	//--------------------------------------------------------------
	public Menu overlay = null;

	// shared painter
	public static Painter painter = null;

	/**
	 ** Constructor
	 * 
	 * @param midlet Midlet instance.
	 */
	public DialogScreen(MIDlet midlet) {
		// Canvas size is read once here and used for the initial panel geometry, and
		// centerMessagePanel and layoutPanels can change it later.
		int canvasWidth = getCanvasWidth();
		int canvasHeight = getCanvasHeight();

		// Line height of the default font, used as the base height for both buttons (thickness +
		// 2).
		int thickness = defaultStyle.getHeight();
		if (topBarImage == null) {
			// getTopBarHeight returns 0 while the flag is false, and Image.createImage rejects a
			// zero height, so the flag is raised only while the image is created and then cleared
			// again.
			topBarVisible = true;
			Graphics graphics;
			// The images span getCanvasWidth() + 1 pixels across, the same horizontal extent this
			// class uses for all x placement.
			topBarImage = Image.createImage(getCanvasWidth() + 1, getTopBarHeight());
			graphics = topBarImage.getGraphics();
			graphics.setColor(0xebe8d5);
			graphics.fillRect(0, 0, topBarImage.getWidth(), topBarImage.getHeight());
			topBarVisible = false;
			// create bottombar
			bottomBarImage = Image.createImage(getCanvasWidth() + 1, Utils.titleHeight * 5 / 6);
			Graphics bottomGraphics = bottomBarImage.getGraphics();
			// top bar
			graphics.setClip(3, 3, getCanvasWidth() - 6, getCanvasHeight() - 6);
			Painter.fillTiled(graphics, 3, 3, getCanvasWidth() - 6, topBarImage.getHeight() - 6);
			graphics.setClip(0, 0, getCanvasWidth(), getCanvasHeight());
			Painter.fillTiled(bottomGraphics, 0, 7, getCanvasWidth() + 1, Utils.titleHeight - 3);
			// top bar edge tiles, each one rotated by 90 degrees from the previous
			Image tile = Utils.loadImage("/img/b.png");
			// Each edge tile is the previous one turned 90 degrees, giving the right, bottom and
			// left edges from a single top-edge tile.
			Image rightEdgeTile = Utils.transformImage(tile, 0, 0, tile.getWidth(), tile.getHeight(), Sprite.TRANS_ROT90);
			Image bottomEdgeTile = Utils.transformImage(rightEdgeTile, 0, 0, rightEdgeTile.getWidth(), rightEdgeTile.getHeight(), Sprite.TRANS_ROT90);
			Image leftEdgeTile = Utils.transformImage(bottomEdgeTile, 0, 0, bottomEdgeTile.getWidth(), bottomEdgeTile.getHeight(), Sprite.TRANS_ROT90);
			// Repeats the tile across the full width along the top bar's upper and lower edges,
			// and also along the top of the bottom bar.
			for (int x = 0; x < topBarImage.getWidth(); x += tile.getWidth()) {
				graphics.drawImage(tile, x, 2, Graphics.TOP | Graphics.LEFT);
				bottomGraphics.drawImage(tile, x, 0, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(bottomEdgeTile, x, topBarImage.getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
			}
			// The left and right edges are tiled down the top bar's height, 2 pixels in from each
			// side.
			for (int y = 0; y < topBarImage.getHeight(); y += leftEdgeTile.getHeight()) {
				graphics.drawImage(leftEdgeTile, 2, y, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(rightEdgeTile, getCanvasWidth() - 2, y, Graphics.TOP | Graphics.RIGHT);
			}
			// top bar corner overlays
			Image topLeftCorner = Utils.loadImage("/img/tlc.png");
			// Each corner is the previous one turned 90 degrees, and they are drawn last so they
			// cover where the edge tiles meet.
			Image topRightCorner = Utils.transformImage(topLeftCorner, 0, 0, topLeftCorner.getWidth(), topLeftCorner.getHeight(), Sprite.TRANS_ROT90);
			Image bottomRightCorner = Utils.transformImage(topRightCorner, 0, 0, topRightCorner.getWidth(), topRightCorner.getHeight(), Sprite.TRANS_ROT90);
			Image bottomLeftCorner = Utils.transformImage(bottomRightCorner, 0, 0, bottomRightCorner.getWidth(), bottomRightCorner.getHeight(), Sprite.TRANS_ROT90);
			graphics.drawImage(topLeftCorner, 0, 0, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(topRightCorner, getCanvasWidth(), 0, Graphics.TOP | Graphics.RIGHT);
			graphics.drawImage(bottomLeftCorner, 0, topBarImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawImage(bottomRightCorner, getCanvasWidth(), topBarImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
			// collect garbage
			System.gc();
		}

		this.midlet = midlet;
		// This starting height is replaced by layoutPanels once the bars are set up.
		mainPanel = new ListScreen(0, 0, canvasWidth, canvasHeight - CanvasController.baseSize - 5);
		mainPanel.showBackground = true;
		overlay = new Menu();
		overlay.owner = this;
		
		//--------------------------------------------------------------
		// Create painter widgets
		//--------------------------------------------------------------
		int x = (mainPanel.getWidth() - mainPanel.scrollBar.getWidth() - (canvasWidth - 20)) / 2 - 1;
		// Starts at a height of 70 centred vertically, and layoutInput later resizes it to fit the
		// text.
		inputPanel = new ListScreen(x, (canvasHeight - 70) / 2, canvasWidth - 20, 70);
		inputPanel.setBgColor(0xeae7d6);
		// Message panel centred on the canvas with the same geometry that centerMessagePanel
		// restores.
		activePanel = new ListScreen((canvasWidth / 2) - (Utils.minSize / 2), (canvasHeight / 2) - (Utils.defaultSize / 2), Utils.minSize, Utils.defaultSize);

		//--------------------------------------------------------------
		// Configure the panels
		//--------------------------------------------------------------
		mainPanel.setHost(this);
		inputPanel.setHost(this);
		// Text area inset 5 pixels, leaving 30 pixels below it for the button row and margins.
		inputField = new TextArea(5, 5, inputPanel.getWidth() - 10, inputPanel.getHeight() - 30);
		inputPanel.addChild(inputField);

		// Icons are loaded on first use, and the dialog image view takes its size from firstIcon,
		// so firstIcon must be non-null after loadIcons.
		if (Messages.firstIcon == null) {
			Messages.loadIcons();
		}

		dialogImage = new ImageView(0, 0, Messages.firstIcon.getWidth(), Messages.firstIcon.getHeight());
		inputPanel.addChild(dialogImage);
		// layout
		int buttonWidth = Button.font.stringWidth("Ok");
		if (Button.font.stringWidth("Cancel") > buttonWidth) {
			buttonWidth = Button.font.stringWidth("Cancel");
		}
		buttonWidth += 20;
		
		//--------------------------------------------------------------
		// Press buttons
		//--------------------------------------------------------------
		okButton = new Button(5, inputPanel.getHeight() - 5 - (thickness + 2), buttonWidth, thickness + 2, "Ok", 0);
		inputPanel.addChild(okButton);
		cancelButton = new Button(inputPanel.getWidth() - buttonWidth - 5, inputPanel.getHeight() - 5 - (thickness + 2), buttonWidth, thickness + 2, "Cancel", 0);
		inputPanel.addChild(cancelButton);
		// Both popups start disabled, which isInputOpen, isMessageOpen and paintContent read as
		// closed.
		inputPanel.disable();
		inputPanel.scrollBar.disable();
		inputPanel.showBorder = true;
		activePanel.setBgColor(0xffff80);
		activePanel.disable();
		activePanel.scrollBar.disable();
		activePanel.showBorder = true;
	}
	/**
	 * Restores the geometry that the constructor gave the message panel.
	 */
	public final void centerMessagePanel() {
		activePanel.setX(getCanvasWidth() / 2 - (Utils.minSize / 2));
		activePanel.setY(getCanvasHeight() / 2 - (Utils.defaultSize / 2));
		activePanel.setWidth(Utils.minSize);
		activePanel.setHeight(Utils.defaultSize);
	}
	public final void setActiveBounds(int x, int y, int width, int height) {
		activePanel.setX(x);
		activePanel.setY(y);
		activePanel.setWidth(width);
		activePanel.setHeight(height);
	}
	public final int getPanelX() {
		return activePanel.x;
	}
	public final int getPanelY() {
		return activePanel.y;
	}
	public void onDismissed() {
	}
	public void onVisibilityChanged(boolean focused) {
		// Refreshes the main panel's scroll bar whenever visibility changes.
		mainPanel.scrollBar.updateThumb();
	}
	public void openOverlay() {
		// The offset is saved before the early return, so calling this while the overlay is
		// already open still records it.
		scrollPos = mainPanel.scrollY;
		if (overlay.dirty) {
			return;
		}
		overlay.selectedIndex = 0;
		// Needs at least one entry in overlay.checked, otherwise elementAt(0) throws; onSoftKey
		// opens the overlay only when overlay.count > 0. If the first entry's flag is false, the
		// selection is moved off it.
		if (!((Boolean) overlay.checked.elementAt(0)).booleanValue()) {
			overlay.moveSelection(true);
		}
		overlay.dirty = true;
		// Remembers the focused child so closeOverlay can select it again.
		previousMenu = mainPanel.activeChild;
		if (previousMenu != null) {
			previousMenu.submit();
		}
		refreshScreen();
		mainPanel.onEnter();
		// Writes back the offset read at entry, undoing any scrolling done by the calls above.
		mainPanel.setScrollY(scrollPos);
	}
	public final void showTopBar() {
		topBarVisible = true;
	}
	public final void showBottomBar() {
		bottomBarVisible = true;
	}
	public final void setRightLabel(String p) {
		rightLabel = p;
	}
	public final void setLeftLabel(String p) {
		leftLabel = p;
	}
	public final void setTitle(String p) {
		title = p;
	}
	public final void setTitleColor(int p) {
		titleColor = p;
	}
	public final void setCenterLabel(String p) {
		centerLabel = p;
	}
	public final void clearLabels() {
		leftLabel = rightLabel = centerLabel = "";
	}
	public void closeOverlay() {
		// Mirrors openOverlay: does nothing unless the overlay is open, then resumes the main
		// panel and selects the remembered child again.
		scrollPos = mainPanel.scrollY;
		if (!overlay.dirty) {
			return;
		}
		overlay.dirty = false;
		mainPanel.resume();
		refreshScreen();
		if (previousMenu != null) {
			mainPanel.selectChild(previousMenu);
		}
		mainPanel.setScrollY(scrollPos);
	}
	public final boolean isOverlayOpen() {
		return overlay.dirty;
	}
	/**
	 * Only runs the onUpdate hook, which is empty here.
	 */
	public void refreshScreen() {
		onUpdate();
	}
	public final boolean isInputOpen() {
		return inputPanel.isEnabled();
	}
	public final int getCanvasWidth() {
		return super.getCanvasWidth();
	}
	public final int getCanvasHeight() {
		return super.getCanvasHeight();
	}
	public final void setMenu(Control p) {
		mainPanel.addChild(p);
		// Adds the control to the main panel and requests a repaint.
		repaintPending = true;
	}
	public final void showToast(String p) {
		// Adds the text to the main panel content; toastText and toastTimer are not touched here.
		mainPanel.addText(p);
		repaintPending = true;
	}
	public void tick() {
		// Called once per tick; the toast countdown below also moves from 0 to -1, after which
		// neither branch changes it.
		mainPanel.onBlur();
		if (toastTimer > 0) {
			--toastTimer;
		} else if (toastTimer == 0) {
			--toastTimer;
		}
	}
	public final void setActivePanel(ListScreen p) {
		// Swaps in p, sets this canvas as its host, and keeps the old panel for restorePanel.
		previousPanel = activePanel;
		activePanel = p;
		p.host = this;
	}
	public final void restorePanel() {
		// Does nothing when there is no saved panel, so repeated calls are harmless.
		if (previousPanel != null) {
			activePanel = previousPanel;
			previousPanel = null;
		}
	}
	//--------------------------------------------------------------
	/**
	 ** Additional content paint hook, called after the main panel is painted.
	 * 
	 * @param graphics Graphics context.
	 */
	public void paintContent2(Graphics graphics) {
	}
	//--------------------------------------------------------------

	public void paintContent(Graphics graphics) {
		// Translating by (0, 0) leaves the origin unchanged.
		graphics.translate(0, 0);

		//--------------------------------------------------------------
		// Paint panels
		//--------------------------------------------------------------
		painter.setGraphics(graphics);
		Painter.resetStyle();
		graphics.setColor(0xffffff);
		mainPanel.paint(painter);
		paintContent2(graphics);
		if (overlay.dirty) {
			// The clip is reset to the full canvas before the overlay, since the panel painting
			// above may have left a narrower one.
			graphics.setClip(0, 0, getCanvasWidth(), getCanvasHeight());
			overlay.paint(graphics, this);
		}
		if (inputPanel.isEnabled()) {
			inputPanel.paint(painter);
		}
		if (activePanel.isEnabled()) {
			activePanel.paint(painter);
		}

		//--------------------------------------------------------------
		// Paint bottom bar
		//--------------------------------------------------------------
		if (bottomBarVisible) {
			painter.setStyle(0);
			graphics.setClip(0, 0, getCanvasWidth(), getCanvasHeight());
			// The image is anchored at the bottom-left corner so it ends at the canvas edge, and
			// the three labels sit 1 pixel above that edge.
			graphics.drawImage(bottomBarImage, 0, getCanvasHeight(), Graphics.BOTTOM | Graphics.LEFT);
			painter.setStyle(2);
			Painter.drawShadowed(graphics, leftLabel, 1, getCanvasHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
			Painter.drawShadowed(graphics, rightLabel, getCanvasWidth() - 1, getCanvasHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
			Painter.drawShadowed(graphics, centerLabel, getCanvasWidth() / 2, getCanvasHeight() - 1, Graphics.BOTTOM | Graphics.HCENTER);
		}

		//--------------------------------------------------------------
		// Paint top bar
		//--------------------------------------------------------------
		if (topBarVisible) {
			// The clip is one pixel wider and taller than the canvas to match the bar image's
			// width of getCanvasWidth() + 1.
			graphics.setClip(0, 0, getCanvasWidth() + 1, getCanvasHeight() + 1);
			painter.setStyle(1);
			graphics.drawImage(topBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(titleColor);
			painter.setStyle(2);
			// The bottom of the title is drawn at half the bar height plus half the font height,
			// which centres the text vertically; for a bar height of 32 and a font height of 14,
			// the text spans 9 to 23.
			Painter.drawShadowed(graphics, title, getCanvasWidth() / 2, getTopBarHeight() / 2 + titleStyle.font.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER, titleColor, 0xffffff);
		}

		//--------------------------------------------------------------
		// Toast
		//--------------------------------------------------------------
		if (toastTimer > 0) {
			// The box is the text width plus 10 and centred horizontally; for text 80 wide on a
			// 240-wide canvas, x = (240 - 90) / 2 = 75.
			int width = toastStyle.getWidth(toastText) + 10;
			graphics.setColor(0xeeeeee);
			graphics.fillRoundRect((getCanvasWidth() - width) / 2, 1, width, toastStyle.getHeight() + 2, 6, 6);
			graphics.setColor(0x000000);
			graphics.drawRoundRect((getCanvasWidth() - width) / 2, 1, width, toastStyle.getHeight() + 2, 6, 6);
			graphics.drawString(toastText, (getCanvasWidth() - toastStyle.getWidth(toastText)) / 2, 2, Graphics.TOP | Graphics.LEFT);
		}
	}
	private void layoutInput() {
		// The dialog height follows the text area plus 30 for the buttons, and the dialog is then
		// centred vertically again.
		inputPanel.setHeight(inputField.getHeight() + 30);
		inputPanel.setY((getCanvasHeight() - inputPanel.getHeight()) / 2);
		okButton.setY(inputPanel.getHeight() - okButton.getHeight() - 5);
		cancelButton.setY(inputPanel.getHeight() - cancelButton.getHeight() - 5);
		// If the two buttons plus 10 pixels do not fit, each gets half of the width minus 10; for
		// a width of 100 and two buttons 50 wide, 110 >= 100 gives 45 each, and Cancel moves to x
		// = 50.
		int size = okButton.getWidth() + cancelButton.getWidth() + 10;
		if (size >= inputPanel.getWidth()) {
			size = (inputPanel.getWidth() - 10) / 2;
			okButton.setWidth(size);
			cancelButton.setWidth(size);
			cancelButton.setX(inputPanel.getWidth() - 5 - size);
		}
		dialogImage.setX(5);
		// Centres the icon vertically in the area above the buttons, less 10 pixels of margin.
		dialogImage.setY((okButton.getY() - 10 - dialogImage.getHeight()) / 2 + 5);
		inputField.setX(dialogImage.getRight() + 5);
		// Subtracts 15 pixels: 5 for the left margin, 5 for the gap after the icon and 5 for the
		// right margin.
		inputField.setWidth(inputPanel.getWidth() - 15 - dialogImage.getWidth());
	}

	/**
	 ** Popup a field for inputting text.
	 * 
	 * @param message Message to show.
	 * @param inputId ID for our caller to recognize us.
	 */
	public final void showInput(String message, int inputId) {
		// Closing the overlay first keeps it and the dialog from being open together. Cancel is
		// re-enabled even when the method returns early below.
		closeOverlay();
		cancelButton.enable();
		if (inputPanel.isEnabled()) {
			return;
		}
		dialogImage.image = Messages.secondIcon;
		// Runs once before the text is set and once after, so the second pass sizes the dialog to
		// the height of the new text.
		layoutInput();
		inputField.replaceText(message);
		inputField.applyLayout();
		layoutInput();
		this.inputId = inputId;
		// The pause is undone by resumeCanvas in scrollForward or cancelInput.
		pauseCanvas();
		inputPanel.enable();
		previousMenu = mainPanel.activeChild;
		// Clears the main panel's active child before selecting the dialog; the previous value is
		// kept in previousMenu.
		mainPanel.activeChild = null;
		mainPanel.selectChild(inputPanel);
		inputPanel.focusBottommost();
		mainPanel.onEnter();
	}

	/**
	 ** Popup a field for editing a text.
	 * 
	 * @param message Message to show.
	 * @param inputId ID for our caller to recognize us.
	 */
	public final void showEditor(String message, int inputId) {
		// Unlike showInput, the icon, text and layout are applied before the open check, so
		// calling this while the dialog is open replaces its text and icon but keeps the old
		// inputId.
		dialogImage.image = Messages.firstIcon;
		layoutInput();
		inputField.replaceText(message);
		inputField.applyLayout();
		layoutInput();
		closeOverlay();
		// Cancel is disabled, so this dialog is normally closed through Ok.
		cancelButton.disable();
		if (inputPanel.isEnabled()) {
			return;
		}
		inputField.replaceText(message);
		this.inputId = inputId;
		pauseCanvas();
		inputPanel.enable();
		previousMenu = mainPanel.activeChild;
		mainPanel.activeChild = null;
		mainPanel.selectChild(inputPanel);
		inputPanel.focusBottommost();
		mainPanel.onEnter();
	}

	/**
	 ** Called when the input popup is closed.
	 * 
	 * @param key ID given to the input popup
	 * @param pressed true if confirmed with Ok, false if cancelled
	 */
	public void onKeyAction(int key, boolean pressed) {
	}

	/**
	 ** Closes the input popup.
	 */
	protected void closeInput() {
		// Returns early when the dialog is not open, so the extra calls from the key handler are
		// harmless.
		if (!inputPanel.isEnabled()) {
			return;
		}
		mainPanel.resume();
		inputPanel.disable();
		mainPanel.moveDown();
		mainPanel.resume();
		if (previousMenu != null) {
			mainPanel.selectChild(previousMenu);
		}
	}
	/**
	 * Confirms the dialog: resumes the canvas, closes it, and reports inputId with true to
	 * onKeyAction.
	 */
	private void scrollForward() {
		resumeCanvas();
		closeInput();
		onKeyAction(inputId, true);
	}
	/**
	 * Same as scrollForward, but reports false to onKeyAction.
	 */
	private void cancelInput() {
		resumeCanvas();
		closeInput();
		onKeyAction(inputId, false);
	}

	/**
	 ** Handles a key for the input popup and the message panel.
	 *
	 * @param key Key code
	 */
	public void onKeyPressed(int key) {
		// Stays -1 when mapGameAction throws, so it matches none of the game actions below.
		int gameKey = -1;
		if (inputPanel.isEnabled()) {
			switch (key) {
				case -8:
				case -7:
				// closeInput and resumeCanvas also run inside cancelInput; the second closeInput
				// returns early, and onKeyAction fires once with false.
				closeInput();
				resumeCanvas();
				cancelInput();
				repaintPending = true;
				return;

				case -6:
				// Key -6 confirms only when Ok has focus; with any other child focused it cancels.
				if (okButton == inputPanel.activeChild) {
					scrollForward();
				} else {
					cancelInput();
				}
				repaintPending = true;
				return;
			}
			try {
				// mapGameAction() throws for key codes it does not accept; the key then keeps gameKey
				// -1.
				gameKey = mapGameAction(key);
			} catch (Exception ex) {
			}
			// LEFT and RIGHT move focus between the dialog's children, and FIRE acts like key -6.
			if (gameKey == Canvas.LEFT) {
				inputPanel.moveUp();
				repaintPending = true;
				return;
			} else if (gameKey == Canvas.RIGHT) {
				inputPanel.moveDown();
				repaintPending = true;
				return;
			} else if (gameKey == Canvas.FIRE) {
				if (okButton == inputPanel.activeChild) {
					scrollForward();
				} else {
					cancelInput();
				}
				repaintPending = true;
				return;
			} else {
				// Keys not handled above fall through, so if the message panel is also enabled it
				// gets the same key after the dialog.
				inputPanel.onKey(key, gameKey);
			}
		}
		if (activePanel.isEnabled()) {
			// The dismiss and star keys are handled here only when no panel is stacked or the
			// active panel is a MessageList; otherwise every key goes to the panel below.
			if (previousPanel == null || (Control) activePanel instanceof MessageList) {
				switch (key) {
					case -8:
					case -7:
					activePanel.onKey(key, 0);
					hideMessage();
					onDismissed();
					repaintPending = true;
					return;

					// The first press opens the smiley chooser; the next
					// press, once the form is shown, dismisses it.
					case Canvas.KEY_STAR:
					// The star key is consumed even when neither condition holds.
					if (dismissible && !((Control) activePanel instanceof MessageList)) {
						if (formShown) {
							activePanel.onKey(key, 0);
							hideMessage();
							onDismissed();
							repaintPending = true;
						} else {
							showChooser();
						}
					}
					repaintPending = true;
					return;
				}
			}
			try {
				gameKey = mapGameAction(key);
			} catch (Exception ex) {
			}
			activePanel.onKey(key, gameKey);
		}
		repaintPending = true;
	}

	/**
	 ** Handles a key for the overlay and the main panel.
	 * 
	 * @param key Input key
	 */
	public void onSoftKey(int key) {
		// Key -7 opens or closes the overlay; it opens only when the overlay has items, and
		// closing it also calls the onPopupClosed hook.
		if (key == -7) {
			if (overlay.dirty) {
				closeOverlay();
				repaintPending = true;
				onPopupClosed();
				return;
			}
			if (overlay.count > 0) {
				openOverlay();
			}
			repaintPending = true;
			return;
		}
		// Here a failed mapping leaves 0, unlike the -1 used in onKeyPressed.
		int gameKey = 0;
		try {
			gameKey = mapGameAction(key);
		} catch (Exception ex) {
		}

		// While the overlay is open it receives every other key and the main panel gets none.
		if (overlay.dirty) {
			overlay.onKey(key, gameKey);
			return;
		}

		mainPanel.onKey(key, gameKey);
	}
	public void onPopupClosed() {
	}

	/**
	 ** Passes a key to the main panel as touch input.
	 * 
	 * @param key Input key
	 */
	public void onKeyRepeated(int key) {
		int gameKey = 0;
		try {
			gameKey = mapGameAction(key);
		} catch (Exception ex) {
		}
		// Repeated keys go to the main panel's touch handler rather than its key handler.
		mainPanel.onTouch(key, gameKey);
		repaintPending = true;
	}

	/**
	 ** Show the smileys form
	 */
	public final void showChooser() {
		// split the codes into rows of four
		String[][] choices = new String[Smileys.smileyCodes.length % 4 > 0 ? Smileys.smileyCodes.length / 4 + 1 : Smileys.smileyCodes.length / 4][];
		String[] numbers = null;

		int x = 0, y = 0;
		// Each pass takes at most 4 codes and advances q by the row length, so 10 codes give rows
		// of 4, 4 and 2; with no codes the loop does not run.
		for (int q = 0; q < Smileys.smileyCodes.length; q += y) {
			y = Smileys.smileyCodes.length - q > 4 ? 4 : Smileys.smileyCodes.length - q;
			numbers = new String[y];
			System.arraycopy(Smileys.smileyCodes, q, numbers, 0, y);
			choices[x] = numbers;
			++x;
		}

		SymbolPicker choice = new SymbolPicker(choices, Smileys.image, Smileys.imageSize, Smileys.imageHeight);
		choice.show(this);
		showMessage();
		// Set after showMessage, which clears this flag when it opens the panel.
		formShown = true;
	}

	/**
	 ** Open message.
	 */
	public void showMessage() {
		// enable message
		closeOverlay();
		// Closing the overlay and the input dialog first leaves the message panel as the only open
		// popup.
		closeInput();

		if (activePanel.isEnabled()) {
			return;
		}

		formShown = false;
		pauseCanvas();
		// The main panel's focused child is stored so hideMessage can select it again.
		previousMenu = mainPanel.activeChild;
		activePanel.enable();
		mainPanel.selectChild(activePanel);
		if (previousMenu != null) {
			previousMenu.onFocus(true);
		}
		activePanel.focusTopmost();
		mainPanel.onEnter();
	}

	/**
	 ** Close message.
	 */
	public void hideMessage() {
		if (!activePanel.isEnabled()) {
			return;
		}
		// Undoes showMessage in reverse: disables the panel, restores any stacked panel, selects
		// the stored child again, and resumes the paused canvas.
		activePanel.disable();
		if (previousPanel != null) {
			restorePanel();
		}
		mainPanel.resume();
		if (previousMenu != null) {
			mainPanel.selectChild(previousMenu);
		}
		resumeCanvas();
	}

	/**
	 ** Reset the contents of the message.
	 */
	public final void refreshMessage() {
		// Removes the current content; add new content with setMessageContent.
		activePanel.clearChildren();
	}

	/**
	 ** Check whether message is open.
	 * 
	 * @return True if yes, false if not.
	 */
	public final boolean isMessageOpen() {
		return activePanel.isEnabled();
	}

	public void onPaused() {
	}

	public final void setMessageContent(Control p) {
		// The new control is also selected, so it takes focus within the message panel.
		activePanel.addChild(p);
		activePanel.selectChild(p);
	}

	/**
	 ** Hook called when the layout is updated.
	 */
	public void onUpdate() {
	}

	public final int getTopBarHeight() {
		if (!topBarVisible) {
			return 0;
		}
		// Four thirds of titleHeight, or 0 while the bar is hidden; for example, a titleHeight of
		// 24 gives 96 / 3 = 32.
		return (Utils.titleHeight << 2) / 3;
	}

	public final int getBottomBarTop() {
		if (!bottomBarVisible) {
			return getCanvasHeight();
		}
		// Five sixths of titleHeight above the bottom edge, matching the bottom bar image height;
		// for a titleHeight of 24 and a height of 320, this gives 300.
		return getCanvasHeight() - Utils.titleHeight * 5 / 6;
	}

	public final void layoutPanels() {
		// Fits the main panel between the bars; for the numbers above, y = 32 and the height is
		// 300 - 32 = 268.
		int topPos = getTopBarHeight();
		mainPanel.setY(topPos);
		mainPanel.setHeight(getBottomBarTop() - topPos);
	}
}
