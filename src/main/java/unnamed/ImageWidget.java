/*
 * Shows a region of a cached image and draws a centred placeholder while the image is not yet
 * available; it acts as a clickable, focusable item only when alt text is set. Its size starts
 * from the image or the placeholder, setBounds can pin or offset it, and onImageLoaded updates it
 * when the cache delivers the image, telling the parent to resync when the width changes. draw
 * clips the region to the image bounds and outlines it when focused.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageWidget extends Component
		implements ImageListener {

	private String imagePath;

	
	public String altText = null;

	
	public Action action = null;

	
	private int offsetX = 0;

	
	private int offsetY = 0;

	
	/**
	 * A value of -1, or any non-positive value, means the dimension follows the image.
	 */
	private int fixedWidth = -1;

	
	private int fixedHeight = -1;

	
	/**
	 * True only when both dimensions are fixed, in which case onImageLoaded leaves the size alone.
	 */
	private boolean fixedSize = false;

	
	private int mirrorMode = 0;

	/**
	 * getHeight adds this below the image: the font's descent minus one when a baseline is
	 * reported, otherwise 1.
	 */
	private static final int baselineOffset = smallFont.getBaselinePosition() > 0 ? smallFont
			.getHeight() - smallFont.getBaselinePosition() - 1 : 1;

	public ImageWidget(Theme prefs, String imagePath, String altText) {
		super();

		this.altText = altText;
		style = prefs;

		this.imagePath = imagePath;
		
		// Passing this registers the widget for onImageLoaded; until that happens the size comes
		// from the placeholder.
		Image img = ImageCache.load(imagePath, this);
		if (img == null) {
			img = ImageCache.placeholder();
		}

		width = img.getWidth();
		height = img.getHeight();
	}

	
	public final void setBounds(int x, int y, int w, int h) {
		// Negative offsets are clamped to 0, and non-positive sizes keep the current size.
		offsetX = x >= 0 ? x : 0;
		offsetY = y >= 0 ? y : 0;
		fixedWidth = w;
		fixedHeight = h;
		height = fixedHeight > 0 ? fixedHeight : height;
		width = fixedWidth > 0 ? fixedWidth : width;
		fixedSize = fixedWidth > 0 && fixedHeight > 0;
	}

	
	public final void setMirrored(boolean mirrored) {
		// 2 is the mirror transform
		mirrorMode = mirrored ? 2 : 0;
	}

	public final void draw(Graphics g, int x, int y, byte focused) {
		Image ir = ImageCache.load(imagePath, this);

		if (ir != null) {
			int w = width;
			int h = height;

			// Clips the region to what the image holds past the offset; a width of 50 at offset 20
			// in a 60px image draws 40px, and nothing is drawn if either size is not positive.
			if (w + offsetX > ir.getWidth())
				w = ir.getWidth() - offsetX;
			if (h + offsetY > ir.getHeight())
				h = ir.getHeight() - offsetY;
			if (w > 0 && h > 0) {
                                drawImageRegion(g, ir, offsetX, offsetY, w, h, mirrorMode, x, y);
			}
		} else {
			// not loaded yet: draw the placeholder centred
			Image img = ImageCache.placeholder();
			int sx = 0;
			int sy = 0;
			int sw = img.getWidth();
			int sh = img.getHeight();
			// A placeholder larger than the widget is cropped around its centre; a smaller one is
			// drawn centred in the widget area.
			if (sw > width) {
				sx = (sw - width) / 2;
				sw = width;
			}
			if (sh > height) {
				sy = (sh - height) / 2;
				sh = height;
			}
			drawImageRegion(g, img, sx, sy, sw, sh, 0, x + (width - sw) / 2, y + (height - sh) / 2);
		}

		if (focused != 0) {
			g.setColor(style.colorMuted);
			// The focus outline is two nested rectangles in the muted colour.
			g.drawRect(x + 0, y + 0, width - 0 - 1, height - 0);
			g.drawRect(x + 1, y + 1, width - 2 - 1, height - 2);
		}
	}

	public final void onImageLoaded(Image img) {
		// Only non-fixed dimensions are taken from the image, and the parent is resynced only when
		// the width changed, not the height.
		if (!fixedSize) {
			int oldWidth = width;
			height = fixedHeight > 0 ? fixedHeight : img.getHeight();
			width = fixedWidth > 0 ? fixedWidth : img.getWidth();

			if (oldWidth != width && parent != null)
				parent.setChildSync(this);
		} 
	}

	public final boolean isFocusable() {
		boolean ex = false;
		if (altText != null) {
			ex = true;
		}
		return ex;
	}

	public final int widthFor(int h) {
		return h;
	}

	public final int getKind() {
		return 1;
	}

	public final void onClick() {
		if (parent != null)
			parent.childActivated();
		forwardEvent(this);
	}

	public final int getHeight() {
		int h = height + baselineOffset;
		return h;
	}

	public final int getQuarterWidth() {
		return getWidth();
	}

	public final boolean contains(int mx, int my) {
		// The hit area includes the far edges and exists only when alt text is set.
		if (altText == null)
			return false;
		if (mx < 0 || mx > width || my < 0 || my > height)
			return false;
		return true;
	}
}
