/*
 * Groups child components into rows and adds a frame around them: either padding taken from the
 * theme's small-font skin (frameStyle 0) or a fixed 2-pixel inset with an optional outline
 * (frameStyle 1). The constructors shrink the width passed to Container by the frame size. The
 * size, paint, hit-test and positioning methods add the same frame back or subtract it again.
 * fitAbove and fitBelow walk the rows from the cursor item to find the next focusable item that
 * fits inside the visible band. If none fits, they hand focus back to the parent, and findItem and
 * moveCursor supply the first or last focusable item when the block is entered. Focus is tracked
 * in focusState, which setCursorItem raises and resetFocus clears.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A Container whose content area sits inside a frame, so every outward size is content size plus
 * frame and every inward coordinate is outer coordinate minus frame.
 */
public class FocusableBlock extends Container {
    /**
     * Only used by frameStyle 1: a positive value makes paint draw an outline rectangle.
     */
    public final int borderWidth;
    /**
     * 0 means skin padding from the theme's small font, 1 means a fixed 2-pixel inset on each
     * side; chosen by which constructor runs.
     */
    public final int frameStyle;
    /**
     * Positive means the block counts as focusable for isFocused; setCursorItem sets it to 1 and
     * resetFocus sets it to -1.
     */
    public int focusState = -1;

    /**
     * Skin-framed variant: the content width is the given width minus the font skin's left and
     * right padding, for example 100 - (3 + 5) = 92 when the pads are 3 and 5, or the full width
     * when the theme has no small font.
     */
    public FocusableBlock(Theme theme, int width, int height, int gap) {
        super(theme, width - (theme.fontSmall == null ? 0 : theme.fontSmall.getLeftPad() + theme.fontSmall.getRightPad()), height, gap, false);
        this.borderWidth = 0;
        this.frameStyle = 0;
    }

    /**
     * Inset variant: 2 pixels on each side are removed from the width (100 becomes 96), and border
     * controls whether an outline is painted.
     */
    public FocusableBlock(Theme theme, int border, int width, int height, int gap) {
        super(theme, width - 4, height, gap, false);
        this.borderWidth = border;
        this.frameStyle = 1;
    }

    /**
     * Adds back the frame removed in the constructor, so with pads 3 and 5 a 92-pixel content
     * reports 100; frameStyle 1 adds the 4-pixel inset.
     */
    public final int getPreferredWidth() {
        if (this.frameStyle == 0) {
            return this.style.fontSmall == null ? super.getPreferredWidth() : super.getPreferredWidth() + this.style.fontSmall.getLeftPad() + this.style.fontSmall.getRightPad();
        } else {
            return super.getPreferredWidth() + 4;
        }
    }

    /**
     * For the skin frame this adds top and bottom padding plus one extra pixel; paint passes
     * height - 1 to the skin draw, so the skin itself covers exactly content plus padding.
     */
    public final int getPreferredHeight() {
        if (this.frameStyle == 0) {
            return this.style.fontSmall == null ? super.getPreferredHeight() : super.getPreferredHeight() + this.style.fontSmall.getTopPad() + this.style.fontSmall.getBottomPad() + 1;
        } else {
            return super.getPreferredHeight() + 4;
        }
    }

    /**
     * Stores computeWidth() into width.
     */
    public final void resetHeight() {
        this.width = this.computeWidth();
    }

    /**
     * Draws the frame first, then shifts x and y by the left/top frame size so the Container
     * paints its rows inside it.
     */
    public final void paint(Graphics g, int x, int y, byte type) {
        if (this.frameStyle == 0) {
            if (this.style.fontSmall != null) {
                this.style.fontSmall.draw(g, x, y, this.getPreferredWidth(), this.getPreferredHeight() - 1);
                x += this.style.fontSmall.getLeftPad();
                y += this.style.fontSmall.getTopPad();
            }
        } else {
            if (this.borderWidth > 0) {
                g.setColor(this.style.colorText);
                // The outline covers the full preferred size, which already includes the
                // 4-pixel inset; drawRect adds one pixel, so one is taken off each dimension.
                g.drawRect(x, y, this.getPreferredWidth() - 1, this.getPreferredHeight() - 1);
            }

            x += 2;
            y += 2;
        }

        // For type 0 the rows are painted with no cursor item set and the previous cursor is
        // restored afterwards, so the focused child is drawn without its focus state during that
        // pass.
        Component previous = this.cursorItem;
        if (type == 0) {
            this.setFocus((Component) null, (byte) 0);
        }

        super.paint(g, x, y, type);
        if (type == 0) {
            this.setFocus(previous, (byte) 0);
        }

    }

    /**
     * Finds the first focusable item in row order and returns the total height of every row after
     * its row, plus the skin's bottom padding; returns 0 when no child is focusable. The content
     * above that item is therefore the block height minus this value.
     */
    public final int getHalfHeight() {
        int rowCount = this.children.size();

        for (int r = 0; r < rowCount; ++r) {
            LayoutRow row = (LayoutRow) this.children.elementAt(r);
            Vector items = row.children;
            int itemCount = items.size();

            for (int k = 0; k < itemCount; ++k) {
                Component item = (Component) items.elementAt(k);
                if (item.isFocused()) {
                    int below = 0;

                    for (int next = r + 1; next < rowCount; ++next) {
                        below += ((LayoutRow) this.children.elementAt(next)).maxHeight();
                    }

                    return below + (this.style.fontSmall != null ? this.style.fontSmall.getBottomPad() : 0);
                }
            }
        }

        return 0;
    }

    /**
     * Scans rows from last to first and items right to left, summing the heights of rows passed,
     * so the result is the last focusable item's own getCenterY plus the height of all rows below
     * it plus the bottom padding; 0 when no item is focusable.
     */
    public final int getCenterY() {
        int below = 0;
        int rowCount = this.children.size();

        for (int r = rowCount - 1; r >= 0; --r) {
            LayoutRow row = (LayoutRow) this.children.elementAt(r);
            Vector items = row.children;

            for (int k = items.size() - 1; k >= 0; --k) {
                Component item = (Component) items.elementAt(k);
                if (item.isFocused()) {
                    return below + item.getCenterY() + (this.style.fontSmall != null ? this.style.fontSmall.getBottomPad() : 0);
                }
            }

            below += row.maxHeight();
        }

        return 0;
    }

    /**
     * Looks for the nearest focusable item before the cursor that fits vertically inside [minY,
     * maxY], moving upward row by row. bottom is the bottom edge of the current row relative to
     * the view. result is 1 when an item fits and 2 when a row or item overflows. On the first
     * overflow the same row is checked once more with bottom raised by the row height plus the
     * parent's (or own) spacing. If nothing fits and nothing overflowed inside a nested block,
     * control passes up to the parent.
     */
    public final void fitAbove() {
        int maxY = this.getPreferredHeight();
        // A parent with orientation 0 makes this a nested block, whose visible band is clipped by
        // the parent's scroll position.
        boolean nested = this.parent != null && this.parent.getOrientation() == 0;
        int minY = 0;
        int offset;
        // A negative offset means the block's top is scrolled above the parent; for example an
        // offset of -30 makes minY 30, so items in the top 30 pixels do not count as visible.
        if (nested && (offset = ((Container) this.parent).getItemOffset(this)) < 0) {
            minY = -offset;
        }

        int rowCount = this.children.size();
        int startRow = rowCount - 1;
        int startIndex = -1;
        // Starts at the view's bottom edge; the loop below subtracts the height of each visible
        // row below the cursor row, so bottom ends at the bottom edge of the row holding the
        // cursor.
        int bottom = this.getViewHeight() - this.viewOffset;
        if (this.cursorItem != null) {
            for (int r = rowCount - 1; r >= 0; --r) {
                LayoutRow row = (LayoutRow) this.children.elementAt(r);
                if (row.isVisible()) {
                    startIndex = row.children.indexOf(this.cursorItem);
                    if (startIndex >= 0) {
                        startRow = r;
                        break;
                    }

                    bottom -= row.maxHeight();
                }
            }
        }

        Component found = null;
        int result = 0;
        boolean retried = false;

        for (int r = startRow; r >= 0; --r) {
            LayoutRow row = (LayoutRow) this.children.elementAt(r);
            if (row.isVisible()) {
                int rowHeight = row.maxHeight();
                if (bottom - rowHeight < minY) {
                    result = 2;
                }

                if (bottom - rowHeight <= maxY) {
                    int itemCount = row.children.size();
                    // Only the cursor row searches items left of the cursor; later rows start from
                    // their last item because startIndex is reset to -1 after each row.
                    if (startIndex < 0) {
                        startIndex = itemCount;
                    }

                    for (int k = startIndex - 1; k >= 0; --k) {
                        Component item = (Component) row.children.elementAt(k);
                        if (item.isFocused()) {
                            int itemTop = item.getHalfHeight();
                            // The item fits when its getCenterY point stays at or below minY and
                            // its getHalfHeight point stays at or above maxY, both measured up
                            // from the row bottom.
                            if (bottom - item.getCenterY() >= minY && bottom - itemTop <= maxY) {
                                found = item;
                                result = 1;
                            } else {
                                result = 2;
                            }
                            break;
                        }
                    }

                    bottom -= rowHeight;
                    startIndex = -1;
                    if (result == 1) {
                        break;
                    }

                    if (result == 2) {
                        if (retried) {
                            break;
                        }

                        // scroll up one step and check the same row again
                        retried = true;
                        result = 0;
                        // ++r cancels the loop's --r so the same row is tested again. bottom was
                        // already lowered by rowHeight, so the net change is only the spacing:
                        // with a 10-pixel spacing, bottom 50 becomes 60 on the retry. The retried
                        // flag allows this once.
                        ++r;
                        bottom += rowHeight + (nested ? ((Container) this.parent).getSpacingBelow(Component.smallFont.getHeight()) : this.getSpacingBelow(Component.smallFont.getHeight()));
                        continue;
                    }
                } else {
                    bottom -= rowHeight;
                }
            }
        }

        // Focus mode 1 is used when moving upward; fitBelow passes 0.
        if (found != null) {
            this.setFocus(found, (byte) 1);
            return;
        }

        // Nothing fitted and nothing overflowed, so the parent relayouts and is told state 5.
        // moveCursor(2) neither picks nor sets an item; it only sets parent state 7, and runs only
        // while the parent's cursor is still this block with no focusLock.
        if (found == null && result != 2 && nested) {
            this.parent.refreshLayout();
            this.parent.setState(5);
            Container container;
            if ((container = (Container) this.parent).cursorItem == this && container.focusLock == null) {
                this.moveCursor((byte) 2);
            }
        }

    }

    /**
     * Mirror of fitAbove moving downward: it searches items after the cursor. maxY is further
     * clipped to the part of the parent still below this block's offset. bottom grows by each
     * row's height before that row's items are tested, and the retry lowers bottom by the spacing.
     */
    public final void fitBelow() {
        int maxY = this.getPreferredHeight();
        boolean nested = this.parent != null && this.parent.getOrientation() == 0;
        if (nested) {
            // For example, a parent preferred height of 200 and an item offset of 150 leave at
            // most 50 visible pixels, even if the block is taller.
            maxY = Math.min(maxY, ((Container) this.parent).getPreferredHeight() - ((Container) this.parent).getItemOffset(this));
        }

        int rowCount = this.children.size();
        int startRow = 0;
        int startIndex = -1;
        // bottom starts at minus the scroll offset and gains the height of each visible row above
        // the cursor row, so it marks the top of the cursor row before the main loop adds that
        // row's height.
        int bottom = 0 - this.viewOffset;
        if (this.cursorItem != null) {
            for (int r = 0; r < rowCount; ++r) {
                LayoutRow row = (LayoutRow) this.children.elementAt(r);
                if (row.isVisible()) {
                    startIndex = row.children.indexOf(this.cursorItem);
                    if (startIndex >= 0) {
                        startRow = r;
                        break;
                    }

                    bottom += row.maxHeight();
                }
            }
        }

        Component found = null;
        int result = 0;
        boolean retried = false;

        for (int r = startRow; r < rowCount; ++r) {
            LayoutRow row = (LayoutRow) this.children.elementAt(r);
            if (row.isVisible()) {
                int rowHeight = row.maxHeight();
                int itemCount = row.children.size();
                bottom += rowHeight;

                for (int k = startIndex + 1; k < itemCount; ++k) {
                    Component item = (Component) row.children.elementAt(k);
                    if (item.isFocused()) {
                        int itemTop = item.getHalfHeight();
                        int itemBottom = item.getCenterY();
                        if (bottom - itemTop <= maxY && bottom - itemBottom >= 0) {
                            found = item;
                            result = 1;
                        } else {
                            result = 2;
                        }
                        break;
                    }
                }

                startIndex = -1;
                // A row reaching past maxY counts as an overflow even when an item inside it
                // fitted; a fitted item's result of 1 is then replaced by 2.
                if (bottom > maxY) {
                    result = 2;
                }

                if (result == 1) {
                    break;
                }

                if (result == 2) {
                    if (retried) {
                        break;
                    }

                    // scroll down one step and check the same row again
                    result = 0;
                    retried = true;
                    // --r cancels the loop's ++r. bottom loses rowHeight plus spacing here and
                    // regains rowHeight on re-entry, so the row is tested again shifted up by the
                    // spacing only.
                    --r;
                    bottom -= rowHeight + (nested ? ((Container) this.parent).getSpacingAbove(Component.smallFont.getHeight()) : this.getSpacingAbove(Component.smallFont.getHeight()));
                }
            }
        }

        if (found != null) {
            this.setFocus(found, (byte) 0);
            return;
        }

        if (found == null && result != 2 && nested) {
            this.parent.refreshLayout();
            this.parent.setState(6);
            Container container;
            if ((container = (Container) this.parent).cursorItem == this && container.focusLock == null) {
                this.moveCursor((byte) 2);
            }
        }

    }

    /**
     * Returns the first (first == true) or last focusable item in row-major order, or null when no
     * item is focusable.
     */
    public final Component findItem(boolean first) {
        int rowCount = this.children.size();
        int r;
        Vector items;
        int k;
        Component item;
        if (first) {
            for (r = 0; r < rowCount; ++r) {
                LayoutRow row = (LayoutRow) this.children.elementAt(r);
                items = row.children;
                int itemCount = items.size();

                for (k = 0; k < itemCount; ++k) {
                    item = (Component) items.elementAt(k);
                    if (item.isFocused()) {
                        return item;
                    }
                }
            }
        } else {
            for (r = rowCount - 1; r >= 0; --r) {
                LayoutRow row = (LayoutRow) this.children.elementAt(r);
                items = row.children;

                for (k = items.size() - 1; k >= 0; --k) {
                    item = (Component) items.elementAt(k);
                    if (item.isFocused()) {
                        return item;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Direction 0 focuses the first focusable item and 1 the last; any other value changes no
     * focus. In every case the parent is told state 7, so the parent must be a Container.
     */
    public final void moveCursor(byte direction) {
        if (direction == 0) {
            this.setFocus(this.findItem(true), direction);
        } else if (direction == 1) {
            this.setFocus(this.findItem(false), direction);
        }

        ((Container) this.parent).setState(7);
    }

    public final void clearCursor() {
        this.setFocus((Component) null, (byte) 2);
    }

    /**
     * Reports focusability from focusState, not from the children.
     */
    public final boolean isFocused() {
        if (this.focusState > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The block becomes focusable once a focusable child has been made its cursor item; a null or
     * non-focusable item leaves focusState unchanged.
     */
    public final void setCursorItem(Component item) {
        super.setCursorItem(item);
        if (item != null && item.isFocused()) {
            this.focusState = 1;
        }

    }

    /**
     * focusState is cleared before the Container resets its own focus.
     */
    public final void resetFocus() {
        this.focusState = -1;
        super.resetFocus();
    }

    /**
     * Inside a parent with orientation 0, offsets are chained: this block's offset in the parent
     * plus the item's offset inside this block, giving a position relative to the outer container.
     */
    public final int getItemOffset(Component item) {
        return this.parent != null && this.parent.getOrientation() == 0 ? ((Container) this.parent).getItemOffset(this) + super.getItemOffset(item) : super.getItemOffset(item);
    }

    /**
     * A nested block reports the parent's total height, so scrolling is measured against the outer
     * container.
     */
    public final int getTotalHeight() {
        return this.parent != null && this.parent.getOrientation() == 0 ? ((Container) this.parent).getTotalHeight() : super.getPreferredHeight();
    }

    /**
     * Adds a full-width spacer row at the top (inserted at index 0) and/or at the bottom; a value
     * of zero or less adds no row on that side.
     */
    public final void addSpacing(int top, int bottom) {
        LayoutRow row;
        if (top > 0) {
            Spacer2 spacer = new Spacer2(this.width, top);
            (row = new LayoutRow(0, true)).addChild(spacer);
            this.children.insertElementAt(row, 0);
        }

        if (bottom > 0) {
            Spacer2 spacer = new Spacer2(this.width, bottom);
            (row = new LayoutRow(0, true)).addChild(spacer);
            this.children.addElement(row);
        }

    }

    /**
     * Hit-tests in outer coordinates: a point counts only if the block is focusable and the point
     * lies inside the frame's inner rectangle.
     */
    public final boolean containsPoint(int x, int y) {
        if (this.isFocused()) {
            int left = 0;
            int right = 0;
            int top = 0;
            int bottom = 0;
            if (this.frameStyle == 0) {
                if (this.style.fontSmall != null) {
                    left = this.style.fontSmall.getLeftPad();
                    right = this.style.fontSmall.getRightPad();
                    top = this.style.fontSmall.getTopPad();
                    bottom = this.style.fontSmall.getBottomPad();
                }
            } else {
                left = 2;
                right = 2;
                top = 2;
                bottom = 2;
            }

            // The right and bottom limits subtract their own padding, matching the left and top
            // limits.
            if (x < left || x > this.getPreferredWidth() - right || y < top || y > this.getPreferredHeight() - bottom) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Converts outer coordinates to content coordinates by removing the left and top frame,
     * matching the shift paint applies before drawing rows.
     */
    public final void setPosition(int index, int x, int y) {
        int left = 0;
        int top = 0;
        if (this.frameStyle == 0) {
            if (this.style.fontSmall != null) {
                left = this.style.fontSmall.getLeftPad();
                top = this.style.fontSmall.getTopPad();
            }
        } else {
            left = 2;
            top = 2;
        }

        super.setPosition(index, x - left, y - top);
    }
}
