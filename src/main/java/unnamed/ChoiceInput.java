/*
 * Implements a drop-down selector: a one-line box shows the chosen string, and FIRE or keycode -6
 * grows the control into a scrolling list that opens above or below the box. expand and collapse
 * swap the control's y and height between the collapsed box and the list, and tell a Panel parent
 * to highlight, relayout and repaint. While expanded, moveUp and moveDown walk the selection and
 * adjust scrollOffset; past either end, or while collapsed, they hand navigation back to the
 * parent Panel. paint picks one of three drawing routines from expanded and openUpward.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class ChoiceInput extends LayoutItem {
    private String[] items = null;
    private int[] itemColors = null;
    /**
     * Height of the expanded control in pixels; the list area is listHeight - boxHeight, since the
     * box stays visible.
     */
    private int listHeight;
    private int popupY;
    private int listWidth;
    private int selectedIndex = 0;
    /**
     * Pixels the item rows are shifted up so the selected row stays inside the list area.
     */
    private int scrollOffset = 0;
    private int textYOffset = 2;
    public boolean expanded = false;
    /**
     * Recomputed by expand only when the parent is a Panel; collapse resets it to false.
     */
    private boolean openUpward = true;
    private int boxWidth;
    private int boxHeight;
    /**
     * Collapsed y position; expand and collapse move the control relative to it.
     */
    private int anchorY;

    public ChoiceInput(int x, int y, int width, int height) {
        super(x, y, width, height);
        initLayout();
    }

    /**
     * Records the constructor size as the collapsed box and makes the list four rows of that
     * height and four times its width.
     */
    private void initLayout() {
        boxWidth = width;
        boxHeight = height;
        anchorY = y;
        listHeight = height * 4;
        listWidth = width * 4;
        selectable = true;
    }

    /**
     * Moves the control and the collapsed anchor together, so a later expand or collapse keeps the
     * new position.
     */
    public final void setAnchor(int y) {
        super.setY(y);
        anchorY = y;
    }

    /**
     * Draws only rows whose band of smallStyle height overlaps the visible list window from
     * scrollOffset down; the selected row swaps its fill and text colors, and other rows use
     * itemColors when set.
     */
    private void drawItems(Painter c, int startY) {
        int yy = startY;

        for (int i = 0; items != null && i < items.length; i++) {
            if (((i + 1) * BaseScreen.smallStyle.getHeight() >= scrollOffset) && (i * BaseScreen.smallStyle.getHeight() <= (height - boxHeight - 2 + scrollOffset))) {
                c.setColor(i != selectedIndex ? 16316405 : 0);
                c.fillRect(0, (i * BaseScreen.smallStyle.getHeight()) - scrollOffset + yy, boxWidth - 1, BaseScreen.smallStyle.getHeight());
                c.setColor(i == selectedIndex ? 16316405 : (itemColors != null) ? itemColors[i] : 0);
                c.setStyle(1);
                c.drawTruncatedString(items[i], 4, (i * BaseScreen.smallStyle.getHeight()) - scrollOffset + yy + 1, 20, boxWidth - 5);
            }
        }
    }

    /**
     * The right edge holds a button frame gap + 3 px wide with the thumb image, and the text is
     * clipped to stop before it.
     */
    private void drawCollapsed(Painter c) {
        c.setColor(16316405);
        c.fillRect(2, 2, boxWidth - CanvasController.gap - 3, boxHeight - 4);
        c.drawPanel(0, 0, boxWidth, boxHeight, isSelected());
        drawFrame(c, boxWidth - (CanvasController.gap + 3) - 3, 3, CanvasController.gap + 3, boxHeight - 6);
        c.drawImage(ScrollBar.getThumbImage(), boxWidth - (CanvasController.gap + 3), 7, 20);

        if (items != null) {
            c.setColor((itemColors != null) ? ((itemColors.length == 0) ? 0 : itemColors[selectedIndex]) : 0);
            c.setStyle(1);

            if ((items != null) && (items.length != 0)) {
                if ("nokia60".equals(
                                "siemens")) {
                    c.drawTruncatedString(items[selectedIndex], 4, 3 + textYOffset, 20, boxWidth - CanvasController.gap - 3);
                } else {
                    c.drawTruncatedString(items[selectedIndex], 4, 3, 20, boxWidth - CanvasController.gap - 3);
                }
            }
        }
    }

    /**
     * The list fills the top listHeight - boxHeight pixels and the box sits at the bottom, so
     * after expand moves y up the box stays where it was.
     */
    private void drawExpandedUp(Painter c) {
        c.setColor(16316405);
        c.fillRect(1, 1, listWidth - 1 - CanvasController.gap, listHeight - 2);

        if (expanded) {
            drawItems(c, 0);
        }

        c.setColor(16316405);
        c.fillRect(boxWidth - (CanvasController.gap + 3) - 3, listHeight - boxHeight + 3, CanvasController.gap + 3, boxHeight - 6);
        c.drawPanel(0, listHeight - boxHeight, boxWidth, boxHeight, isSelected());
        drawFrame(c, boxWidth - (CanvasController.gap + 3) - 3, listHeight - boxHeight + 3, CanvasController.gap + 3, boxHeight - 6);
        c.drawImage(ScrollBar.getThumbImage(), boxWidth - (CanvasController.gap + 3), listHeight - boxHeight + 7, 20);

        if (items != null) {
            c.setColor((itemColors != null) ? ((itemColors.length == 0) ? 0 : itemColors[selectedIndex]) : 0);
            c.setStyle(1);

            if (items.length != 0) {
                if ("nokia60".equals(
                                "siemens")) {
                    c.drawTruncatedString(items[selectedIndex], 4, listHeight - boxHeight + 3 + textYOffset, 20, boxWidth - CanvasController.gap - 3);
                } else {
                    c.drawTruncatedString(items[selectedIndex], 4, (listHeight - boxHeight) + 3, 20, boxWidth - CanvasController.gap - 3);
                }
            }
        }

        if (expanded) {
            c.setColor(0);
            c.drawRect(0, 0, boxWidth - 1, (height - boxHeight) - 1);
            c.setColor(5263440);
            c.drawLine(boxWidth, 2, boxWidth, listHeight - 1);
            c.drawLine(2, listHeight - boxHeight, boxWidth, listHeight - boxHeight);
        }
    }

    /**
     * The inner outline and fill colors swap when expanded, giving the button a pressed look.
     */
    private void drawFrame(Painter c, int x, int y, int width, int height) {
        c.setColor(0);
        c.drawRect(x, y, width, height);

        if (expanded) {
            c.setColor(12171177);
            c.drawRect(x + 1, y + 1, width - 2, height - 2);
            c.setColor(15526360);
        } else {
            c.setColor(15526360);
            c.drawRect(x + 1, y + 1, width - 2, height - 2);
            c.setColor(12171177);
        }

        c.fillRect(x + 2, y + 2, width - 3, height - 3);
    }

    /**
     * The box sits at the top and the rows start below it at boxHeight; the fills after drawItems
     * cover any row that scrolled into the box area.
     */
    private void drawExpandedDown(Painter c) {
        c.setColor(16316405);
        c.fillRect(1, 1, listWidth - 1 - CanvasController.gap, listHeight - 2);

        if (expanded) {
            drawItems(c, boxHeight);
        }

        c.setColor(16316405);
        c.fillRect(1, 1, listWidth - 1 - CanvasController.gap, boxHeight - 2);
        c.fillRect(boxWidth - (CanvasController.gap + 3) - 3, 3, CanvasController.gap + 3, boxHeight - 6);
        c.drawPanel(0, 0, boxWidth, boxHeight, isSelected());
        drawFrame(c, boxWidth - (CanvasController.gap + 3) - 3, 3, CanvasController.gap + 3, boxHeight - 6);

        if (expanded) {
            // Shifted one pixel right and down to match the pressed button frame.
            c.drawImage(ScrollBar.getThumbImage(), (boxWidth - (CanvasController.gap + 3)) + 1, 8, 20);
        } else {
            c.drawImage(ScrollBar.getThumbImage(), boxWidth - (CanvasController.gap + 3), 7, 20);
        }

        if (items != null) {
            c.setColor((itemColors != null) ? ((itemColors.length == 0) ? 0 : itemColors[selectedIndex]) : 0);
            c.setStyle(1);

            if (items.length != 0) {
                if ("nokia60".equals(
                                "siemens")) {
                    c.drawTruncatedString(items[selectedIndex], 4, 3 + textYOffset, 20, boxWidth - CanvasController.gap - 3);
                } else {
                    c.drawTruncatedString(items[selectedIndex], 4, 3, 20, boxWidth - CanvasController.gap - 3);
                }
            }
        }

        if (expanded) {
            c.setColor(0);
            c.drawRect(0, boxHeight, boxWidth - 1, (height - boxHeight) - 1);
            c.setColor(5263440);
            c.drawLine(boxWidth, boxHeight + 2, boxWidth, listHeight - 1);
            c.drawLine(2, listHeight, boxWidth, listHeight);
        }
    }

    /**
     * Synchronized with expand and collapse so a paint never sees the mode changed but the
     * geometry not yet moved.
     */
    public final synchronized void paint(Painter c) {
        if (expanded) {
            if (openUpward) {
                drawExpandedUp(c);
            } else {
                drawExpandedDown(c);
            }
        } else {
            drawCollapsed(c);
        }
    }

    /**
     * Colors are kept only when items exist and the lengths match; otherwise the call has no
     * effect.
     */
    public final void setColors(int[] colors) {
        if (items == null) {
            return;
        }

        if (colors.length != items.length) {
            return;
        }

        itemColors = colors;
    }

    private synchronized void expand() {
        setHeight(listHeight);
        if (parent instanceof Panel) {
            // Anchor position inside the parent's visible area; if the list would reach the
            // parent's bottom edge it opens upward instead.
            int py = anchorY - ((Panel) parent).scrollY;

            if (py + listHeight >= ((Panel) parent).height) {
                openUpward = true;
            } else {
                openUpward = false;
            }
        }

        // Places the list so its bottom row is the box: with anchorY 200, boxHeight 20 and
        // listHeight 80, popupY is 200 - 80 + 20 = 140.
        popupY = (anchorY - listHeight) + boxHeight;
        int actualAnchor = openUpward ? popupY : anchorY;

        super.setY(actualAnchor);

        if (items != null) {
            parent.onEnter();
        }

        if (parent instanceof Panel) {
            ((Panel) parent).highlighted = this;
        }

        // Set before the relayout so the parent lays out the expanded state.
        expanded = true;

        if (parent instanceof Panel) {
            ((Panel) parent).refreshLayout();
            ((Panel) parent).markPending();
        }
    }

    /**
     * Restores the box size at anchorY and clears the parent's highlight; selectedIndex and
     * scrollOffset are kept for the next expand.
     */
    public final synchronized void collapse() {
        super.setY(anchorY);
        openUpward = false;
        setHeight(boxHeight);

        if (parent instanceof Panel) {
            ((Panel) parent).clearHighlight();
        }

        expanded = false;

        if (parent instanceof Panel) {
            ((Panel) parent).refreshLayout();
            ((Panel) parent).markPending();
        }
    }

    public final void onFocus(boolean receivedFocus) {
        super.onFocus(receivedFocus);
    }

    /**
     * Losing selection also closes the list so it does not stay open over other controls.
     */
    public final void deselect() {
        super.deselect();

        if (expanded) {
            collapse();
        }
    }

    /**
     * While collapsed or empty, down-navigation belongs to the parent Panel, which is resumed
     * first.
     */
    public final void moveDown() {
        if ((items == null) || !expanded) {
            if (parent instanceof Panel) {
                ((Panel) parent).resume();
                ((Panel) parent).moveDown();
            }

            return;
        }

        selectedIndex++;

        // At the last item the index is clamped and focus moves on to the next control.
        if (selectedIndex >= items.length) {
            selectedIndex = items.length - 1;

            if (parent instanceof Panel) {
                ((Panel) parent).resume();
                ((Panel) parent).moveDown();
            }
        }

        // Keeps the bottom of the selected row inside the list area: row height 10, listHeight 80
        // and boxHeight 20 give a 60 px area, so index 6 ends at 70 and scrollOffset becomes 10.
        if ((selectedIndex + 1) * BaseScreen.smallStyle.getHeight() > (listHeight - boxHeight)) {
            scrollOffset = ((selectedIndex + 1) * BaseScreen.smallStyle.getHeight()) - (listHeight - boxHeight);
        }
    }

    public final void moveUp() {
        if ((items == null) || !expanded) {
            if (parent instanceof Panel) {
                ((Panel) parent).resume();
                ((Panel) parent).moveUp();
            }

            return;
        }

        selectedIndex--;

        if (selectedIndex < 0) {
            selectedIndex = 0;

            if (parent instanceof Panel) {
                ((Panel) parent).resume();
                ((Panel) parent).moveUp();
            }
        }

        // Scrolls up just enough for the top of the selected row to show.
        if (selectedIndex * BaseScreen.smallStyle.getHeight() < scrollOffset) {
            scrollOffset = selectedIndex * BaseScreen.smallStyle.getHeight();
        }
    }

    public final void onKey(int keycode, int action) {
        // Toggles only when focused. LEFT and RIGHT always collapse and move focus, even when
        // already collapsed.
        if ((keycode == -6) || (action == Canvas.FIRE)) {
            if (isSelected()) {
                if (expanded) {
                    collapse();
                } else {
                    expand();
                }
            }
        }

        if (action == Canvas.LEFT) {
            collapse();

            if (parent instanceof Panel) {
                ((Panel) parent).resume();
                ((Panel) parent).moveUp();
            }
        }

        if (action == Canvas.RIGHT) {
            collapse();

            if (parent instanceof Panel) {
                ((Panel) parent).resume();
                ((Panel) parent).moveDown();
            }
        }
    }

    /**
     * A new list restarts at the first item; colors that no longer match the item count are
     * dropped.
     */
    public final void setItems(String[] items) {
        selectedIndex = 0;
        scrollOffset = 0;
        this.items = items;

        if ((itemColors != null) && ((items == null) || (itemColors.length != items.length))) {
            itemColors = null;
        }
    }

    /**
     * Returns an empty string when there are no items.
     */
    public final String getSelected() {
        if ((items == null) || (items.length == 0)) {
            return "";
        }

        return items[selectedIndex];
    }

    /**
     * With no items, value becomes the only item; otherwise the first equal item is selected and
     * scrolled to the top, and an unknown value changes nothing.
     */
    public final void select(String value) {
        int maxSize = 0;
        maxSize = BaseScreen.smallStyle.getHeight();

        if (items == null) {
            items = new String[1];
            items[0] = value;
            selectedIndex = 0;
            scrollOffset = 0;
        } else {
            for (int i = 0; i < items.length; i++) {
                if (items[i].equals(value)) {
                    selectedIndex = i;
                    scrollOffset = selectedIndex * maxSize;

                    // Clamps to the largest scroll that still fills the window: 10 rows of 10 px
                    // in a 60 px area allow at most 40, so selecting index 8 (80) gives 40.
                    if (scrollOffset > (items.length * maxSize) - (listHeight - boxHeight)) {
                        scrollOffset = (items.length * maxSize) - (listHeight - boxHeight);
                    }

                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }

                    return;
                }
            }
        }
    }
}
