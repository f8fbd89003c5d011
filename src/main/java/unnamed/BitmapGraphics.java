/*
 * Wraps a MIDP Graphics so most drawing calls add a translation offset, selects among three preset
 * text styles, and renders text either with the device font or with a bitmap glyph sheet. The
 * first constructor call picks the glyph size from the screen width, loads the sheet image and
 * repacks it into glyphPixels as a single row. drawBitmapText later reads glyphPixels and the
 * lazily built glyphIndex, so an instance must be constructed before any bitmap text is drawn. The
 * glyph data, palette, tile image and currentStyle are static and shared by every instance;
 * offsets and the Graphics target belong to each instance.
 */
package unnamed;

import chat.ChatMidlet;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapGraphics
{
	/**
	 * Offsets accumulate: translate(5, 0) called twice gives offsetX 10. Only resetTranslation or
	 * setGraphics set them back to zero.
	 */
	public void translate(int x, int y)
	{
		offsetX += x;
		offsetY += y;
	}

	public void resetTranslation()
	{
		this.offsetX = 0;
		this.offsetY = 0;
	}

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		this.graphics.drawLine(x1 + this.offsetX, y1 + this.offsetY, x2 + this.offsetX, y2 + this.offsetY);
	}

	public void fillRectangle(int x, int y, int width, int height)
	{
		this.graphics.fillRect(x + this.offsetX, y + this.offsetY, width, height);
	}

	public void drawRectangle(int x, int y, int width, int height)
	{
		this.graphics.drawRect(x + this.offsetX, y + this.offsetY, width, height);
	}

	public void setStrokeStyle(int style)
	{
		this.graphics.setStrokeStyle(style);
	}

	public void setClipRect(int x, int y, int width, int height)
	{
		this.graphics.setClip(x + this.offsetX, y + this.offsetY, width, height);
	}

	public void setClip(ClipRect clip)
	{
		this.graphics.setClip(clip.x + this.offsetX, clip.y + this.offsetY, clip.width, clip.height);
	}

	/**
	 * Converts the device clip back into translated coordinates, mirroring setClipRect: with
	 * offsetX 10 and a device clip x of 30 this returns 20.
	 */
	public int getClipLeft()
	{
		return this.graphics.getClipX() - this.offsetX;
	}

	public int getClipTop()
	{
		return this.graphics.getClipY() - this.offsetY;
	}

	public Graphics graphics = null;
	public int offsetX = 0;
	public int offsetY = 0;

	private TextStyle currentFont;

	public static TextStyle fontPlain = TextStyle.create(0, 1, 0);
	public static TextStyle fontAlt = TextStyle.create(0, 0, 0);
	public static TextStyle fontLarge = TextStyle.create(0, 0, 8);
	/**
	 * Static, so it is shared by every instance. -1 means no preset is cached, which forces the
	 * next setStyle call to apply its font.
	 */
	public static int currentStyle = -1;

	public void resetStyle()
	{
		BitmapGraphics.currentStyle = -1;
	}

	/**
	 * Returns early when the style matches the last one recorded through any instance. Values
	 * other than 0, 1 and 2 are still recorded but change no font.
	 */
	public void setStyle(int style)
	{
		if (BitmapGraphics.currentStyle == style)
		{
			return;
		}

		BitmapGraphics.currentStyle = style;

		if (style == 0)
		{
			applyTextStyle(fontPlain);
			return;
		}

		if (style == 1)
		{
			applyTextStyle(fontAlt);
			return;
		}

		if (style == 2)
		{
			applyTextStyle(fontLarge);
		}

	}

	/**
	 * Clearing currentFont makes getTextStyle wrap the Graphics font, and clearing
	 * customFontActive sends drawText back to device-font drawing.
	 */
	public void setFont(Font font)
	{
		this.currentFont = null;
		this.customFontActive = false;
		this.graphics.setFont(font);
		BitmapGraphics.currentStyle = -1;
	}

	/**
	 * For a bitmap style, the device font is set to FileExplorerScreen.headerFont's font, while
	 * customFontActive routes drawText through drawBitmapText.
	 */
	public void applyTextStyle(TextStyle style)
	{
		this.currentFont = style;

		if (!style.usesBitmapFont)
		{
			this.customFontActive = false;
			this.graphics.setFont(style.font);
			return;
		}

		this.customFontActive = true;
		this.graphics.setFont(FileExplorerScreen.headerFont.font);
	}

	/**
	 * Without a preset style, a new TextStyle is built around the current Graphics font on every
	 * call.
	 */
	public TextStyle getTextStyle()
	{
		return this.currentFont != null ? this.currentFont : new TextStyle(this.graphics.getFont());
	}

	public void drawImage(Image image, int x, int y, int anchor)
	{
		this.graphics.drawImage(image, x + this.offsetX, y + this.offsetY, anchor);
	}

	public void drawString(String text, int x, int y, int anchor)
	{
		drawText(text, x, y, anchor, 0);
	}

	private boolean customFontActive = false;

	// Draws multi-line text; lines may be separated by \n, \r, \n\r or \r\n
	public void drawText(String text, int x, int y, int anchor, int colorIndex)
	{
		if (this.customFontActive)
		{
			drawBitmapText(text, x, y, anchor, colorIndex);
		}
		else
		{
			if (text.length() == 0)
			{
				return;
			}

			int currentY = y + this.offsetY;
			int currentX = x + this.offsetX;
			int lineStart = 0;
			int lineIndex = 0;

			while (lineStart < text.length())
			{
				int lineEnd;
				// Chooses the earlier of the next LF (10) and CR (13). When there is no LF, the CR
				// position is taken, which may be -1.
				if ((lineEnd = text.indexOf(10, lineStart)) == -1 || (text.indexOf(13, lineStart) < lineEnd && text.indexOf(13, lineStart) != -1))
				{
					lineEnd = text.indexOf(13, lineStart);
				}

				if (lineEnd == -1)
				{
					lineEnd = text.length();
				}

				if (lineEnd - lineStart > 0)
				{
					this.graphics.drawString(text.substring(lineStart, lineEnd), currentX, currentY, anchor);
				}

				currentY += getTextStyle().getHeight();

				// A \r\n or \n\r pair is consumed as one break. For "a\r\nb", lineEnd is 1, the
				// pair sits at 1 and 2, and lineStart becomes 3, so "b" comes next. The length
				// check keeps charAt(lineEnd + 1) in range.
				if (lineEnd >= text.length() - 1 || (text.charAt(lineEnd) != '\n' || text.charAt(lineEnd + 1) != '\r') && (text.charAt(lineEnd) != '\r' || text.charAt(lineEnd + 1) != '\n'))
				{
					lineStart = lineEnd + 1;
				}
				else
				{
					lineStart = lineEnd + 2;
				}
			}
		}
	}

	/**
	 * Holds one row of ARGB glyphs, sheetWidth by sheetHeight, filled by the first constructor
	 * call.
	 */
	public static int[] glyphPixels = null;
	public static int sheetWidth;
	public static int sheetHeight;
	public static String glyphChars = "!':;?*+,-.0123456789abcdefghijklmnopqrstuvwxyz@\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f<>(){}_#/&=\\%$\u20ac\u00a3 []";
	/**
	 * Both defaults are replaced by KeyHandler.glyphSize in the constructor.
	 */
	public static int glyphWidth = 7;
	public static int glyphHeight = 7;

	// Maps each glyph character to its x offset in the glyph sheet
	public static final void buildGlyphIndex()
	{
		if (glyphIndex == null)
		{
			glyphIndex = new Hashtable(BitmapGraphics.glyphChars.length());
		}

		Object hashValue = null;

		for (int index = 0; index < BitmapGraphics.glyphChars.length(); index++)
		{
			String key = "" + BitmapGraphics.glyphChars.charAt(index);
			glyphIndex.put(key, new Integer(index * BitmapGraphics.glyphWidth));
		}

	}

	// Renders the text with the bitmap glyph sheet into an RGB image and draws it
	public final void drawBitmapText(String word, int x, int y, int anchor, int colorIndex)
	{
		int textSlot = 0;
		int cursorY = 0;
		int bitmapIndex = 0;
		Object imageDataPlaceholder = null;
		int currentLineCharacters = 0;
		int bitmapIdx = 0;
		int maxcharCountInLine = 0;
		int totalLineCount = 1;

		for (bitmapIdx = 0; bitmapIdx < word.length(); bitmapIdx++)
		{
			if (word.charAt(bitmapIdx) == '\n')
			{
				++totalLineCount;

				if (currentLineCharacters > maxcharCountInLine)
				{
					maxcharCountInLine = currentLineCharacters;
				}

				currentLineCharacters = 0;
			}
			else
			{
				++currentLineCharacters;
			}
		}

		if (currentLineCharacters > maxcharCountInLine)
		{
			maxcharCountInLine = currentLineCharacters;
		}

		// bitmapIdx is reused here as the buffer's width in pixels.
		bitmapIdx = maxcharCountInLine * BitmapGraphics.glyphWidth;

		if (bitmapIdx == 0)
		{
			return;
		}

		int[] bitmapData = new int[totalLineCount * BitmapGraphics.glyphHeight * bitmapIdx];

		for (bitmapIndex = 0; bitmapIndex < bitmapIdx * (totalLineCount * BitmapGraphics.glyphHeight); bitmapIndex++)
		{
			bitmapData[bitmapIndex] = 0;
		}

		// bitmapIndex is reused as the ARGB colour written for each glyph pixel. Pixels left at 0
		// stay transparent in the alpha-processed image.
		bitmapIndex = BitmapGraphics.colorPalette[colorIndex];

		if (glyphIndex == null)
		{
			buildGlyphIndex();
		}

		char charToFind = 0;
		int destinationIndex = 0;
		Integer glyphOffset;
		// Lowercasing lets uppercase letters match the lowercase keys. A character without a
		// glyph, \r included, is drawn as '?'.
		word = word.toLowerCase();

		for (int charIdx = 0; charIdx < word.length(); charIdx++)
		{
			if ((charToFind = word.charAt(charIdx)) == '\n')
			{
				textSlot = 0;
				cursorY += BitmapGraphics.glyphHeight;
				continue;
			}

			if ((glyphOffset = (Integer) glyphIndex.get(word.substring(charIdx, charIdx + 1))) == null)
			{
				glyphOffset = (Integer) glyphIndex.get("?");
			}

			destinationIndex = glyphOffset.intValue();

			for (int glyphStartY = 0; glyphStartY < BitmapGraphics.glyphHeight; glyphStartY++)
			{
				for (int glyphStartX = 0; glyphStartX < BitmapGraphics.glyphWidth; glyphStartX++)
				{
					// Only opaque black pixels (0xFF000000) of the sheet count as ink.
					if (BitmapGraphics.glyphPixels[(glyphStartY * BitmapGraphics.sheetWidth) + destinationIndex + glyphStartX] == -16777216)
					{
						// Row-major target index: each character occupies glyphWidth columns of
						// its line, and each line is glyphHeight rows tall.
						bitmapData[((cursorY + glyphStartY) * bitmapIdx) + (textSlot * BitmapGraphics.glyphWidth) + glyphStartX] = bitmapIndex;
					}
				}
			}

			++textSlot;
		}

		Image textBitmap = Image.createRGBImage(bitmapData, bitmapIdx, BitmapGraphics.glyphHeight * totalLineCount, true);
		// Placement is nudged by (1, glyphHeight - 2), and drawImage then adds the translation
		// offset.
		drawImage(textBitmap, x + 1, y + BitmapGraphics.glyphHeight - 2, anchor);
	}

	public final void drawPlainString(String word, int x, int y, int anchor)
	{
		this.graphics.drawString(word, x + this.offsetX, y + this.offsetY, anchor);
	}

	public void setColor(int color)
	{
		this.graphics.setColor(color);
	}

	public void setColorRgb(int red, int green, int blue)
	{
		this.graphics.setColor(red, green, blue);
	}

	public int getColor()
	{
		return this.graphics.getColor();
	}

	// Draws the text, shortened with "..." when it does not fit into maxWidth
	public final void drawTruncatedText(String word, int x, int y, int anchor, int maxWidth)
	{
		Object newImageData = null;
		int textIndex = 0;
		String displayText;

		if (getTextStyle().getTextWidth(word) < maxWidth)
		{
			drawPlainString(word, x, y, anchor);
		}
		else
		{
			do
			{
				++textIndex;
				displayText = word.substring(0, textIndex) + "...";
			}
			while (getTextStyle().getTextWidth(displayText) < maxWidth - 6 && textIndex < word.length());

			drawPlainString(displayText, x, y, anchor);
		}
	}

	public final void drawPanel(int x, int y, int width, int height, boolean pressed)
	{
		drawPanelFramed(x, y, width, height, pressed, false);
	}

	/**
	 * Draws a white copy offset by (1, 1), then the black text over it, so the colour is left
	 * black afterwards.
	 */
	public final void drawShadowedString(String str, int x, int y, int anchor)
	{
		setColor(0x00FFFFFF);
		drawPlainString(str, 1 + x, y + 1, anchor);
		setColor(0);
		drawPlainString(str, x, y, anchor);
	}

	public static final void drawShadowText(Graphics g, String str, int x, int y, int anchor)
	{
		drawShadowText(g, str, x, y, anchor, 0, 0x00FFFFFF);
	}

	/**
	 * Draws directly on the given Graphics, so no instance offset applies.
	 */
	public static final void drawShadowText(Graphics g, String str, int x, int y, int anchor, int textColor, int shadowColor)
	{
		g.setColor(shadowColor);
		g.drawString(str, 1 + x, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(str, x, y, anchor);
	}

	/**
	 * ARGB colours indexed by drawText's colorIndex. drawString uses index 0, opaque black.
	 */
	public static int[] colorPalette = {
			-16777216, -65536, -16744448, -16777056, -2072576, -5242704, -8388480, -6579456, -8372160, -10461088
	};

	public static Hashtable glyphIndex = null;

	public static Image tileImage;

	/**
	 * Fills the interior with the tiled fill, then draws a two-tone bevel: pressed puts 8684150 on
	 * the top and left and 12171177 on the bottom and right, and unpressed swaps them. Unless the
	 * panel is both disabled and pressed, a dotted 0xA00000 outline follows (doubled inward when
	 * thickBorders is set) and the stroke returns to solid. Disabled and pressed only sets the
	 * colour grey.
	 */
	public final void drawPanelFramed(int x, int y, int width, int height, boolean pressed, boolean isDisabled)
	{
		if (pressed)
		{
			fillTiledRect(x + 1, y + 1, width - 2, height - 2);
			setColor(8684150);
			drawLine(x + 1, y + 1, x + width - 1, y + 1);
			drawLine(x + 1, y + 1, x + 1, y + height - 1);
			setColor(12171177);
			drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
			drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
		}
		else
		{
			fillTiledRect(x + 1, y + 1, width - 2, height - 2);
			setColor(12171177);
			drawLine(x + 1, y + 1, x + width - 1, y + 1);
			drawLine(x + 1, y + 1, x + 1, y + height - 2);
			setColor(8684150);
			drawLine(x + width - 1, y + 1, x + width - 1, y + height);
			drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
		}

		if (isDisabled && pressed)
		{
			setColor(0xA0A0A0);
		}
		else
		{
			setColor(0xA00000);
			setStrokeStyle(1);
			drawRectangle(x, y, width, height);

			if (KeyHandler.thickBorders)
			{
				drawRectangle(x + 1, y + 1, width - 2, height - 2);
			}

			setStrokeStyle(0);
		}
	}

	/**
	 * Draws only an outline in 0xB7B5A6, inset 2 pixels on each side; nothing is filled.
	 */
	public final void fillBackground(int x, int y, int width, int height)
	{
		this.graphics.setColor(0xB7B5A6);
		drawRectangle(x + 2, y + 2, width - 4, height - 4);
	}

	/**
	 * When active, adds the same dotted 0xA00000 outline that drawPanelFramed draws.
	 */
	public final void drawFocusFrame(int x, int y, int width, int height, boolean active)
	{
		fillBackground(x, y, width, height);

		if (active)
		{
			setColor(0xA00000);
			this.graphics.setStrokeStyle(1);
			drawRectangle(x, y, width, height);

			if (KeyHandler.thickBorders)
			{
				drawRectangle(x + 1, y + 1, width - 2, height - 2);
			}

			this.graphics.setStrokeStyle(0);
		}
	}

	/**
	 * Follows Graphics.drawRegion: the source rectangle and transform pass through unchanged, and
	 * only the destination point (param6, param7) gets the offset.
	 */
	public void drawRegion(Image image, int param1, int param2, int param3, int param4, int param5, int param6, int param7, int param8)
	{
		this.graphics.drawRegion(image, param1, param2, param3, param4, param5, param6 + this.offsetX, param7 + this.offsetY, param8);
	}

	/**
	 * After a white fill, tileImage is repeated along the bottom edge with anchor 36 (BOTTOM |
	 * LEFT). tileImage must be set before this is called, and no instance offset applies.
	 */
	public static final void fillTiledBackground(Graphics canvasGraphics, int x, int y, int width, int height)
	{
		canvasGraphics.setColor(0xFFFFFF);
		canvasGraphics.fillRect(x, y, width, height);

		for (int xIndex = x; xIndex < width + x; xIndex += tileImage.getWidth())
		{
			canvasGraphics.drawImage(tileImage, xIndex, y + height, 36);
		}
	}

	/**
	 * Saves the device clip, clips to the rectangle so tiles taller than it are cut off, and
	 * restores the saved clip at the end. Tiles hang from the bottom edge like
	 * fillTiledBackground, but here the offset is added.
	 */
	public final void fillTiledRect(int x, int y, int width, int height)
	{
		setColor(0xFFFFFF);
		int clipAreaLeft = this.graphics.getClipX();
		int clipAreaTop = this.graphics.getClipY();
		int clipAreaWidth = this.graphics.getClipWidth();
		int clipAreaHeight = this.graphics.getClipHeight();
		this.graphics.setClip(offsetX + x, offsetY + y, width, height);
		fillRectangle(x, y, width, height);

		for (int xIndex = x; xIndex < width + x; xIndex += tileImage.getWidth())
		{
			drawImage(tileImage, xIndex, y + height, 36);
		}

		this.graphics.setClip(clipAreaLeft, clipAreaTop, clipAreaWidth, clipAreaHeight);
	}

	/**
	 * Resetting the offsets keeps a translation made on the previous target from carrying over.
	 */
	public final void setGraphics(Graphics g)
	{
		this.graphics = g;
		this.offsetX = 0;
		this.offsetY = 0;
	}

	/**
	 * Runs its setup only while glyphPixels is null, so only once. A width of 300 or more gives
	 * glyph size 14, and 208 to 299 gives 9; below 208, KeyHandler.glyphSize keeps its prior
	 * value. A width of 150 or more also scales cacheLimit and thumbnailSize by 3/2 with integer
	 * division, so 40 becomes 60.
	 */
	public BitmapGraphics(Graphics g)
	{
		// The glyph sheet is loaded once and sized by the screen width
		if (BitmapGraphics.glyphPixels == null)
		{
			int screenWidth = ChatMidlet.instance.getScreenWidth();

			if (screenWidth >= 300)
			{
				KeyHandler.glyphSize = 14;
			}
			else if (screenWidth >= 208)
			{
				KeyHandler.glyphSize = 9;
			}

			if (screenWidth >= 208)
			{
				KeyHandler.thickBorders = true;
			}

			if (screenWidth >= 150)
			{
				Utils.cacheLimit = Utils.cacheLimit * 3 / 2;
				Utils.thumbnailSize = Utils.thumbnailSize * 3 / 2;
			}

			glyphWidth = glyphHeight = KeyHandler.glyphSize;
			Image sourceImage = Utils.loadImage("/img/f" + Integer.toString(KeyHandler.glyphSize) + ".png");
			// The packed sheet is 99 glyphs wide: 891 pixels at glyph size 9.
			BitmapGraphics.sheetWidth = 99 * BitmapGraphics.glyphWidth;
			BitmapGraphics.sheetHeight = BitmapGraphics.glyphHeight;
			BitmapGraphics.glyphPixels = new int[BitmapGraphics.sheetWidth * BitmapGraphics.sheetHeight];
			int[] sourcePixels = Utils.getPixelsWithoutBackground(sourceImage);
			int currentSheetX = 0;
			int currentColumn = 0;
			int currentColumnWidth = 0;

			// The source image stores the sheet in stacked strips; lay them out in a single row
			for (currentSheetX = 0; currentSheetX < BitmapGraphics.sheetWidth; )
			{
				// Each strip is the full source width except the last, which is trimmed to fit.
				// Strip n starts at source row n * sheetHeight. With a 300-pixel source and a
				// sheetWidth of 891, the strips are 300, 300 and 291 wide.
				if ((currentColumnWidth = sourceImage.getWidth()) > BitmapGraphics.sheetWidth - currentSheetX)
				{
					currentColumnWidth = BitmapGraphics.sheetWidth - currentSheetX;
				}

				for (int rowIndex = 0; rowIndex < BitmapGraphics.sheetHeight; rowIndex++)
				{
					System.arraycopy(sourcePixels, (currentColumn * BitmapGraphics.sheetHeight + rowIndex) * sourceImage.getWidth(), BitmapGraphics.glyphPixels, BitmapGraphics.sheetWidth * rowIndex + currentSheetX, currentColumnWidth);
				}

				currentSheetX += currentColumnWidth;
				++currentColumn;
			}

			// Extract the ten digit glyphs into their own image
			int[] aRGB = new int[BitmapGraphics.glyphWidth * BitmapGraphics.glyphHeight * 10];

			for (int copyRow = 0; copyRow < BitmapGraphics.glyphHeight; copyRow++)
			{
				for (currentColumnWidth = 0; currentColumnWidth < BitmapGraphics.glyphWidth * 10; currentColumnWidth++)
				{
					// Digit glyphs start at x offset glyphWidth * 10, because '0' is at index 10
					// of glyphChars.
					aRGB[copyRow * BitmapGraphics.glyphWidth * 10 + currentColumnWidth] = BitmapGraphics.glyphPixels[copyRow * BitmapGraphics.sheetWidth + BitmapGraphics.glyphWidth * 10 + currentColumnWidth];
				}
			}

			GlyphSheet.digitsImage = Image.createRGBImage(aRGB, BitmapGraphics.glyphWidth * 10, BitmapGraphics.glyphHeight, true);
		}

		this.graphics = g;
	}
}
