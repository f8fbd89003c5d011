/*
 * Sizes and places a widget inside its ScrollList2 parent, but only for instances built without
 * coordinates, since only those set autoSize. updateLayout applies the standard row height through
 * placeBelow.
 */
package unnamed;

public class AnchoredItem extends Widget {

    public boolean autoSize;

    public AnchoredItem(int x, int y, int width, int height) {
        super(x, y, width, height);
        autoSize = false;
    }

    public AnchoredItem() {
        super(0, 0, 0, 0);
        autoSize = true;
    }

    public void updateLayout() {
        placeBelow(Utils.rowHeight);
    }

    /**
     * The parent must be a ScrollList2 or the casts throw. Width is the parent width minus 2 minus
     * pad, and also minus the scrollbar width when the scrollbar is shown: width 100, padding 4,
     * itemIndex 1 and scrollbar 6 give 100-6-2-5 = 87.
     */
    public final void placeBelow(int h) {
        if (!autoSize) {
            return;
        }

        int pad = ((ScrollList2) parent).padding + ((ScrollList2) parent).itemIndex;

        x = ((ScrollList2) parent).totalWidth + ((ScrollList2) parent).padding;
        setY(((ScrollList2) parent).totalHeight);

        if (parent instanceof ScrollList) {
            if (((ScrollList) parent).isScrollBarVisible()) {
                setWidth(((ScrollList) parent).width - ((ScrollList) parent).scrollBar.width - 2 - pad);
            } else {
                setWidth(((ScrollList) parent).width - 2 - pad);
            }
        } else {
            setWidth(((ScrollList2) parent).width - 2 - pad);
        }

        setHeight(h);
    }

}
