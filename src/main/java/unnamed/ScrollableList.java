/*
 * A Panel whose children can extend past its visible height, with a ScrollBar child at the right
 * edge. Each add or height change recomputes contentEnd, which is the lowest child bottom plus
 * one, and passes it to the bar as the total with the panel height as the visible span. Every
 * change to scrollY made here is copied into the bar position. Key movement moves focus between
 * selectable children where it can, and otherwise scrolls in 15-pixel steps. paint draws the
 * children first, then the bar inside its own translated clip.
 */
package unnamed;

import java.util.Vector;

public class ScrollableList extends Panel implements Scrollable
{
    public ScrollBar scrollBar;
    public int contentEnd;

    public final void resetScrollBar() {
        this.scrollBar.reset();
    }

    public ScrollableList(final int x, final int y, final int width, final int height) {
        super(x, y, width, height);
        this.scrollBar = null;
        // The bar must exist before init runs updateScrollRange, so init creates it first.
        this.init();
    }

    private void init() {
        this.wrapSelection = true;
        super.scrollable = true;
        super.selectedIndex = 0;
        // Example: width 240 and gap 4 put the bar at x 235, two pixels shorter than the list.
        this.scrollBar = new ScrollBar(super.width - CanvasController.gap - 1, 0, CanvasController.gap, super.height - 2);
        this.updateScrollRange();
        this.scrollBar.setProgress(super.height);
        this.scrollBar.setParent(this);
        this.scrollBar.setListener(this);
        super.scrollY = 0;
        // The list always starts with a new, empty child vector.
        super.children = new Vector();
    }

    // Content height is the lowest bottom edge of all children
    public final synchronized void updateScrollRange() {
        Control chatPanel = null;
        this.contentEnd = 0;
        for (int i = 0; i < super.children.size(); ++i) {
            chatPanel = (Control)super.children.elementAt(i);
            // Example: children ending at 19, 59 and 39 give contentEnd 60; with no children it
            // stays 0 and the total falls back to the panel height.
            if (chatPanel.getBottom() + 1 >= this.contentEnd) {
                this.contentEnd = chatPanel.getBottom() + 1;
            }
        }
        if (this.contentEnd != 0) {
            this.scrollBar.setTotal(this.contentEnd);
        }
        else {
            this.scrollBar.setTotal(super.height);
        }
        this.scrollBar.setProgress(super.height);
    }

    public final void onBlur() {
        super.onBlur();
        this.scrollBar.onBlur();
    }

    public final void add(final Control chatPanel) {
        super.add(chatPanel);
        this.updateScrollRange();
    }

    public final void markPending() {
        super.markPending();
        if (super.listener != null) {
            // Also flags the listener for a repaint.
            super.listener.repaintPending = true;
        }
    }

    public void paint(final Painter painter) {
        if (!super.isEnabled()) {
            return;
        }
        painter.resetOrigin();
        painter.translate(super.x, super.y);
        painter.setClipRect(0, 0, super.width + 1, super.height + 1);
        // Children are painted clipped to the list's own bounds plus one pixel.
        super.paint(painter);
        painter.resetOrigin();
        painter.translate(super.x, super.y);
        painter.setClipRect(0, 0, super.width + 1, super.height + 1);
        // The bar is painted in its own coordinates, clipped to its own size plus one pixel.
        painter.translate(this.scrollBar.x, this.scrollBar.y);
        painter.setClipRect(0, 0, this.scrollBar.width + 1, this.scrollBar.height + 1);
        this.scrollBar.paint(painter);
        painter.translate(-this.scrollBar.x, -this.scrollBar.y);
        painter.setClipRect(super.x, super.y, super.width, super.height);
        painter.setClipRect(-painter.getClipX(), -painter.getClipY(), super.width, super.height);
        painter.resetOrigin();
    }

    public final void setScrollY(final int scrollY) {
        super.scrollY = scrollY;
        this.scrollBar.setPosition(super.scrollY);
        this.scrollBar.refresh();
    }

    public final int getScrollY() {
        return super.scrollY;
    }

    public final void setHeight(final int h) {
        super.setHeight(h);
        // Keeps the bar one pixel shorter than the list.
        this.scrollBar.setHeight(h - 1);
        this.updateScrollRange();
    }

    public final void setWidth(final int w) {
        super.setWidth(w);
        this.scrollBar.x = w - CanvasController.gap;
    }

    public void scrollUp() {
        // At the first focusable item, up jumps to the top instead of moving focus.
        if (super.focused == super.firstFocusable) {
            this.setScrollY(0);
        }
        else {
            this.moveUp();
        }
    }

    public void scrollDown() {
        if (super.focused == super.lastSelectable) {
            this.focusItem(super.lastSelectable);
        }
        else {
            this.moveDown();
        }
    }

    public final boolean hasScrollBar() {
        return this.scrollBar.isEnabled();
    }

    public final void pageUp() {
        // Moves focus while at least two items are selectable and focus is not on the first;
        // otherwise scrolls up by 15, stopping at 0, so 20 becomes 5 and 10 becomes 0.
        if (this.countSelectable() > 1 && super.focused != super.firstFocusable) {
            this.moveFocus(false);
        }
        else {
            int scrollY = 0;
            if (super.scrollY - 15 >= 0) {
                scrollY = super.scrollY - 15;
            }
            super.scrollY = scrollY;
            this.scrollBar.setPosition(super.scrollY);
            this.markPending();
        }
    }

    public final void pageDown() {
        // Scrolls only when the content is at least as tall as the list. Example: height 200 and
        // contentEnd 300 give a limit of 101; scrollY 80 moves to 95, and 95 moves to 100 + 1 =
        // 101, where it then stays.
        if (this.countSelectable() > 1 && super.focused != super.lastSelectable) {
            this.moveDown();
        }
        else if (this.contentEnd >= super.height) {
            int step = super.scrollY + 15;
            final int limit = this.contentEnd - super.height + 1;
            int base;
            if (step > limit) {
                base = this.contentEnd - super.height;
                step = 1;
            }
            else {
                base = super.scrollY;
                step = 15;
            }
            super.scrollY = base + step;
            this.scrollBar.setPosition(super.scrollY);
            this.markPending();
        }
    }

    public final void resetOffset() {
        // Sets scrollY to 0 and moves the bar to match in one step.
        this.scrollBar.setPosition(super.scrollY = 0);
    }
}
