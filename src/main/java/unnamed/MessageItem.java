/*
 * Shows one message as a framed box around an inner Container that lays out the text. The
 * constructor clamps the text width between the minimum and maximum and adds padding from the
 * theme's font specs, or fixed defaults when either spec is missing. paint draws either the
 * font-image frame or three colored rectangles, then the text. setWidth only ever narrows the box,
 * rebuilding the inner layout. contains uses the same inset as paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageItem extends Component {

    private Container textLayout = null;
    public String text = null;
    public int[] lineHeights = null;

    /**
     * With a null style this item paints nothing, cannot be selected, and setWidth and
     * getQuarterWidth do nothing.
     */
    public MessageItem() {
        // This constructor always returns a dummy.
        super(0, 1);
        style = null;
    }

    public MessageItem(Theme theme, String message, int minWidth, int maxWidth) {

        this.style = theme;
        Action action = new Action(message, theme);
        int cw = action.measure();

        // Defaults used when the theme lacks either font spec; 4 more pixels are always added to
        // the horizontal padding.
        int h_pad = 10;
        int v_pad = 9;
        if (theme.fontNormal != null && theme.fontBold != null) {
            h_pad = Math.max(
                    theme.fontNormal.getPaddingLeft() + theme.fontNormal.getPaddingRight(),
                    theme.fontBold.getPaddingLeft() + theme.fontBold.getPaddingRight());
            v_pad = Math.max(theme.fontNormal.getPaddingTop() + theme.fontNormal.getPaddingBottom(),
                    theme.fontBold.getPaddingTop() + theme.fontBold.getPaddingBottom());
        }
        h_pad += 4;

        // Example with h_pad 14, minWidth 60 and maxWidth 200: text width 30 becomes 46, 300
        // becomes 186 and 100 stays 100. The final width += h_pad then gives 60, 200 and 114.
        if (minWidth - h_pad > cw) {
            width = minWidth - h_pad;
        } else if (maxWidth - h_pad < cw) {
            width = maxWidth - h_pad;
        } else {
            width = cw;
        }

        textLayout = new Container(theme, width, 0, 2, false);
        textLayout.parent = this;
        action.attach(textLayout);

        int minw = textLayout.getNeededWidth();

        // If the laid-out text needs less than the minimum inner width, the width goes back to
        // that minimum.
        if (minw < minWidth - h_pad) {
            width = minWidth - h_pad;
        }

        height = textLayout.getContentHeight() + v_pad;
        width += h_pad;
    }

    public final void paint(Graphics g, int _x, int _y, byte flags) {

        Theme theme = style;
        if (theme == null) {
            return;
        }

        // Any nonzero flag value draws the selected look.
        boolean selected = (flags != 0);
        int textX, textY;
        FontSpec font_spec;
        int incx = 1;
        int incy = 1;
        _x += incx;
        _y += incy;
        int incwidth = 2;
        int incheight = 2;
        // The box is drawn 1 pixel right and down and narrowed by 3 and 2 pixels, which matches
        // the area contains accepts.
        int w = width - incwidth - incx;
        int h = height - incheight;

        if (theme.fontNormal != null && theme.fontBold != null) {
            // Using font image bordered by element physical dimensions
            font_spec = (selected) ? theme.fontBold : theme.fontNormal;
            font_spec.draw(g, _x, _y, w, h);
            textX = _x + 2 + font_spec.getPaddingLeft();
            textY = _y + font_spec.getPaddingTop() - 1;
        } else {
            // Drawing the background colors.
            int colorNormal = (selected) ? theme.colorText : theme.version;
            int colorFocused = (selected) ? theme.colorLight : theme.colorBackground;
            int colorMarked = (selected) ? theme.colorSelect : theme.colorAccent;
            g.setColor((selected) ? theme.colorFocus : theme.colorPanel);
            g.fillRect(_x, _y, w, h);

            // Drawing the outer rect.
            g.setColor(colorNormal);
            g.drawRect(_x + 0, _y + 0, w - 0, h - 0);
            // Drawing the inner rect.
            g.setColor((selected) ? colorFocused : colorMarked);
            g.drawRect(_x + 1, _y + 1, w - 2, h - 2);
            // Selected boxes get a third nested rectangle, 2 pixels in, drawn in the marked color.
            if (selected) { // Drawing the the second inner rect.
                g.setColor(colorMarked);
                g.drawRect(_x + 2, _y + 2, w - 4, h - 4);
            }

            // Text is centered horizontally: with w 57 and a content width of 40, textX is _x + 1
            // + 8.
            textX = _x + 1 + (w - textLayout.getContentWidth()) / 2;
            textY = _y + 2 + 2;

        }

        textLayout.paint(g, textX, textY, (byte) 0);
    }

    public final boolean isSelectable() {
        return (style != null);
    }

    public final int getFittedWidth(int tempwidth) {
        return tempwidth;
    }

    public final int getItemType() {
        return 2;
    }

    public final void dismiss() {
        if (parent != null) {
            parent.onDismiss();
        }
        forwardEvent(this);
    }

    public final void setChildSync(Component c) {

        // The MessageItem has only one child i.e. textLayout
        if (c == textLayout) {
            int v_pad = 9;
            if (style.fontNormal != null && style.fontBold != null) {
                v_pad = Math.max(style.fontNormal.getPaddingTop() + style.fontNormal.getPaddingBottom(),
                        style.fontBold.getPaddingTop() + style.fontBold.getPaddingBottom());
            }
            height = textLayout.getContentHeight() + v_pad;
        }

    }

    public final void setWidth(int tempwidth) {
        if (style == null) {
            return;
        }
        // Widening is refused: the call does nothing when the box is already no wider than
        // requested.
        if (width <= tempwidth) {
            return;
        }

        // The padding around the text is kept: with width 200 and content 186 the padding is 14,
        // so setWidth(100) lays out the text at 86.
        int wPadding = width - textLayout.getContentWidth();
        int newW = tempwidth - wPadding;
        if (newW <= 0) {
            return;
        }

        int hPadding = height - textLayout.getContentHeight();

        Container new_layout = new Container(style, newW, 0, 2, false);

        Component child = textLayout.getFocusedItem();
        if (child != null) {
            int childType = child.getItemType();
            Action focused;
            // Type 3 is read as a TextLabel2, and any other type is cast to ImageWidget.
            if (childType == 3) {
                focused = ((TextLabel2) child).action;
            } else {
                focused = ((ImageWidget) child).captionLayout;
            }
            // Only the focused child's action is moved into the new layout; it is cleared first
            // and then attached again.
            focused.clear();
            focused.attach(new_layout);
        }

        textLayout = new_layout;

        width = tempwidth;
        height = new_layout.getContentHeight() + hPadding;

    }

    public final int getQuarterWidth() {
        if (style == null) {
            return 0;
        }

        int wPadding = width - textLayout.getContentWidth();
        Component child = textLayout.getFocusedItem();
        if (child != null) {
            int childType = child.getItemType();
            Action focused;
            if (childType == 3) {
                focused = ((TextLabel2) child).action;
            } else {
                focused = ((ImageWidget) child).captionLayout;
            }
            // Returns the padding plus the focused action's own layout width, which can be less
            // than the box width.
            return wPadding + focused.getLayoutWidth();
        }
        return getContentWidth();
    }

    public final int getHalfHeight() {
        return 0;
    }

    public final int getCenterY() {
        return height;
    }

    public final boolean contains(int x, int y) {
        x -= 1; // reverse the translation for the focus box
        y -= 1;
        int xRight = width - 2 - 1;
        int yBottom = height - 2;
        // With width 60 and height 30, points with x from 1 to 58 and y from 1 to 29 count as
        // inside.
        return (x >= 0 && x <= xRight && y >= 0 && y <= yBottom);
    }
}
