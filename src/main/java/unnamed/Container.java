/*
 * Holds child components in horizontal rows, wrapping a child to a new row when it no longer fits
 * the content width, and can scroll, paint and route keys and pointer events to them. Building
 * calls append, newRow, beginGroup and endGroup in order; a group is one shared parameter array
 * that every row built inside it points to, so hiding a group or painting its background covers
 * all of its rows. Focus has two levels: focused is the child that is highlighted and activeChild
 * is the focused child once activated, which then receives every key and pointer event. Edits such
 * as setChildSync, replaceItem and removeItem lay out again from the changed child onward by
 * cutting the later rows off and appending their children once more.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Container extends Component {
    /**
     * LayoutRow objects from top to bottom; each row keeps its own children, alignment kind and
     * group parameter array.
     */
    public Vector rows = new Vector();
    public boolean bordered = true;
    public int scrollOffset = 0;
    /**
     * The highlighted child; paint draws it last, and moveFocusUp, moveFocusDown and the pointer
     * handler change it through setFocus.
     */
    public Component focused = null;
    /**
     * Set only by delegateFocus to the focused child and cleared by onDismiss; while it is set,
     * processKey and onEvent hand input to it first.
     */
    public Component activeChild = null;
    /**
     * Group parameter array that new rows are tagged with; null outside a group. The edit methods
     * set it for a while to the edited row's array so that re-appended children stay in that
     * group.
     */
    public Object[] currentGroup = null;
    /**
     * Alignment kind given to new rows: 1 right-aligns a row and 2 centres it, while any other
     * value leaves it at the left.
     */
    public int alignment = 0;
    /**
     * Maps an Integer group id to the child that had focus when the group was disabled, so that
     * enabling the group gives that child focus again.
     */
    public Hashtable savedFocus = null;

    public final void setTheme(Theme theme) {
        this.style = theme;
    }

    public final Theme getTheme() {
        return this.style;
    }

    /**
     * A bordered container keeps 6 columns for the scroll bar: a width of 100 leaves a content
     * width of 94, and getWidth reports 100 again.
     */
    public Container(Theme theme, int width, int height, int alignment, boolean bordered) {
        super(bordered ? width - 6 : width, height);
        this.style = theme;
        this.bordered = bordered;
        this.alignment = alignment;
    }

    /**
     * Holds the container's lock, as clear, replaceItem and removeItem do, so those edits cannot
     * run in the middle of a paint.
     */
    public synchronized void paint(Graphics g, int offsetX, int offsetY, byte state) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The clip is saved first because a bordered container narrows it to its own box and has
        // to restore it before drawing the scroll bar outside that box.
        int viewH = this.getHeight();
        if (this.bordered) {
            g.clipRect(offsetX, offsetY, this.width, viewH);
        }
        int x = Integer.MIN_VALUE;
        int y = 0;
        Object[] currentParams = null;
        // rowY is the top of the current row on screen; rows above the viewport are still walked
        // so that rowY and the group segment start stay right.
        int rowY = offsetY - this.scrollOffset;
        int viewTop = offsetY;
        int yEnd = offsetY + viewH;
        int totalHeight = 0;
        boolean needFillRect = true;
        int segmentHeight = 0;
        int segmentStartY = 0;
        // getIndent and getContentWidth are hooks that subclasses may override; this class returns
        // 0 and the full width.
        int indentOffset = this.getIndent();
        int availWidth = this.getContentWidth();
        int rowCount = this.rows.size();
        int i;
        for (i = 0; i < rowCount; i++) {
            LayoutRow row = (LayoutRow) this.rows.elementAt(i);
            Object[] rowParams = row.params;
            if (rowParams != null && !((Boolean) rowParams[4]).booleanValue()) {
                // skip every row of a hidden group
                while (i < rowCount && ((LayoutRow) this.rows.elementAt(i)).params == rowParams) {
                    ++i;
                }
                // Steps back one row because the for loop's ++i moves on to the first row after
                // the hidden group.
                --i;
                continue;
            }
            int rowHeight = row.maxHeight();
            totalHeight += rowHeight;
            // A new segment begins whenever the params array changes, compared by reference, so
            // two groups built one after another never merge even if their settings match.
            if (rowParams != currentParams) {
                needFillRect = true;
                currentParams = rowParams;
                segmentHeight = rowHeight;
                segmentStartY = rowY;
            } else {
                segmentHeight += rowHeight;
            }
            // Rows wholly above the viewport (bottom at or above viewTop) only add to the running
            // heights and are not drawn.
            if (rowY + rowHeight > viewTop) {
                int x2 = offsetX + indentOffset;
                int availW = availWidth;
                if (rowParams != null) {
                    FontSpec font = (FontSpec) rowParams[1];
                    // A true third parameter makes the row ignore the indent and span the whole
                    // width, starting one pixel in from the left edge.
                    if (((Boolean) rowParams[2]).booleanValue()) {
                        x2 -= indentOffset;
                        ++x2;
                        availW = this.width;
                    }
                    // The background and the FontSpec frame are drawn only once, on the first row
                    // of a segment that is reached, so later rows of the same group do not paint
                    // over the children already drawn.
                    if (needFillRect) {
                        needFillRect = false;
                        Integer bgObj;
                        if ((bgObj = (Integer) rowParams[3]) != null || font != null) {
                            // the group background covers all of its rows
                            for (int j = i + 1; j < rowCount && ((LayoutRow) this.rows.elementAt(j)).params == rowParams; j++) {
                                segmentHeight += ((LayoutRow) this.rows.elementAt(j)).maxHeight();
                            }
                            if (bgObj != null) {
                                g.setColor(bgObj.intValue());
                                g.fillRect(x2 - 1, segmentStartY, availW, segmentHeight);
                            }
                            if (font != null) {
                                font.draw(g, x2 - 1, segmentStartY, availW, segmentHeight - 1);
                            }
                        }
                    }
                    // The FontSpec's left and right widths move the children inward and narrow the
                    // width used for alignment.
                    if (font != null) {
                        x2 += font.getLeftWidth();
                        availW -= font.getLeftWidth() + font.getRightWidth();
                    }
                }
                // Example: availW 94 with a row total width of 60 shifts the row 34 pixels right
                // for kind 1 and 17 pixels for kind 2.
                if (row.kind == 1) {
                    x2 += availW - row.totalWidth();
                } else if (row.kind == 2) {
                    x2 += (availW - row.totalWidth()) / 2;
                }
                int kidCount = row.children.size();
                for (int k = 0; k < kidCount; k++) {
                    Component child = (Component) row.children.elementAt(k);
                    // Children sit on the row's bottom edge: a 10 pixel high child in a 16 pixel
                    // row is drawn 6 pixels below the row top.
                    if (this.focused != child) {
                        child.paint(g, x2, rowY + (rowHeight - child.getHeight()), (byte) 0);
                    } else {
                        x = x2;
                        y = rowY + (rowHeight - child.getHeight());
                    }
                    x2 += child.getWidth();
                }
            }
            rowY += rowHeight;
            // Painting stops after the first row whose bottom passes the bottom of the viewport.
            if (rowY > yEnd) {
                break;
            }
        }
        // the focused child is painted last so that it stays on top
        if (this.focused != null) {
            // If no painted row held the focused child, it is off screen or in a hidden group, so
            // focus is dropped.
            if (x == Integer.MIN_VALUE) {
                this.setFocus(null, (byte) 2);
            } else {
                this.focused.paint(g, x, y, this.activeChild != null ? (byte) 2 : (byte) 1);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        if (this.bordered) {
            // rows below the visible area still count for the scroll bar
            while (++i < rowCount) {
                totalHeight += ((LayoutRow) this.rows.elementAt(i)).maxHeight();
            }
            // The 2 added here matches the 2 pixels that getContentHeight adds for a bordered
            // container, keeping the scroll bar range equal to the scroll range.
            Component.drawScrollBar(g, this.style, offsetX + this.width, offsetY, this.height, totalHeight + 2, this.scrollOffset);
        }
    }

    /**
     * Hook for a left inset on ordinary rows; paint, locateItem and onEvent all use it, so an
     * override shifts drawing and hit testing together.
     */
    public int getIndent() {
        return 0;
    }

    /**
     * Width that rows wrap against in append and align within in paint; for a bordered container
     * this is the width without the 6 scroll bar columns.
     */
    public int getContentWidth() {
        return this.width;
    }

    /**
     * Gives the width left inside the open group: the full width when its third parameter is true,
     * less the FontSpec's left and right widths. With no open group it is simply getContentWidth.
     */
    public final int getAvailableWidth() {
        int availW = this.getContentWidth();
        if (this.currentGroup != null) {
            if (((Boolean) this.currentGroup[2]).booleanValue()) {
                availW = this.width;
            }
            if (this.currentGroup[1] != null) {
                FontSpec font = (FontSpec) this.currentGroup[1];
                availW -= font.getLeftWidth() + font.getRightWidth();
            }
        }
        return availW;
    }

    /**
     * Only bordered containers count as selectable, so an unbordered one is laid out inline and
     * never takes focus itself.
     */
    public boolean isSelectable() {
        return this.bordered;
    }

    private final boolean hasGroup() {
        if (this.currentGroup != null) {
            return true;
        }
        return false;
    }

    public final void newRow(int newAlign) {
        this.alignment = newAlign;
        // With no rows yet there is nothing to break, so only the alignment is stored and the
        // first append opens the first row with it.
        if (this.rows.size() == 0) {
            return;
        }
        if (this.hasGroup()) {
            this.rows.addElement(new LayoutRow(this.alignment, this.currentGroup));
        } else {
            this.rows.addElement(new LayoutRow(this.alignment, true));
        }
    }

    public void append(Component child) {
        // A null child forces a line break: an empty row is added with the flag true, or with the
        // open group's params.
        if (child == null) {
            if (this.hasGroup()) {
                this.rows.addElement(new LayoutRow(this.alignment, this.currentGroup));
            } else {
                this.rows.addElement(new LayoutRow(this.alignment, true));
            }
            return;
        }
        // The first row of an ungrouped container is made with the flag false, unlike a row forced
        // by newRow or a null child.
        if (this.rows.size() == 0) {
            if (this.hasGroup()) {
                this.rows.addElement(new LayoutRow(this.alignment, this.currentGroup));
            } else {
                this.rows.addElement(new LayoutRow(this.alignment, false));
            }
        }
        int lastIdx = this.rows.size() - 1;
        LayoutRow row = (LayoutRow) this.rows.elementAt(lastIdx);
        // Wrap rule: a child goes to a new row when the row already has children and its total
        // width plus the child's width passes the content width. Example: 70 plus 30 is more than
        // 94, so a new row. A lone child wider than the content still goes into an empty row.
        int widthLimit = this.getContentWidth();
        if (this.hasGroup()) {
            boolean needNew = false;
            // Entering or leaving a group always starts a new row, so a row never mixes children
            // of two params arrays.
            if (row.params != this.currentGroup) {
                needNew = true;
            }
            if (!needNew) {
                // A wrapped row inside a group is made with the flag false and then given the same
                // params array, so it shares the group's background and enabled state.
                if (row.children.size() > 0 && row.totalWidth() + child.getWidth() > widthLimit) {
                    LayoutRow wrap = new LayoutRow(this.alignment, false);
                    wrap.params = this.currentGroup;
                    this.rows.addElement(row = wrap);
                }
            } else {
                this.rows.addElement(row = new LayoutRow(this.alignment, this.currentGroup));
            }
        } else {
            boolean needNew = false;
            if (row.params != null) {
                needNew = true;
            }
            if (!needNew) {
                if (row.children.size() > 0 && row.totalWidth() + child.getWidth() > widthLimit) {
                    this.rows.addElement(row = new LayoutRow(this.alignment, false));
                }
            } else {
                this.rows.addElement(row = new LayoutRow(this.alignment, true));
            }
        }
        row.addChild(child);
        child.parent = this;
        // The first selectable child becomes focused, but in a bordered container only if it is
        // fully in view, so appending never scrolls.
        if (this.focused == null && child.isSelectable() && (!this.bordered || this.getVisibility(child) == 0)) {
            this.setFocus(child, (byte) 0);
        }
    }

    /**
     * Opens a group; rows appended until endGroup share the new params array. A FontSpec with a
     * top inset adds a full-width spacer that counts as the group's first child.
     */
    public final void beginGroup(int groupId, boolean fillRect, int bgColor, FontSpec font, boolean aligned) {
        this.currentGroup = LayoutRow.createParams(groupId, bgColor, font, aligned, fillRect);
        int topInset;
        if (font != null && (topInset = font.getTopInset()) > 0) {
            this.append(new Spacer2(this.width, topInset));
        }
    }

    /**
     * The bottom spacer is appended before currentGroup is cleared, so it still belongs to the
     * group and is covered by its background.
     */
    public final void endGroup() {
        if (this.currentGroup != null) {
            FontSpec font = (FontSpec) this.currentGroup[1];
            int bottomH;
            if (font != null && (bottomH = font.getBottomHeight()) > 0) {
                this.append(new Spacer2(this.width, bottomH));
            }
        }
        this.currentGroup = null;
    }

    /**
     * Shows or hides a group and keeps focus consistent. Rows of a group share one params array,
     * so writing the enabled flag on the first matching row changes all of them.
     */
    public final void setGroupEnabled(int groupId, boolean enabled) {
        int rowCount = this.rows.size();
        for (int i = 0; i < rowCount; i++) {
            LayoutRow row;
            // Rows are matched to the group through preferredWidth() == groupId, both here and in
            // the focus searches below.
            if ((row = (LayoutRow) this.rows.elementAt(i)).preferredWidth() == groupId) {
                row.params[4] = new Boolean(enabled);
                break;
            }
        }
        // On enable, the child saved at disable time gets focus again, but only if it is still a
        // child of one of the group's rows.
        if (enabled) {
            if (this.savedFocus != null) {
                Integer key = new Integer(groupId);
                Component child;
                if ((child = (Component) this.savedFocus.get(key)) != null) {
                    this.savedFocus.remove(key);
                    int found = 0;
                    for (int j = 0; j < rowCount && found == 0; j++) {
                        LayoutRow row;
                        if ((row = (LayoutRow) this.rows.elementAt(j)).preferredWidth() == groupId && row.children.indexOf(child) >= 0) {
                            found = 1;
                        }
                    }
                    if (found != 0) {
                        this.setFocus(child, (byte) 0);
                    }
                }
            }
            this.ensureFocusVisible();
        } else if (this.focused != null) {
            int found = 0;
            for (int j = 0; j < rowCount && found == 0; j++) {
                LayoutRow row;
                if ((row = (LayoutRow) this.rows.elementAt(j)).preferredWidth() == groupId && row.children.indexOf(this.focused) >= 0) {
                    found = 1;
                }
            }
            if (found != 0) {
                // remember the focus so it can come back when the group is shown again
                if (this.savedFocus == null) {
                    this.savedFocus = new Hashtable(5);
                }
                this.savedFocus.put(new Integer(groupId), this.focused);
                this.setFocus(null, (byte) 0);
            }
        }
        // With nothing focused, the first selectable child in view (searched from the top) takes
        // focus.
        if (this.focused == null) {
            this.setFocus(this.findFocusAfter(this.focused), (byte) 0);
        }
        // scrollBy(0) clamps the scroll offset to the new content height after rows were shown or
        // hidden.
        this.scrollBy(0);
    }

    public synchronized void clear() {
        // Focus is released through setFocus first so that the old focused child and any active
        // child get their callbacks before the rows are dropped.
        this.setFocus(null, (byte) 0);
        int rowCount = this.rows.size();
        int i = 0;
        while (i < rowCount) {
            ((LayoutRow) this.rows.elementAt(i)).children.removeAllElements();
            ++i;
        }
        this.rows.removeAllElements();
        this.activeChild = null;
        this.focused = null;
        this.scrollOffset = 0;
        this.alignment = 0;
        this.currentGroup = null;
    }

    public final void setBorderedHeight(boolean bordered, int height) {
        this.height = height;
        this.bordered = bordered;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    /**
     * A bordered container has a fixed height and scrolls; an unbordered one is as tall as its
     * content.
     */
    public int getHeight() {
        if (this.bordered) {
            return this.height;
        }
        return this.getContentHeight();
    }

    /**
     * The 6 extra columns hold the scroll bar that paint draws at the right edge of the content
     * width.
     */
    public int getWidth() {
        if (this.bordered) {
            return this.width + 6;
        }
        return this.width;
    }

    /**
     * Scrolls toward the top and returns how far it really moved. Example: offset 5 and delta 12
     * gives -7, clamped to 0, so 5 is returned.
     */
    public final int scrollBackBy(int delta) {
        this.scrollOffset -= delta;
        if (this.scrollOffset < 0) {
            delta += this.scrollOffset;
            this.scrollOffset = 0;
        }
        return delta;
    }

    /**
     * Scrolls toward the bottom, clamped to content height minus view height, and returns the
     * distance moved. Example: range 100, offset 90, delta 20 moves only 10. When the content
     * fits, it resets the offset to 0 and returns 0.
     */
    public final int scrollBy(int delta) {
        int totalH;
        if ((totalH = this.getContentHeight() - this.getHeight()) > 0) {
            this.scrollOffset += delta;
            if (this.scrollOffset > totalH) {
                delta -= this.scrollOffset - totalH;
                this.scrollOffset = totalH;
            }
            return delta;
        }
        this.scrollOffset = 0;
        return 0;
    }

    /**
     * Finds the first selectable child after start, in row order, whose row is in view; start
     * itself is skipped. Returns null once the scan passes the bottom of the viewport.
     */
    public final Component findFocusAfter(Component start) {
        int viewH = this.getHeight();
        int rowCount = this.rows.size();
        int colStart = -1;
        int startRow = 0;
        // y is the top of the current row on screen; the first loop moves it to the top of start's
        // row, counting only rows whose isVisible() is true.
        int y = 0 - this.scrollOffset;
        if (start != null) {
            for (int r = 0; r < rowCount; r++) {
                LayoutRow row;
                if ((row = (LayoutRow) this.rows.elementAt(r)).isVisible()) {
                    if ((colStart = row.children.indexOf(start)) >= 0) {
                        startRow = r;
                        break;
                    }
                    y += row.maxHeight();
                }
            }
        }
        for (int r = startRow; r < rowCount; r++) {
            LayoutRow row;
            if ((row = (LayoutRow) this.rows.elementAt(r)).isVisible()) {
                int h = row.maxHeight();
                int kidCount = row.children.size();
                boolean passedBoundary = false;
                // On start's row the scan begins just after start; on later rows colStart is -1,
                // so it begins at the first child.
                for (int c = colStart + 1; c < kidCount; c++) {
                    Component child;
                    if ((child = (Component) row.children.elementAt(c)).isSelectable()) {
                        int headerH = child.getHalfHeight();
                        int centerY = child.getCenterY();
                        // A child counts as in view when its row bottom less getHalfHeight stays
                        // above the view bottom and its row bottom less getCenterY is below the
                        // top. The first selectable child of a row decides: if it is not in view,
                        // a later one in the same row gives null.
                        if (y + h - headerH < viewH && y + h - centerY > 0) {
                            if (!passedBoundary) {
                                return child;
                            }
                            return null;
                        }
                        passedBoundary = true;
                    }
                }
                y += h;
                colStart = -1;
                if (y > viewH) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Moves focus to the previous selectable child on screen, walking rows upward from the focused
     * row and scrolling back by at most one small-font line.
     */
    public void moveFocusUp() {
        int viewH = this.getHeight();
        int rowCount = this.rows.size();
        int r = rowCount - 1;
        int colStart = -1;
        // y is the bottom of the content on screen, less the 2 border pixels; the loop below takes
        // it up to the bottom of the focused row.
        int y = this.getContentHeight() - this.scrollOffset;
        if (this.bordered) {
            y -= 2;
        }
        for (int i = 0; i < rowCount; i++) {
            LayoutRow row;
            if (!(row = (LayoutRow) this.rows.elementAt(i)).isVisible()) {
                y -= row.maxHeight();
            }
        }
        if (this.focused != null) {
            for (int i = rowCount - 1; i >= 0; i--) {
                LayoutRow row;
                if ((row = (LayoutRow) this.rows.elementAt(i)).isVisible()) {
                    if ((colStart = row.children.indexOf(this.focused)) >= 0) {
                        r = i;
                        break;
                    }
                    y -= row.maxHeight();
                }
            }
        }
        // scrollAmount follows the focused row's bottom through any scrolling done below, so it
        // can tell afterwards whether the old focus went out of view.
        int scrollAmount = y;
        Component targetChild = null;
        int direction = 0;
        boolean shifted = false;
        for (int r2 = r; r2 >= 0; r2--) {
            LayoutRow row;
            if ((row = (LayoutRow) this.rows.elementAt(r2)).isVisible()) {
                int h = row.maxHeight();
                // direction 2 means the row or child reaches above the view and a scroll is
                // needed; direction 1 means a target was found.
                if (y - h < 0) {
                    direction = 2;
                }
                // Rows whose top is still below the viewport are passed over.
                if (y - h <= viewH) {
                    int kidCount = row.children.size();
                    if (colStart < 0) {
                        colStart = kidCount;
                    }
                    // Children are scanned from right to left: from just left of the focus on its
                    // own row and from the last child on earlier rows.
                    for (int c = colStart - 1; c >= 0; c--) {
                        Component child;
                        if ((child = (Component) row.children.elementAt(c)).isSelectable()) {
                            int headerH = child.getHalfHeight();
                            if (y - child.getCenterY() < 0) {
                                direction = 2;
                                break;
                            }
                            if (y - headerH <= viewH) {
                                targetChild = child;
                                direction = 1;
                                break;
                            }
                        }
                    }
                    y -= h;
                    if (direction == 1) {
                        break;
                    }
                    if (direction == 2) {
                        if (!shifted) {
                            // scroll by one line and look at the same row again
                            shifted = true;
                            direction = 0;
                            ++r2;
                            int adj = this.scrollBackBy(Component.smallFont.getHeight());
                            // Undoes y -= h and moves the row down by the distance actually
                            // scrolled. Example: with offset 5 and a 12 pixel line, scrollBackBy
                            // returns 5.
                            y += h + adj;
                            scrollAmount += adj;
                            continue;
                        }
                        break;
                    }
                    colStart = -1;
                    continue;
                }
                y -= h;
            }
        }
        // On the first row there is nothing above to move to, so the view scrolls back one more
        // line.
        if (r == 0) {
            scrollAmount += this.scrollBackBy(Component.smallFont.getHeight());
        }
        // An upward move sets focus with state 1, while other focus changes in this class use 0.
        if (targetChild != null) {
            this.setFocus(targetChild, (byte) 1);
        } else if (this.focused != null && scrollAmount - this.focused.getHalfHeight() > viewH) {
            this.setFocus(null, (byte) 0);
        }
    }

    /**
     * Moves focus to the next selectable child, walking rows downward from the focused row and
     * scrolling forward by at most one small-font line.
     */
    public void moveFocusDown() {
        int viewH = this.getHeight();
        int rowCount = this.rows.size();
        int colStart = -1;
        int r = 0;
        int y = 0 - this.scrollOffset;
        if (this.focused != null) {
            for (int i = 0; i < rowCount; i++) {
                LayoutRow row;
                if ((row = (LayoutRow) this.rows.elementAt(i)).isVisible()) {
                    if ((colStart = row.children.indexOf(this.focused)) >= 0) {
                        r = i;
                        break;
                    }
                    y += row.maxHeight();
                }
            }
        }
        // scrollAmount starts at the bottom of the focused row on screen (y is its top here).
        int scrollAmount = y + (r < rowCount ? ((LayoutRow) this.rows.elementAt(r)).maxHeight() : 0);
        Component targetChild = null;
        int result = 0;
        boolean shifted = false;
        for (int r2 = r; r2 < rowCount; r2++) {
            LayoutRow row;
            if ((row = (LayoutRow) this.rows.elementAt(r2)).isVisible()) {
                int h = row.maxHeight();
                int kidCount = row.children.size();
                y += h;
                // y is now the row bottom; rows still wholly above the viewport are passed over.
                if (y >= 0) {
                    int k = colStart + 1;
                    while (k < kidCount) {
                        Component child;
                        if (!(child = (Component) row.children.elementAt(k)).isSelectable()) {
                            ++k;
                            continue;
                        }
                        int headerH = child.getHalfHeight();
                        int centerY = child.getCenterY();
                        // Only the first selectable child after colStart in each row is tested: in
                        // view gives result 1, otherwise result 2 asks for a scroll.
                        if (y - headerH <= viewH && y - centerY >= 0) {
                            targetChild = child;
                            result = 1;
                        } else {
                            result = 2;
                        }
                        break;
                    }
                    // A row whose bottom is past the view bottom also asks for a scroll when it
                    // gave no target.
                    if (y > viewH && result != 1) {
                        result = 2;
                    }
                    if (result == 1) {
                        break;
                    }
                    if (result == 2) {
                        if (!shifted) {
                            // scroll by one line and look at the same row again
                            result = 0;
                            shifted = true;
                            --r2;
                            int adj = this.scrollBy(Component.smallFont.getHeight());
                            // scrollBy returns 0 when the content fits, so the same row is then
                            // tested once more without moving and the search stops.
                            y -= h + adj;
                            scrollAmount -= adj;
                            continue;
                        }
                        break;
                    }
                    colStart = -1;
                }
            }
        }
        if (targetChild != null) {
            this.setFocus(targetChild, (byte) 0);
        } else if (this.focused != null && scrollAmount - this.focused.getCenterY() < 0) {
            this.setFocus(null, (byte) 0);
        }
    }

    /**
     * The active child gets every key. Otherwise 1 dismisses this container through its parent, 3
     * and 5 move up, 4 and 6 move down, and 7 activates the focused child. The key is always
     * returned unchanged.
     */
    public int processKey(int key) {
        if (this.activeChild != null) {
            return this.activeChild.processKey(key);
        }
        switch (key) {
            case 1: {
                if (this.parent == null) break;
                this.parent.onDismiss();
                break;
            }
            case 3:
            case 5: {
                this.moveFocusUp();
                break;
            }
            case 4:
            case 6: {
                this.moveFocusDown();
                break;
            }
            case 7: {
                if (this.focused == null) break;
                this.delegateFocus();
                break;
            }
        }
        return key;
    }

    /**
     * Width already used on the last row, or 0 when that row belongs to a different group than the
     * open one (both null counts as the same).
     */
    public final int getTrailingWidth() {
        if (this.rows.isEmpty()) {
            return 0;
        }
        LayoutRow lastLine;
        if ((lastLine = (LayoutRow) this.rows.lastElement()).params != this.currentGroup) {
            return 0;
        }
        return lastLine.totalWidth();
    }

    /**
     * Sums every row, including rows of hidden groups, and adds 2 for a bordered container;
     * scrollBy and the scroll bar depend on that 2.
     */
    public final int getContentHeight() {
        int totalH = 0;
        int rowCount = this.rows.size();
        int i = 0;
        while (i < rowCount) {
            totalH += ((LayoutRow) this.rows.elementAt(i)).maxHeight();
            ++i;
        }
        if (this.bordered) {
            totalH += 2;
        }
        return totalH;
    }

    /**
     * Widest row width, for callers that size the container to its content.
     */
    public final int getMaxRowWidth() {
        int rowCount = this.rows.size();
        int maxW = 0;
        int i = 0;
        while (i < rowCount) {
            maxW = Math.max(maxW, ((LayoutRow) this.rows.elementAt(i)).totalWidth());
            ++i;
        }
        return maxW;
    }

    /**
     * Kind 0 marks a container; collectByKind and findById cast kind 0 children to Container to go
     * into them.
     */
    public int getKind() {
        return 0;
    }

    /**
     * Top of find on screen: its row's top plus row height less its own height, because children
     * sit on the row bottom. Gives height for null and 0 when no row with isVisible() holds find.
     */
    public int getItemY(Component find) {
        if (find == null) {
            return this.height;
        }
        int findY = 0 - this.scrollOffset;
        LayoutRow findRow = null;
        int rowCount = this.rows.size();
        for (int r = 0; r < rowCount; r++) {
            LayoutRow row;
            if ((row = (LayoutRow) this.rows.elementAt(r)).isVisible()) {
                if (row.children.indexOf(find) >= 0) {
                    findRow = row;
                    break;
                }
                findY += row.maxHeight();
            }
        }
        if (findRow == null) {
            return 0;
        }
        // Example: row top 40, row height 16, child height 10 gives 46.
        return findY + findRow.maxHeight() - find.getHeight();
    }

    /**
     * Same as getItemY, but also stores find's left edge in offsetX[0]; the x math matches paint
     * and onEvent, so a change to one must be made to all three.
     */
    private int locateItem(Component find, int[] offsetX) {
        if (find == null) {
            return this.height;
        }
        int findY = 0 - this.scrollOffset;
        LayoutRow findRow = null;
        int rowCount = this.rows.size();
        for (int r = 0; r < rowCount; r++) {
            LayoutRow row;
            if ((row = (LayoutRow) this.rows.elementAt(r)).isVisible()) {
                if (row.children.indexOf(find) >= 0) {
                    findRow = row;
                    break;
                }
                findY += row.maxHeight();
            }
        }
        if (findRow == null) {
            return 0;
        }
        // The x here is relative to the container, since paint's offsetX is not included.
        if (offsetX != null) {
            int indentOffset = this.getIndent();
            int availWidth = this.getContentWidth();
            Object[] rowParams = findRow.params;
            int x = 0 + indentOffset;
            int availW = availWidth;
            if (rowParams != null) {
                FontSpec font = (FontSpec) rowParams[1];
                if (((Boolean) rowParams[2]).booleanValue()) {
                    x -= indentOffset;
                    ++x;
                    availW = this.width;
                }
                if (font != null) {
                    x += font.getLeftWidth();
                    availW -= font.getLeftWidth() + font.getRightWidth();
                }
            }
            if (findRow.kind == 1) {
                x += availW - findRow.totalWidth();
            } else if (findRow.kind == 2) {
                x += (availW - findRow.totalWidth()) / 2;
            }
            int kidCount = findRow.children.size();
            for (int k = 0; k < kidCount; k++) {
                Component child;
                if ((child = (Component) findRow.children.elementAt(k)) == find) {
                    offsetX[0] = x;
                    break;
                }
                x += child.getWidth();
            }
        }
        return findY + findRow.maxHeight() - find.getHeight();
    }

    /**
     * Gives 0 when find is in view, 1 when below (row bottom less getHalfHeight past the view
     * height), -1 when above (row bottom less getCenterY under 0), and 2 when no row with
     * isVisible() holds it. Null counts as in view.
     */
    public final int getVisibility(Component find) {
        if (find == null) {
            return 0;
        }
        int findY = 0 - this.scrollOffset;
        LayoutRow findRow = null;
        int rowCount = this.rows.size();
        for (int r = 0; r < rowCount; r++) {
            LayoutRow row;
            if ((row = (LayoutRow) this.rows.elementAt(r)).isVisible()) {
                if (row.children.indexOf(find) >= 0) {
                    findRow = row;
                    break;
                }
                findY += row.maxHeight();
            }
        }
        if (findRow == null) {
            return 2;
        }
        int viewH = this.getHeight();
        int headerH = find.getHalfHeight();
        int centerY = find.getCenterY();
        int y2 = findY + findRow.maxHeight();
        // Example: viewH 100, row bottom 130, half height 20 gives 110, so 1.
        if (y2 - headerH > viewH) {
            return 1;
        }
        if (y2 - centerY < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Needs a non-null focus, which processKey checks before calling it.
     */
    public final void delegateFocus() {
        this.activeChild = this.focused;
        this.activeChild.onClick();
    }

    /**
     * Needs a non-null activeChild; setFocus and restoreFocus call it only when one is set.
     */
    public final void onDismiss() {
        this.activeChild.onHide();
        this.activeChild = null;
    }

    /**
     * Leaves the active child, moves focus up or down with keys 5 or 6, and when focus did not
     * move and the child's kind is 9, activates it again with key 7.
     */
    public final void restoreFocus(boolean up) {
        Component oldActive = this.activeChild;
        this.onDismiss();
        if (up) {
            this.processKey(5);
        } else {
            this.processKey(6);
        }
        if (this.focused == oldActive && oldActive.getKind() == 9) {
            this.processKey(7);
        }
    }

    /**
     * Depth-first walk that adds every child of filterKind to result and goes into kind 0 children
     * as containers. When filterKind is 0, matching containers are added but not entered.
     */
    public final void collectByKind(Vector result, int filterKind) {
        int rowCount = this.rows.size();
        int r = 0;
        while (r < rowCount) {
            LayoutRow row;
            int kidCount = (row = (LayoutRow) this.rows.elementAt(r)).children.size();
            int k = 0;
            while (k < kidCount) {
                Component child;
                int kind;
                if ((kind = (child = (Component) row.children.elementAt(k)).getKind()) == filterKind) {
                    result.addElement(child);
                } else if (kind == 0) {
                    ((Container) child).collectByKind(result, filterKind);
                }
                ++k;
            }
            ++r;
        }
    }

    /**
     * Finds the first child whose focusState equals id, in row order; with recurse, the search
     * goes into kind 0 containers right after each one is checked.
     */
    public final Component findById(int id, boolean recurse) {
        int rowCount = this.rows.size();
        for (int r = 0; r < rowCount; r++) {
            LayoutRow row;
            int kidCount = (row = (LayoutRow) this.rows.elementAt(r)).children.size();
            for (int c = 0; c < kidCount; c++) {
                Component child;
                if ((child = (Component) row.children.elementAt(c)).focusState == id) {
                    return child;
                }
                Component res;
                if (recurse && child.getKind() == 0 && (res = ((Container) child).findById(id, recurse)) != null) {
                    return res;
                }
            }
        }
        return null;
    }

    /**
     * Leaving the old focus first ends any active child, then calls onShow() on the old focused
     * child and onKey(state) on the new one. Setting the same target again is a no-op.
     */
    public final void setFocus(Component target, byte state) {
        if (target == this.focused) {
            return;
        }
        if (this.activeChild != null) {
            this.onDismiss();
        }
        if (this.focused != null) {
            this.focused.onShow();
        }
        this.focused = target;
        if (this.focused != null) {
            this.focused.onKey(state);
        }
    }

    /**
     * Returns whether a direct child has the id; a child that is not selectable gives true but is
     * not focused.
     */
    public final boolean focusById(int id) {
        Component target;
        if ((target = this.findById(id, false)) == null) {
            return false;
        }
        // A direct child with the id that is not selectable counts as found, but focus stays where
        // it is.
        if (!target.isSelectable()) {
            return true;
        }
        this.setFocus(target, (byte) 0);
        this.ensureFocusVisible();
        return true;
    }

    /**
     * Scrolls just enough to bring the focused child into view, with a 2 pixel margin.
     */
    public final void ensureFocusVisible() {
        if (this.focused == null) {
            return;
        }
        if (this.getVisibility(this.focused) != 0) {
            int topY;
            // Example: top at -15 scrolls back 17 pixels, leaving the child 2 pixels below the
            // view top.
            if ((topY = this.getItemY(this.focused)) < 0) {
                this.scrollBackBy(2 - topY);
                return;
            }
            this.focused.getHalfHeight();
            int centerY = this.focused.getCenterY();
            int limit = this.getViewportLimit();
            // Example: top 90, center 20, limit 100 scrolls forward by 12. getViewportLimit is a
            // hook for subclasses.
            if (topY + centerY > limit) {
                this.scrollBy(topY + centerY - limit + 2);
            }
        }
    }

    /**
     * Lays out again from child to the next forced line break, after child's width changed or a
     * neighbour was added or removed. Child and every later child up to that break are taken out
     * and appended again, so they wrap anew with the row's group and alignment.
     */
    public final void setChildSync(Component child) {
        int oldAlignment = this.alignment;
        int keepExisting = 0;
        int rowCount = this.rows.size();
        int foundRow = -1;
        int foundIndex = 0;
        // keepExisting marks that the focus sits in a row before child's row, which this pass
        // leaves alone; any other focus is released and restored at the end.
        for (int ri = 0; ri < rowCount; ri++) {
            LayoutRow row;
            if ((foundIndex = (row = (LayoutRow) this.rows.elementAt(ri)).children.indexOf(child)) >= 0) {
                foundRow = ri;
                this.currentGroup = row.params;
                this.alignment = row.kind;
                break;
            }
            if (this.focused != null && row.children.indexOf(this.focused) >= 0) {
                keepExisting = 1;
            }
        }
        if (foundRow < 0) {
            return;
        }
        Component oldFocus = this.focused;
        // The focus is released while children are moved, because findFocusAfter, paint and
        // setFocus all depend on the row layout.
        if (keepExisting == 0 && this.focused != null) {
            this.setFocus(null, (byte) 0);
        }
        int oldHeight = 0;
        // The height of an unbordered container is noted so that a change in it can be passed up
        // to the parent afterwards.
        if (!this.bordered) {
            oldHeight = this.getHeight();
        }
        Vector trailing = new Vector();
        Vector storedChildren = new Vector();
        // rows from the next forced line break on keep their layout
        int ri = foundRow + 1;
        while (ri < rowCount) {
            LayoutRow row;
            if (!(row = (LayoutRow) this.rows.elementAt(ri)).useFontHeight) {
                ++ri;
                continue;
            }
            for (int j = ri; j < rowCount; j++) {
                trailing.addElement((LayoutRow) this.rows.elementAt(j));
            }
            this.rows.setSize(ri);
            break;
        }
        // The found row is cut off at child's index and later rows in the cut region are emptied;
        // the children taken out keep their order in storedChildren.
        for (ri = foundRow; ri < this.rows.size(); ri++) {
            LayoutRow row = (LayoutRow) this.rows.elementAt(ri);
            for (int childIdx = foundIndex; childIdx < row.children.size(); childIdx++) {
                storedChildren.addElement(row.children.elementAt(childIdx));
            }
            if (foundIndex == 0) {
                row.children.removeAllElements();
            } else {
                row.children.setSize(foundIndex);
            }
            foundIndex = 0;
        }
        rowCount = this.rows.size();
        // Removes the emptied rows after the found row, so the found row, with currentGroup and
        // alignment set to its own, is the last row that append adds to.
        for (int rj = foundRow + 1; rj < rowCount; rj++) {
            this.rows.removeElementAt(foundRow + 1);
        }
        for (int storedIdx = 0; storedIdx < storedChildren.size(); storedIdx++) {
            Component c = (Component) storedChildren.elementAt(storedIdx);
            // A text label with an action is handed to action.bindTo instead of append, and the
            // later pieces that share the action (labels, or images whose captionLayout is the
            // action) are not appended.
            if (c.getKind() == 3 && ((TextLabel2) c).action != null) {
                ((TextLabel2) c).action.bindTo(c);
                // skip the following pieces that belong to the same action
                Component tc;
                do {
                    storedIdx++;
                } while (storedIdx < storedChildren.size() && ((tc = (Component) storedChildren.elementAt(storedIdx)).getKind() == 3
                        ? ((TextLabel2) tc).action == ((TextLabel2) c).action
                        : tc.getKind() == 1 && ((ImageWidget) tc).captionLayout == ((TextLabel2) c).action));
                storedIdx--;
                continue;
            }
            // append wraps against the current content width and can give focus to a selectable
            // child when nothing is focused.
            this.append(c);
        }
        storedChildren.removeAllElements();
        // Rows from the forced break onward are put back unchanged, after the rebuilt rows.
        for (int t = 0; t < trailing.size(); t++) {
            this.rows.addElement(trailing.elementAt(t));
        }
        this.currentGroup = null;
        this.alignment = oldAlignment;
        // If findById finds the old focus by its focusState, focusById gives it focus and scrolls;
        // if another child with the same id comes first, the rows are searched for the old focus
        // itself.
        if (oldFocus != null) {
            if (this.findById(oldFocus.focusState, false) != oldFocus) {
                int n = this.rows.size();
                for (int i = 0; i < n; i++) {
                    LayoutRow row;
                    if ((row = (LayoutRow) this.rows.elementAt(i)).children.indexOf(oldFocus) >= 0) {
                        this.setFocus(oldFocus, (byte) 0);
                        this.ensureFocusVisible();
                        break;
                    }
                }
            } else {
                this.focusById(oldFocus.focusState);
            }
        }
        // An unbordered container's height is its content height, so a change here asks the parent
        // to lay this container out again.
        if (!this.bordered && oldHeight != this.getHeight() && this.parent != null) {
            this.parent.setChildSync(this);
        }
    }

    /**
     * Swaps oldChild for newChild, or removes it when newChild is null, then lays out again. A
     * text label with an action, or an image with a captionLayout, is removed together with every
     * following piece of the same action.
     */
    public final synchronized void replaceItem(Component oldChild, Component newChild) {
        if (oldChild == null) {
            return;
        }
        if (newChild != null) {
            newChild.parent = this;
        }
        int oldAlignment = this.alignment;
        int foundRow = 0;
        int foundIndex = 0;
        int rowCount = this.rows.size();
        for (int i = 0; i < rowCount; i++) {
            LayoutRow row;
            if ((foundIndex = (row = (LayoutRow) this.rows.elementAt(i)).children.indexOf(oldChild)) >= 0) {
                foundRow = i;
                this.currentGroup = row.params;
                this.alignment = row.kind;
                break;
            }
        }
        // foundIndex keeps the last indexOf result, so -1 means oldChild is in none of the rows.
        if (foundIndex < 0) {
            return;
        }
        if (oldChild.getKind() == 3 && ((TextLabel2) oldChild).action != null || oldChild.getKind() == 1 && ((ImageWidget) oldChild).captionLayout != null) {
            Action action = oldChild.getKind() == 3 ? ((TextLabel2) oldChild).action : ((ImageWidget) oldChild).captionLayout;
            int startRow = foundRow;
            int startIdx = foundIndex;
            int ri = foundRow;
            int childIdx = foundIndex;
            boolean contAdvance = true;
            // remove every piece that belongs to the same action
            while (contAdvance) {
                if (ri >= rowCount) {
                    contAdvance = false;
                    continue;
                }
                LayoutRow row = (LayoutRow) this.rows.elementAt(ri);
                if (row.children.size() == 0) {
                    contAdvance = false;
                    continue;
                }
                Component tc = (Component) row.children.elementAt(childIdx);
                if (tc.getKind() == 3) {
                    if (((TextLabel2) tc).action == action) {
                        row.children.removeElementAt(childIdx);
                    } else {
                        contAdvance = false;
                    }
                } else if (tc.getKind() == 1) {
                    if (((ImageWidget) tc).captionLayout == action) {
                        row.children.removeElementAt(childIdx);
                    } else {
                        contAdvance = false;
                    }
                } else {
                    contAdvance = false;
                }
                // Removal leaves childIdx on the next piece; when the row runs out, the scan moves
                // to the start of the next row. It stops at the first child from another action.
                if (contAdvance && childIdx >= row.children.size()) {
                    childIdx = 0;
                    ++ri;
                }
            }
            // Rows emptied by the removal are dropped from startRow down.
            int j = startRow;
            while (j < this.rows.size()) {
                if (((LayoutRow) this.rows.elementAt(j)).children.size() == 0) {
                    this.rows.removeElementAt(j);
                    continue;
                }
                ++j;
            }
            // With no replacement, the layout is done again from the child now at the removed
            // position, or from the first child of that row.
            if (newChild == null) {
                if (startRow < this.rows.size()) {
                    LayoutRow row = (LayoutRow) this.rows.elementAt(startRow);
                    if (startIdx < row.children.size()) {
                        this.setChildSync((Component) row.children.elementAt(startIdx));
                    } else {
                        this.setChildSync((Component) row.children.elementAt(0));
                    }
                }
            } else if (startRow >= this.rows.size()) {
                this.append(newChild);
            } else {
                LayoutRow row = (LayoutRow) this.rows.elementAt(startRow);
                row.children.insertElementAt(newChild, startIdx);
                this.setChildSync(newChild);
            }
        } else {
            // A plain child is removed or replaced at its own index.
            LayoutRow row = (LayoutRow) this.rows.elementAt(foundRow);
            if (newChild == null) {
                row.children.removeElementAt(foundIndex);
                if (row.children.size() == 0) {
                    // When the row becomes empty it is dropped, and its forced-break flag is
                    // passed to the next row with a logical or, so a line break is not lost.
                    boolean mode = row.useFontHeight;
                    this.rows.removeElementAt(foundRow);
                    if (foundRow < this.rows.size()) {
                        row = (LayoutRow) this.rows.elementAt(foundRow);
                        row.useFontHeight = row.useFontHeight || mode;
                    }
                } else {
                    this.setChildSync((Component) row.children.elementAt(Math.min(foundIndex, row.children.size() - 1)));
                }
            } else {
                row.children.setElementAt(newChild, foundIndex);
                // A replacement of equal width cannot change wrapping, so the layout is done again
                // only when the widths differ.
                if (oldChild.getWidth() != newChild.getWidth()) {
                    this.setChildSync(newChild);
                }
            }
        }
        // scrollBy(0) clamps the offset, since the content height may have shrunk.
        this.scrollBy(0);
        if (this.focused == oldChild) {
            this.setFocus(newChild, (byte) 0);
        }
        this.ensureFocusVisible();
        this.currentGroup = null;
        this.alignment = oldAlignment;
    }

    /**
     * Removes item, or with its action every piece of that action, then calls action.applyTo(this)
     * at that place while currentGroup and alignment are set to the item's row, and lays out the
     * following children again.
     */
    public final synchronized void removeItem(Component item, Action action) {
        if (item == null) {
            return;
        }
        int oldAlignment = this.alignment;
        int foundRow = 0;
        int foundIndex = 0;
        int rowCount = this.rows.size();
        for (int i = 0; i < rowCount; i++) {
            LayoutRow row;
            if ((foundIndex = (row = (LayoutRow) this.rows.elementAt(i)).children.indexOf(item)) >= 0) {
                foundRow = i;
                this.currentGroup = row.params;
                this.alignment = row.kind;
                break;
            }
        }
        if (foundIndex < 0) {
            return;
        }
        Vector trailing = new Vector();
        Vector stored = new Vector();
        // A text label with an action, or an image with a captionLayout, is removed together with
        // the pieces of that action that follow it.
        if (item.getKind() == 3 && ((TextLabel2) item).action != null || item.getKind() == 1 && ((ImageWidget) item).captionLayout != null) {
            Action itemAction = item.getKind() == 3 ? ((TextLabel2) item).action : ((ImageWidget) item).captionLayout;
            // If the focus is any piece of the same action, it is released before pieces are
            // removed.
            if (this.focused != null && (this.focused.getKind() == 3 ? ((TextLabel2) this.focused).action == itemAction
                    : this.focused.getKind() == 1 && ((ImageWidget) this.focused).captionLayout == itemAction)) {
                this.setFocus(null, (byte) 0);
            }
            int startRow = foundRow;
            int startIdx = foundIndex;
            int ri = foundRow;
            int childIdx = foundIndex;
            boolean contAdvance = true;
            // eolFlag is true when the last removal emptied the end of a row and the scan moved on
            // to the next row.
            boolean eolFlag = false;
            // remove every piece that belongs to the same action
            while (contAdvance) {
                if (ri >= rowCount) {
                    contAdvance = false;
                    continue;
                }
                LayoutRow row = (LayoutRow) this.rows.elementAt(ri);
                // Reaching an empty row stops the scan and steps ri back to the row before it.
                if (row.children.size() == 0) {
                    --ri;
                    break;
                }
                Component tc = (Component) row.children.elementAt(childIdx);
                if (tc.getKind() == 3) {
                    if (((TextLabel2) tc).action == itemAction) {
                        row.children.removeElementAt(childIdx);
                    } else {
                        contAdvance = false;
                    }
                } else if (tc.getKind() == 1) {
                    if (((ImageWidget) tc).captionLayout == itemAction) {
                        row.children.removeElementAt(childIdx);
                    } else {
                        contAdvance = false;
                    }
                } else {
                    contAdvance = false;
                }
                if (contAdvance) {
                    if (childIdx >= row.children.size()) {
                        childIdx = 0;
                        ri += 1;
                        eolFlag = true;
                        continue;
                    }
                    eolFlag = false;
                    continue;
                }
                // When the scan stopped just after moving on, ri steps back to the last row that
                // had a piece removed.
                if (eolFlag) {
                    --ri;
                }
            }
            // endRow is the last row touched; it is clamped when the scan ran past the last row.
            int endRow = ri;
            if (ri == this.rows.size()) {
                --endRow;
            }
            // A sticky action keeps its start position: rows from startRow on are kept whole and
            // applyTo adds after the row before them.
            boolean preserveStart = itemAction.isSticky();
            ri = startRow;
            childIdx = startIdx;
            int k = ri;
            while (k <= endRow) {
                LayoutRow row = (LayoutRow) this.rows.elementAt(k);
                if (row.children.size() == 0) {
                    // The condition comes down to k == ri && !preserveStart: an empty start row is
                    // kept for a non-sticky action, and any other empty row in the range is
                    // removed.
                    if (k == ri && (k != ri || !preserveStart)) {
                        ++k;
                        continue;
                    }
                    this.rows.removeElementAt(k);
                    --endRow;
                    continue;
                }
                ++k;
            }
            // For a non-sticky action, the children after the removed pieces on the start row are
            // held back to follow the applied action.
            if (!preserveStart) {
                LayoutRow row = (LayoutRow) this.rows.elementAt(ri);
                int size1 = row.children.size();
                for (int j = childIdx; j < size1; j++) {
                    stored.addElement(row.children.elementAt(j));
                }
                row.children.setSize(childIdx);
                LayoutRow nextRow;
                // If nothing followed on the start row, the next row's children are pulled in too,
                // unless that row is a forced break reached by the scan.
                if (stored.size() == 0 && ri + 1 < this.rows.size()
                        && (!(nextRow = (LayoutRow) this.rows.elementAt(ri + 1)).useFontHeight || nextRow.useFontHeight && !eolFlag)) {
                    int size2 = nextRow.children.size();
                    for (int j2 = 0; j2 < size2; j2++) {
                        stored.addElement(nextRow.children.elementAt(j2));
                    }
                    this.rows.removeElement(nextRow);
                }
            } else {
                // With a sticky action the rows are cut before startRow, so the start row and the
                // rows after it are kept whole.
                --ri;
            }
            // Every row after ri is held back and put again after the applied action.
            int size3 = this.rows.size();
            for (int j3 = ri + 1; j3 < size3; j3++) {
                trailing.addElement(this.rows.elementAt(j3));
            }
            foundRow = ri;
        } else {
            // A plain child: children after it on its row are held back, and the row is cut at its
            // index.
            LayoutRow row = (LayoutRow) this.rows.elementAt(foundRow);
            int size1 = row.children.size();
            for (int j3 = foundIndex + 1; j3 < size1; j3++) {
                stored.addElement(row.children.elementAt(j3));
            }
            row.children.setSize(foundIndex);
            LayoutRow nextRow;
            // If it was the row's last child, the next row is pulled in when it is not a forced
            // break, so its children can flow up.
            if (stored.size() == 0 && foundRow + 1 < this.rows.size() && !(nextRow = (LayoutRow) this.rows.elementAt(foundRow + 1)).useFontHeight) {
                int size2 = nextRow.children.size();
                for (int j4 = 0; j4 < size2; j4++) {
                    stored.addElement(nextRow.children.elementAt(j4));
                }
                this.rows.removeElement(nextRow);
            }
            int size3 = this.rows.size();
            for (int j5 = foundRow + 1; j5 < size3; j5++) {
                trailing.addElement(this.rows.elementAt(j5));
            }
            row = (LayoutRow) this.rows.elementAt(foundRow);
            // When the removed child was first on a row that is not a forced break, the row is
            // dropped and its children join the end of the row before it.
            if (foundIndex == 0 && !row.useFontHeight && foundRow > 0) {
                --foundRow;
            }
        }
        // Rows after foundRow are cut off here; trailing and stored already hold what follows.
        this.rows.setSize(foundRow + 1);
        // applyTo runs while currentGroup and alignment are set to the item's row, so whatever it
        // appends takes that group and alignment.
        action.applyTo(this);
        int lastIdx = this.rows.size() - 1;
        LayoutRow lastRow = (LayoutRow) this.rows.elementAt(lastIdx);
        // Held-back children go onto the last row without a width check; the setChildSync call
        // below wraps them.
        for (int si = 0; si < stored.size(); si++) {
            lastRow.children.addElement(stored.elementAt(si));
        }
        Component newFocusSource = stored.size() > 0 ? (Component) stored.elementAt(0) : null;
        for (int si = 0; si < trailing.size(); si++) {
            this.rows.addElement(trailing.elementAt(si));
        }
        stored.removeAllElements();
        trailing.removeAllElements();
        // Laying out again from the first held-back child wraps it and everything after it up to
        // the next forced break.
        if (newFocusSource != null) {
            this.setChildSync(newFocusSource);
        }
        this.scrollBy(0);
        this.ensureFocusVisible();
        this.currentGroup = null;
        this.alignment = oldAlignment;
    }

    /**
     * First child of the first non-empty row, or null when every row is empty.
     */
    public final Component getFirstItem() {
        int rowCount = this.rows.size();
        for (int i = 0; i < rowCount; i++) {
            Vector kids;
            if (!(kids = ((LayoutRow) this.rows.elementAt(i)).children).isEmpty()) {
                return (Component) kids.firstElement();
            }
        }
        return null;
    }

    /**
     * Hook for the bottom limit that ensureFocusVisible scrolls against; here it is the full
     * height.
     */
    public int getViewportLimit() {
        return this.getHeight();
    }

    /**
     * Hit test in the container's own coordinates with edges included; only a selectable (here
     * bordered) container is ever hit.
     */
    public boolean containsPoint(int px, int py) {
        if (this.isSelectable() && px >= 0 && px <= this.getWidth() && py >= 0 && py <= this.getHeight()) {
            return true;
        }
        return false;
    }

    /**
     * Handles a pointer event at px, py relative to the container. The active child gets it first;
     * otherwise the hit child is found with the same layout math as paint.
     */
    public void onEvent(int event, int px, int py) {
        if (this.activeChild != null) {
            Component saved = this.activeChild;
            int[] childX = {0};
            int childY = this.locateItem(this.activeChild, childX);
            // The point is moved into the child's coordinates through locateItem, which already
            // includes the scroll offset.
            this.activeChild.onEvent(event, px - childX[0], py - childY);
            if (this.activeChild != null) {
                return;
            }
            // If the child dismissed itself, the event goes on to this container only when the
            // child was a container or of kind 9.
            if (!(saved instanceof Container) && saved.getKind() != 9) {
                return;
            }
        }
        // Event 2 is passed only to an active child and is otherwise ignored.
        if (event == 2) {
            return;
        }
        int viewH = this.getHeight();
        // An event 1 outside the bounds dismisses this container when its parent is a container.
        if (event == 1 && (py < 0 || py > viewH || px < 0 || px > this.getWidth()) && this.parent != null && this.parent instanceof Container) {
            ((Container) this.parent).onDismiss();
        }
        Component target = null;
        // The scan mirrors paint, with offsets at 0, and stops at the first hit or after the row
        // that passes the view bottom.
        int y = 0 - this.scrollOffset;
        int yEnd = 0 + viewH;
        int indentOffset = this.getIndent();
        int availWidth = this.getContentWidth();
        int rowCount = this.rows.size();
        for (int i = 0; i < rowCount; i++) {
            LayoutRow row = (LayoutRow) this.rows.elementAt(i);
            Object[] rowParams = row.params;
            if (rowParams != null && !((Boolean) rowParams[4]).booleanValue()) {
                // skip every row of a hidden group
                while (i < rowCount && ((LayoutRow) this.rows.elementAt(i)).params == rowParams) {
                    ++i;
                }
                --i;
                continue;
            }
            int rowH = row.maxHeight();
            if (y + rowH > 0) {
                int x2 = 0 + indentOffset;
                int availW = availWidth;
                if (rowParams != null) {
                    FontSpec font = (FontSpec) rowParams[1];
                    if (((Boolean) rowParams[2]).booleanValue()) {
                        x2 -= indentOffset;
                        ++x2;
                        availW = this.width;
                    }
                    if (font != null) {
                        x2 += font.getLeftWidth();
                        availW -= font.getLeftWidth() + font.getRightWidth();
                    }
                }
                if (row.kind == 1) {
                    x2 += availW - row.totalWidth();
                } else if (row.kind == 2) {
                    x2 += (availW - row.totalWidth()) / 2;
                }
                int kidCount = row.children.size();
                for (int k = 0; k < kidCount; k++) {
                    Component child;
                    // The point is made relative to the child's top-left, with the child sitting
                    // on the row bottom as in paint.
                    if ((child = (Component) row.children.elementAt(k)).containsPoint(px - x2, py - (y + (rowH - child.getHeight())))) {
                        target = child;
                        break;
                    }
                    x2 += child.getWidth();
                }
            }
            if (target != null || (y += rowH) > yEnd) {
                break;
            }
        }
        switch (event) {
            // Event 1 moves focus to the hit child, or clears it on a miss. Focusing the child
            // that is already focused keeps it active, and a container or kind 9 child then gets
            // the event too.
            case 1: {
                this.setFocus(target, (byte) 0);
                this.ensureFocusVisible();
                if (this.activeChild != null && (this.activeChild instanceof Container || this.activeChild.getKind() == 9)) {
                    int[] childX = {0};
                    int childY = this.locateItem(this.activeChild, childX);
                    this.activeChild.onEvent(event, px - childX[0], py - childY);
                    return;
                }
                break;
            }
            // Event 3 on the already focused child sets Component.display.state to 7 and stops
            // there.
            case 3: {
                if (this.focused == target && target != null) {
                    Component.display.state = 7;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }
}
