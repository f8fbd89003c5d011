/*
 * Renders a focusable checkbox: a square box with a nested border, an optional cross mark, and a
 * text label placed to its right. The constructor lays out the label text into a child Container
 * once and sizes the item around it. paint draws the label first, then the box layers and the
 * cross on top. resize and getThirdWidth reach the label's CellElement through its single child,
 * and notifyLabelChanged flips the checked state and notifies the parent and listeners.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CheckBoxItem extends UiComponent {
    private static int boxSize;
    /**
     * boxSize is assigned inside this initializer, so labelOffset is the box edge plus a third of
     * a line height; e.g. font height 16 gives boxSize 15 and labelOffset 15 + 5 = 20.
     */
    private static int labelOffset = (boxSize = Math.max(13, defaultFont.getHeight() - 1)) + defaultFont.getHeight() / 3;

    private Container label = null;
    private boolean checked = false;
    private boolean toggleable = false;

    public CheckBoxItem(Theme theme, String label, boolean checked, boolean toggleable, int idx, int availWidth) {
        style = theme;
        this.checked = checked;
        this.toggleable = toggleable;

        CellElement layout = new CellElement(label, theme);
        int textWidth = layout.getTextWidth();
        // The margin is the label offset plus 2 px on each side; the item's width is the label
        // width plus this margin.
        int margin = labelOffset + 2 + 2;
        // The label width is capped so that label plus margin fits availWidth; e.g. availWidth
        // 100, margin 24, textWidth 90 gives a label width of 76 and a final width of 100.
        if (0 - margin > textWidth) {
            width = 0 - margin;
        } else if (availWidth - margin < textWidth) {
            width = availWidth - margin;
        } else {
            width = textWidth;
        }

        this.label = new Container(theme, width, 0, 0, false);
        this.label.setParent(this);
        layout.attach(this.label);

        // The height is enough for the taller of the label and the box, plus one pixel above and
        // one below.
        height = Math.max(this.label.getHeight(), boxSize + 1) + 2;
        width = width + margin;
    }

    public final void paint(Graphics g, int x, int y, byte focused) {
        boolean selected;
        int textClr;
        if (selected = (focused != 0)) {
            textClr = style.colorText;
        } else {
            textClr = style.version;
        }

        int bgClr;
        if (selected) {
            bgClr = style.colorHighlightText;
        } else {
            bgClr = style.colorBackground;
        }

        int accentClr;
        if (selected) {
            accentClr = style.colorAccent;
        } else {
            accentClr = style.colorBorder;
        }

        // Everything is drawn inside a 1 px inset so the selection rectangle stays within the item
        // bounds.
        int innerW = width - 2;
        int innerH = height - 2;
        int curX = x + 1;
        int curY = y + 1;

        int boxY;
        if (selected) {
            g.setColor(style.colorSelection);
            g.fillRect(curX, curY, innerW - 1, innerH);
            g.drawRect(curX, curY, innerW - 1, innerH);
        }

        curX = curX + 1;
        label.paint(g, curX + labelOffset, curY + 1 + (innerH - label.getHeight()) / 2, (byte) 0);
        // The box is centred vertically in the inner area and shifted down one pixel, matching the
        // label's offset.
        boxY = curY + (innerH - boxSize) / 2 + 1;
        // Three nested one-pixel outlines in text, background and accent colours, then a
        // panel-coloured fill for the interior.
        g.setColor(textClr);
        g.drawRect(curX, boxY, boxSize - 1, boxSize - 1);
        g.setColor(bgClr);
        g.drawRect(curX + 1, boxY + 1, boxSize - 2 - 1, boxSize - 2 - 1);
        g.setColor(accentClr);
        g.drawRect(curX + 2, boxY + 2, boxSize - 4 - 1, boxSize - 4 - 1);
        g.setColor(style.colorPanel);
        g.fillRect(curX + 3, boxY + 3, boxSize - 6, boxSize - 6);

        if (checked) {
            // Cross mark drawn in several offset passes for a thicker stroke
            int crossSize = Math.min(boxSize - 4 - 3, boxSize * 6 / 10);
            crossSize--;
            int drawX = curX + 1;
            boxY++;
            drawX += 2;
            boxY++;
            g.setColor(textClr);
            g.drawLine(drawX + 4, boxY + 4, drawX + crossSize, boxY + crossSize);
            g.drawLine(drawX + 4, boxY + crossSize, drawX + crossSize, boxY + 4);
            crossSize++;
            boxY--;
            drawX -= 3;
            g.setColor(bgClr);
            g.drawLine(drawX + 4, boxY + 4, drawX + crossSize, boxY + crossSize);
            g.drawLine(drawX + 4, boxY + crossSize, drawX + crossSize, boxY + 4);
            drawX++;
            g.drawLine(drawX + 4, boxY + 4, drawX + crossSize, boxY + crossSize);
            g.drawLine(drawX + 4, boxY + crossSize, drawX + crossSize, boxY + 4);
            drawX++;
            g.drawLine(drawX + 4, boxY + crossSize, drawX + crossSize, boxY + 4);
        }
    }

    public final boolean isFocusable() {
        return true;
    }

    public final int measureSize(int w) {
        return w;
    }

    public final int getMinWidth() {
        return 6;
    }

    public final boolean isChecked() {
        return checked;
    }

    /**
     * The checked state flips only when a parent exists, while toggleable alone decides whether
     * listeners receive the event.
     */
    public final void notifyLabelChanged() {
        if (parent != null) {
            checked = !checked;
            parent.onHide();
        }
        if (toggleable) {
            dispatchEvent(this);
        }
    }

    public final void onFocusChanged(UiComponent source) {
        // Only a change reported by the label recomputes the height, using the same formula as the
        // constructor.
        if (source == label) {
            height = Math.max(label.getHeight(), boxSize + 1) + 2;
        }
    }

    public final void resize(int newWidth) {
        // Only shrinking is handled; a request that is wider or equal, or narrower than the
        // non-label part, leaves the item unchanged.
        if (width <= newWidth) {
            return;
        }
        int borderLeft = width - label.getWidth2();
        if (newWidth - borderLeft < 0) {
            return;
        }

        // The vertical padding around the label is kept, so the new height follows the reflowed
        // label.
        int paddingH = height - label.getHeight();
        Container newLabel = new Container(style, newWidth - borderLeft, 0, 0, false);
        UiComponent child;
        if ((child = label.getChild()) != null) {
            CellElement layout;
            // A min width of 3 identifies the child as a TextLabel; any other child is treated as
            // an ImageItem, and each holds the CellElement to reattach.
            if (child.getMinWidth() == 3) {
                layout = ((TextLabel) child).listener2;
            } else {
                layout = ((ImageItem) child).layout;
            }
            layout.clear();
            layout.attach(newLabel);
        }
        label = newLabel;
        width = newWidth;
        height = newLabel.getHeight() + paddingH;
    }

    public final int getThirdWidth() {
        int borderLeft = width - label.getWidth2();
        UiComponent child;
        if ((child = label.getChild()) != null) {
            CellElement layout;
            if (child.getMinWidth() == 3) {
                layout = ((TextLabel) child).listener2;
            } else {
                layout = ((ImageItem) child).layout;
            }
            // The non-label width plus the laid-out content width gives the space the item needs,
            // which can be less than its current width.
            return borderLeft + layout.getContentWidth();
        }
        return getWidth2();
    }

    protected final boolean isHit(int tx, int ty) {
        // Coordinates are shifted past the 1 px border; the right edge excludes one more pixel,
        // matching the innerW - 1 selection rectangle drawn in paint.
        tx--;
        ty--;
        int innerW = width - 2 - 1;
        int innerH = height - 2;
        return tx >= 0 && tx <= innerW && ty >= 0 && ty <= innerH;
    }
}
