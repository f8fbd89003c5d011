package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Shows a KeyPad over a dialog and writes the chosen text into its current TextInput.
 */
public final class MultiTapInput implements TextListener
{
	/**
	 * keyMap is static, and every constructor overwrites it, so the last instance built sets the
	 * map for all.
	 */
	public static String[][] keyMap;
	/**
	 * Six rows of five symbols each.
	 */
	public static String[][] defaultKeyMap = new String[][]
	{
		{
			"?", ",", ".", "<", ">"
		},
		{
			"-", "(", ")", "{", "}"
		},
		{
			"[", "]", "'", "+", " "
		},
		{
			"_", "*", "#", "@", "/"
		},
		{
			"&", ":", ";", "!", "="
		},
		{
			"\\", "%", "\u20ac", "$", "\u00a3"
		}
	};
	public DialogScreen screen = null;
	public KeyPad keyboard = null;

	public final void onInput(String text)
	{
		if (this.screen != null)
		{
			this.screen.hideMessage();
			// The text is applied only when the current panel is a TextInput; the message panel is
			// closed either way.
			if (this.screen.previousMenu instanceof TextInput)
			{
				((TextInput) this.screen.previousMenu).insertText(text);
				this.screen.mainPanel.selectChild(this.screen.previousMenu);
				this.screen.hideMessage();
			}
		}
	}

	public MultiTapInput(MIDlet midlet)
	{
		MultiTapInput.keyMap = defaultKeyMap;
		this.keyboard = new KeyPad(2, 2, Utils.minSize - 4, Utils.defaultSize - 4);
		this.keyboard.setCells(MultiTapInput.keyMap);
		this.keyboard.listener = this;
	}

	public MultiTapInput(MIDlet midlet, String[][] keyMap, Image image, int offsetX, int offsetY)
	{
		MultiTapInput.keyMap = keyMap;
		this.keyboard = new KeyPad(2, 2, Utils.minSize - 4, Utils.defaultSize - 4);
		this.keyboard.setImage(image, offsetX, offsetY);
		this.keyboard.setCells(MultiTapInput.keyMap);
		this.keyboard.listener = this;
	}

	public final void showOn(DialogScreen screen)
	{
		this.screen = screen;
		screen.centerMessagePanel();
		screen.refreshMessage();
		screen.setMessageContent(this.keyboard);
		this.keyboard.fitToCells();
		int width = this.keyboard.width + 3;
		int height = this.keyboard.height + 3;
		// Pads the keyboard by 3 and sets the origin to half the difference from
		// the canvas size; 176 and a padded width of 100 give 38.
		screen.setActiveBounds((screen.getCanvasHeight() - width) / 2, (screen.getCanvasWidth() - height) / 2, width, height);
	}
}
