/*
 * Shows an image fetched by key through ImageLoader, registering itself as the observer so a later
 * load can update its size. Until the image arrives, its size comes from a placeholder image, and
 * painting centres and crops that placeholder. setBounds selects a source sub-region and
 * optionally fixes the size, and paint clips that region to the real image. The item is focusable
 * and hit-testable only when a link text is set, and its reported height includes extra space
 * below the baseline.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends UiComponent implements ImageObserver {
    private String imageKey;
    private String text = null;
    public CellElement layout = null;

    private int offsetX = 0;
    private int offsetY = 0;
    private int fixedWidth = -1;
    private int fixedHeight = -1;
    private boolean hasFixedSize = false;
    private int flipMode = 0;

    private static int baselineOffset;

    static {
        // The extra space is the font's descent minus one pixel, e.g. height 16 with baseline 13
        // gives 2; when the baseline is not positive, 1 is used.
        if (defaultFont.getBaselinePosition() > 0) {
            baselineOffset = defaultFont.getHeight() - defaultFont.getBaselinePosition() - 1;
        } else {
            baselineOffset = 1;
        }
    }

    public ImageItem(Theme theme, String imageKey, String linkUrl) {
        text = linkUrl;
        style = theme;
        this.imageKey = imageKey;

        Image img;
        if ((img = ImageLoader.load(imageKey, this)) == null) {
            img = ImageLoader.placeholder();
        }

        width = img.getWidth();
        height = img.getHeight();
    }

    public final void setLayout(CellElement layout) {
        this.layout = layout;
    }

    public final void setBounds(int x, int y, int w, int h) {
        // Negative offsets are clamped to 0, and a non-positive width or height keeps the current
        // dimension; both must be positive for the size to count as fixed.
        offsetX = x < 0 ? 0 : x;
        offsetY = y < 0 ? 0 : y;

        fixedWidth = w;
        fixedHeight = h;
        height = h > 0 ? h : height;
        width = w > 0 ? w : width;
        hasFixedSize = fixedWidth > 0 && fixedHeight > 0;
    }

    public final void setFlipped(boolean flipped) {
        flipMode = flipped ? 2 : 0;
    }

    public final void paint(Graphics g, int x, int y, byte highlighted) {
        Image img;
        if ((img = ImageLoader.load(imageKey, this)) != null) {
            int srcW = width;
            int srcH = height;
            // The source region is clipped to the image; e.g. image width 40, offsetX 30, width 20
            // gives srcW 10, and nothing is drawn if either size drops to zero or below.
            if (srcW + offsetX > img.getWidth()) {
                srcW = img.getWidth() - offsetX;
            }
            if (srcH + offsetY > img.getHeight()) {
                srcH = img.getHeight() - offsetY;
            }
            if (srcW > 0 && srcH > 0) {
                drawImageRegion(g, img, offsetX, offsetY, srcW, srcH, flipMode, x, y);
            }
        } else {
            Image placeholder = ImageLoader.placeholder();
            int srcX = 0;
            int srcY = 0;
            int srcW = placeholder.getWidth();
            int srcH = placeholder.getHeight();

            // A placeholder larger than the item is cropped around its centre, then drawn centred
            // in the item's box.
            if (srcW > width) {
                srcX = (srcW - width) / 2;
                srcW = width;
            }
            if (srcH > height) {
                srcY = (srcH - height) / 2;
                srcH = height;
            }
            drawImageRegion(g, placeholder, srcX, srcY, srcW, srcH, 0, x + (width - srcW) / 2, y + (height - srcH) / 2);
        }

        if (highlighted != 0) {
            g.setColor(style.colorDisabled);
            g.drawRect(x, y, width - 1, height);
            g.drawRect(x + 1, y + 1, width - 2 - 1, height - 2);
        }
    }

    public final String getText() {
        return text;
    }

    public final void onImageLoaded(Image img) {
        // Each axis uses the loaded image size unless a positive fixed value was given, and the
        // parent is notified only when the width actually changes.
        if (!hasFixedSize) {
            int oldWidth = width;
            height = fixedHeight <= 0 ? img.getHeight() : fixedHeight;
            width = fixedWidth <= 0 ? img.getWidth() : fixedWidth;
            if (oldWidth != width && parent != null) {
                parent.onFocusChanged(this);
            }
        }
    }

    public final boolean isFocusable() {
        if (text != null) {
            return true;
        }
        return false;
    }

    public final int measureSize(int w) {
        return w;
    }

    public final int getMinWidth() {
        return 1;
    }

    public final void notifyLabelChanged() {
        if (parent != null) {
            parent.onHide();
        }
        dispatchEvent(this);
    }

    public final int getHeight() {
        return height + baselineOffset;
    }

    public final int getThirdWidth() {
        return getWidth2();
    }

    protected final boolean isHit(int tx, int ty) {
        // The bounds are inclusive on every edge, and items without link text never report a hit.
        if (text != null && tx >= 0 && tx <= width && ty >= 0 && ty <= height) {
            return true;
        }
        return false;
    }
}
