/*
 * Shows text split into lines that fit the item's width, drawing each line in black over a white
 * copy one pixel lower and to the right. Lines are wrapped with BaseScreen.toastStyle, either when
 * the text is replaced after a width is known or later in applyLayout, which also sizes the height
 * to fit the lines.
 */
package unnamed;

import javax.microedition.lcdui.Font;

// looks like multi-line line splitting stuff

public class WrappedText extends LayoutItem {
    public String text = "";
    public String[] lines = null;

    public Font font = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);

    public WrappedText(int x, int y, int width, int height) {
        super(x, y, width, height);
    }
    
    public WrappedText(int x, int y, int width, int height, String text) {
        this(x, y, width, height);
        replaceText(text);
    }
    
    public WrappedText(String text) {
        replaceText(text);
    }

    public WrappedText() {
    }
    
    public void applyLayout() {
        super.applyLayout();
        // Wraps only if no lines exist yet, so lines already computed are kept even if the width
        // has changed.
        if(lines == null)
            lines = UiUtil.wrapText(text, BaseScreen.toastStyle, width);
        // Each line takes the font height plus 1, plus 3 overall, so 3 lines at font height 12
        // give 42.
        setHeight(lines.length * (font.getHeight() + 1) + 3);
    }
    
    public String replaceText(String newText) {
        String oldText = text;
        text = newText;
        // With null text or a zero width, lines keeps its old value, so an item built without a
        // size is wrapped later in applyLayout.
        if (text != null && width != 0) {
            lines = UiUtil.wrapText(text, BaseScreen.toastStyle, width);
        }
        return oldText;
    }

    public void paint(Painter painter) {
        // Starts 3 pixels down and moves down by the font height plus 1 per line, the same step
        // applyLayout uses for the height.
        int y = 3;
        if (!isEnabled()) {
            return;
        }
        
        painter.setStyle(2);
        
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                painter.setColor(0xffffff);
                
                painter.drawString(lines[i], 4, y + 1, 20);
                painter.setColor(0);
                painter.drawString(lines[i], 3, y, 20);
                y += font.getHeight() + 1;
            }
        } else {
            painter.setColor(0xffffff);
            painter.drawWrappedText(text, 4, 4, 20);
            painter.setColor(0);
            painter.drawWrappedText(text, 3, 3, 20);
        }
        
    }
}
