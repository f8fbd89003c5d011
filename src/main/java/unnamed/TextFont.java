/*
 * Measures text either with an LCDUI Font or, for an instance made with the no-argument
 * constructor, with fixed Painter metrics: glyphScale pixels per character and a height of
 * glyphHeight + 2.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextFont {

    public Font font;
    public boolean fallbackMetrics;

    /**
     * Here font stays null, and the getters never touch it because fallbackMetrics is true.
     */
    public TextFont() {
        this.font = null;
        this.fallbackMetrics = false;
        this.fallbackMetrics = true;
    }

    public TextFont(Font font) {
        this.font = null;
        this.fallbackMetrics = false;
        this.font = font;
    }

    private TextFont(int face, int style, int size) {
        this.font = null;
        this.fallbackMetrics = false;
        this.font = Font.getFont(face, style, size);
    }

    public static TextFont create(int face, int style, int size) {
        return new TextFont(face, style, size);
    }

    public final int getHeight() {
        return !this.fallbackMetrics ? this.font.getHeight() : Painter.glyphHeight + 2;
    }

    public final int getWidth(String text) {
        // Fallback width is glyphScale times the character count, for example 18 for "abc" when
        // glyphScale is 6.
        return !this.fallbackMetrics ? this.font.stringWidth(text) : Painter.glyphScale * text.length();
    }
}
