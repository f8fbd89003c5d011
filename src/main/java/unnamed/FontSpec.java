/*
 * Draws a resizable frame from nine rectangles of one image fetched through
 * Component.currentDisplay. The four corners are drawn once, and the four bars and the center are
 * tiled to fill the requested size. Instances are registered by id in a static table and
 * configured with setSlice. They are drawn either directly or by blitting an off-screen copy made
 * by prepare, which clearAll drops. Each slice is drawn by clipping to its destination and drawing
 * the whole image shifted into place, so the caller's clip is saved first and restored at the end.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FontSpec draws a frame from nine slices of one image, tiling the
 * edges and the center to fill the requested size.
 *
 * Each slice is used in the following manner:
 *
 * slice 0 is the upper-left corner
 * slice 1 is the top bar
 * slice 2 is the upper-right corner
 * slice 3 is the right bar
 * slice 4 is the lower-right corner
 * slice 5 is the bottom bar
 * slice 6 is the lower-left corner
 * slice 7 is the left bar
 * slice 8 is the center
 */

public final class FontSpec {
	/** The instances by id */
	private static final Hashtable instances = new Hashtable(10);

	/**
	 * Key passed to Component.currentDisplay.get on every uncached draw; a null key makes
	 * drawFrame draw nothing.
	 */
	private final String imageKey;
	/**
	 * One row per slice number holding its x, y, width and height in the source image, all zero
	 * until setSlice; a zero width or height turns off tiling of that bar or the center.
	 */
	private final int[][] slices = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
	/** Stored clip data */
	private int clipX = 0;
	/**
	 * Together with clipX above, the caller's clip as read at the start of drawFrame; each slice
	 * draw restarts from it and it is put back at the end.
	 */
	private int clipY = 0;
	private int clipWidth = 0;
	private int clipHeight = 0;
	/**
	 * Off-screen frame made by prepare, one pixel larger than the prepared size each way; null
	 * until prepare and after clearAll.
	 */
	private Image cachedImage;

	private FontSpec(String imgKey) {
		this.imageKey = imgKey;
	}

	/**
	 * Replaces any instance already stored under the same id; its slices stay empty until setSlice
	 * is called.
	 */
	public static FontSpec create(int id, String imgKey) {
		final FontSpec fontSpec = new FontSpec(imgKey);
		instances.put(new Integer(id), fontSpec);
		return fontSpec;
	}

	/**
	 * Clears the cache of all FontSpec instances.
	 */
	public final static void clearAll() {
		// Only the cached images are dropped; slices and registrations stay, so draws go through
		// drawFrame until prepare runs again.
		for (Enumeration e = instances.elements(); e.hasMoreElements();) {
			final FontSpec fontSpec = (FontSpec)e.nextElement();
			fontSpec.clearCache();
		}
	}

	/** Gets the fontSpec for an id. */
	public static FontSpec get(int id) {
		// Returns null when no instance was created for id.
		return (FontSpec)instances.get(new Integer(id));
	}

	/**
	 * Draw the frame, using the cached image if available, otherwise
	 * re-drawing it.
	 *
	 * @param g			the graphics, pre-positioned
	 * @param w			the width of the frame
	 * @param h			the height of the frame
	 */
	public final void draw(Graphics g, int x, int y, int w, int h) {
		// The cache is used only on an exact size match: after prepare(40, 20) the image is 41 by
		// 21, so draw with w = 40 and h = 20 blits it and any other size is drawn slice by slice.
		if (this.cachedImage != null) {
			final int cacheWidth = this.cachedImage.getWidth() - 1;
			final int cacheHeight = this.cachedImage.getHeight() - 1;
			if ((w == cacheWidth) && (h == cacheHeight)) {
				g.drawImage(this.cachedImage, x, y, Graphics.LEFT | Graphics.TOP);
				return;
			}
		}

		this.drawFrame(g, x, y, w, h);
	}

	public final void prepare(int w, int h) {
		// One pixel larger each way because drawFrame widens the frame by one before drawing; the
		// frame is drawn at the image origin.
		this.cachedImage = Image.createImage(w + 1, h + 1);
		final Graphics g = this.cachedImage.getGraphics();
		this.drawFrame(g, 0, 0, w, h);
	}

	private void clearCache() {
		this.cachedImage = null;
	}

	/**
	 * Draw the frame
	 *
	 * @param g			the graphics, pre-positioned
	 * @param w			the width of the frame
	 * @param h			the height of the frame
	 */
	private void drawFrame(final Graphics g, int x, int y, int w, int h) {
		if (this.imageKey == null) {
			return;
		}

		// Looked up on every call; a missing image draws nothing and leaves the clip untouched.
		final Image image = Component.currentDisplay.get(this.imageKey, null);
		if (image == null) {
			return;
		}

		// Sizes become inclusive from here: a frame of w = 40 covers 41 pixels, matching the image
		// made by prepare.
		w++;
		h++;

		// Saved before any slice changes the clip, so narrowing for one slice never carries over
		// to the next.
		this.clipX = g.getClipX();
		this.clipY = g.getClipY();
		this.clipWidth = g.getClipWidth();
		this.clipHeight = g.getClipHeight();

		// The center fills the area between the four bars, and only when the center slice has a
		// size.
		if ((this.slices[8][3] > 0) && (this.slices[8][2] > 0)) {
			// Draw middle

			final int middleWidth = w - (this.slices[7][2] + this.slices[3][2]);
			final int middleHeight = h - (this.slices[1][3] + this.slices[5][3]);
			final int ox = x + this.slices[7][2];
			final int oy = y + this.slices[1][3];
			final int horizontalStops = middleWidth / this.slices[8][2];
			int start = 0;
			// Whole rows above or below the saved clip are skipped. E.g. tile height 10, oy = 20
			// and clipY = 45 give start = 2, so drawing begins at y = 40, still covering the clip
			// top.
			int end = middleHeight / this.slices[8][3];
			if (oy < this.clipY) {
				start = (this.clipY - oy) / this.slices[8][3];
			}
			if ((oy + middleHeight) > (this.clipY + this.clipHeight)) {
				end -= ((oy + middleHeight) - (this.clipY + this.clipHeight))
						/ this.slices[8][3];
			}

			// end goes negative when the area lies well below the clip; zero makes the row loops
			// draw nothing.
			if (end < 0) {
				end = 0;
			}

			// Filled rect
			final int tileWidth = this.slices[8][2];
			final int tileHeight = this.slices[8][3];
			int ty = oy + start * tileHeight;

			for (int yi = start; yi < end; yi++) {
				int tx = ox;

				for (int xi = 0; xi < horizontalStops; xi++) {
					this.drawSlice(g, image, 8, tx, ty);
					tx += tileWidth;
				}

				ty += tileHeight;
			}

			// Partial tiles along the right and bottom edges
			final int restWidth = Math.min(middleWidth - horizontalStops * this.slices[8][2], this.slices[8][2]);
			final int restHeight = Math.min(middleHeight - end * this.slices[8][3], this.slices[8][3]);

			final int tx = ox + horizontalStops * this.slices[8][2];
			final int ty2 = oy + end * this.slices[8][3];

			// Partial-height tiles under the whole columns, starting at the left bar's right edge.
			if (restHeight > 0) {
				final int slice = horizontalStops * this.slices[8][2];

				for (int xi = 0, mx = x + this.slices[7][2]; xi < slice; xi += this.slices[8][2]) {
					this.drawSliceRegion(g, image, 8, mx, ty2, tileWidth, restHeight);
					mx += tileWidth;
				}
			}

			if (restWidth > 0) {
				int my = oy + start * tileHeight;

				for (int yi = start; yi < end; yi++) {
					this.drawSliceRegion(g, image, 8, tx, my, restWidth, tileHeight);
					my += tileHeight;
				}
			}

			// Piece where the right and bottom leftover strips meet.
			if ((restWidth > 0) && (restHeight > 0)) {
				this.drawSliceRegion(g, image, 8, tx, ty2, restWidth, restHeight);
			}

			w = middleWidth + (this.slices[7][2] + this.slices[3][2]);
			h = middleHeight + (this.slices[1][3] + this.slices[5][3]);
		}

		//upper left corner
		int rectX = x;
		int rectY = y;
		// Corners are placed by their own sizes against the inclusive bounds, so the right and
		// bottom corners end on the frame's last column and row.
		this.drawSlice(g, image, 0, rectX, rectY);
		//top right corner
		rectX = (x + w) - this.slices[2][2];
		rectY = y;
		this.drawSlice(g, image, 2, rectX, rectY);
		//bottom left corner
		rectX = x;
		rectY = (y + h) - this.slices[6][3];
		this.drawSlice(g, image, 6, rectX, rectY);
		//bottom right corner
		rectX = (x + w) - this.slices[4][2];
		rectY = (y + h) - this.slices[4][3];
		this.drawSlice(g, image, 4, rectX, rectY);
		//left tab
		if ((this.slices[7][3] > 0) && (this.slices[7][2] > 0)) {
			int oy = y + this.slices[0][3];
			final int h2 = this.slices[7][3];
			int start = 0;
			int end = (h - this.slices[0][3] - this.slices[6][3]) / h2;
			if (oy < this.clipY) {
				start = (this.clipY - oy) / h2;
			}
			if ((y + h - this.slices[6][3]) > (this.clipY + this.clipHeight)) {
				end -= ((y + h - this.slices[6][3]) - (this.clipY + this.clipHeight)) / h2;
			}

			if (end < 0) {
				end = 0;
			}

			for (int i = start; i < end; i++) {
				this.drawSlice(g, image, 7, x, oy + i * h2);
			}

			final int rest = Math.min(h - this.slices[0][3] - this.slices[6][3] - end * h2, h2);
			this.drawSliceRegion(g, image, 7, x, oy + end * h2, this.slices[7][2], rest);
		}
		//right tab
		if ((this.slices[3][3] > 0) && (this.slices[3][2] > 0)) {
			final int ox = x + w - this.slices[3][2];
			int oy = y + this.slices[2][3];
			final int h2 = this.slices[3][3];
			int start = 0;
			int end = (h - this.slices[2][3] - this.slices[4][3]) / h2;
			if (oy < this.clipY) {
				start = (this.clipY - oy) / h2;
			}
			if ((y + h - this.slices[4][3]) > (this.clipY + this.clipHeight)) {
				end -= ((y + h - this.slices[4][3]) - (this.clipY + this.clipHeight)) / h2;
			}
			if (end < 0) {
				end = 0;
			}
			for (int i = start; i < end; i++) {
				this.drawSlice(g, image, 3, ox, oy + i * h2);
			}
			final int rest = Math.min(h - this.slices[2][3] - this.slices[4][3] - end * h2, h2);
			this.drawSliceRegion(g, image, 3, ox, oy + end * h2, this.slices[3][2], rest);
		}
		//top tab
		if (((y + this.slices[1][3]) > this.clipY)
				&& (this.slices[1][3] > 0) && (this.slices[1][2] > 0)) {
			// Reached only when the top bar reaches below the clip top; whole tiles run between
			// the top corners, then one tile clipped to the leftover width.
			final int end = (w - this.slices[0][2] - this.slices[2][2]) / this.slices[1][2];
			final int ox = x + this.slices[0][2];
			final int w2 = this.slices[1][2];
			for (int i = 0; i < end; i++) {
				this.drawSlice(g, image, 1, ox + i * w2, y);
			}
			this.drawSliceRegion(g, image, 1, ox + w2 * end, y,
					(w - this.slices[2][2] - this.slices[0][2] - end * w2), this.slices[1][3]);
		}
		//bottom tab
		if (((y + h - this.slices[5][3]) < (this.clipY + this.clipHeight))
				&& (this.slices[5][2] > 0) && (this.slices[5][3] > 0)) {
			// Bottom bar is drawn only when its top is above the clip's bottom, tiled between the
			// bottom corners like the top bar.
			final int end = (w - this.slices[6][2] - this.slices[4][2]) / this.slices[5][2];
			final int ox = x + this.slices[6][2];
			final int w2 = this.slices[5][2];
			final int oy = y + h - this.slices[5][3];
			for (int i = 0; i < end; i++) {
				this.drawSlice(g, image, 5, ox + i * w2, oy);
			}
			this.drawSliceRegion(g, image, 5, ox + w2 * end, oy,
					(w - this.slices[6][2] - this.slices[4][2] - end * w2), this.slices[5][3]);
		}
		// Gives the caller back the clip it had on entry.
		g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
	}

   /**
	 * Sets the position in the image and the size of a slice.
	 * 0: the slice number
	 * 1: the x of the slice in the image
	 * 2: the y of the slice in the image
	 * 3: the width of the slice
	 * 4: the height of the slice
	 */
	public final void setSlice(int slice, int clipX, int clipY, int w, int h) {
		// slice must be 0 to 8 or the array access throws; the parameters named clipX and clipY
		// are the slice's position in the source image.
		this.slices[slice][0] = clipX;
		this.slices[slice][1] = clipY;
		this.slices[slice][2] = w;
		this.slices[slice][3] = h;
	}

	private final void drawSlice(Graphics g, Image image, int slice, int x, int y) {
		// Intersecting the saved clip with the slice rectangle limits the full-image draw to this
		// slice; shifting by the slice's source position makes that position land at x, y.
		g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		g.clipRect(x, y, this.slices[slice][2], this.slices[slice][3]);
		g.drawImage(image, x - this.slices[slice][0], y - this.slices[slice][1],
				Graphics.LEFT | Graphics.TOP);
	}

	private final void drawSliceRegion(Graphics g, Image image, int slice, int x, int y, int w, int h) {
		// Like drawSlice but with a given width and height, for partial tiles; a zero or negative
		// size draws nothing.
		g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		g.clipRect(x, y, w, h);
		g.drawImage(image, x - this.slices[slice][0], y - this.slices[slice][1],
				Graphics.LEFT | Graphics.TOP);
	}

	public final int getLeftWidth() {
		return this.slices[7][2];
	}

	public final int getRightWidth() {
		return this.slices[3][2];
	}

	public final int getTopInset() {
		// One less than the top bar height.
		return this.slices[1][3] - 1;
	}

	public final int getBottomHeight() {
		return this.slices[5][3];
	}
}
