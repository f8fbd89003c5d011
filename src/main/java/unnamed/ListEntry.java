/*
 * A selectable list row that holds text split into lines. Each line is drawn once into its own RGB
 * image and reused by paint. setText splits on newlines, while setTextWithPrefix lower-cases a
 * "name:" prefix, wraps the rest to the width and picks a colour index. The images are rebuilt
 * lazily after releaseImages. incrementIdle calls releaseImages once more than five calls arrive
 * without a paint between them. normalize and the pixel buffer are static and shared by all rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ListEntry extends Widget
{
	public TextListener listener;
	public Vector lines;
	public int scrollPos;
	public int textColor;
	public String text;
	private String prefix;
	public String label;
	public Image[] lineImages;
	private int[] lineWidths;
	private boolean imagesReady;
	private int idleCount;
	public int indent;
	public static int[] savedPixels = null;
	public static int minWidth;
	public static int indentWidth;
	public static int rowStride;
	public Image icon;
	public int padding;
	public String tag;
	public String hint;
	public byte[] data;
	public String key;
	private static StringBuffer buffer = null;
	private static int[] pixelBuffer = null;

	public ListEntry(int x, int y, int w, int h)
	{
		super(x, y, w, h);
		lines = new Vector();
		scrollPos = 0;
		textColor = 0;
		text = "";
		prefix = "";
		label = "";
		lineImages = null;
		lineWidths = null;
		imagesReady = false;
		icon = null;
		padding = 0;
		tag = null;
		hint = null;
		data = null;
		key = null;
		idleCount = 0;
		indent = 0;
		super.selectable = true;
		super.pressed = 0;
	}

	/**
	 * Must run before normalize, which reuses this buffer.
	 */
	public static void initBuffer()
	{
		buffer = new StringBuffer();
		buffer.ensureCapacity(256);
	}

	// Lower-cases the text, including Cyrillic capitals and Ё
	public static synchronized String normalize(String s)
	{
		int j = 0;
		int newLength = s.length();
		buffer.setLength(0);
		String s1 = s.toLowerCase();
		for (j = 0; j < newLength; ++j)
		{
			char c = s1.charAt(j);
			if (c >= '\u0410' && c <= '\u042F')
			{
				c += 32;
			}
			if (c == 'Ё')
			{
				c = 'ё';
			}
			buffer.append(c);
		}
		return buffer.toString();
	}

	public static char toUpper(char c)
	{
		if (c >= '\u0430' && c <= '\u044F')
		{
			// Adding 0xFFE0 to a char wraps modulo 65536, so it subtracts 32: 'a' (0x61) becomes
			// 0x10041, which truncates to 0x41 'A'.
			c += '\uffe0';
		}
		if (c >= 'a' && c <= 'z')
		{
			c += 65504;
		}
		return c;
	}

	public final void setText(String s)
	{
		int i = 0;
		int j = 0;
		scrollPos = 0;
		text = s;
		releaseImages();
		lines = new Vector();
		prefix = "";
		// The appended newline makes the last segment count as a line. "a\nb" gives lines "a" and
		// "b" and height 2×(charHeight+1). An empty string gives one empty line.
		for (s = new StringBuffer().append(s).append('\n').toString(); s.indexOf('\n', i) != -1; i = s.indexOf('\n', i) + 1)
		{
			lines.addElement(s.substring(i, s.indexOf('\n', i)));
			j += Painter.charHeight + 1;
		}
		setHeight(j);
	}

	public final void setTextWithPrefix(String text, int colorIdx)
	{
		this.text = text;
		releaseImages();
		lines = new Vector();
		int i = 0;
		prefix = "";
		// A colon that is the last character is not treated as a prefix. "Bob:hi" gives prefix
		// "bob:" and text "hi".
		if ((i = text.indexOf(":")) != -1 && i < text.length() - 1)
		{
			prefix = text.substring(0, i + 1).toLowerCase();
			prefix = normalize(prefix);
			text = text.substring(i + 1);
		}
		wrapText(text);
		if (!prefix.equals(""))
		{
			// The prefix goes onto the first wrapped line. wrapText has already reserved its width
			// there.
			lines.setElementAt(new StringBuffer().append(prefix).append((String)lines.elementAt(0)).toString(), 0);
		}
		// scrollPos holds the colour index here; renderLines looks it up in Painter.colorTable.
		scrollPos = colorIdx;
	}

	// Splits the text into lines that fit the widget width and sets the total height
	private void wrapText(String s)
	{
		int startPos = 0;
		int spaceWidth = 0;
		int charWidth = 0;
		int lineHeight = 0;
		int lineCount = 0;
		boolean firstLine = true;
		String normalized = "";
		normalized = normalize(Smileys.normalizeSmileys(s));
		if (indent < 0 || indent > 32) indent = 0;
		// The first line starts with the prefix width, plus the icon width when indented. Indents
		// outside 0–32 are reset to 0.
		spaceWidth = prefix.length() * Painter.charWidth + (indent == 0 ? 0 : indentWidth);
		for (int idx = 0; idx < normalized.length(); ++idx)
		{
			// Characters below space are smiley codes and take the sprite width plus 2 pixels.
			charWidth = normalized.charAt(idx) < ' ' ? Smileys.spriteIndex + 2 : Painter.charWidth;
			// When the next character would reach width−1, the pending text becomes a line and
			// that character starts the next one.
			if (spaceWidth + charWidth >= width - 1)
			{
				String lineText = normalized.substring(startPos, idx);
				lineHeight = Smileys.hasSpecialChars(lineText) ? (Smileys.spriteBase > Painter.charHeight ? Smileys.spriteBase : Painter.charHeight) : Painter.charHeight;
				// The first line of an indented row is at least minWidth tall so the icon fits.
				if (firstLine && indent != 0 && minWidth > lineHeight)
				{
					lineHeight = minWidth;
				}
				lineCount += lineHeight + 1;
				lines.addElement(lineText.toLowerCase());
				firstLine = false;
				spaceWidth = charWidth;
				startPos = idx;
				continue;
			}
			spaceWidth += charWidth;
		}
		if (startPos < normalized.length())
		{
			String lineText = normalized.substring(startPos, normalized.length());
			lineHeight = Smileys.hasSpecialChars(lineText) ? (Smileys.spriteBase > Painter.charHeight ? Smileys.spriteBase : Painter.charHeight) : Painter.charHeight;
			if (firstLine && indent != 0 && minWidth > lineHeight)
			{
				lineHeight = minWidth;
			}
			lineCount += lineHeight + 1;
			lines.addElement(lineText.toLowerCase());
		}
		setHeight(lineCount);
	}

	// Draws every line (glyphs, smileys and the indent icon) into its own RGB image
	private void renderLines()
	{
		int xOffset = 0;
		if (Painter.glyphs == null)
		{
			Painter.loadGlyphs();
		}
		int glyphStride = Painter.glyphStride;
		int spriteStride = Smileys.spriteWidth;
		int textColor = Painter.colorTable[scrollPos];
		lineImages = null;
		lineImages = new Image[lines.size()];
		lineWidths = new int[lines.size()];
		for (int lineIdx = 0; lineIdx < lines.size(); ++lineIdx)
		{
			xOffset = 0;
			String lineText = (String)lines.elementAt(lineIdx);
			// Each image is one pixel wider than the widget, and its height matches the line
			// height that wrapText counted.
			int imgWidth = width + 1;
			int imgHeight = Smileys.hasSpecialChars(lineText) ? (Smileys.spriteBase > Painter.charHeight ? Smileys.spriteBase : Painter.charHeight) : Painter.charHeight;
			if (lineIdx == 0 && indent != 0)
			{
				xOffset += indentWidth;
				if (minWidth > imgHeight)
				{
					imgHeight = minWidth;
				}
			}
			// lineWidths actually holds each line's height, which paint uses for vertical spacing.
			lineWidths[lineIdx] = imgHeight;
			// The shared buffer only grows, so it is cleared before each line to remove pixels
			// left by the previous line.
			if (pixelBuffer != null)
			{
				if (pixelBuffer.length < imgWidth * imgHeight)
				{
					pixelBuffer = null;
					pixelBuffer = new int[imgWidth * imgHeight];
				}
			}
			else
			{
				pixelBuffer = new int[imgWidth * imgHeight];
			}
			for (int c = 0; c < imgWidth * imgHeight; ++c)
			{
				pixelBuffer[c] = 0;
			}
			for (int charIdx = 0; charIdx < lineText.length(); ++charIdx)
			{
				if (lineText.charAt(charIdx) < ' ')
				{
					xOffset += 2;
					char smileyIdx = lineText.charAt(charIdx);
					if (smileyIdx == '\u001f')
					{
						// Code 0x1F is drawn with sprite column 13.
						smileyIdx = '\r';
					}
					for (int sy = 0; sy < Smileys.spriteBase; ++sy)
					{
						for (int sx = 0; sx < Smileys.spriteIndex; ++sx)
						{
							if (Smileys.spritePixels[sy * spriteStride + smileyIdx * Smileys.spriteIndex + sx] != 0)
							{
								// Sprites sit at the bottom of the line after a 2-pixel gap. Only
								// non-zero pixels are copied, so the rest stays transparent.
								pixelBuffer[(imgHeight - Smileys.spriteBase + sy) * imgWidth + xOffset + 1 + sx] = Smileys.spritePixels[sy * spriteStride + smileyIdx * Smileys.spriteIndex + sx];
							}
						}
					}
					xOffset += Smileys.spriteIndex;
				}
				else
				{
					int glyphIdx = Painter.glyphIndex(lineText.charAt(charIdx));
					for (int py = 0; py < Painter.charHeight; ++py)
					{
						for (int px = 0; px < Painter.charWidth; ++px)
						{
							int pixelPos = (imgHeight - Painter.charHeight + py) * imgWidth + xOffset + 1 + px;
							// Only opaque black glyph pixels (0xFF000000) are painted, in the
							// row's colour.
							if (pixelPos < pixelBuffer.length && Painter.glyphPixels[glyphStride * py + px + glyphIdx] == -16777216)
							{
								pixelBuffer[pixelPos] = textColor;
							}
						}
					}
					xOffset += Painter.charWidth;
				}
			}
			if (lineIdx == 0 && indent != 0)
			{
				for (int py = 0; py < minWidth; ++py)
				{
					for (int px = 0; px < indentWidth; ++px)
					{
						// The indent icon is column indent−1 of savedPixels, whose rows are
						// rowStride wide. It is drawn at x 0, aligned to the bottom of the line.
						if (savedPixels[py * rowStride + (indent - 1) * indentWidth + px] != 0)
						{
							pixelBuffer[(imgHeight - minWidth + py) * imgWidth + px] = savedPixels[py * rowStride + (indent - 1) * indentWidth + px];
						}
					}
				}
			}
			lineImages[lineIdx] = Image.createRGBImage(pixelBuffer, imgWidth, imgHeight, true);
		}
		imagesReady = true;
	}

	public final void incrementIdle()
	{
		++idleCount;
		// paint resets the counter, so images are dropped after more than five calls with no
		// repaint; the next paint rebuilds them.
		if (idleCount > 5)
		{
			releaseImages();
		}
	}

	public final void releaseImages()
	{
		if (lineImages != null)
		{
			for (int i = 0; i < lineImages.length; ++i)
			{
				lineImages[i] = null;
			}
		}
		lineImages = null;
		imagesReady = false;
	}

	public final void paint(Painter g)
	{
		if (!imagesReady) renderLines();
		idleCount = 0;
		int yPos = 1;
		if (isPressed())
		{
			g.setColor(textColor);
			// A pressed row is filled with textColor behind its line images.
			g.fillRect(0, 0, width + 1, height + 1);
		}
		for (int i = 0; i < lineImages.length; ++i)
		{
			g.drawImage(lineImages[i], 0, yPos, 20);
			// Lines stack from y 1, each at its height plus one.
			yPos += lineWidths[i] + 1;
		}
	}

	/**
	 * Key code 8 or soft key −6 hands the full text, prefix included, to the listener.
	 */
	public final void onKeyPress(int softKey, int keyCode)
	{
		switch (keyCode)
		{
			case 8:
			{
				if (listener != null) listener.onInput(text);
				break;
			}
		}
		switch (softKey)
		{
			case -6:
			{
				if (listener != null) listener.onInput(text);
				break;
			}
		}
	}
}
