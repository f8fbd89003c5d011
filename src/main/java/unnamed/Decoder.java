/*
 * Renders text as cached bitmap lines: setText splits on newlines, while setTextWithIndent
 * lower-cases and word-wraps the text to the control width, with characters below 32 standing for
 * small images. paint builds one ARGB image per line on demand from the bitmap glyph tables in
 * Painter and Smileys, plus an optional indent icon on the first line. onIdle frees those images
 * after several idle ticks and the next paint rebuilds them. FIRE or keycode -6 passes the whole
 * text to listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Decoder extends Control {
    public TextListener listener;
    public Vector lines = new Vector();
    /**
     * Indexes Painter.colorPalette to give the glyph color in buildImages.
     */
    public int alignment = 0;
    /**
     * Used by paint as the background fill color while selected.
     */
    public int lineSpacing = 0;
    public String text = "";
    public String title = null;
    public Image[] lineImages = null;
    private int[] lineHeights = null;
    private boolean imagesReady = false;
    private int idleTicks = 0;
    public int indent = 0;
    /**
     * Strip of indent icons: each is indentWidth wide and indentLimit tall, rows are pixelStride
     * apart, and indent picks icon indent - 1.
     */
    public static int[] cachedPixels = null;
    public static int indentLimit;
    public static int indentWidth;
    public static int pixelStride;
    public Image image = null;
    public int pageIndex = 0;
    public String label = null;
    public String tooltip = null;
    public byte[] imageData = null;
    public String caption = null;
    // Message data: kind (0 text, 1 photo, 2 sound), sender, item name (senderName) and media
    public int state = 0;
    public String sender = null;
    public String senderName = null;
    public String userId = null;
    public int timeOffset = 0;
    public byte[] sound = null;
    public String mediaType = null;
    public int targetId = 0;
    public boolean relayoutPending = false;
    /**
     * Shared by all instances; initBuffer must run before toLowerCase, which reuses it.
     */
    private static StringBuffer lowerBuffer = null;
    /**
     * Shared scratch for one line's pixels; it only ever grows, to the largest line built so far.
     */
    private static int[] pixelBuffer = null;

    public Decoder(int x, int y, int width, int height) {
        super(x, y, width, height);
        selectable = true;
        selected = 0;
    }

    public static void initBuffer() {
        lowerBuffer = new StringBuffer();
        lowerBuffer.ensureCapacity(256);
    }

    /**
     * After the library lower-casing, Cyrillic capitals U+0410 to U+042F are shifted by 32 to
     * their lowercase forms and U+0401 becomes U+0451, so those letters are lowered even if the
     * platform leaves them.
     */
    public static synchronized String toLowerCase(String text) {
        int len = text.length();
        int i = 0;
        char ch = 0;
        lowerBuffer.setLength(0);
        String s = text.toLowerCase();

        while (i < len) {
            ch = s.charAt(i++);

            if ((ch >= '\u0410') && (ch <= '\u042f')) {
                ch += 32;
            }

            if (ch == '\u0401') {
                ch = '\u0451';
            }

            lowerBuffer.append(ch);
        }

        return lowerBuffer.toString();
    }

    /**
     * Cyrillic lowercase U+0430 to U+044F and ASCII a to z move down 32 to their capitals; other
     * characters pass through.
     */
    public static char toUpperChar(char ch) {
        if ((ch >= '\u0430') && (ch <= '\u044f')) {
            ch = (char) (ch - 32);
        }

        if ((ch >= 'a') && (ch <= 'z')) {
            ch = (char) (ch - 32);
        }

        return ch;
    }

    public final void setText(String text) {
        alignment = 0;
        imagesReady = false;
        this.text = text;
        lines = new Vector();

        int sy = 0;

        // The added newline makes the last segment a line too: "ab\ncd" yields "ab" and "cd" and a
        // height of 2 * (glyphHeight + 1).
        text = text + '\n';

        int lineCount = 0;
        int lineHeight = Painter.glyphHeight + 1;

        while (text.indexOf(10, sy) != -1) {
            lines.addElement(text.substring(sy, text.indexOf((char) 10, sy)));
            sy = text.indexOf(10, sy) + 1;
            lineCount += lineHeight;
        }

        setHeight(lineCount);
    }

    public final void setTextWithIndent(String text, int alignment) {
        imagesReady = false;
        this.text = text;
        lines = new Vector();
        wrapText(toLowerCase(text));
        this.alignment = alignment;
    }

    private void wrapText(String text) {
        String s = null;
        int i = 0;
        int h = 0;
        int lineWidth = 0;
        int totalHeight = 0;
        boolean firstLine = true;

        text = Smileys.encodeSmileys(text);
        s = toLowerCase(text);

        // An indent outside 0 to maxIndent is reset to 0, so buildImages never reads past the icon
        // strip.
        if ((indent < 0) || (indent > CanvasController.maxIndent)) {
            indent = 0;
        }

        // An indented first line starts after the indent icon's width.
        lineWidth = indent == 0 ? 0 : indentWidth;

        for (int ix = 0; ix < s.length(); ix++) {
            int cw = 0;
            // Characters below 32 are drawn as images, with 2 extra pixels matching the gap
            // buildImages adds before each.
            cw = s.charAt(ix) < 32 ? (Smileys.imageSize + 2) : Painter.glyphScale;

            // Breaks when the next character would pass width: with width 100 and 6 px glyphs, 16
            // characters fill 96 px and the 17th (102 >= 101) starts a new line.
            if (lineWidth + cw >= (width + 1)) {
                String line = s.substring(i, ix);
                // A line with an image is as tall as the taller of image and glyph; the indented
                // first line also grows to indentLimit.
                h = Smileys.containsSmiley(line) ? (Smileys.imageHeight > Painter.glyphHeight ? Smileys.imageHeight : Painter.glyphHeight) : Painter.glyphHeight;

                if (firstLine && (indent != 0) && (indentLimit > h)) {
                    h = indentLimit;
                }

                totalHeight += h + 1;
                lines.addElement(line);
                firstLine = false;

                lineWidth = cw;
                i = ix;
            } else {
                lineWidth += cw;
            }
        }

        // Adds the remaining characters, if any, as the last line; empty text yields no lines and
        // height 0.
        if (i < s.length()) {
            String finalLine = s.substring(i, s.length());
            h = Smileys.containsSmiley(finalLine) ? (Smileys.imageHeight > Painter.glyphHeight ? Smileys.imageHeight : Painter.glyphHeight) : Painter.glyphHeight;

            if (firstLine && (indent != 0) && (indentLimit > h)) {
                h = indentLimit;
            }

            totalHeight += h + 1;
            lines.addElement(finalLine);
        }

        setHeight(totalHeight);
    }

    private void buildImages() {
        String line = null;
        int lx = 0;

        if (Painter.glyphCharMap == null) {
            Painter.initGlyphMap();
        }

        int fw = Painter.glyphRowWidth;
        int iw = Smileys.imageWidth;
        int ml;
        int mw;
        int mh;
        int lh;
        int color;

        // The color every glyph pixel of this control is painted with.
        color = Painter.colorPalette[alignment];
        lineImages = null;
        lineImages = new Image[lines.size()];
        lineHeights = new int[lines.size()];
        lx = 0;

        for (int ln = 0; ln < lines.size(); ln++) {
            lx = 0;

            line = (String) lines.elementAt(ln);
            // Every line image is width + 1 wide, matching the wrap limit.
            mw = width + 1;
            mh = Smileys.containsSmiley(line) ? (Smileys.imageHeight > Painter.glyphHeight ? Smileys.imageHeight : Painter.glyphHeight) : Painter.glyphHeight;

            if ((ln == 0) && (indent != 0)) {
                lx += indentWidth;

                if (indentLimit > mh) {
                    mh = indentLimit;
                }
            }

            lineHeights[ln] = mh;

            if (pixelBuffer != null) {
                if (pixelBuffer.length < (mw * mh)) {
                    pixelBuffer = null;
                    pixelBuffer = new int[mw * mh];
                }
            } else {
                pixelBuffer = new int[mw * mh];
            }

            // Cleared each line because the buffer is reused; zero pixels become fully transparent
            // in the alpha image.
            for (ml = 0; ml < (mw * mh); ml++) {
                pixelBuffer[ml] = 0;
            }

            for (int j = 0; j < line.length(); j++) {
                if (line.charAt(j) < 32) {
                    lx += 2;

                    int iconIndex = line.charAt(j);

                    // Character 31 uses the same image cell as 13.
                    if (iconIndex == 31) {
                        iconIndex = 13;
                    }

                    for (int y = 0; y < Smileys.imageHeight; y++) {
                        for (int x = 0; x < Smileys.imageSize; x++) {
                            // Images sit side by side in one strip; only non-zero pixels are
                            // copied, and content is aligned to the bottom of the line.
                            if (Smileys.imagePixels[(y * iw) + (iconIndex * Smileys.imageSize) + x] != 0) {
                                pixelBuffer[((mh - Smileys.imageHeight) + y) * mw + x + lx + 1] = Smileys.imagePixels[(y * iw) + (iconIndex * Smileys.imageSize) + x];
                            }
                        }
                    }

                    lx += Smileys.imageSize;
                } else {
                    int glyphOffset = Painter.glyphIndex(line.charAt(j));

                    for (int y = 0; y < Painter.glyphHeight; y++) {
                        for (int x = 0; x < Painter.glyphScale; x++) {
                            if ((ml = ((mh - Painter.glyphHeight) + y) * mw + x + lx + 1) < pixelBuffer.length) {
                                // Only font pixels equal to -16777216 are inked; writes past the
                                // buffer are skipped.
                                if (Painter.glyphPixels[(y * fw) + x + glyphOffset] == -16777216) {
                                    pixelBuffer[ml] = color;
                                }
                            }
                        }
                    }

                    lx += Painter.glyphScale;
                }
            }

            // The indent icon goes in the left indentWidth columns of the first line,
            // bottom-aligned.
            if ((ln == 0) && (indent != 0)) {
                for (int j = 0; j < indentLimit; j++) {
                    for (int k = 0; k < indentWidth; k++) {
                        if (cachedPixels[(j * pixelStride) + ((indent - 1) * indentWidth) + k] != 0) {
                            pixelBuffer[((mh - indentLimit) + j) * mw + k] = cachedPixels[(j * pixelStride) + ((indent - 1) * indentWidth) + k];
                        }
                    }
                }
            }

            // processAlpha is true, so cleared pixels show the background through.
            lineImages[ln] = Image.createRGBImage(pixelBuffer, mw, mh, true);
        }

        imagesReady = true;
    }

    /**
     * paint resets idleTicks, so images are freed only after more than 5 ticks without a paint.
     */
    public final void onIdle() {
        idleTicks++;

        if (idleTicks > 5) {
            releaseImages();
        }
    }

    public final void releaseImages() {
        if (lineImages != null) {
            for (int ix = 0; ix < lineImages.length; ix++) {
                lineImages[ix] = null;
            }
        }

        lineImages = null;
        imagesReady = false;
    }

    public final void paint(Painter c) {
        if (!imagesReady) {
            buildImages();
        }

        idleTicks = 0;

        int y = 0;
        y = 1;

        if (isSelected()) {
            c.setColor(lineSpacing);
            c.fillRect(0, 0, width + 1, height + 1);
        }

        // Lines are stacked from y = 1 with a 1 px gap, using the heights recorded when the images
        // were built.
        for (int ln = 0; ln < lineImages.length; ln++) {
            c.drawImage(lineImages[ln], 0, y, 20);
            y += lineHeights[ln] + 1;
        }
    }

    /**
     * FIRE and keycode -6 each pass the full original text, not the wrapped lines, to listener
     * when one is set.
     */
    public final void onKey(int keycode, int action) {
        switch (action) {
        case Canvas.FIRE:

            if (listener != null) {
                listener.onInput(text);
            }

            break;
        }

        switch (keycode) {
        case -6:

            if (listener != null) {
                listener.onInput(text);
            }

            break;
        }
    }
}
