/*
 * Holds one icon's image, index, size, top margin and focus state.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class IconSpec {
    public boolean focused;
    public Image image;
    public int index;
    public int width;
    public int height;
    public int marginTop;
}
