package unnamed;

public final class SuggestBox extends Label {

    private String prefix = "";
    private int color = 0;
    private int anchor = 3;

    public final void setPrefix(String value) {
        this.prefix = Decoder.decode(value);
    }

    public final void updateSize() {
        if (this.items == null) {
            setHeight(ScreenManager.defaultHeight);
        } else {
            setHeight((this.items.length * OffsetPainter.glyphHeightUnit) + 3);
        }
    }

    public final void paint(OffsetPainter painter) {
        if (hasItems()) {
            int y = (-OffsetPainter.glyphHeightUnit) + 2;
            for (int i = 0; i < this.items.length; i++) {
                if (this.items[i].startsWith(this.prefix)) {
                    // Draw the typed prefix, then the rest of the item right after it
                    painter.drawBitmapText(this.prefix, 0, y, 20, this.color);
                    if (this.items[i].length() != this.prefix.length()) {
                        int startX = 0 + this.prefix.length() * OffsetPainter.glyphWidthUnit;
                        painter.drawBitmapText(this.items[i].substring(this.prefix.length()), startX, y, 20, this.anchor);
                    }
                } else {
                    painter.drawBitmapText(this.items[i], 0, y, 20, this.anchor);
                }
                y += OffsetPainter.glyphHeightUnit;
            }
        }
    }

    public final String onInput(String text) {
        String value = super.onInput(text);
        if (text.length() > 0) {
            this.items = ScreenManager.wrapText(Decoder.decode(this.prefix + text), new TextFont(), this.width);
            updateSize();
        }
        return value;
    }
}
