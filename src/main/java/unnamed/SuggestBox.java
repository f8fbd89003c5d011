/*
 * A text area that shows suggestion text in lower case, wrapped to its width, and draws the stored
 * prefix in its own colour ahead of each line that starts with it; replaceText rebuilds the
 * wrapped lines from the prefix plus the new text and resizes, and paint draws them.
 */
package unnamed;

public final class SuggestBox extends TextArea {

    private String prefix = "";
    private int color = 0;
    private int anchor = 3;

    public final void setPrefix(String value) {
        this.prefix = Decoder.toLowerCase(value);
    }

    public final void updateSize() {
        // With no lines the box is one title bar high; otherwise it is one glyph row per line plus
        // 3 pixels.
        if (this.lines == null) {
            setHeight(Utils.titleHeight);
        } else {
            setHeight((this.lines.length * Painter.glyphHeight) + 3);
        }
    }

    public final void paint(Painter painter) {
        if (this.lines != null) {
            int y = (-Painter.glyphHeight) + 2;
            for (int i = 0; i < this.lines.length; i++) {
                if (this.lines[i].startsWith(this.prefix)) {
                    // Draw the typed prefix, then the rest of the item right after it
                    painter.drawPixelText(this.prefix, 0, y, 20, this.color);
                    if (this.lines[i].length() != this.prefix.length()) {
                        // The rest of the line starts one glyph width per prefix character to the
                        // right, for example 12 for a two-character prefix if glyphScale is 6.
                        int startX = 0 + this.prefix.length() * Painter.glyphScale;
                        painter.drawPixelText(this.lines[i].substring(this.prefix.length()), startX, y, 20, this.anchor);
                    }
                } else {
                    painter.drawPixelText(this.lines[i], 0, y, 20, this.anchor);
                }
                y += Painter.glyphHeight;
            }
        }
    }

    public final String replaceText(String text) {
        String value = super.replaceText(text);
        // Empty text leaves the earlier wrapped lines and height unchanged.
        if (text.length() > 0) {
            this.lines = Utils.wrapText(Decoder.toLowerCase(this.prefix + text), new TextFont(), this.width);
            updateSize();
        }
        return value;
    }
}
