/*
 * A drop-down selector: it shows the selected entry in a bordered field with an arrow button, and
 * when activated it opens a popup list of every entry. Entries are pairs of a Container holding a
 * text label and an integer value, kept in two parallel vectors by index. activate opens the popup
 * and saves the current index, and onHide closes it. While it is open, keys and pointer events
 * move the selection, scroll the list, or close it through parent.onDismiss. paint and
 * handlePointerEvent work out the same popup layout separately, so a change to one must be made in
 * the other as well.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListBox extends Component
{
    /**
     * One Container per entry, in display order; itemValues holds the matching Integer at the same
     * index.
     */
    private Vector items;
    private Vector itemValues;
    /**
     * Pixels the popup list is scrolled down; 0 shows the first entry at the top.
     */
    private int scrollOffset;
    /**
     * Stays -1 only while the list is empty, because addItem selects index 0 on the first insert.
     */
    private int selectedIndex;
    /**
     * Height in pixels of the popup viewport, also used as the scroll range and the scrollbar
     * track length.
     */
    private int visibleHeight;
    private int contentWidth;
    private boolean expanded;
    /**
     * Only decides whether confirming with key 7 also calls forwardEvent.
     */
    private boolean wrapAround;
    /**
     * Selection saved by activate, so that key 2 can put it back when the popup is cancelled.
     */
    private int pendingIndex;

    /**
     * Pointer mode: 1 while dragging the scrollbar thumb, 2 after any other press on the
     * scrollbar, 3 after a press on the entries, 0 when idle.
     */
    private int dragState;
    private int dragY;

    public ListBox(Theme g, boolean isWrap, int wd, int listHeight)
    {
        this.items = new Vector();
        this.itemValues = new Vector();
        this.scrollOffset = 0;
        this.selectedIndex = -1;
        this.visibleHeight = 0;
        this.contentWidth = 0;
        this.expanded = false;
        this.wrapAround = false;
        this.pendingIndex = -1;
        this.dragState = 0;
        this.dragY = 0;

        this.wrapAround = isWrap;
        this.style = g;
        this.width = wd;
        this.height = 0;

        this.visibleHeight = listHeight + 2;
        // Sets aside 27 pixels for borders and the 19-pixel arrow button; for example, a width of
        // 100 leaves a content width of 73.
        this.contentWidth = this.width - 6 + 1 - 19 - 2 - 1;
    }

    public final void addItem(String txt, int val)
    {
        // Each entry container is 4 pixels narrower than the content area to leave room for the
        // inner border.
        Container item = new Container(style, contentWidth - 2 - 2, 0, 0, false);
        // The Action is built against the container and is not stored here; setWidth and
        // getQuarterWidth later reach it through the container's child.
        new Action(txt, style, item);
        item.parent = this;
        items.addElement(item);
        itemValues.addElement(new Integer(val));
        if (selectedIndex < 0)
        {
            selectedIndex = 0;
        }
    }

    public final void paint(Graphics graphics, int x, int y, byte flags)
    {
        // Any non-zero flags value draws the focused colours, and a value of 2 also switches to
        // the unfocused panel fill to show a press.
        int focused = flags != 0 ? 1 : 0;
        int pressed = flags == 2 ? 1 : 0;
        ++x;
        ++y;
        int borderColor = focused != 0 ? style.colorText : style.version;
        int fillColor = focused != 0 ? style.colorFocus : style.colorPanel;
        int lightColor = focused != 0 ? style.colorLight : style.colorBackground;
        int innerColor = focused != 0 ? style.colorSelect : style.colorAccent;

        if (pressed != 0)
        {
            fillColor = style.colorPanel;
        }

        // Layout height: 19 pixels when nothing is selected, otherwise the selected entry's height
        // plus 4 for the borders.
        height = selectedIndex < 0 ? 19 : ((Container) items.elementAt(selectedIndex)).getHeight() + 4;

        graphics.setColor(fillColor);
        graphics.fillRect(x, y, contentWidth + 3, height);
        if (selectedIndex >= 0)
        {
            Container item = (Container) items.elementAt(selectedIndex);
            item.paint(graphics, x + 1 + 1 + 2, y + 1 + 2, (byte) 0);
        }

        graphics.setColor(fillColor);
        graphics.fillRect(x + contentWidth + 6, y, 19, height);
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, contentWidth + 3, height);
        graphics.setColor(innerColor);
        graphics.drawRect(x + 2, y + 2, contentWidth + 3 - 4, height - 4);
        graphics.setColor(borderColor);
        graphics.drawRect(x + contentWidth + 6, y, 18, height);
        graphics.setColor(innerColor);
        graphics.drawRect(x + contentWidth + 6 + 2, y + 2, 14, height - 4);
        graphics.setColor(lightColor);
        graphics.drawRect(x + 1, y + 1, contentWidth + 3 - 2, height - 2);
        graphics.drawRect(x + contentWidth + 6 + 1, y + 1, 16, height - 2);

        // drop-down arrow on the button beside the field
        int arrowX = x + contentWidth + 6;
        // Centres the 19-pixel arrow vertically when the selected entry is taller than the button.
        int arrowY = y + (height - 19) / 2;
        ++arrowX;
        ++arrowY;
        graphics.setColor(style.colorText);
        graphics.drawLine(arrowX + 4, arrowY + 4, arrowX + 19 - 4 - 3, arrowY + 4);
        graphics.drawLine(arrowX + 19 - 4 - 3, arrowY + 4, arrowX + 9 - 1, arrowY + 19 - 4 - 3);
        graphics.drawLine(arrowX + 4, arrowY + 4, arrowX + 9 - 1, arrowY + 19 - 4 - 3);
        // The second pass, shifted one pixel right and down in the light colour, gives the arrow
        // an embossed edge.
        ++arrowX;
        ++arrowY;
        graphics.setColor(lightColor);
        graphics.drawLine(arrowX + 4 + 1, arrowY + 4, arrowX + 19 - 4 - 3 - 3, arrowY + 4);
        graphics.drawLine(arrowX + 19 - 4 - 3 - 3, arrowY + 4, arrowX + 9 - 1 - 1, arrowY + 19 - 4 - 3 - 3);
        graphics.drawLine(arrowX + 4 + 1, arrowY + 4, arrowX + 9 - 1 - 1, arrowY + 19 - 4 - 3 - 3);
        if (expanded)
        {
            int contentHeight = getContentHeight();
            int showMaxItems = visibleHeight;
            boolean scrollable = true;
            // A list that nearly fits shrinks the popup to its content and drops the scrollbar;
            // for example, three 15-pixel entries (45) with visibleHeight 52 give a 46-pixel popup
            // without a scrollbar.
            if (contentHeight <= showMaxItems + 2)
            {
                showMaxItems = contentHeight + 1;
                scrollable = false;
            }

            // open below the field if there is room, otherwise above it
            int calcHeight = ((Container) parent).getViewHeight() - ((Container) parent).getChildOffset(this) - (height + 2);
            int popDownY = calcHeight >= showMaxItems ? y + (height + 2) : y - (showMaxItems + 2 + 4);

            ++x;
            graphics.setColor(fillColor);
            if (scrollable)
            {
                graphics.fillRect(x + 2, popDownY + 2, contentWidth, showMaxItems);
                // With a scrollbar, the entries keep contentWidth and the bar sits at the right
                // edge; without one, the entries take the full contentWidth + 6.
                Component.drawScrollBar(graphics, style, x + contentWidth + 2 - 2, popDownY + 3, visibleHeight - 1, getContentHeight(), scrollOffset);
            } else {
                graphics.fillRect(x + 2, popDownY + 2, contentWidth + 6, showMaxItems);
            }

            graphics.setColor(borderColor);
            graphics.drawRect(x - 1, popDownY, contentWidth + 6 + 2 + 1, showMaxItems + 2 + 2);
            graphics.setColor(lightColor);
            graphics.drawRect(x - 1 + 1, popDownY + 1, contentWidth + 6 + 1, showMaxItems + 2);
            graphics.setColor(innerColor);
            graphics.drawRect(x - 1 + 2, popDownY + 2, contentWidth + 6 + 2 - 3, showMaxItems - 2 + 2);

            // The clip is saved so that entries scrolled past the popup edges are cut off, and it
            // is restored after the loop.
            int prevClipX = graphics.getClipX();
            int prevClipY = graphics.getClipY();
            int prevClipW = graphics.getClipWidth();
            int prevClipH = graphics.getClipHeight();
            graphics.clipRect(x, popDownY + 3, width, showMaxItems - 1);
            popDownY += 3;
            x += 2;
            int y2 = popDownY - scrollOffset;
            int cnt = items.size();

            for (int i = 0; i < cnt; ++i)
            {
                Container item = (Container) items.elementAt(i);
                int childHeight = item.getHeight();
                // An entry is drawn once its bottom edge lies below the popup top, so entries
                // scrolled fully above the top are skipped.
                if (y2 > popDownY || y2 + childHeight > popDownY)
                {
                    if (i == selectedIndex)
                    {
                        graphics.setColor(style.colorFocus);
                        if (scrollable)
                        {
                            graphics.fillRect(x, y2, contentWidth - 2, childHeight);
                        } else {
                            graphics.fillRect(x, y2, contentWidth + 6 - 2, childHeight);
                        }
                    }

                    item.paint(graphics, x + 1, y2, (byte) 0);
                }

                y2 += childHeight;
                // Stops once the next entry would start below the popup bottom.
                if (y2 > popDownY + showMaxItems)
                {
                    break;
                }
            }

            graphics.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
        }
    }

    public final boolean isSelectable()
    {
        return true;
    }

    /**
     * Adjusts scrollOffset by the smallest amount that brings the selected item fully into the
     * popup viewport. Does nothing when no item is selected, as in an empty list.
     */
    private void ensureSelectedVisible()
    {
        // The bounds check also guards against a selectedIndex from older state after items have
        // changed.
        if (selectedIndex < 0 || selectedIndex >= items.size())
            return;
        // y becomes the selected entry's top relative to the viewport; with 15-pixel entries,
        // scrollOffset 0 and index 4, y is 60, so 60 + 15 - 52 moves scrollOffset to 23 when
        // visibleHeight is 52.
        int y = -scrollOffset;

        for (int i = 0; i < selectedIndex; ++i)
        {
            Container item = (Container) items.elementAt(i);
            y += item.getHeight();
        }

        Container selected = (Container) items.elementAt(selectedIndex);
        int selHeight = selected.getHeight();
        if (y < 0)
        {
            scrollOffset += y;
        } else if (y + selHeight > visibleHeight)
        {
            scrollOffset += y + selHeight - visibleHeight;
        }

    }

    public final int handleKey(int key)
    {
        switch (key)
        {
            case 5:
                // Up wraps from the first item to the last; down below wraps from the last to the
                // first.
                selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : items.size() - 1;
                ensureSelectedVisible();
                break;
            case 6:
                selectedIndex = selectedIndex < items.size() - 1 ? selectedIndex + 1 : 0;
                ensureSelectedVisible();
                break;
            // Cancels: puts back the selection saved by activate, then closes the popup.
            case 2:
                selectedIndex = pendingIndex;
                ensureSelectedVisible();
                if (parent != null)
                {
                    parent.onDismiss();
                }
                break;
            // Confirms: closes the popup and keeps the current selection.
            case 7:
                if (parent != null)
                {
                    parent.onDismiss();
                }
                if (wrapAround && selectedIndex >= 0)
                {
                    forwardEvent(this);
                }
        }

        return key;
    }

    public final int getTypeId()
    {
        return 5;
    }

    public final int getSelectedValue()
    {
        // Returns -1 when nothing is selected, which matches what a caller sees for an empty list.
        return selectedIndex >= 0 && selectedIndex < items.size() ? ((Integer) itemValues.elementAt(selectedIndex)).intValue() : -1;
    }

    private int getContentHeight()
    {
        int h = 0;
        int cnt = items.size();

        for (int i = 0; i < cnt; ++i)
        {
            Container item = (Container) items.elementAt(i);
            h += item.getHeight();
        }

        return h;
    }

    public final int getHeight()
    {
        // The paint height plus 2 pixels for the outer border, so an empty box reports 21.
        return selectedIndex < 0 ? 21 : ((Container) items.elementAt(selectedIndex)).getHeight() + 2 + 4;
    }

    public final void activate()
    {
        super.activate();
        // An empty list never opens; the parent is told to dismiss at once.
        if (items.size() == 0)
        {
            if (parent != null)
            {
                parent.onDismiss();
            }
        } else {
            pendingIndex = selectedIndex;
            expanded = true;
        }
    }

    public final void onHide()
    {
        super.onHide();
        expanded = false;
    }

    public final void selectIndex(int index)
    {
        if (index >= 0 && index < items.size())
        {
            selectedIndex = index;
            ensureSelectedVisible();
        }
    }

    public final String getSubtitle()
    {
        return GameApp.strings[2];
    }

    public final void setWidth(int newWidth)
    {
        // Only shrinking is supported; a new width equal to or larger than the current one is
        // ignored.
        if (width <= newWidth)
        {
            return;
        }
        int borderW = width - contentWidth;
        // Takes from the requested width whatever part of getWidth() lies outside the content
        // area, which leaves the new content width; a non-positive result leaves everything
        // unchanged.
        newWidth -= getWidth() - contentWidth;
        if (newWidth <= 0)
        {
            return;
        }
        contentWidth = newWidth;
        int cnt = items.size();

        // Each entry gets a new, narrower container, and its label is moved into it by detach and
        // attach, so the label wraps to the new width.
        for (int i = 0; i < cnt; ++i)
        {
            Container oldContainer = (Container) items.elementAt(i);
            Container newContainer = new Container(style, contentWidth - 2 - 2, 0, 0, false);
            Component child = oldContainer.getChild();
            if (child != null)
            {
                // A child of type 3 is a LabelWidget, and any other child is treated as an
                // ImageWidget.
                Action label = child.getTypeId() == 3 ? ((LabelWidget) child).action : ((ImageWidget) child).captionLayout;
                label.detach();
                label.attach(newContainer);
                items.setElementAt(newContainer, i);
            }
        }

        // Adds back the border and button allowance measured before the shrink, so the outer frame
        // keeps its size relative to the content.
        width = contentWidth + borderW;
    }

    public final int getQuarterWidth()
    {
        // Everything in the component's width that is not the entry container's width, so the
        // result is the widest label plus the fixed chrome.
        int extra = width - (contentWidth - 2 - 2);
        int maxLabelW = 0;
        int cnt = items.size();

        for (int i = 0; i < cnt; ++i)
        {
            Container item = (Container) items.elementAt(i);
            Component child = item.getChild();
            if (child != null)
            {
                Action label = child.getTypeId() == 3 ? ((LabelWidget) child).action : ((ImageWidget) child).captionLayout;
                int labelW = label.getPreferredWidth();
                maxLabelW = Math.max(maxLabelW, labelW);
            }
        }

        return maxLabelW + extra;
    }

    public final boolean pointerInside(int x, int y)
    {
        // Undoes the one-pixel inset that paint applies, so hit testing lines up with the drawn
        // frame.
        x -= 1;
        y -= 1;
        int boxW = width - 2 - 1;
        int boxH = getHeight() - 2;
        // An empty list never reports a hit, which matches activate refusing to open it.
        return items.size() != 0 && x >= 0 && x <= boxW && y >= 0 && y <= boxH;
    }

    public final void handlePointerEvent(int type, int x, int y)
    {
        // Type 2 is a pointer move, and it only matters while the thumb is being dragged.
        if (type == 2)
        {
            if (dragState == 1)
            {
                int contentHeight = getContentHeight();
                // Scales pointer travel to content pixels; with content 104 and visibleHeight 52,
                // moving 5 pixels scrolls 10. dragY is updated only when the scroll amount is
                // non-zero, so small moves add up.
                int dragDelta = (y - dragY) * contentHeight / visibleHeight;
                if (dragDelta != 0)
                {
                    scrollOffset += dragDelta;
                    dragY = y;
                    if (scrollOffset < 0)
                    {
                        scrollOffset = 0;
                    }

                    if (scrollOffset > contentHeight - visibleHeight)
                    {
                        scrollOffset = contentHeight - visibleHeight;
                    }
                }
            }

        } else if (dragState != 1 && dragState != 2)
        {
            height = selectedIndex < 0 ? 19 : ((Container) items.elementAt(selectedIndex)).getHeight() + 4;
            int contentHeight = getContentHeight();
            int showMaxItems = visibleHeight;
            boolean scrollable = true;
            if (contentHeight <= showMaxItems + 2)
            {
                showMaxItems = contentHeight + 1;
                scrollable = false;
            }

            int calcHeight = ((Container) parent).getViewHeight() - ((Container) parent).getChildOffset(this) - (height + 2);
            // Repeats paint's placement using y = 1, because pointer coordinates are relative to
            // this component and paint adds 1 to y.
            int popDownY = calcHeight >= showMaxItems ? 1 + (height + 2) : 1 - (showMaxItems + 2 + 4);

            // press on the scrollbar: page up/down outside the thumb, start dragging on it
            if (scrollable && x >= 2 + contentWidth + 2 - 2 && x <= 2 + contentWidth + 2 - 2 + 6 && y >= popDownY + 3 && y <= popDownY + 3 + visibleHeight - 1)
            {
                int trackH = visibleHeight - 1;
                if (trackH < contentHeight)
                {
                    // Thumb length is in proportion to how much of the content is visible, and at
                    // least 6; with track 51 and content 102 it is 25, and scrollOffset 20 puts
                    // its top at 26 * 20 / 51 = 10.
                    int thumbH = trackH * trackH / contentHeight;
                    if (thumbH < 6)
                    {
                        thumbH = 6;
                    }
                    int thumbY = (trackH - thumbH) * scrollOffset / (contentHeight - trackH);
                    if (thumbY + thumbH + 1 > trackH)
                    {
                        thumbY = trackH - thumbH - 1;
                    }
                    int thumbTop = thumbY + popDownY;
                    if (y < thumbTop || y > thumbTop + thumbH)
                    {
                        // A press above or below the thumb pages by four fifths of the track,
                        // which is 40 pixels for a track of 51, then clamps to the scroll range.
                        scrollOffset = y < thumbTop ? scrollOffset - 4 * trackH / 5 : scrollOffset + 4 * trackH / 5;
                        if (scrollOffset < 0)
                        {
                            scrollOffset = 0;
                        }
                        if (scrollOffset > contentHeight - visibleHeight)
                        {
                            scrollOffset = contentHeight - visibleHeight;
                        }
                        dragState = 2;
                        return;
                    }
                    dragState = 1;
                    dragY = y;
                } else {
                    // When the whole content fits the track there is nothing to scroll, so the
                    // press is only consumed.
                    dragState = 2;
                }
                return;
            }

            int hotItem = -1;
            int hotItemW = (scrollable ? contentWidth : contentWidth + 6) - 2;
            popDownY += 3;
            int cnt = items.size();
            int y2 = popDownY - scrollOffset;

            for (int i = 0; i < cnt; ++i)
            {
                Container item = (Container) items.elementAt(i);
                int childH = item.getHeight();
                // Uses the same visibility and stop rules as paint's drawing loop, so only entries
                // shown on screen can be hit.
                if ((y2 > popDownY || y2 + childH > popDownY) && x >= 4 && x <= 4 + hotItemW && y >= y2 && y <= y2 + childH)
                {
                    hotItem = i;
                    break;
                }

                y2 += childH;
                if (y2 > popDownY + showMaxItems)
                {
                    break;
                }
            }

            if (type == 1)
            {
                // A press moves the highlight to the entry under the pointer without closing the
                // popup.
                dragState = 3;
                if (hotItem >= 0)
                {
                    selectedIndex = hotItem;
                    ensureSelectedVisible();
                }
            } else {
                dragState = 0;
                // A release on the highlighted entry confirms it, a release outside every entry
                // cancels, and a release on another entry does nothing.
                if (hotItem == selectedIndex)
                {
                    handleKey(7);
                }
                else if (hotItem < 0)
                {
                    handleKey(2);
                }
            }

        } else {
            dragState = 0;
        }
    }
}
