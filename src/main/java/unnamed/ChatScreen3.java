/*
 * Sizes text rows from the dialog header font, turns key codes into game actions through the
 * shared main canvas, and passes width, height, repaint servicing, pause and resume to that canvas
 * when one is attached. The key, paint and action hooks are empty here. The size fields are
 * static, so each new instance rewrites the row heights shared through Utils and MessageInput.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ChatScreen3
{
	public static int scrollX = 0;
	public MainCanvas canvas = Utils.mainScreen;

	public static int padding = 10; 
	public static int cursor = 0; 
	public static int smallFont = 9;
	public static int charWidth = 7; 
	public boolean active = true; 
	public int scrollY = 0;
	public static boolean dirty = false;

	public static int charHeight = 7; 
	public static int bigFont = 12;
	public static int lineHeight;
	
	public ChatScreen3() {
		// Line height is the header font height plus 3 pixels, and Utils.rowHeight adds 2 more, so
		// a 12-pixel font gives 15 and 17.
		lineHeight = DialogScreen.headerFont.getHeight() + 3;
		Utils.rowHeight = lineHeight + 2;
		
		if (!"nokia60".equals("siemens") && !"nokia60".equals("nokia60")) {
			MessageInput.inset = 4;
		} else {
			MessageInput.inset = 0;
		}
		if ("nokia60".equals("siemens")) { 
			MessageInput.inset = 2;
		}
	}

	public void onKeyPressed(int keyCode) {}

	public void onKeyReleased(int keyCode) {}

	public synchronized void paintCanvas(Graphics g) {}

	public void onAction(int action) {}

	/**
	 * Digit keys 2, 4, 5, 6 and 8 (MIDP codes 50 to 56) and codes -6 and -7 report no game action
	 * (0). The result is also 0 when there is no canvas or when getGameAction throws.
	 */
	public final int getGameAction2(int keyCode)
	{
		int constant = 0;
		if (this.canvas != null) {
			try {
				constant = ((Canvas)this.canvas).getGameAction(keyCode);
				switch (keyCode) {
				case 50:
				case 53:
				case 54:
				case 52:
				case 56:
				case -6:
				case -7:
					constant = 0;
				}
				return constant; 
			} catch (Exception e) {}
		}
		return 0;
	}

	/**
	 * The value -1 means no canvas is attached, and getHeight follows the same rule.
	 */
	public int getWidth() {
		if (this.canvas != null) {
			return this.canvas.screenWidth;
		}
		return -1;
	}

	public int getHeight() {
		if (this.canvas != null) {
			return this.canvas.screenHeight;
		}
		return -1;
	}

	public void markDirty() { 
		this.active = true;
	}
	
	public final void flushRepaints() {
		if (this.canvas != null) {
			((Canvas)this.canvas).serviceRepaints();
		}
	}

	public final void showScreen() {
		if (this.canvas != null) {
			this.canvas.pause();
		}
	}

	public final void hideScreen() {
		if (this.canvas != null) {
			this.canvas.resume();
		}
	}
}
