/*
 * Provides a scrolling container whose vertical scrollbar follows scrollY. updateScrollRange
 * derives the content height from the children's bottoms and keeps it in marginBottom, and it runs
 * again whenever a child is added or the height changes. Key scrolling first moves focus between
 * focusable children. It shifts scrollY by 15 pixels only when there is at most one focusable
 * child or focus is already at that end. paint draws the children first and then the scrollbar on
 * top, each under its own clip.
 */
package unnamed;

import java.util.Vector;

public class ListScreen extends Container2 implements Scrollable {
    public ScrollBar scrollBar = null;

    /** Recomputes the content height from the children and updates the scrollbar range. */
    public final synchronized void updateScrollRange() {
        // marginBottom is reused as the content height: the largest child bottom plus one.
        // Example: child bottoms 40 and 90 give 91.
        this.marginBottom = 0;

        Control child;
        for(int index = 0; index < this.children.size(); ++index) {
            if ((child = (Control)this.children.elementAt(index)).getBottom() + 1 >= this.marginBottom) {
                this.marginBottom = child.getBottom() + 1;
            }
        }

        // With no children, the range falls back to the panel height, so the bar covers the whole
        // view.
        if (this.marginBottom != 0) {
            this.scrollBar.setTotal(this.marginBottom);
        } else {
            this.scrollBar.setTotal(this.getHeight());
        }

        // The visible part of the bar is always the panel height.
        this.scrollBar.setProgress(this.getHeight());
    }

    public final void onBlur() {
        super.onBlur();
        this.scrollBar.onBlur();
    }

    public final void addChild(Control child) {
        super.addChild(child);
        this.updateScrollRange();
    }

    public final void refresh() {
        super.refresh();
        if (this.host != null) {
            // Marks the hosting screen for a repaint.
            this.host.repaintPending = true;
        }

    }

    /** Paints the children and then the scrollbar inside this panel's bounds. */
    public void paint(Painter context) {
        // A disabled panel draws nothing, including its scrollbar.
        if (!this.isEnabled()) {
            return;
        }
        context.resetOrigin();
        context.translate(this.getX(), this.getY());
        context.setClipRect(0, 0, this.getWidth() + 1, this.getHeight() + 1);
        super.paint(context);
        context.resetOrigin();
        context.translate(this.getX(), this.getY());
        context.setClipRect(0, 0, this.getWidth() + 1, this.getHeight() + 1);
        // The scrollbar is drawn in its own coordinates after the children, so it is painted over
        // them.
        context.translate(this.scrollBar.getX(), this.scrollBar.getY());
        context.setClipRect(0, 0, this.scrollBar.getWidth() + 1, this.scrollBar.getHeight() + 1);
        this.scrollBar.paint(context);
        context.translate(-this.scrollBar.getX(), -this.scrollBar.getY());
        context.setClipRect(this.getX(), this.getY(), this.getWidth(), this.getHeight());
        context.setClipRect(-context.getClipX(), -context.getClipY(), this.getWidth(), this.getHeight());
        context.resetOrigin();
    }

    /**
     * Every scroll change goes through the bar as well, so the thumb matches scrollY.
     */
    public final void setScrollY(int scrollY) {
        this.scrollY = scrollY;
        this.scrollBar.setPosition(this.scrollY);
        this.scrollBar.refresh();
    }

    public final int getScrollY() {
        return this.scrollY;
    }

    /**
     * The bar is one pixel shorter than the panel, and the range is recomputed because the visible
     * height changed.
     */
    public final void setHeight(int height) {
        super.setHeight(height);
        this.scrollBar.setHeight(height - 1);
        this.updateScrollRange();
    }

    public final void setWidth(int width) {
        super.setWidth(width);
        // Keeps the bar at the right edge when the width changes.
        this.scrollBar.setX(width - CanvasController.gap);
    }

    public void scrollUp() {
        // At the first focusable child, scrolling up snaps to the top; at the last, scrolling down
        // submits that child.
        if (this.activeChild == this.firstFocusable) {
            this.setScrollY(0);
        } else {
            this.moveUp();
        }
    }

    public void scrollDown() {
        if (this.activeChild == this.lastFocusable) {
            this.lastFocusable.submit();
        } else {
            this.moveDown();
        }
    }

    public final void pageUp() {
        if (this.countFocusableChildren() <= 1 || this.activeChild == this.firstFocusable) {
            // Steps of 15 pixels, clamped at 0. Example: scrollY 10 becomes 0.
            if (this.scrollY - 15 < 0) {
                this.scrollY = 0;
            } else {
                this.scrollY -= 15;
            }

            this.scrollBar.setPosition(this.scrollY);
            this.refresh();
        } else {
            this.moveFocusBack(false);
        }
    }

    public final void pageDown() {
        if (this.countFocusableChildren() <= 1 || this.activeChild == this.lastFocusable) {
            // Scrolling only happens when the content is at least as tall as the panel. The
            // maximum offset is marginBottom minus height plus one. Example: marginBottom 200,
            // height 100 and scrollY 90 give 105, which is capped to 101.
            if (this.marginBottom >= this.getHeight()) {
                if (this.scrollY + 15 > this.marginBottom - this.getHeight() + 1) {
                    this.scrollY = this.marginBottom - this.getHeight() + 1;
                } else {
                    this.scrollY += 15;
                }

                this.scrollBar.setPosition(this.scrollY);
                this.refresh();
            }
        } else {
            // With several focusable children and focus not on the last, paging down just moves
            // focus.
            this.moveDown();
        }
    }

    public ListScreen(int x, int y, int width, int height) {
        super(x, y, width, height);
        this.selectable = true;
        this.clipped = true;
        this.selected = 0;
        this.scrollBar = new ScrollBar(this.getWidth() - CanvasController.gap - 1, 0, CanvasController.gap, this.getHeight() - 2);
        this.updateScrollRange();
        this.scrollBar.setProgress(this.getHeight());
        this.scrollBar.setParent(this);
        this.scrollBar.setListener(this);
        this.scrollY = 0;
        this.children = new Vector();
    }
}
