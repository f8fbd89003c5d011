/*
 * Holds one cached image with the offset and clip size used to draw it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class CachedImage {
    public Image image;
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    public boolean pinned;
}
