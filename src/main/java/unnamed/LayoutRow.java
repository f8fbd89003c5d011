/*
 * Describes one layout row: a list of Components plus an optional five-slot parameter array. The
 * row is measured by summing child widths and taking the tallest child's height. When the
 * parameters mark the row invisible, it reports zero height. An empty row can borrow the small
 * font's line height.
 */
package unnamed;

import java.util.Vector;

public final class LayoutRow {
    public final Vector children;
    public final int kind;
    public boolean useFontHeight;
    /**
     * Slot layout, as built by createParams: 0 width Integer, 1 font, 2 wrap Boolean, 3 height
     * Integer or null, 4 visible Boolean.
     */
    public Object[] params;

    public LayoutRow(int kind, boolean useFontHeight) {
        this.children = new Vector();
        this.useFontHeight = useFontHeight;
        this.kind = kind;
        this.params = null;
    }

    public LayoutRow(int kind, Object[] params) {
        this.children = new Vector();
        this.useFontHeight = true;
        this.kind = kind;
        this.params = params;
    }

    public final int totalWidth() {
        int total = 0;
        int size = this.children.size();

        for (int i = 0; i < size; ++i) {
            total += ((Component) this.children.elementAt(i)).width();
        }

        return total;
    }

    public final int maxHeight() {
        // Slot 4 false means the row takes no vertical space, whatever its children measure.
        if (this.params != null && !(Boolean) this.params[4]) {
            return 0;
        }

        int max = 0;
        int size = this.children.size();

        for (int i = 0; i < size; ++i) {
            int height = ((Component) this.children.elementAt(i)).height();
            if (max < height) {
                max = height;
            }
        }

        // An empty row with useFontHeight still takes one small-font line, so blank lines keep
        // their spacing.
        if (size == 0 && this.useFontHeight) {
            max = Component.smallFont.getHeight();
        }

        return max;
    }

    public final void addChild(Component child) {
        this.children.addElement(child);
    }

    public final int preferredWidth() {
        // -1 means no width was given.
        return this.params != null ? (Integer) this.params[0] : -1;
    }

    public final boolean isVisible() {
        return this.params != null ? (Boolean) this.params[4] : true;
    }

    public static final Object[] createParams(int width, int height, FontSpec font, boolean wrap, boolean visible) {
        Object[] params;
        (params = new Object[5])[0] = new Integer(width);
        params[1] = font;
        params[2] = new Boolean(wrap);
        // A height of zero or less is stored as null instead of an Integer.
        params[3] = height > 0 ? new Integer(height) : null;
        params[4] = new Boolean(visible);
        return params;
    }
}
