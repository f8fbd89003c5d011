/*
 * Sizes and positions a full-width row inside its parent container. Only instances made with the
 * no-argument constructor are positioned; the other constructor keeps its given bounds.
 */
package unnamed;

public class LayoutItem extends Control {
    private boolean placed;

    public LayoutItem(int x, int y, int width, int height) {
        super(x, y, width, height);
        placed = false;
    }

    public LayoutItem() {
        super(0, 0, 0, 0);
        placed = true;
    }

    protected final void layoutChildren(int hStep) {
        if (!placed) {
            return;
        }
        // Example: a ListScreen 176 pixels wide, margins of 2 and 2, and an enabled 6-pixel scroll
        // bar give a width of 176 - 6 - 2 - 4 = 164.
        int iReserved = parent.marginLeft + parent.marginRight;

        setX(0 + parent.marginLeft);
        // The row goes at the parent's current content height, below the content laid out so far.
        setY(parent.contentHeight);
        if (parent instanceof ListScreen) {
            if (((ListScreen) parent).scrollBar.isEnabled()) {
                setWidth(((ListScreen) parent).getWidth() - ((ListScreen) parent).scrollBar.getWidth() -
                        2 - iReserved);
            } else {
                setWidth(((ListScreen) parent).getWidth() - 2 - iReserved);
            }
        } else {
            setWidth(parent.getWidth() - 2 - iReserved);
        }
        setHeight(hStep);
    }

    protected void applyLayout() {
        layoutChildren(Utils.titleHeight);
    }
}
