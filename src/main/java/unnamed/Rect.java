/*
 * Holds an integer rectangle as origin plus size, with accessors, a one-pixel grow and an in-place
 * intersection. setY, setWidth and setHeight are non-final, so subclasses can override them.
 */
package unnamed;

public class Rect {
    protected int x;
    protected int y;
    protected int width;
    protected int height;

    public Rect(int _x, int _y, int _w, int _h) {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        x = _x;
        y = _y;
        width = _w;
        height = _h;
    }

    /**
     * Creates a rectangle of the given size at the origin.
     */
    public Rect(int _w, int _h) {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        width = _w;
        height = _h;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getRight() {
        return x + width;
    }

    public final int getBottom() {
        return y + height;
    }

    public final void moveY(int dy) {
        y += dy;
    }

    public final void setX(int x0) {
        x = x0;
    }

    public void setY(int y0) {
        y = y0;
    }

    public void setWidth(int width0) {
        width = width0;
    }

    public void setHeight(int height0) {
        height = height0;
    }

    public final void grow() {
        ++width;
        ++height;
    }

    public String toString() {
        return "{" + x + "," + y + "," + width + "," + height + "}";
    }

    /**
     * Shrinks this rectangle in place to its overlap with the given one, one axis at a time. On an
     * axis with no overlap, both ends stay 0, so that axis collapses to position 0 and size 0.
     * Touching edges count as no overlap. Example: x 5, width 10 clipped to x0 8, width0 4 gives
     * end 15 > 12, so x becomes 8 and width 4.
     */
    public final void clipTo(int x0, int y0, int width0, int height0) {
        int tmp;
        int nx0 = 0;
        int ny0 = 0;
        int nx1 = 0;
        int ny1 = 0;
        // clip X
        tmp = x0 + width0;
        if (x <= x0) {
            if (x + width > x0 && x + width <= tmp) {
                nx0 = x0;
                nx1 = x + width;
            } else if (x + width > tmp) {
                nx0 = x0;
                nx1 = tmp;
            }
        } else if (x > x0 && x < tmp) {
            if (x + width <= tmp) {
                nx0 = x;
                nx1 = x + width;
            } else if (x + width > tmp) {
                nx0 = x;
                nx1 = tmp;
            }
        }
        // clip Y
        tmp = y0 + height0;
        if (y <= y0) {
            if (y + height > y0 && y + height <= tmp) {
                ny0 = y0;
                ny1 = y + height;
            } else if (y + height > tmp) {
                ny0 = y0;
                ny1 = tmp;
            }
        } else if (y > y0 && y < tmp) {
            if (y + height <= tmp) {
                ny0 = y;
                ny1 = y + height;
            } else if (y + height > tmp) {
                ny0 = y;
                ny1 = tmp;
            }


        }
        x = nx0;
        y = ny0;
        width = nx1 - nx0;
        height = ny1 - ny0;
    }
}
