/*
 * Paints a strip filled with copies of a shared image, shifted left by an offset that animate
 * lowers by 2 px and resets to 30, and frames it with two border rectangles. loadTiles must run
 * before any paint because the image is static.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tiled background strip painted with a horizontal scroll offset
 * that moves 2 px per animation step and wraps back to 30.
 */
public final class ScrollBackground extends AnchoredItem {

    public static Image image = null;
    public static Image tiledImage = null;
    public static int tileHeight = 0;

    public int scrollOffset = 0;

    public static final void loadTiles() {
        image = Utils.loadImage("/img/p.png");
        // tiledImage holds the image stacked five times vertically, each copy drawn at y = i times
        // the image height.
        tileHeight = image.getHeight() * 5;
        tiledImage = Image.createImage(image.getWidth(), tileHeight);
        Graphics gc = tiledImage.getGraphics();
        for (int i = 0; i < 5; i++) {
            gc.drawImage(image, 0, i * image.getHeight(), 20);
        }
    }

    public ScrollBackground(int x, int y, int w, int h) {
        super(x, y, w, h);
        focusable = false;
        focusState = 0;
    }

    public final void updateLayout() {
        placeBelow(12);
    }

    public final void paint(BitmapGraphics g) {
        // Starting at -scrollOffset puts the first column partly off the left edge; the rows start
        // at y 2.
        int x = -scrollOffset;
        g.setColor(0);
        while (x <= width) {
            for (int y = 2; y < height; y += image.getHeight()) {
                g.drawImage(image, x, y, 20);
            }
            x += image.getWidth();
        }
        g.setColor(15526360);
        g.drawRectangle(1, 1, width - 2, height - 2);
        g.setColor(12171177);
        g.drawRectangle(0, 0, width, height);
    }

    public final void animate() {
        // The offset runs 30, 28, and so on down to 0, then goes back to 30.
        if (scrollOffset > 0) {
            scrollOffset -= 2;
        } else {
            scrollOffset = 30;
        }
        tick();
    }
}
