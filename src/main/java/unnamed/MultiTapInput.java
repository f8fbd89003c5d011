/*
 * Shows a symbol keyboard, built from a shared static key map, over a DialogScreen and writes the
 * chosen text into that screen's MessageInput. Each constructor sets the static keyMap, to
 * defaultKeyMap or to a given map, and registers this object as the keyboard's host. showOn must
 * run before commitText, since commitText does nothing while screen is null.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MultiTapInput implements CellListener
{
	/**
	 * Static, so each new instance replaces the map for every instance.
	 */
	public static String[][] keyMap;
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
	public SymbolKeyboard keyboard = null;

	/**
	 * Replaces the text of the current panel only when that panel is a MessageInput, then
	 * reselects it; the screen is marked pending in both cases.
	 */
	public final void commitText(String text)
	{
		if (this.screen != null)
		{
			this.screen.markPending();
			if (this.screen.currentPanel instanceof MessageInput)
			{
				((MessageInput) this.screen.currentPanel).setText(text);
				this.screen.rootPanel.select(this.screen.currentPanel);
				this.screen.markPending();
			}
		}
	}

	public MultiTapInput(MIDlet midlet)
	{
		MultiTapInput.keyMap = defaultKeyMap;
		this.keyboard = new SymbolKeyboard(2, 2, Utils.rowHeight - 4, Utils.thumbnailSize - 4);
		this.keyboard.setKeyMap(MultiTapInput.keyMap);
		this.keyboard.host = this;
	}

	public MultiTapInput(MIDlet midlet, String[][] keyMap, Image image, int offsetX, int offsetY)
	{
		MultiTapInput.keyMap = keyMap;
		this.keyboard = new SymbolKeyboard(2, 2, Utils.rowHeight - 4, Utils.thumbnailSize - 4);
		this.keyboard.setImage(image, offsetX, offsetY);
		this.keyboard.setKeyMap(MultiTapInput.keyMap);
		this.keyboard.host = this;
	}

	/**
	 * Resets the keyboard after adding it, then centres a box three pixels larger than the
	 * keyboard; for example, getPanelX of 240 and a keyboard width of 100 give x = (240 - 103) / 2
	 * = 68.
	 */
	public final void showOn(DialogScreen screen)
	{
		this.screen = screen;
		screen.clearOverlay();
		screen.dim();
		screen.addCommand2(this.keyboard);
		this.keyboard.resetState();
		int width = this.keyboard.width + 3;
		int height = this.keyboard.height + 3;
		screen.setPanelBounds((screen.getPanelX() - width) / 2, (screen.getPanelY() - height) / 2, width, height);
	}
}
