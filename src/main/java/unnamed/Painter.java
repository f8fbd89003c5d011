/*
 * Wraps an MIDP Graphics so drawing can be shifted by a movable origin, and draws text either with
 * device fonts or with a bitmap glyph strip loaded from a PNG. loadGlyphs picks a font size from
 * the stored option or the screen width, lays the image's stacked bands side by side in
 * glyphPixels, and cuts an icon image from that strip. drawPixelText then finds each character's
 * cell through glyphIndex and copies its black pixels into an ARGB buffer. Every coordinate handed
 * to Graphics gets offsetX and offsetY added. The constructor leaves graphics null, so setGraphics
 * must run before any drawing.
 */
package unnamed;

import chat.ChatMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
	public Graphics graphics = null;

	/**
	 * Added to every x passed on to graphics; translate adds to it, while resetOrigin and
	 * setGraphics set it back to 0.
	 */
	private int offsetX = 0;

	private int offsetY = 0;

	private TextFont currentFont;

	/**
	 * Set when the current TextFont has fallbackMetrics; drawWrappedText then renders through
	 * drawPixelText instead of Graphics.drawString.
	 */
	private boolean useImageFont = false;

	public static TextFont fontNormal = TextFont.create(0, 1, 0);

	public static TextFont fontBold = TextFont.create(0, 0, 0);

	public static TextFont fontItalic = TextFont.create(0, 0, 8);

	/**
	 * Static, so it is shared by all instances; -1 means no style is cached, which makes the next
	 * setStyle apply its font.
	 */
	private static int currentStyle = -1;

	/**
	 * One long strip, glyphRowWidth wide and glyphRows tall; glyph n occupies columns n*glyphScale
	 * up to (n+1)*glyphScale-1.
	 */
	public static int[] glyphPixels = null;

	/**
	 * Set to 99 * glyphScale, leaving room for 99 cells; font size 9 gives 891 pixels.
	 */
	public static int glyphRowWidth;

	private static int glyphRows;

	/**
	 * drawPixelText indexes this with its colorIndex, so only 0 to 9 are valid.
	 */
	public static int[] colorPalette = { 0xff000000, 0xffff0000, 0xff008000, 0xff0000a0, 0xffe06000, 0xffb000b0,
			0xff800080, 0xff9b9b00, 0xff804040, 0xff606060 };

	/**
	 * A character's position here is its cell in the strip; lookups use lowercased text, so no
	 * uppercase letters are listed.
	 */
	private static String glyphChars = "!\':;?*+,-.0123456789abcdefghijklmnopqrstuvwxyz@" + "абвгдеёжзийклмнопрстуфхцчшщъыьэюя<>(){}_#/&=\\%$€£ []";

	public static char[] glyphCharMap = null;

	public static int glyphScale = 7;

	public static int glyphHeight = 7;

	/**
	 * Must be set before fillTiled or fillPattern runs; both step across by its width.
	 */
	public static Image tileImage;

	public static void loadGlyphs() {
		glyphPixels = null;
		int screenSize = ChatMidlet.mainScreen.getWidth();

		// Option 0 means automatic: a width of 300 or more picks 14, 208 or more picks 9, and
		// narrower screens keep the current size. The choice is then written back to the option.
		if (OptionsStore.fontSize == 0) {
			if (screenSize >= 300) {
				CanvasController.fontSize = 14;
			} else if (screenSize >= 208) {
				CanvasController.fontSize = 9;
			}

			OptionsStore.fontSize = CanvasController.fontSize;
		} else {
			CanvasController.fontSize = OptionsStore.fontSize;
		}

		// The size must appear in fontSizes, otherwise the first entry is used, so a stored option
		// cannot name an image that has no size entry.
		int fontFound = 0;

		for (int j = 0; j < CanvasController.fontSizes.length; j++) {
			if (CanvasController.fontSizes[j] == CanvasController.fontSize) {
				fontFound = 1;
			}
		}

		if (fontFound == 0) {
			CanvasController.fontSize = CanvasController.fontSizes[0];
		}

		// keyUp sets how many outline rings drawButton and drawPanel draw: 2 from width 208 and 3
		// from width 240.
		if (screenSize >= 208) {
			CanvasController.keyUp = 2;
		}

		if (screenSize >= 240) {
			CanvasController.keyUp = 3;
		}

		// Half as large again as the defaults in Utils, however often the glyphs are reloaded.
		if (screenSize >= 150) {
			Utils.minSize = 100 * 3 / 2;
			Utils.defaultSize = 128 * 3 / 2;
		}

		glyphScale = glyphHeight = CanvasController.fontSize;
		// For font size 9 this loads /img/f9.png.
		final Image glyphImage = Utils.loadImage(new StringBuffer().append("/img/f").append(Integer.toString(CanvasController.fontSize)).append(".png").toString());
		glyphRowWidth = 99 * glyphScale;
		glyphRows = glyphHeight;
		glyphPixels = new int[glyphRowWidth * glyphRows];
		final int[] imageData = Utils.readPixels(glyphImage);

		int xOffset = 0;

		// The image holds the strip as bands glyphRows tall and as wide as the image, stacked
		// vertically. Band i is copied to the next horizontal span until the strip is full, and
		// the last band is clipped. With an image 300 wide and a strip 891 wide, the spans are
		// 300, 300 and 291.
		for (int i = 0; xOffset < glyphRowWidth; i++) {
			int colWidth = glyphImage.getWidth();

			if (colWidth > glyphRowWidth - xOffset) {
				colWidth = glyphRowWidth - xOffset;
			}

			for (int row = 0; row < glyphRows; row++) {
				System.arraycopy(imageData, (i * glyphRows + row) * glyphImage.getWidth(), glyphPixels, glyphRowWidth * row + xOffset, colWidth);
			}

			xOffset += colWidth;
		}

		MarkedChatList.updateBackground(glyphImage);
		// Copies cells 10 to 19, the digits 0 to 9 in glyphChars, into a separate image that Menu
		// and ContextMenu share.
		final int[] iconData = new int[10 * glyphScale * glyphHeight];

		for (int row = 0; row < glyphHeight; row++) {
			for (int col = 0; col < 10 * glyphScale; col++) {
				iconData[row * 10 * glyphScale + col] = glyphPixels[row * glyphRowWidth + 10 * glyphScale + col];
			}
		}

		Menu.checkIcon = Image.createRGBImage(iconData, 10 * glyphScale, glyphHeight, true);
		ContextMenu.digitIcons = Menu.checkIcon;
	}

	/**
	 * Each construction reloads the glyphs and re-derives the font size and the statics that
	 * depend on it.
	 */
	public Painter(final Graphics graphics) {
		loadGlyphs();
		this.graphics = null;
	}

	public final void translate(final int dx, final int dy) {
		offsetX += dx;
		offsetY += dy;
	}

	public final void resetOrigin() {
		offsetX = 0;
		offsetY = 0;
	}

	public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
		graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
	}

	public final void fillRect(final int x, final int y, final int width, final int height) {
		graphics.fillRect(x + offsetX, y + offsetY, width, height);
	}

	public final void drawRect(final int x, final int y, final int width, final int height) {
		graphics.drawRect(x + offsetX, y + offsetY, width, height);
	}

	public final void setStrokeStyle(final int style) {
		graphics.setStrokeStyle(style);
	}

	public final void setClipRect(final int x, final int y, final int width, final int height) {
		graphics.setClip(x + offsetX, y + offsetY, width, height);
	}

	public final void setClip(final Rect rect) {
		graphics.setClip(rect.x + offsetX, rect.y + offsetY, rect.width, rect.height);
	}

	public final int getClipX() {
		return offsetX + graphics.getClipX();
	}

	public final int getClipY() {
		return offsetY + graphics.getClipY();
	}

	public final int getClipWidth() {
		return graphics.getClipWidth();
	}

	public final int getClipHeight() {
		return graphics.getClipHeight();
	}

	public static void resetStyle() {
		currentStyle = -1;
	}

	/**
	 * Style 0 is normal, 1 bold and 2 italic; other values are only recorded. setFont(TextFont)
	 * leaves the cache alone, but setFont(Font) clears it.
	 */
	public final void setStyle(final int style) {
		if (currentStyle == style) {
			return;
		}

		currentStyle = style;

		if (style == 0) {
			setFont(fontNormal);
			return;
		}

		if (style == 1) {
			setFont(fontBold);
			return;
		}

		if (style == 2) {
			setFont(fontItalic);
		}
	}

	public final void setFont(final Font font) {
		currentFont = null;
		useImageFont = false;
		graphics.setFont(font == null ? Font.getDefaultFont() : font); // MIDP: null is the default font
		currentStyle = -1;
	}

	/**
	 * With fallbackMetrics set, text is drawn from bitmap glyphs, yet graphics still receives
	 * DialogScreen.defaultStyle.font.
	 */
	public final void setFont(final TextFont font) {
		currentFont = font;

		if (!font.fallbackMetrics) {
			useImageFont = false;
			graphics.setFont(font.font);
			return;
		}

		useImageFont = true;
		graphics.setFont(DialogScreen.defaultStyle.font);
	}

	/**
	 * After setFont(Font), each call wraps the Graphics font in a new TextFont.
	 */
	public final TextFont getFont() {
		if (currentFont != null) {
			return currentFont;
		}

		return new TextFont(graphics.getFont());
	}

	public final void drawImage(final Image image, final int x, final int y, final int anchor) {
		graphics.drawImage(image, x + offsetX, y + offsetY, anchor);
	}

	public final void drawWrappedText(final String text, final int x, final int y, final int width) {
		// The bitmap path always draws in palette colour 0 with anchor TOP|LEFT.
		if (this.useImageFont) {
			this.drawPixelText(text, x, y, 20, 0);
			return;
		}

		if (text.length() == 0) {
			return;
		}

		// The offsets are added here because the loop calls graphics.drawString directly.
		int posY = y + this.offsetY;
		final int posX = x + this.offsetX;
		int start = 0;
		int end = 0;

		while (start < text.length()) {
			end = text.indexOf(10, start);

			// Takes whichever of the next LF or CR comes first. For "a\r\nb", LF is at 2 and CR at
			// 1, so end is 1; the CR LF pair is then skipped together and start becomes 3.
			if ((end == -1) || ((text.indexOf(13, start) < end) && (text.indexOf(13, start) != -1))) {
				end = text.indexOf(13, start);
			}

			if (end == -1) {
				end = text.length();
			}

			if (end - start > 0) {
				this.graphics.drawString(text.substring(start, end), posX, posY, 20);
			}

			// An empty line between two breaks still moves down one font height.
			posY += this.getFont().getHeight();

			if ((end < text.length() - 1) && (((text.charAt(end) == '\n') && (text.charAt(end + 1) == '\r')) || ((text.charAt(end) == '\r') && (text.charAt(end + 1) == '\n')))) {
				start = end + 2;
				continue;
			}

			start = end + 1;
		}
	}

	/**
	 * Returns the cell's starting column in the strip. An unknown character falls back to cell 4,
	 * '?'. glyphCharMap must already be built.
	 */
	public static int glyphIndex(final char character) {
		int index;

		for (index = 0; (index < glyphCharMap.length) && (glyphCharMap[index] != character); index++) {
			// search glyph map for character
		}

		if (index < glyphCharMap.length) {
			return index * glyphScale;
		}

		return 4 * glyphScale;
	}

	public static void initGlyphMap() {
		if (glyphCharMap == null) {
			glyphCharMap = new char[glyphChars.length()];

			for (int i = 0; i < glyphChars.length(); i++) {
				glyphCharMap[i] = glyphChars.charAt(i);
			}
		}
	}

	/**
	 * A first pass counts lines by '\n' and finds the longest line in characters. "ab\nc" at size
	 * 9 gives a buffer 18 by 18.
	 */
	public final void drawPixelText(final String text, final int x, final int y, final int anchor, final int colorIndex) {
		int lineCount = 1;
		int maxLineWidth = 0;
		int currentWidth = 0;

		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				if (currentWidth > maxLineWidth) {
					maxLineWidth = currentWidth;
				}

				lineCount++;
				currentWidth = 0;
				continue;
			}

			currentWidth++;
		}

		if (currentWidth > maxLineWidth) {
			maxLineWidth = currentWidth;
		}

		final int textImageWidth = maxLineWidth * glyphScale;
		final int textImageHeight = lineCount * glyphHeight;
		// Text that is empty or holds only newlines has width 0 and draws nothing.
		if (textImageWidth == 0) {
			return;
		}
		final int[] textBuffer = new int[textImageWidth * textImageHeight];

		// Zero entries are fully transparent, because createRGBImage is called with alpha
		// processing on.
		for (int i = 0; i < textImageWidth * textImageHeight; i++) {
			textBuffer[i] = 0;
		}

		final int color = colorPalette[colorIndex];

		if (glyphCharMap == null) {
			initGlyphMap();
		}

		int posX = 0;
		int posY = 0;
		final String lowerText = text.toLowerCase();

		for (int i = 0; i < lowerText.length(); i++) {
			final char currentChar;

			if ((currentChar = lowerText.charAt(i)) == '\n') {
				posX = 0;
				posY += glyphHeight;
				continue;
			}

			final int glyphStart = glyphIndex(lowerText.charAt(i));

			for (int gy = 0; gy < glyphHeight; gy++) {
				for (int gx = 0; gx < glyphScale; gx++) {
					// Only strip pixels that are exactly opaque black count as ink.
					if (glyphPixels[glyphRowWidth * gy + glyphStart + gx] == 0xff000000) {
						textBuffer[(posY + gy) * textImageWidth + posX + gx] = color;
					}
				}
			}

			posX += glyphScale;
		}

		// Placed 1 pixel right and glyphHeight-2 pixels down from the given point; drawImage
		// applies the origin.
		drawImage(Image.createRGBImage(textBuffer, textImageWidth, textImageHeight, true), x + 1, y + glyphHeight - 2, anchor);
	}

	public final void drawString(final String text, final int x, final int y, final int anchor) {
		graphics.drawString(text, x + offsetX, y + offsetY, anchor);
	}

	/**
	 * Short text is drawn whole. Otherwise the prefix grows one character at a time until prefix
	 * plus "..." is at least maxWidth-6 wide, or the whole text is used. The first string to reach
	 * that limit is drawn, so it can be slightly wider than maxWidth-6.
	 */
	public final void drawTruncatedString(final String text, final int x, final int y, final int anchor, final int maxWidth) {
		String truncated2 = null;

		if (getFont().getWidth(text) < maxWidth) {
			drawString(text, x, y, 20);
			return;
		}

		int truncLen = 0;

		while (true) {
			truncLen++;
			truncated2 = new StringBuffer().append(text.substring(0, truncLen)).append("...").toString();

			if ((getFont().getWidth(truncated2) >= maxWidth - 6) || (truncLen >= text.length())) {
				break;
			}
		}

		drawString(truncated2, x, y, 20);
	}

	public final void setColor(final int color) {
		graphics.setColor(color);
	}

	public final void setColor(final int r, final int g, final int b) {
		graphics.setColor(r, g, b);
	}

	public final int getColor() {
		return graphics.getColor();
	}

	/**
	 * The white copy is drawn one pixel down-right first, so the black text lands on top of it.
	 */
	public final void drawShadowString(final String text, final int x, final int y, final int anchor) {
		setColor(0xffffff);
		drawString(text, x + 1, y + 1, 20);
		setColor(0x0);
		drawString(text, x, y, 20);
	}

	public static void drawShadowed(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
		drawShadowed(graphics, text, x, y, anchor, 0, 0xffffff);
	}

	public static void drawShadowed(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int textColor, final int shadowColor) {
		graphics.setColor(shadowColor);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(textColor);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Pressed and unpressed swap the two edge colours between the top-left and bottom-right edges.
	 * The outline rings are skipped when the button is both selected and pressed.
	 */
	public final void drawButton(final int x, final int y, final int width, final int height, final boolean pressed, final boolean selected) {
		if (pressed) {
			fillPattern(x + 1, y + 1, width - 2, height - 2);
			setColor(8684150);
			drawLine(x + 1, y + 1, x + width - 1, y + 1);
			drawLine(x + 1, y + 1, x + 1, y + height - 1);
			setColor(12171177);
			drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
			drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
		} else {
			fillPattern(x + 1, y + 1, width - 2, height - 2);
			setColor(12171177);
			drawLine(x + 1, y + 1, x + width - 1, y + 1);
			drawLine(x + 1, y + 1, x + 1, y + height - 2);
			setColor(8684150);
			drawLine(x + width - 1, y + 1, x + width - 1, y + height);
			drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
		}

		if (selected && pressed) {
			setColor(10526880);
			return;
		}

		setColor(10485760);
		// Stroke style 1 is Graphics.DOTTED, so the outline is dotted; style 0, SOLID, is restored
		// at the end.
		setStrokeStyle(1);
		drawRect(x, y, width, height);

		if (CanvasController.keyUp > 1) {
			drawRect(x + 1, y + 1, width - 2, height - 2);
		}

		if (CanvasController.keyUp > 2) {
			drawRect(x + 2, y + 2, width - 4, height - 4);
		}

		setStrokeStyle(0);
	}

	public final void drawFrame(final int x, final int y, final int width, final int height, final boolean selected) {
		drawButton(0, 0, width, height, false, false);
	}

	public final void drawPanel(final int x, final int y, final int width, final int height, final boolean drawBorder) {
		graphics.setColor(12039590);
		// x is not added here: the panel's rings sit at 0, 1 and 2 from the current origin.
		drawRect(2, y + 2, width - 4, height - 4);

		if (drawBorder) {
			setColor(10485760);
			graphics.setStrokeStyle(1);
			drawRect(0, y, width, height);

			if (CanvasController.keyUp > 1) {
				drawRect(1, y + 1, width - 2, height - 2);
			}

			if (CanvasController.keyUp > 2) {
				drawRect(2, y + 2, width - 4, height - 4);
			}

			graphics.setStrokeStyle(0);
		}
	}

	public final void drawImageRegion(final Image image, final int srcX, final int srcY, final int srcWidth, final int srcHeight, final int transform, final int x, final int y, final int anchor) {
		graphics.drawRegion(image, srcX, srcY, srcWidth, srcHeight, 0, x + offsetX, y + offsetY, 20);
	}

	/**
	 * Works on a raw Graphics without offsets. It fills white, then lays a row of tiles anchored
	 * at BOTTOM|LEFT (36) along the bottom edge.
	 */
	public static void fillTiled(final Graphics graphics, final int x, final int y, final int width, final int height) {
		graphics.setColor(0xffffff);
		graphics.fillRect(x, y, width, height);

		for (int i = x; i < width + x; i += tileImage.getWidth()) {
			graphics.drawImage(tileImage, i, y + height, 36);
		}
	}

	/**
	 * The same fill as fillTiled but through the origin, clipped to the rectangle so the last tile
	 * cannot spill out. The clip is saved and restored in device coordinates.
	 */
	private void fillPattern(final int x, final int y, final int width, final int height) {
		setColor(0xffffff);
		final int saveClipX = graphics.getClipX();
		final int saveClipY = graphics.getClipY();
		final int saveClipW = graphics.getClipWidth();
		final int saveClipH = graphics.getClipHeight();
		graphics.setClip(offsetX + x, offsetY + y, width, height);
		fillRect(x, y, width, height);

		for (int i = x; i < width + x; i += tileImage.getWidth()) {
			drawImage(tileImage, i, y + height, 36);
		}

		graphics.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
	}

	/**
	 * Also clears the origin, because offsets built for an earlier Graphics no longer apply.
	 */
	public final void setGraphics(final Graphics graphics) {
		this.graphics = graphics;
		offsetX = 0;
		offsetY = 0;
	}
}
