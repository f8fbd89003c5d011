/*
 * Lays out a vertical stack of LayoutGroup children as one nestable panel whose focus can be moved
 * between items, framed either by the theme's middle soft-key insets (layoutMode 0) or by a fixed
 * 2-pixel margin with an optional border (layoutMode 1). The constructors shrink the width handed
 * to Container by those insets, and getPreferredWidth, getPreferredHeight, paintContent, isInside
 * and updateBounds add or offset them back. focusNextDown and focusNextUp walk enabled groups and
 * their items while tracking a running y position against the visible height; when the next
 * focusable item is out of view they ask the parent, or this panel, to scroll one font line and
 * look again. When the parent reports a minimum width of zero, the group treats itself as nested:
 * offsets, content height and scroll steps come from the parent, and if no item is found
 * navigation is handed back to it. The group reports itself focusable only after setFocusItem has
 * received a focusable item.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SelectableGroup extends Container
{
    /**
     * Stays -1 until setFocusItem receives a focusable item, then becomes 1; clearState resets it,
     * and isFocusable tests only this value.
     */
    private int highlighted = -1;
    /**
     * Only its sign is tested here; paintContent draws a single rectangle outline whatever the
     * value.
     */
    private int borderWidth; // Border rectangle is drawn when positive
    private int layoutMode; // 0: theme insets, 1: fixed 2px margins

    /**
     * Theme-inset layout: the frame's left and right insets are taken off the width given to
     * Container; e.g. width 240 with insets 6 and 6 leaves 228 for content, and getPreferredWidth
     * adds the 12 back.
     */
    public SelectableGroup(Theme theme, int width, int size,
            int maxHeight)
    {
        super(theme, width
                - (theme.softKeyMiddle == null ? 0
                        : theme.softKeyMiddle.getLeftInset()
                        + theme.softKeyMiddle.getRightInset()), size, maxHeight, false);
        borderWidth = 0;
        layoutMode = 0;
    }

    /**
     * Fixed-margin layout: 4 pixels (2 per side) come off the width, Container receives 0 in place
     * of size, and thickness turns the border on.
     */
    public SelectableGroup(Theme theme, int thickness, int w, int size,
            int maxHeight)
    {
        super(theme, w - 4, 0, maxHeight, false);
        borderWidth = thickness;
        layoutMode = 1;
    }


    /**
     * Adds back exactly what the matching constructor took off, so the outer width is the content
     * width plus insets.
     */
    public final int getPreferredWidth()
    {
        if(layoutMode == 0)
        {
            if(style.softKeyMiddle == null)
                return super.getPreferredWidth();
            else
                return super.getPreferredWidth()
                        + style.softKeyMiddle.getLeftInset()
                        + style.softKeyMiddle.getRightInset();
        }
        return super.getPreferredWidth() + 4;
    }

    /**
     * Mode 0 adds the frame's top and bottom insets plus one extra row, which paintContent leaves
     * outside the frame it draws; mode 1 adds the two 2-pixel margins.
     */
    public final int getPreferredHeight()
    {
        if(layoutMode == 0)
        {
            if(style.softKeyMiddle == null)
                return super.getPreferredHeight();
            else
                return super.getPreferredHeight()
                        + style.softKeyMiddle.getTopInset()
                        + style.softKeyMiddle.getBottomInset() + 1;
        }
        return super.getPreferredHeight() + 4;
    }

    /**
     * Only refreshes the cached width field from measureWidth; no height value is changed here.
     */
    public final void recalcHeight()
    {
        this.width = measureWidth();
    }

    /**
     * Draws the frame or border in outer coordinates, then moves the origin by the top-left inset
     * so children paint inside it.
     */
    public final void paintContent(Graphics g, int x, int y, byte byte0)
    {
        if (layoutMode == 0)
        {
            if (style.softKeyMiddle != null)
            {
                // One row shorter than the preferred height, matching the extra row
                // getPreferredHeight adds.
                style.softKeyMiddle.draw(g, x, y,
                        getPreferredWidth(), getPreferredHeight() - 1);
                x += style.softKeyMiddle.getLeftInset();
                y += style.softKeyMiddle.getTopInset();
            }
        }
        else
        {
            if (borderWidth > 0)
            {
                g.setColor(style.colorText);
                // Graphics.drawRect covers width+1 by height+1 pixels, so one is taken off each
                // dimension to keep the border within the preferred size.
                g.drawRect(x, y, getPreferredWidth() - 1,
                        getPreferredHeight() - 1);
            }

            x += 2;
            y += 2;
        }


        // With byte0 0, focus is removed while the children paint so none draws as focused, then
        // the saved item is restored; the restore must come after super.paintContent or the focus
        // would stay lost.
        UiComponent savedFocus = this.focusItem;
        if (byte0 == 0)
        {
            this.moveFocusTo((UiComponent) null, (byte) 0);
        }

        super.paintContent(g, x, y, byte0);
        if (byte0 == 0)
        {
            this.moveFocusTo(savedFocus, (byte) 0);
        }
    }

    /**
     * Finds the first group, from the top, holding a focusable item and returns the summed heights
     * of all groups below it plus the frame's bottom inset; e.g. groups of heights 20, 30 and 40
     * with the first focusable item in the middle one give 40 plus the inset. Returns 0 when
     * nothing is focusable. The focus walks call this on items, so a nested group answers with a
     * bottom-relative distance.
     */
    public final int getHalfHeight()
    {
        int count = children.size();
        for (int ii = 0; ii < count; ii++)
        {

            LayoutGroup group = (LayoutGroup) children.elementAt(ii);
            Vector m_items;
            int m_count = (m_items = group.items).size();
            for(int jj = 0; jj < m_count; jj++)
            {
                UiComponent item = (UiComponent)m_items.elementAt(jj);
                if(item.isFocusable())
                {
                    int belowHeight = 0;
                    for(int ll = ii + 1; ll < count; ll++)
                            belowHeight += ((LayoutGroup)children.elementAt(ll)).getMaxHeight();

                    return belowHeight + (style.softKeyMiddle != null ? style.softKeyMiddle.getBottomInset() : 0);
                }
            }

        }

        return 0;
    }

    /**
     * Scans from the last group backwards for the last focusable item and returns that item's
     * getMidY plus the heights of the groups passed without a match plus the bottom inset; returns
     * 0 when nothing is focusable.
     */
    public final int getMidY()
    {

        int fromTop = 0;
        int count;
        for (int ii = (count = children.size()) - 1; ii >= 0; ii--)
        {

            LayoutGroup group= (LayoutGroup) children.elementAt(ii);
            int m_count;
            for(int jj = (m_count = group.items.size()) - 1; jj >= 0 ; jj--)
            {

                UiComponent item = (UiComponent) group.items.elementAt(jj);
                if (item.isFocusable())
                {
                    return fromTop + item.getMidY() + (style.softKeyMiddle != null ? style.softKeyMiddle.getBottomInset() : 0);
                }

            }

            fromTop += group.getMaxHeight();


        }

        return 0;
    }

    /**
     * Looks for the nearest focusable item before the current one (earlier index or earlier
     * enabled group) that lies inside the visible band, and focuses it with mode 1.
     */
    protected final void focusNextDown()
    {
        // A parent reporting minimum width 0 marks this group as nested; if the parent has
        // scrolled it above its top edge, the band starts lower, e.g. an offset of -15 gives yMin
        // 15.
        boolean flag = parent != null && parent.getMinWidth() == 0;
        int maxHeight = this.getPreferredHeight();
        int yMin = 0;
        if(flag)
        {
            int topEdge;
            if((topEdge = ((Container)parent).getItemOffset(this)) < 0)
                yMin = -topEdge;
        }
        int count;
        int top = (count = children.size()) - 1;
        int jj = -1;
        // candidateY starts at getTop() minus the scroll offset and loses the height of each
        // enabled group after the one holding the focused item; disabled groups are not
        // subtracted.
        int candidateY = getTop() - this.offset;

        // With nothing focused, the walk starts at the last item of the last group.
        if(this.focusItem != null)
        {
            for(int ii = count - 1; ii >= 0; ii--)
            {
                LayoutGroup group;
                if((group = (LayoutGroup)children.elementAt(ii)).isEnabled())
                    if((jj = group.items.indexOf(this.focusItem)) >= 0)
                    {
                        top = ii;
                        break;
                    }
                    else
                        candidateY -= group.getMaxHeight();
            }
        }

        UiComponent selectedItem = null;
        boolean flag3 = false;
        LayoutGroup group = null;
        int selectionCandidateY = 0;
        for(int ii = top; ii >= 0; ii--)
        {
            if(!((LayoutGroup)children.elementAt(ii)).isEnabled()) continue;
            group = (LayoutGroup)children.elementAt(ii);
            int maxHeightDiff = group.getMaxHeight();
            // A group reaching above yMin is only partly visible, so a miss there becomes a scroll
            // request (state 2).
            if(candidateY - maxHeightDiff < yMin)
                    selectionCandidateY = 2;
            // Groups whose top is still below the visible height are skipped, only moving
            // candidateY.
            if(candidateY - maxHeightDiff <= maxHeight)
            {
                int pp = group.items.size();
                if(jj < 0)
                {
                    // no focused item in this group: start from its last item
                    jj = pp;
                }
                // Only the nearest focusable item is tested; the loop breaks after it whether or
                // not it fits.
                for(int qq = jj - 1; qq >= 0; qq--)
                {
                    UiComponent item = (UiComponent)group.items.elementAt(qq);
                    if(!item.isFocusable())
                            continue;
                    int m_offset = item.getHalfHeight();
                    int m_midY = item.getMidY();
                    // The item fits only if its midpoint, counted back from candidateY, is at or
                    // below yMin and its getHalfHeight point is within maxHeight.
                    if(candidateY - m_midY < yMin || candidateY - m_offset > maxHeight)
                            selectionCandidateY = 2;
                    else
                    {
                        selectedItem = item;
                        selectionCandidateY = 1;
                    }
                    break;
                }

                candidateY -= maxHeightDiff;
                jj = -1;
            }
            else
            {
                candidateY -= maxHeightDiff;
                continue;
            }
            // States: 0 keep walking, 1 found, 2 out of view. The first out-of-view hit
            // re-examines the same group (ii++ cancels the loop's ii--) after adding back its
            // height plus stepDown's return for one font line; a second one ends the walk.
            if(selectionCandidateY != 1)
            {
                if(selectionCandidateY == 2)
                {
                    if(flag3)
                        break;
                    flag3 = true;
                    selectionCandidateY = 0;
                    ii++;
                    if (flag) {
                        candidateY += maxHeightDiff + ((Container) parent)
                                .stepDown(defaultFont.getHeight());
                    } else {
                        candidateY += maxHeightDiff + stepDown(defaultFont.getHeight());
                    }
                }
            }
            else
                break;
        }
        // With no match and no scroll request, a nested group hands navigation back: the parent is
        // notified and re-measured, and if it still focuses this group with nothing pending,
        // moveFocus(2) leaves focus as is and re-measures the parent again.
        if(selectedItem != null)
            moveFocusTo(selectedItem, (byte)1);
        else if(selectedItem == null && selectionCandidateY != 2 &&
            flag)
        {
            parent.onHide();
            parent.measureSize(5);
            Container p;
            if((p = (Container)parent).focusItem == this &&
                p.pendingFocus == null)
            {
                moveFocus((byte)2);
            }
        }
    }

    /**
     * Mirror of focusNextDown towards later items: finds the next focusable item after the current
     * one, in the same or a later enabled group, that fits the visible height, and focuses it with
     * mode 0.
     */
    protected final void focusNextUp()
    {
        int m_maxHeight = this.getPreferredHeight();
        boolean hasParent = false;
        if(parent != null) {
            if(parent.getMinWidth() == 0) {
                hasParent = true;
                // When nested, the visible height is capped by what remains of the parent below
                // this group; e.g. parent height 200 and offset 150 limit it to 50.
                m_maxHeight = Math.min(
                    ((Container)parent).getPreferredHeight()
                    - ((Container)parent)
                    .getItemOffset(this), m_maxHeight);
            }
        }
        int count = children.size();
        int jj = -1;
        int top = 0;
        // candidateY starts at minus the scroll offset and gains the height of each enabled group
        // before the focused one.
        int candidateY = 0 - this.offset;

        if(this.focusItem != null)
        {
            for(int ii = 0; ii < count; ii++)
            {
                if(!((LayoutGroup)children.elementAt(ii)).isEnabled()) 
                        continue;
                LayoutGroup m_group =
                        (LayoutGroup)children.elementAt(ii);
                if((jj = m_group.items.indexOf(this.focusItem)) >= 0)
                {
                    top = ii;
                    break;
                }
                candidateY += m_group.getMaxHeight();
            }
        }

        UiComponent selItem = null;
        boolean flag3 = false;
        LayoutGroup locGroup;
        int selectionCandidateY = 0;
        int locMaxHeight;
        for(int ii = top; ii < count; ii++)
        {
            if(!(locGroup = (LayoutGroup)children.elementAt
                    (ii)).isEnabled()) 
                    continue;
            int m_size = locGroup.items.size();
            locMaxHeight = locGroup.getMaxHeight();
            // Adding the height first makes candidateY the bottom edge of this group, from which
            // the items' bottom-relative distances are taken.
            candidateY += locMaxHeight;
            // Starts just after the focused item; jj is -1 for later groups, so their scan starts
            // at index 0.
            int jq = jj + 1;
            while(jq < m_size)
            {
                UiComponent item;
                if(!(item = (UiComponent)locGroup.items.elementAt(
                        jq)).isFocusable())
                {
                    jq++;
                    continue;
                }
                int m_offset = item.getHalfHeight();
                int m_midY = item.getMidY();
                // Out of view if the item's getHalfHeight point lies below the visible height or
                // its midpoint falls above the top.
                if(candidateY - m_offset > m_maxHeight ||
                    candidateY - m_midY < 0)
                        selectionCandidateY = 2;
                else
                {
                    selItem = item;
                    selectionCandidateY = 1;
                }
                break;
            }
            jj = -1;
            // A group ending below the visible height sets state 2 even after a match, so the walk
            // scrolls before stopping; selItem keeps any match.
            if (candidateY > m_maxHeight) {
                selectionCandidateY = 2;
            }
            if(selectionCandidateY == 1) {
                break;
            }
            if(selectionCandidateY == 2)
            {
                // First overflow: re-examines the same group (ii-- offsets the loop's ii++) after
                // taking back its height plus stepUp's return for one font line; a second overflow
                // ends the walk.
                if(!flag3)
                {
                    selectionCandidateY = 0;
                    flag3 = true;
                    ii--;
                    if(hasParent)
                        candidateY -= locMaxHeight +
                            ((Container)parent)
                            .stepUp(defaultFont.getHeight());
                    else
                        candidateY -= locMaxHeight +
                            stepUp(defaultFont.getHeight());
                } else
                    break;
            }
        }

        // Same hand-back to the parent as focusNextDown, re-measuring with code 6.
        if(selItem != null) {
            moveFocusTo(selItem, (byte)0);
        } else if(selItem == null && selectionCandidateY != 2 &&
            hasParent)
        {
            parent.onHide();
            parent.measureSize(6);
            Container p = (Container)parent;
            if(p.focusItem == this && p.pendingFocus == null)
                moveFocus((byte)2);
        }
    }

    /**
     * Returns the first (next true) or last (next false) focusable item over all groups in order,
     * without checking whether a group is enabled; null when none is focusable.
     */
    protected final UiComponent findSelectable(boolean next)
    {
        int count = children.size();
        if(next)
        {
            for(int top = 0; top < count; top++)
            {

                Vector vId;
                int jj = (vId =
                        ((LayoutGroup)children.elementAt(top)).items)
                        .size();
                for(int item = 0; item < jj; item++)
                {
                    UiComponent vItem = (UiComponent)vId
                            .elementAt(item);
                    if(vItem.isFocusable())
                    {
                        return vItem;
                    }
                }

            }

        }
        else
        {
            for (int top = count - 1; top >= 0; top--)
            {

                Vector vId;
                for (int item = (vId =
                        ((LayoutGroup) children.elementAt(top)).items)
                        .size() - 1; item >= 0; item--)
                {
                    UiComponent vItem = (UiComponent) vId
                            .elementAt(item);
                    if (vItem.isFocusable())
                    {
                        return vItem;
                    }
                }

            }

        }


        return null;
    }

    /**
     * Direction 0 focuses the first focusable item and 1 the last; other values leave focus alone.
     * Every call re-measures the parent, which must be a Container since it is cast
     * unconditionally.
     */
    public final void moveFocus(byte direction)
    {
        if(direction == 0) {
            this.moveFocusTo(findSelectable(true),
                direction);
        } else if(direction == 1) {
            this.moveFocusTo(findSelectable(
                false), direction);
        }
        ((Container)this.parent).measureSize(7);
    }

    public final void clearFocus()
    {
        this.moveFocusTo((UiComponent)null, (byte)2);
    }

    public final boolean isFocusable()
    {
        if(highlighted > 0) {
            return true;
        }
        return false;
    }

    /**
     * A null or unfocusable item leaves highlighted unchanged, so an earlier 1 stays.
     */
    public final void setFocusItem(UiComponent item)
    {
        super.setFocusItem(item);
        if(item != null && item.isFocusable())
                highlighted = 1;
    }

    /**
     * Resets focusability before the base state is cleared.
     */
    public final void clearState()
    {
        highlighted = -1;
        super.clearState();
    }

    /**
     * When nested, adds the parent's offset of this group, so the result is in the parent's
     * coordinates; deeper nesting sums every level.
     */
    protected final int getItemOffset(UiComponent item)
    {
        if(this.parent != null)
            if(this.parent.getMinWidth() == 0)
                return ((Container)parent).getItemOffset(this)
                    + super.getItemOffset(item);
        return super.getItemOffset(item);
    }

    /**
     * Nested groups report the parent's content height; otherwise Container's preferred height,
     * without this class's insets.
     */
    public final int getContentHeight()
    {
        if (parent != null && parent.getMinWidth() == 0)
            return ((Container)parent).getContentHeight();
        return super.getPreferredHeight();
    }

    /**
     * Adds spacer rows as single-item groups: a ProgressBar as wide as the group with the given
     * height, first for the top margin and last for the bottom one. Non-positive margins add
     * nothing, and each call adds new rows.
     */
    public final void addPadding(int topMargin, int bottomMargin)
    {
        if(topMargin > 0)
        {
            ProgressBar m_item = new ProgressBar(width,
                topMargin);
            LayoutGroup localGroup;
            (localGroup = new LayoutGroup(0, true)).addItem(
                m_item);
            children.insertElementAt(localGroup, 0);
        }
        if(bottomMargin > 0)
        {
            ProgressBar m_item = new ProgressBar(
                width, bottomMargin);
            LayoutGroup localGroup;
            (localGroup = new LayoutGroup(0, true)).addItem(
                m_item);
            children.addElement(localGroup);
        }
    }

    /**
     * Hit-tests only while focusable; the bounds are inclusive, e.g. in mode 1 with preferred
     * width 104, x from 2 to 102 is inside.
     */
    protected final boolean isInside(int x, int y)
    {
        if(this.isFocusable())
        {
            int leftInset = 0;
            int rightInset = 0;
            int topInset = 0;
            int bottomInset = 0;
            if(layoutMode == 0)
            {
                if(style.softKeyMiddle != null)
                {
                    leftInset = style.softKeyMiddle.getLeftInset();
                    rightInset = style.softKeyMiddle.getRightInset();
                    topInset = style.softKeyMiddle.getTopInset();
                    bottomInset = style.softKeyMiddle
                        .getBottomInset();
                }
            }
            else
            {
                leftInset += 2;
                rightInset += 2;
                topInset += 2;
                bottomInset += 2;
            }
            if (x < leftInset
                || x > this.getPreferredWidth() - rightInset
                || y < topInset
                || y > this.getPreferredHeight()
                - bottomInset)
            {
                return false;
            }
            return true;
        }
        return false;
    }

    public final void updateBounds(int horizontalStep, int minY, int maxX)
    {
        int horizontalInset = 0;
        int verticalInset = 0;
        if(layoutMode == 0)
        {
            if(style.softKeyMiddle != null)
            {
                horizontalInset =
                    style.softKeyMiddle.getLeftInset();
                verticalInset = style.softKeyMiddle.getTopInset();
            }
        }
        else
        {
            horizontalInset = 2;
            verticalInset = 2;
        }
        // Subtracts the left inset (or 2) from minY and the top inset (or 2) from maxX before
        // delegating.
        super.updateBounds(horizontalStep, minY
            - horizontalInset, maxX - verticalInset);
    }
}
