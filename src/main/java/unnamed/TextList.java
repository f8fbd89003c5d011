/*
 * Shows wrapped text in bitmap glyphs, drawing a heading prefix in one colour and the rest of each
 * line in another. setText2 sets the prefix, setText wraps prefix plus text to the item width, and
 * updateLayout sizes the item from the resulting line count.
 */
package unnamed;

public final class TextList extends TextItem {
	private String prefix = "";
	private int highlightColor = 0;
	private int normalColor = 3;

	public final void setText2(String heading) {
		this.prefix = WrappedText.normalize(heading);
	}

	public final void updateLayout() {
		// Without wrapped lines the item is one row tall; otherwise each line takes one glyph
		// height, plus 3 pixels in total.
		if ((this.lines == null)) {
			this.setHeight(Utils.rowHeight);
		} else {
			this.setHeight(this.lines.length * BitmapGraphics.glyphHeight + 3);
		}
	}

	public final void paint(BitmapGraphics g) {
		// Drawing starts 4 pixels above the item's top.
		int lineY = -4;

		if (isVisible()) {
			int x = 0;
			int y =lineY;
			for (int i = 0; i < this.lines.length; i++) {
				// Every line that begins with the prefix gets it highlighted, not only the first;
				// the rest of the line is shifted right by the prefix's length in fixed-width
				// glyphs.
				if (this.lines[i].startsWith(this.prefix)) {
					g.drawBitmapText(this.prefix, x, y, 20,
							this.highlightColor);
					if (this.lines[i].length() != this.prefix.length()) {
						int suffixX = 0 + this.prefix.length() * BitmapGraphics.glyphWidth;
						
						g.drawBitmapText(
								this.lines[i].substring(this.prefix.length()), suffixX, y, 20,
								this.normalColor);

						lineY = y;
						y = lineY+ BitmapGraphics.glyphHeight;
					} else {
						lineY = y;
						y = lineY+ BitmapGraphics.glyphHeight;
					}
				} else {
					g.drawBitmapText(this.lines[i], x, y, 20,
							this.normalColor);

					lineY = y;
					y = lineY+ BitmapGraphics.glyphHeight;
				}
			}

		}

	}

	public final String setText(String text) {
		String result = super.setText(text);
		// Empty text leaves lines as the superclass set them. Set the prefix first, because it is
		// joined to the text when wrapping.
		if (text.length() > 0) {
			String[] wrappedLines = Utils.wrapText(WrappedText.normalize((this.prefix + text)), new TextMetrics(), this.width);

			this.lines = wrappedLines;
		}

		return result;
	}
}
