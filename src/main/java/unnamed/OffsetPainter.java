/*
 * Wraps a Graphics with a translation offset that is added to every drawing and clip call, and
 * draws text with either the device font or a bitmap font. loadFont picks a glyph size from the
 * saved option or the screen width, copies the font image into one strip of 99 glyph cells in
 * static arrays, and builds the digit icons. That font state is static and so shared by every
 * painter; each constructor call reloads it. drawBitmapText finds each lowercased character in
 * fontChars and paints the glyph's opaque black pixels in a palette colour into an RGB image. The
 * bevel and select boxes fill with white, tile borderTile along the bottom edge, and add a dotted
 * outline whose thickness follows CanvasController.keyUp; borderTile must be set before they are
 * used.
 */
package unnamed;

import chat.ChatMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OffsetPainter {
  public Graphics graphics;
  public int offsetX;
  public int offsetY;
  private TextFont currentFont;
  private boolean customFontActive;
  public static TextFont colorGreen;
  public static TextFont colorBlack;
  public static TextFont colorDarkBlue;
  /**
   * -1 means no preset is applied, so the next setFontMode call always sets a font.
   */
  public static int lastFontMode;
  /**
   * One strip of glyph cells, 99 cells wide and one glyph high, in the order of fontCharset.
   */
  public static int[] fontPixels;
  public static int fontPixelWidth;
  public static int fontPixelHeight;
  public static int[] colorPalette;
  public static String fontCharset;
  public static char[] fontChars;
  public static int glyphWidthUnit;
  public static int glyphHeightUnit;
  public static Image borderTile;

  public static void loadFont()
  {
    fontPixels = null;
    int screenWidth = ChatMidlet.mainScreen.getWidth();
    Image fontImage = null;
    // A saved size of zero means none was chosen yet; the size is picked from the screen width and
    // saved, and below 208 pixels the existing CanvasController.fontSize is kept.
    if (OptionsStore.fontSize == 0) {
      if (screenWidth >= 300) {
        CanvasController.fontSize = 14;
      } else if (screenWidth >= 208) {
        CanvasController.fontSize = 9;
      }
      OptionsStore.fontSize = CanvasController.fontSize;
    } else {
      CanvasController.fontSize = OptionsStore.fontSize;
    }
    boolean validSize = false;
    for (int i = 0; i < CanvasController.fontSizes.length; i++) {
      if (CanvasController.fontSizes[i] == CanvasController.fontSize) {
        validSize = true;
      }
    }
    // A saved or derived size not listed in CanvasController.fontSizes falls back to the first listed size,
    // so an image name is only built from a listed size.
    if (!validSize) {
      CanvasController.fontSize = CanvasController.fontSizes[0];
    }
    // Widths from 208 to 239 give 2 and widths of 240 or more give 3; narrower screens keep the
    // current value.
    if (screenWidth >= 208) {
      CanvasController.keyUp = 2;
    }
    if (screenWidth >= 240) {
      CanvasController.keyUp = 3;
    }
    if (screenWidth >= 150) {
      // Half as large again as the defaults in Utils, however often loadFont runs.
      Utils.minSize = 100 * 3 / 2;
      Utils.defaultSize = 128 * 3 / 2;
    }
    OffsetPainter.glyphHeightUnit = CanvasController.fontSize;
    OffsetPainter.glyphWidthUnit = CanvasController.fontSize;
    // The image name is built from the size, so size 9 loads /img/f9.png.
    fontImage = Utils.loadImage(new StringBuffer().append("/img/f").append(Integer.toString(CanvasController.fontSize)).append(".png").toString());
    // fontCharset has 99 characters, one per cell, so size 9 gives an 891 by 9 strip.
    OffsetPainter.fontPixelWidth = 99 * OffsetPainter.glyphWidthUnit;
    OffsetPainter.fontPixelHeight = OffsetPainter.glyphHeightUnit;
    fontPixels = new int[OffsetPainter.fontPixelWidth * OffsetPainter.fontPixelHeight];
    int[] tempPixels = Utils.readPixels(fontImage);
    // the font image may hold the glyphs in several rows; lay them out in a single strip
    int x = 0;
    int row = 0;
    // Each pass copies one row of glyphs from the image. With a 300-pixel-wide image and an
    // 891-pixel strip, rows 0 and 1 copy 300 pixels each and row 2 copies the remaining 291; the
    // image must hold enough rows.
    while (x < OffsetPainter.fontPixelWidth) {
      int copyWidth;
      if ((copyWidth = fontImage.getWidth()) > OffsetPainter.fontPixelWidth - x) {
        copyWidth = OffsetPainter.fontPixelWidth - x;
      }
      for (int y = 0; y < OffsetPainter.fontPixelHeight; y++) {
        System.arraycopy(tempPixels, (row * OffsetPainter.fontPixelHeight + y) * fontImage.getWidth(), 
          fontPixels, y * OffsetPainter.fontPixelWidth + x, copyWidth);
      }
      x += copyWidth;
      row++;
    }
    MarkedChatList.updateBackground(fontImage);
    // the ten digit glyphs follow the ten punctuation glyphs in the strip
    int[] digitPixels = new int[10 * OffsetPainter.glyphWidthUnit * OffsetPainter.glyphHeightUnit];
    for (int y = 0; y < OffsetPainter.glyphHeightUnit; y++) {
      for (int i = 0; i < 10 * OffsetPainter.glyphWidthUnit; i++) {
        digitPixels[y * 10 * OffsetPainter.glyphWidthUnit + i] = fontPixels[y * OffsetPainter.fontPixelWidth + 10 * OffsetPainter.glyphWidthUnit + i];
      }
    }
    // Built with alpha, ten glyph cells wide and one glyph high.
    ContextMenu.digitIcons = Image.createRGBImage(digitPixels, 10 * OffsetPainter.glyphWidthUnit, OffsetPainter.glyphHeightUnit, true);
  }

  /**
   * Every new painter reloads the font image and rebuilds the static strip and digit icons.
   */
  public OffsetPainter(Graphics g) {
    graphics = null;
    offsetX = 0;
    offsetY = 0;
    customFontActive = false;
    loadFont();
    graphics = g;
  }

  public final void translate(int dx, int dy) {
    offsetX += dx;
    offsetY += dy;
  }

  public final void resetOrigin() {
    offsetX = 0;
    offsetY = 0;
  }

  public final void drawLine(int x1, int y1, int x2, int y2) {
    graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
  }

  public final void fillRect(int x, int y, int w, int h) {
    graphics.fillRect(x + offsetX, y + offsetY, w, h);
  }

  public final void drawRect(int x, int y, int w, int h) {
    graphics.drawRect(x + offsetX, y + offsetY, w, h);
  }

  public final void setStrokeStyle(int style) {
    graphics.setStrokeStyle(style);
  }

  public final void setClip(int x, int y, int w, int h) {
    graphics.setClip(x + offsetX, y + offsetY, w, h);
  }

  public final void setClipToRect(Rect rect) {
    graphics.setClip(rect.x + offsetX, rect.y + offsetY, rect.width, rect.height);
  }

  public final int getLocalClipX() {
    // The returned clip position subtracts the offset from the device clip, the inverse of what
    // setClip adds.
    return graphics.getClipX() - offsetX;
  }

  public final int getLocalClipY() {
    return graphics.getClipY() - offsetY;
  }

  public final int getClipWidth() {
    return graphics.getClipWidth();
  }

  public final int getClipHeight() {
    return graphics.getClipHeight();
  }

  static {
    colorGreen = TextFont.create(0, 1, 0);
    colorBlack = TextFont.create(0, 0, 0);
    colorDarkBlue = TextFont.create(0, 0, 8);
    lastFontMode = -1;
    fontPixels = null;
    // Ten opaque ARGB colours, picked by the colorIndex given to drawBitmapText.
    colorPalette = new int[] {
      -16777216,
      -65536,
      -16744448,
      -16777056,
      -2072576,
      -5242704,
      -8388480,
      -6579456,
      -8372160,
      -10461088 };
    // Lowercase only, because drawBitmapText lowercases text before looking up glyphs; the
    // position of each character is its cell in fontPixels.
    fontCharset = "!':;?*+,-.0123456789abcdefghijklmnopqrstuvwxyz@аб" +
    "вгдеёжзийклмнопрстуфхцчшщъыьэюя<>(){}_#/&=\\%$\u20ac\u00a3 []";
    fontChars = null;
    // Defaults that hold until loadFont replaces them with the chosen font size.
    glyphWidthUnit = 7;
    glyphHeightUnit = 7;
  }

  public static void resetFontMode()
  {
    lastFontMode = -1;
  }

  /**
   * The last preset is cached in a static field shared by all painters; presets other than 0 to 2
   * are recorded but set no font.
   */
  public final void setFontMode(int preset) {
    if (lastFontMode != preset) {
      lastFontMode = preset;
      switch (preset) {
      case 0:
        setFont(colorGreen);
        break;
      case 1:
        setFont(colorBlack);
        break;
      case 2:
        setFont(colorDarkBlue);
      }
    }
  }

  public final void setJavaFont(Font f) {
    currentFont = null;
    customFontActive = false;
    graphics.setFont(f);
    // Clears the cache so that the next setFontMode call reapplies its preset.
    lastFontMode = -1;
  }

  public final void setFont(TextFont f) {
    currentFont = f;
    // When fallbackMetrics is set, text goes through the bitmap font, and the default style font
    // is set only so that font metrics still answer.
    if (f.fallbackMetrics) {
      customFontActive = true;
      graphics.setFont(BaseScreen.defaultStyle.font);
    } else {
      customFontActive = false;
      graphics.setFont(f.font);
    }
  }

  public final TextFont getFont() {
    if (currentFont != null) {
      return currentFont;
    }
    // With no TextFont set, a new wrapper around the device font is returned on each call.
    return new TextFont(graphics.getFont());
  }

  public final void drawImage(Image img, int x, int y, int anchors) {
    graphics.drawImage(img, x + offsetX, y + offsetY, anchors);
  }

  public final void drawText(String text, int x, int y, int anchors) {
    drawMultilineText(text, x, y, anchors, 0);
  }

  private void drawMultilineText(String text, int x, int y, int anchors, int colorIndex)
  {
    // The bitmap path runs before the empty check; it returns on its own when no line has
    // characters.
    if (customFontActive) {
      drawBitmapText(text, x, y, anchors, colorIndex);
      return;
    }
    if (text.length() == 0) {
      return;
    }

    int drawY = y + offsetY;
    int drawX = x + offsetX;
    int start = 0;
    int lineEnd = 0;
    // Splits on \n, \r, \r\n or \n\r, and each empty line still moves down one font height.
    // Example: for "a\r\nb", the \r at index 1 comes before the \n at index 2, so lineEnd is 1,
    // "a" is drawn, the pair is skipped to start 3, and "b" is drawn below it.
    while (start < text.length()) {
      if (((lineEnd = text.indexOf('\n', start)) == -1) || ((text.indexOf('\r', start) < lineEnd) && 
          (text.indexOf('\r', start) != -1))) {
        lineEnd = text.indexOf('\r', start);
      }
      if (lineEnd == -1) {
        lineEnd = text.length();
      }
      if (lineEnd - start > 0) {
        graphics.drawString(text.substring(start, lineEnd), drawX, drawY, anchors);
      }
      drawY += getFont().getHeight();
      if ((lineEnd < text.length() - 1) && (((text.charAt(lineEnd) == '\n') && (text.charAt(lineEnd + 1) == '\r')) || 
          ((text.charAt(lineEnd) == '\r') && (text.charAt(lineEnd + 1) == '\n')))) {
        start = lineEnd + 2;
      } else {
        start = lineEnd + 1;
      }
    }
  }

  /**
   * Linear search for the character's cell; a character not found maps to cell 4, the '?' glyph.
   * fontChars must already be filled.
   */
  public static int glyphOffset(char c) {
    int index;
    for (index = 0; (index < fontChars.length) && (fontChars[index] != c); index++);
    if (index < fontChars.length) {
      return index * glyphWidthUnit;
    }
    return 4 * glyphWidthUnit;
  }

  public static void initFontChars() {
    int i = 0;
    // Fills the table only once; later calls leave it as it is.
    if (fontChars == null) {
      fontChars = new char[fontCharset.length()];
      i = 0;
      while (i < fontCharset.length()) {
        fontChars[i] = fontCharset.charAt(i);
        i++;
      }
    }
  }

  // renders the text with the bitmap font into an RGB image and draws it
  public final void drawBitmapText(String text, int x, int y, int anchors, int colorIndex) {
    int centerX = 0;
    int startX = 0;
    int startY = 0;
    int maxX = 1;
    int maxWidth = 0;
    int currentLineLength = 0;
    // maxX counts lines and maxWidth is the longest line in characters, so "ab\nc" gives a canvas
    // 2 glyphs wide and 2 glyphs high.
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        if (currentLineLength > maxWidth) {
          maxWidth = currentLineLength;
        }
        maxX++;
        currentLineLength = 0;
      } else {
        currentLineLength++;
      }
    }
    if (currentLineLength > maxWidth) {
      maxWidth = currentLineLength;
    }
    if (maxWidth == 0) {
      return;
    }
    int imageWidth = maxWidth * glyphWidthUnit;
    int imageHeight = maxX * glyphHeightUnit;
    int[] pixels = new int[imageWidth * imageHeight];
    // Zero is fully transparent, so only painted glyph pixels show.
    for (int i = 0; i < imageWidth * imageHeight; i++) {
      pixels[i] = 0;
    }
    int sourceIndex = colorPalette[colorIndex];
    if (OffsetPainter.fontChars == null) {
      initFontChars();
    }
    String lowerText = text.toLowerCase();
    for (int i = 0; i < lowerText.length(); i++) {
      char currentChar;
      // Here centerX is the pixel row of the current line and startY the pixel column; a newline
      // moves one glyph height down and back to column 0.
      if ((currentChar = lowerText.charAt(i)) == '\n') {
        startY = 0;
        centerX += glyphHeightUnit;
      } else {
        startX = glyphOffset(lowerText.charAt(i));
        for (int j = 0; j < glyphHeightUnit; j++) {
          for (int k = 0; k < glyphWidthUnit; k++) {
            // Only strip pixels that are exactly opaque black are painted, in the chosen palette
            // colour.
            if (fontPixels[j * fontPixelWidth + startX + k] == -16777216) {
              pixels[(centerX + j) * imageWidth + startY + k] = sourceIndex;
            }
          }
        }
        startY += glyphWidthUnit;
      }
    }
    // The image is moved 1 pixel right and glyphHeightUnit minus 2 pixels down from the given
    // point.
    drawImage(
      Image.createRGBImage(pixels, imageWidth, imageHeight, true), 
      x + 1, 
      y + glyphHeightUnit - 2, 
      anchors);
  }

  public final void drawStringAt(String text, int x, int y, int anchors) {
    graphics.drawString(text, x + offsetX, y + offsetY, anchors);
  }

  public final void setColor(int rgb) {
    graphics.setColor(rgb);
  }

  public final void setColorRgb(int r, int g, int b) {
    graphics.setColor(r, g, b);
  }

  public final int getColor() {
    return graphics.getColor();
  }

  public final void drawTruncatedText(String text, int x, int y, int anchors, int maxWidth) {
    int counter = 0;
    String truncated = null;
    // Grows a prefix plus "..." one character at a time until its width reaches maxWidth minus 6
    // or the whole text is used.
    if (getFont().getWidth(text) >= maxWidth) {
      do {
        counter++;
        truncated = new StringBuffer().append(text.substring(0, counter)).append("...").toString();
      }
      while ((getFont().getWidth(truncated) < maxWidth - 6) && (counter < text.length()));
      text = truncated;
    }
    drawStringAt(text, x, y, anchors);
  }

  public final void drawPanel(int x, int y, int w, int h, boolean b) {
    drawBevelBox(x, y, w, h, b, false);
  }

  public final void drawShadowedText(String text, int x, int y, int anchors) {
    // The white copy drawn one pixel down and right sits behind the black text.
    setColor(16777215);
    drawStringAt(text, x + 1, y + 1, anchors);
    setColor(0);
    drawStringAt(text, x, y, anchors);
  }

  public static void drawShadowedString(Graphics g, String text, int x, int y, int anchors) {
    drawTwoColorString(g, text, x, y, anchors, 0, 16777215);
  }

  public static void drawTwoColorString(Graphics g, String text, int x, int y, int anchors, int textColor, int shadowColor)
  {
    // The shadow is drawn first, so the text is painted over it.
    g.setColor(shadowColor);
    g.drawString(text, x + 1, y + 1, anchors);
    g.setColor(textColor);
    g.drawString(text, x, y, anchors);
  }

  public final void drawBevelBox(int x, int y, int w, int h, boolean b, boolean disabledStyle)
  {
    // b decides which edges get the darker colour; the bottom line then uses whichever colour was
    // set last in that branch.
    if (b) {
      drawTiledRect(x + 1, y + 1, w - 2, h - 2);
      setColor(8684150);
      drawLine(x + 1, y + 1, x + w - 1, y + 1);
      drawLine(x + 1, y + 1, x + 1, y + h - 1);
      setColor(12171177);
      drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
    } else {
      drawTiledRect(x + 1, y + 1, w - 2, h - 2);
      setColor(12171177);
      drawLine(x + 1, y + 1, x + w - 1, y + 1);
      drawLine(x + 1, y + 1, x + 1, y + h - 2);
      setColor(8684150);
      drawLine(x + w - 1, y + 1, x + w - 1, y + h);
    }
    drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
    // With disabledStyle and b only a colour is set; otherwise a dotted outline of one to three
    // rectangles follows, depending on CanvasController.keyUp.
    if ((disabledStyle) && (b)) {
      setColor(10526880);
    } else {
      setColor(10485760);
      setStrokeStyle(1);
      drawRect(x, y, w, h);
      // Border thickness grows with CanvasController.keyUp, set from screen width in loadFont.
      if (CanvasController.keyUp > 1) {
        drawRect(x + 1, y + 1, w - 2, h - 2);
      }
      if (CanvasController.keyUp > 2) {
        drawRect(x + 2, y + 2, w - 4, h - 4);
      }
      setStrokeStyle(0); }
  }

  private void fillInnerBox(int x, int y, int w, int h) {
    // Draws a rectangle outline inset by two pixels; nothing is filled.
    graphics.setColor(12039590);
    drawRect(x + 2, y + 2, w - 4, h - 4);
  }

  public final void drawSelectBox(int x, int y, int w, int h, boolean isSelected) {
    fillInnerBox(x, y, w, h);
    // The selected outline repeats the bevel box's dotted border.
    if (isSelected) {
      setColor(10485760);
      graphics.setStrokeStyle(1);
      drawRect(x, y, w, h);
      if (CanvasController.keyUp > 1) {
        drawRect(x + 1, y + 1, w - 2, h - 2);
      }
      if (CanvasController.keyUp > 2) {
        drawRect(x + 2, y + 2, w - 4, h - 4);
      }
      graphics.setStrokeStyle(0);
    }
  }

  public final void drawRegionAt(Image img, int srcX, int srcY, int srcW, int srcH, int transform, int x, int y, int anchor) {
    graphics.drawRegion(img, srcX, srcY, srcW, srcH, transform, x + offsetX, y + offsetY, anchor);
  }

  public static void fillTiledBackground(Graphics g, int x, int y, int w, int h) {
    // Static and without offset; anchor 36 is BOTTOM|LEFT, so each tile's bottom sits on the
    // rectangle's bottom edge.
    g.setColor(16777215);
    g.fillRect(x, y, w, h);
    for (int i = x; i < x + w; i += borderTile.getWidth()) {
      g.drawImage(borderTile, i, y + h, 36);
    }
  }

  private void drawTiledRect(int x, int y, int w, int h) {
    setColor(16777215);
    int savedClipX = graphics.getClipX();
    int savedClipY = graphics.getClipY();
    int savedClipWidth = graphics.getClipWidth();
    int savedClipHeight = graphics.getClipHeight();
    // setClip replaces the clip rather than narrowing it, so the old clip is saved first and
    // restored afterwards; this keeps the tiles inside the rectangle.
    graphics.setClip(offsetX + x, offsetY + y, w, h);
    fillRect(x, y, w, h);
    for (int i = x; i < x + w; i += borderTile.getWidth()) {
      drawImage(borderTile, i, y + h, 36);
    }
    graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
  }

  /**
   * A new Graphics starts with no offset.
   */
  public final void setGraphics(Graphics g) {
    graphics = g;
    offsetX = 0;
    offsetY = 0;
  }

}
