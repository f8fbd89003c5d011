package unnamed;

import java.util.Vector;

public class ScrollableList extends Panel implements CommandHandler
{
    public ScrollBar scrollBar;

    public final void resetScrollBar() {
        this.scrollBar.reset();
    }

    public ScrollableList(final int x, final int y, final int width, final int height) {
        super(x, y, width, height);
        this.scrollBar = null;
        this.init();
    }

    private void init() {
        this.wrapSelection = true;
        super.scrollable = true;
        super.selectedIndex = 0;
        this.scrollBar = new ScrollBar(super.w - Layout.scrollBarSize - 1, 0, Layout.scrollBarSize, super.h - 2);
        this.updateScrollRange();
        this.scrollBar.setVisibleAmount(super.h);
        ((ChatPanel)this.scrollBar).container = this;
        this.scrollBar.commandHandler = this;
        super.scrollY = 0;
        super.children = new Vector();
    }

    // Content height is the lowest bottom edge of all children
    public final synchronized void updateScrollRange() {
        ChatPanel chatPanel = null;
        super.contentEnd = 0;
        for (int i = 0; i < super.children.size(); ++i) {
            chatPanel = (ChatPanel)super.children.elementAt(i);
            if (chatPanel.getBottom() + 1 >= super.contentEnd) {
                super.contentEnd = chatPanel.getBottom() + 1;
            }
        }
        if (super.contentEnd != 0) {
            this.scrollBar.setMaxValue(super.contentEnd);
        }
        else {
            this.scrollBar.setMaxValue(super.h);
        }
        this.scrollBar.setVisibleAmount(super.h);
    }

    public final void tick() {
        super.tick();
        this.scrollBar.repeatScroll();
    }

    public final void add(final ChatPanel chatPanel) {
        super.add(chatPanel);
        this.updateScrollRange();
    }

    public final void markPending() {
        super.markPending();
        if (super.parent != null) {
            ((BaseScreen)super.parent).needsRefresh = true;
        }
    }

    /**
     * Paints children clipped to the list, then the scroll bar in its own translated clip, then
     * restores the origin for the next painter user.
     */
    public void paint(final OffsetPainter painter) {
        if (!super.isVisible()) {
            return;
        }
        painter.resetOrigin();
        painter.translate(super.x, super.y);
        painter.setClip(0, 0, super.w + 1, super.h + 1);
        super.paint(painter);
        painter.resetOrigin();
        painter.translate(super.x, super.y);
        painter.setClip(0, 0, super.w + 1, super.h + 1);
        painter.translate(this.scrollBar.x, this.scrollBar.y);
        painter.setClip(0, 0, this.scrollBar.w + 1, this.scrollBar.h + 1);
        this.scrollBar.paint(painter);
        painter.translate(-this.scrollBar.x, -this.scrollBar.y);
        painter.setClip(super.x, super.y, super.w, super.h);
        painter.setClip(-painter.getLocalClipX(), -painter.getLocalClipY(), super.w, super.h);
        painter.resetOrigin();
    }

    public final void setScrollY(final int scrollY) {
        super.scrollY = scrollY;
        this.scrollBar.setValue(super.scrollY);
        this.scrollBar.markPending();
    }

    public final int getScrollY() {
        return super.scrollY;
    }

    public final void setHeight(final int h) {
        super.setHeight(h);
        this.scrollBar.setHeight(h - 1);
        this.updateScrollRange();
    }

    public final void setWidth(final int w) {
        super.setWidth(w);
        this.scrollBar.x = w - Layout.scrollBarSize;
    }

    public void scrollUp() {
        if (super.focused == super.firstSelectable) {
            this.setScrollY(0);
        }
        else {
            this.moveUp();
        }
    }

    public void scrollDown() {
        if (super.focused == super.lastSelectable) {
            super.lastSelectable.select();
        }
        else {
            this.moveDown();
        }
    }

    public final boolean hasScrollBar() {
        return this.scrollBar.isVisible();
    }

    /**
     * With several selectable items, paging moves focus first; otherwise it scrolls 15 pixels,
     * stopping at zero.
     */
    public final void pageUp() {
        if (this.countSelectable() > 1 && super.focused != super.firstSelectable) {
            this.moveFocus(false);
        }
        else {
            int scrollY = 0;
            if (super.scrollY - 15 >= 0) {
                scrollY = super.scrollY - 15;
            }
            super.scrollY = scrollY;
            this.scrollBar.setValue(super.scrollY);
            this.markPending();
        }
    }

    public final void pageDown() {
        if (this.countSelectable() > 1 && super.focused != super.lastSelectable) {
            this.moveDown();
        }
        else if (super.contentEnd >= super.h) {
            int step = super.scrollY + 15;
            final int limit = super.contentEnd - super.h + 1;
            int base;
            if (step > limit) {
                base = super.contentEnd - super.h;
                step = 1;
            }
            else {
                base = super.scrollY;
                step = 15;
            }
            super.scrollY = base + step;
            this.scrollBar.setValue(super.scrollY);
            this.markPending();
        }
    }

    public final void resetOffset() {
        this.scrollBar.setValue(super.scrollY = 0);
    }
}
