/*
 * Multi-line label that wraps its text to its width and draws it with a one-pixel white shadow.
 * setText rewraps at once when a width is known. Items created without a size keep lines null
 * until updateLayout sizes them and wraps.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class TextItem extends AnchoredItem {

    public String text = "";
    public String[] lines = null;

    public Font font = Font.getFont(0, 0, 8);

    public TextItem(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public TextItem(int x, int y, int width, int height, String text) {
        super(x, y, width, height);
        setText(text);
    }

    public TextItem(String text) {
        setText(text);
    }

    public TextItem() {
    }

    public void updateLayout() {
        super.updateLayout();

        if (lines == null) {
            lines = Utils.wrapText(text, DialogScreen.menuFont, width);
        }

        // Height grows with the wrapped lines: 3 lines at font height 12 give 3*13+3 = 42.
        setHeight(lines.length * (font.getHeight() + 1) + 3);
    }

    public String setText(String text) {
        String oldText = this.text;
        this.text = text;
        // With zero width or null text the old lines are kept, so wrapping waits for updateLayout.
        if (this.text != null && (width) != 0) {
            lines = Utils.wrapText(this.text,
                    DialogScreen.menuFont, width);
        }
        return oldText;
    }

    public void paint(BitmapGraphics g) {
        // if invisible, do not paint
        if (!isVisible()) {
            return;
        }

        int yPos = 3;

        g.setStyle(0x02);

        if (lines != null) {

            for (int i = 0; i < lines.length; i++) {

                g.setColor(0xffffff);
                // A white copy one pixel right and down, then black on top, forms the shadow.
                g.drawPlainString(lines[i], 4, yPos + 1, 0x0014);

                g.setColor(0);
                g.drawPlainString(lines[i], 3, yPos, 0x0014);
                yPos += font.getHeight() + 1;
            }

        } else {
            g.setColor(0xffffff);
            g.drawString(text, 4, 4, 0x0014);

            g.setColor(0);
            g.drawString(text, 3, 3, 0x0014);
        }
    }
}
