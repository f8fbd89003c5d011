package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A scrollbar control.
 */
public final class ScrollBar extends Control {

	/**
	 * The scrollbar range (difference between maximum and minimum --
	 * minimum is always 0).
	 */
	public int range = 0;

	/**
	 * The scrollbar maximum value.
	 */
	private int total = 0;

	/**
	 * The current scrollbar position
	 */
	private int position = 0;

	/**
	 * The length of the scroll thumb -- its size depends on the current progress
	 */
	private int thumbLength = 0;

	/**
	 * Current progress (number of visible items)
	 */
	private int progress = 0;

	/**
	 * The scroll thumb
	 */
	private Rect thumbRect = new Rect(0, 0, 0, 0);

	/**
	 * Notified from {@link #onBlur()}
	 */
	private Scrollable listener = null;

	/**
	 * When set, {@link #onBlur()} asks the listener to scroll back
	 */
	private boolean dirty = false;

	/**
	 * When set, {@link #onBlur()} asks the listener to scroll forward
	 */
	private boolean dirtyAlt = false;

	/**
	 * The scroll thumb image
	 */
	public static Image thumbImage = null;

	/**
	 * The X coordinate of the scroll thumb
	 */
	private int rectX;

	/**
	 * The Y coordinate of the scroll thumb
	 */
	private int rectY;

	/**
	 * The width of the scroll thumb
	 */
	private int rectW;

	/**
	 * The height of the scroll thumb
	 */
	private int rectH;

	/**
	 * When set, the thumb moves along the x axis, otherwise along the y axis
	 */
	public boolean vertical = false;

	/**
	 * Creates the scrollbar with the specified size
	 * @param	w	The width of the scrollbar
	 * @param	h	The height of the scrollbar
	 */
	public ScrollBar(int x, int y, int w, int h) {
		super(x, y, w, h);
		selectable = false;
		selected = 0;
	}

	/**
	 * Sets the scrollbar maximum range for the progress indicator
	 * @param	t	The scrollbar "total" length
	 */
	public final void setTotal(int t) {
		// Range equals total until setProgress narrows it.
		total = t;
		range = t;
	}

	/**
	 * @param	list	The scroll listener
	 */
	public final void setListener(Scrollable list) {
		listener = list;
	}

	public static Image getThumbImage() {
		return thumbImage;
	}

	/**
	 * Updates the scrollbar progress so that a thumb of the correct size can
	 * be drawn
	 */
	public final void setProgress(int prog) {
		// When everything fits, range is forced to 1 so that updateThumb never divides by zero,
		// and the thumb fills the track.
		if (total - prog <= 0) {
			range = 1;
			if (vertical) {
				thumbLength = getWidth() - 4;
			} else {
				thumbLength = getHeight() - 4;
			}
			progress = (range + 1);
			updateThumb();
			return;
		}
		range = (total - prog);
		if (vertical) {
			// For example, height 104, prog 10 and total 40 give (100 * 10) / 40 = 25 px. The
			// thumb is never shorter than 15 px.
			thumbLength = (getWidth() - 4) * prog / total;
		} else {
			thumbLength = (getHeight() - 4) * prog / total;
		}
		if (thumbLength <= 15) {
			thumbLength = 15;
		}
		progress = prog;
		updateThumb();
		return;
	}

	/**
	 * This is called internally to update the scrollbar thumb size and position
	 */
	public final void updateThumb() {
		if (vertical) {
			// The offset is (track - thumb) * position / range + 2. With a 100 px track, a 25 px
			// thumb, range 30 and position 15, that is 75 * 15 / 30 + 2 = 39.
			thumbRect.setX((getWidth() - 4 - thumbLength) * position / range + 2);
			thumbRect.setY(2);
			thumbRect.setWidth(thumbLength);
			thumbRect.setHeight(getHeight() - 4);
			return;
		}
		thumbRect.setX(2);
		thumbRect.setY((getHeight() - 4 - thumbLength) * position / range + 2);
		thumbRect.setWidth(getWidth() - 4);
		thumbRect.setHeight(thumbLength);
	}

	/**
	 * Sets the new scrollbar position and updates the scrollbar thumb
	 */
	public final void setPosition(int pos) {
		// Position is kept within [0, range].
		if (pos < 0) {
			pos = 0;
		} else if (pos > range) {
			pos = range;
		}
		position = pos;
		updateThumb();
	}

	/**
	 * This method is called when the scrollbar is updated and repainted
	 */
	public final void paint(Painter g) {
		if (! (isEnabled())) {
			return;
		}
		int adj = 0;
		// When the thumb moves along x, the thumb height and both frames are one pixel shorter.
		if (vertical) {
			adj = -1;
		}
		int t;
		if (vertical) {
			// This reads ChatInputScreen's tile statics, so loadTiles must have run before any
			// paint.
			for (t = 2; t < getWidth() - 2; t += ChatInputScreen.tileImage.getWidth()) {
				g.drawImage(ChatInputScreen.tileImage, t, 2, 20);
			}
		} else {
			for (t = 2; t < getHeight() - 2; t += ChatInputScreen.tileHeight) {
				g.drawImage(ChatInputScreen.tileBuffer, 2, t, 20);
			}
		}
		// With every item visible, the thumb covers the whole inner area.
		if (progress >= total) {
			rectX = 2;
			rectY = 2;
			rectW = width - 4;
			rectH = height - 4;
		} else {
			rectX = thumbRect.x;
			rectY = thumbRect.y;
			rectW = thumbRect.width;
			rectH = thumbRect.height;
		}
		rectH += adj;
		//fill
		g.setColor(16711420);
		g.fillRect(rectX+1, rectY+1, rectW-1, rectH-1);
		//edge
		g.setColor(12895428);
		g.drawRect(rectX, rectY, rectW, rectH);

		g.setColor(12171177);
		g.drawRect(0, 0, getWidth() + adj, getHeight() + adj);

		g.setColor(15526360);
		g.drawRect(1, 1, getWidth() - 2 + adj, getHeight() - 2 + adj);
		return;
	}

	/**
	 * Clears both pending scroll requests
	 */
	public final void reset() {
		dirty = false;
		dirtyAlt = false;
		return;
	}

	/**
	 * Passes pending scroll requests to the listener and updates the thumb
	 */
	public final void onBlur() {
		// CanvasController.panAxis is set to 0 for the x axis and 1 for the y axis before the
		// listener is called. Both flags stay set, so every later call repeats the request until
		// reset() runs.
		if (dirty) {
			if (listener != null) {
				if (vertical) {
					CanvasController.panAxis = 0;
				} else {
					CanvasController.panAxis = 1;
				}
				listener.scrollUp();
			}
			updateThumb();
			parent.refresh();
			dirty = true;
		}
		if (dirtyAlt) {
			if (listener != null) {
				if (vertical) {
					CanvasController.panAxis = 0;
				} else {
					CanvasController.panAxis = 1;
				}
				listener.scrollDown();
			}
			updateThumb();
			parent.refresh();
			dirtyAlt = true;
		}
		updateThumb();
		return;
	}
}
