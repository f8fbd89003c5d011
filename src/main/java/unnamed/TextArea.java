package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A text item that wraps its text to its width
 */
public class TextArea extends LayoutItem {

	/**
	 * The string contained in this item
	 */
    protected String text = "";

	/**
	 * The full set of lines
	 */
    protected String[] lines = null;

	/**
	 * The font used in this text area
	 */
    protected Font font = Font.getFont(0, 0, 8);

	public TextArea(int parentX, int parentY, int parentWidth, int parentHeight) {
		super(parentX, parentY, parentWidth, parentHeight);
	}

	public TextArea(int parentX, int parentY, int parentWidth, int parentHeight, String value) {
		super(parentX, parentY, parentWidth, parentHeight);
		replaceText(value);
	}

    public TextArea(String v) {
        replaceText(v);
    }

	/**
	 * Default constructor which creates an empty string
	 */
    public TextArea() {
    }

	/**
	 * Gets the string in this item
	 * @return The value of the string
	 */
    public final String getText() {
        return text;
    }

	/**
	 * Wraps the text if needed and sets the height to fit the lines
	 */
    public void applyLayout() {
        super.applyLayout();
        // Lines that are already wrapped are reused. Text set while the width was still 0 gets
        // wrapped here.
        if(lines == null) {
            lines = Utils.wrapText(text, DialogScreen.toastStyle, getWidth());
        }
        // Each line takes the font height plus 1, plus 3 px overall. A 14 px font with 3 lines
        // gives 48.
        setHeight(lines.length * (font.getHeight() + 1) + 3);
    }

	/**
	 * Sets the string in this item with the new specified value
	 * @param text The new string value
	 * @return The old string value
	 */
    public String replaceText(String text) {
        String str = this.text;
        this.text = text;
        // Wrapping is skipped while the width is 0 and left to applyLayout.
        if(this.text != null && getWidth() != 0)
            lines = Utils.wrapText(this.text, DialogScreen.toastStyle, getWidth());
        return str;
    }

	/**
	 * This method is called by the Graphics Thread when this control needs to
	 * be repainted
	 * @param g The Painter graphics to draw with
	 */
    public void paint(Painter g) {
        int count = 3;
        if(!(isEnabled()))
                return;
        g.setStyle(2);
        if(lines != null) {
            for(int i = 0; i < lines.length; i++) {
                // Each line is drawn first in white, offset by one pixel, and then in black on
                // top, which gives a shadow.
                g.setColor(16777215);
                g.drawString(lines[i], 4, count + 1, 20);
                g.setColor(0);
                g.drawString(lines[i], 3, count, 20);
                count += font.getHeight() + 1;
            }

        } else {
            g.setColor(16777215);
            g.drawWrappedText(text, 4, 4, 20);
            g.setColor(0);
            g.drawWrappedText(text, 3, 3, 20);
        }
    }
}
