/*
 * Holds child widgets in a vector, stacks them vertically, keeps one of them selected, and paints
 * them clipped to its own bounds, with optional scrolling. Focus moves up and down through
 * selectable children in vector order with wrap-around, using firstSelectable and lastSelectable
 * as the wrap points; addItem and selectTopmost/selectBottommost recompute those two. Lists can
 * nest: a child list's onShow pauses its parent so the parent forwards focus keys down to it, and
 * when focus runs off a child list's end the child clears its selection and resumes the parent.
 * Redraws and layout go to the owning screen, or up the parent chain when none is set.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ScrollList2 extends Widget {
	public int scrollY = 0;
	/**
	 * Child widgets in insertion order; focus order follows this order, not the y coordinates.
	 */
	public Vector items;
	public Widget selected;
	public Widget lastSelected;
	/**
	 * Shared scratch rectangle reused by paintItem for every item in every list, so it holds no
	 * state between calls.
	 */
	private static Rect tmpRect = new Rect(0, 0);
	public static Image background = null;
	/**
	 * Skipped in the normal paint pass and painted after all other items, so it ends up on top.
	 */
	public Widget overlay = null;

	public DialogScreen screen = null;

	/**
	 * While true, focusNext and focusPrevious forward to the selected child instead of moving
	 * selection here.
	 */
	public boolean paused = false;
	public int backgroundColor = -1;
	public int borderColor = 0x00828274;
	public boolean scrolling = false;
	public boolean pendingUpdate = false;
	public boolean drawBorder = false;
	public boolean drawBackground = true;
	/**
	 * Bottom edge of the most recently added item; an item added with y -1 is placed 5 pixels
	 * below it.
	 */
	public int contentEnd = 0;
	public Widget firstSelectable = null;
	public Widget lastSelectable = null;
	public int viewMode = 0;
	private Widget activeChild = null;
	public int totalWidth = 0;
	public int totalHeight = 0;

	public int padding = 0;
	public int itemIndex = 0;
	public int itemSpacing = 0;
	public int flags = 0;

	public ScrollList2(int x, int y, int width, int height) {
		super(x, y, width, height);
		init();
		new Rect(super.x, super.y, super.width, super.height);
	}

	public void setScrollY(int val) {
		scrollY = val;
	}

	public int getScrollY() {
		return scrollY;
	}

	/**
	 * Walks up through parent lists until one has a screen, then opens that screen's panel.
	 */
	public final void notifyHost() {
		if (screen != null && screen instanceof DialogScreen) {
			((DialogScreen) screen).openPanel();
			return;
		}
		if (screen == null && parent != null && parent instanceof ScrollList2) {
			((ScrollList2) parent).notifyHost();
			return;
		}
		return;
	}

	private void init() {
		this.focusable = true;
		this.layout = 0;
		items = new Vector();
	}

	/**
	 * Example: contentEnd 40 and a new item with y -1 and height 20 gives y 45 and contentEnd 65;
	 * an item with an explicit y still resets contentEnd to its own bottom.
	 */
	public void addItem(final Widget item) {
		item.parent = this;
		if (item.y == -1) {
			item.setY(contentEnd + 5);
		}
		contentEnd = item.height + item.y;
		// Anchored items are counted without itemSpacing after their layout is updated.
		if (item instanceof AnchoredItem) {
			((AnchoredItem) item).updateLayout();
			totalHeight += item.height;
		} else {
			totalHeight += item.height + itemSpacing;
		}
		items.addElement(item);
		refreshSelectables();
	}

	public final void addText(final String text) {
		addItem(new TextItem(text));
	}

	public void updateScreen() {
		if (screen != null) {
			screen.relayout();
		}
	}

	/**
	 * Actions 1 and 6 are the MIDP up and down game actions; any other key goes to the selected
	 * child, and a pending update set by markPending is flushed afterwards.
	 */
	public void handleCommand(final int keyCode, final int action) {
		switch (action) {
		case 1: {
			focusPrevious();
			return;
		}
		case 6: {
			focusNext();
			return;
		}
		default: {
			if (selected != null) {
				selected.handleCommand(keyCode, action);
			}
			if (pendingUpdate) {
				flushScreen();
				pendingUpdate = false;
			}
			return;
		}
		}
	}

	public void updateItems() {
		Widget item = null;
		for (int index = 0; index < items.size(); index++) {
			item = (Widget) items.elementAt(index);
			item.updateItems();
		}
	}

	/**
	 * Same routing as handleCommand but without flushing a pending update.
	 */
	public final void routeCommand(final int key, final int action) {
		Widget o = null;
		switch (action) {

		case 1: {
			focusPrevious();
			return;
		}
		case 6: {
			focusNext();
			return;
		}
		default: {
			if (selected != null) {
				selected.routeCommand(key, action);
			}
			return;
		}
		}
	}

	/**
	 * Entries are nulled before the size is cut so the vector drops its references; contentEnd
	 * keeps its value.
	 */
	public final void clear() {
		selected = null;
		for (int i = 0; i < items.size(); i++) {
			items.setElementAt(null, i);
		}
		items.setSize(0);
		totalWidth = 0;
		totalHeight = 0;
	}

	public final void requestRedraw() {
		if (screen != null) {
			screen.onUpdate();
		}
	}

	/**
	 * Skips items outside the visible range, translates the graphics to the item's origin and
	 * clips drawing to the part of the item inside the list.
	 */
	private void paintItem(final BitmapGraphics g, final Widget item) {
		if (scrolling) {
			if (!item.isVisible()) {
				return;
			}
			if (item.y + item.height < scrollY) {
				return;
			}
			if (item.y > scrollY + height) {
				return;
			}
			g.resetTranslation();

			// translate the graphics
			g.translate(super.x, super.y);
			// With scrollY 30, an item at y 50 is drawn 20 pixels below the list's top.
			g.translate(item.x, item.y - scrollY);

			// set tmpRect position and size
			tmpRect.x = super.x;
			tmpRect.y = super.y + scrollY;
			tmpRect.width = width;
			tmpRect.height = height;

			// clip to item bounds
			tmpRect.clip(item.x + super.x, item.y + super.y, item.width,
					item.height);
			tmpRect.inflate();
			tmpRect.moveY(-scrollY);

			// An item that straddles the bottom edge loses one row of its clip height.
			if (item.y + item.height >= scrollY + height) {
				if (item.y < scrollY + height) {
					tmpRect.height -= 1;
				}
			}

			// For an item starting above the scroll position, the clip's top is set to the list's
			// top.
			if (item.y < scrollY) {
				g.resetTranslation();
				g.translate(super.x, super.y);
				tmpRect.y = 0;

				g.setClip(tmpRect);
				g.translate(item.x, item.y - scrollY);
			} else {
				tmpRect.x = tmpRect.y = 0;
				g.setClip(tmpRect);
			}
			item.paint(g);
		} else {
			// Without scrolling, items are culled against 0 to height and the clip is reset to the
			// list rectangle after each one.
			if (item.y + item.height < 0) {
				return;
			}
			if (item.y > height) {
				return;
			}
			g.translate(item.x, item.y);
			g.setClipRect(0, 0, item.width + 1, item.height + 1);
			item.paint(g);

			g.translate(-item.x, -item.y);
			g.setClipRect(super.x, super.y, width, height);
		}
	}

	/**
	 * Draws the background, then every item except the overlay, then the overlay, then the border
	 * on top.
	 */
	public void paint(final BitmapGraphics g) {
		int index = 0;
		int x = 0;
		int y = 0;
		int cx = 0;
		int cy = 0;
		int k = 0;
		Widget w = null;

		if (!isVisible()) {
			return;
		}
		final int c = g.getColor();

		g.resetTranslation();
		g.translate(super.x - 1, super.y - 1);

		if (drawBackground) {
			// Only a positive colour is filled; otherwise the shared background image is tiled,
			// anchored at top left (20).
			if (backgroundColor > 0) {
				g.setColor(backgroundColor);
				g.fillRectangle(0, -1, width + 1, height + 3);
			} else {
				if (background != null) {
					for (int xx = 0; xx < width; xx += background.getWidth()) {
						for (int y2 = 0; y2 < height; y2 += background
								.getHeight()) {
							g.drawImage(background, xx, y2, 20);
						}
					}
				}
			}
		}
		g.setColor(c);
		for (int i = 0; i < items.size(); i++) {
			w = (Widget) items.elementAt(i);
			if (w == overlay) {
				continue;
			}
			paintItem(g, w);
		}
		if (overlay != null) {
			paintItem(g, overlay);
		}

		if (drawBorder) {
			g.resetTranslation();
			g.translate(super.x, super.y);
			g.setClipRect(0, 0, width + 2, height + 2);

			g.setColor(borderColor);
			g.drawRectangle(0, 0, width, height);
		}
	}

	public final void clearOverlay() {
		overlay = null;
	}

	/**
	 * Always hides the old selection and shows the new one, but the active child is released and
	 * the screen relaid out only when the selection actually changed; clearing to null always
	 * relays out.
	 */
	public final void setSelected(final Widget item) {
		lastSelected = selected;
		if (item == null) {
			if (selected != null) {
				selected.onHide();
			}
			selected = null;
			updateScreen();
			return;
		}
		if (selected != null) {
			selected.onHide();
		}
		selected = item;
		selected.onShow();
		if (lastSelected != selected) {
			if (activeChild != null) {
				activeChild.release();
				activeChild = null;
			}
			updateScreen();
		}
	}

	/**
	 * Also recomputes lastSelectable; a single item is taken even if not selectable, and with
	 * isFocus false the first item is taken regardless.
	 */
	private void updateFirstSelectable(final boolean isFocus) {
		int i = 0;
		Widget w = null;
		firstSelectable = null;
		updateLastSelectable(isFocus);
		if (items.isEmpty()) {
			firstSelectable = null;
			return;
		}
		if (items.size() == 1) {
			w = (Widget) items.elementAt(0);
			firstSelectable = w;
			return;
		}
		for (i = 0; i < items.size(); ++i) {
			w = (Widget) items.elementAt(i);
			if (!isFocus) {
				firstSelectable = w;
				return;
			}
			if (w.isSelectable()) {
				firstSelectable = w;
				return;
			}
		}
	}

	private void refreshSelectables() {
		updateFirstSelectable(true);
	}

	private void updateLastSelectable(final boolean isFocus) {
		int i = 0;
		Widget w = null;
		lastSelectable = null;
		if (items.isEmpty()) {
			lastSelectable = null;
			return;
		}
		if (items.size() == 1) {
			w = (Widget) items.elementAt(0);
			lastSelectable = w;
			return;
		}
		for (i = items.size() - 1; i >= 0; --i) {
			w = (Widget) items.elementAt(i);
			if (!isFocus) {
				lastSelectable = w;
				return;
			}
			if (w.isSelectable()) {
				lastSelectable = w;
				return;
			}
		}
	}

	public final void refreshFocusable() {
		updateFirstSelectable(true);
	}

	public final void refreshFocusAny() {
		updateFirstSelectable(false);
	}

	/**
	 * Matches the selection by id, so the first item sharing that id counts as its position. At
	 * the first selectable item it wraps to the last one; at index 0 or with nothing selectable
	 * above, a nested list gives up selection and calls the parent's focusNext, while a top-level
	 * list wraps from the end.
	 */
	public final void focusPrevious() {
		Widget foundW = null;
		Widget w = null;
		int i = 0;
		int m = 0;
		int n = 0;
		if (paused) {
			selected.focusPrevious();
			flushScreen();
			return;
		}
		if (items.size() == 0) {
			return;
		}
		if (selected != null) {
			if (firstSelectable != null
					&& selected.id == firstSelectable.id) {
				setSelected(lastSelectable);
				flushScreen();
				return;
			}
			for (m = 0; m < items.size(); ++m) {
				w = (Widget) items.elementAt(m);
				if (w.id == selected.id) {
					break;
				}
			}
			if (m == 0) {
				i = items.size() - 1;
				if (parent != null) {
					if (selected != null) {
						selected.onHide();
						selected = null;
					}
					((ScrollList2) parent).resume();
					((ScrollList2) parent).focusNext();
					flushScreen();
					return;
				}
			} else {
				i = m - 1;
			}
			while (i >= 0) {
				w = (Widget) items.elementAt(i);
				if (w.isSelectable()) {
					setSelected(w);
					flushScreen();
					return;
				}
				--i;
			}
			if (i == -1) {
				if (parent != null) {
					selected.onHide();
					selected = null;
					((ScrollList2) parent).resume();
					((ScrollList2) parent).focusNext();
					flushScreen();
					return;
				}
				for (n = items.size() - 1; n >= 0; --n) {
					w = (Widget) items.elementAt(n);
					if (w.isSelectable()) {
						setSelected(w);
						flushScreen();
						return;
					}
				}
				return;
			}
			return;
		} else {
			if (parent != null) {
				((ScrollList2) parent).resume();
				((ScrollList2) parent).focusNext();
				flushScreen();
				return;
			}
			// Selects the last item that can take focus.
			for (i = items.size() - 1; i >= 0; --i) {
				w = (Widget) items.elementAt(i);
				if (w.isSelectable()) {
					setSelected(w);
					flushScreen();
					return;
				}
			}
			return;
		}
	}

	/**
	 * Mirrors focusPrevious: the last selectable wraps to the first selectable; a nested list at
	 * its last index hands focus back to its parent; otherwise scans forward, then restarts from
	 * index 0.
	 */
	public final void focusNext() {
		int i = 0;
		Widget foundW = null;
		Widget w = null;
		int m = 0;
		if (paused) {
			selected.focusNext();
			flushScreen();
			return;
		}
		if (items.size() == 0) {
			return;
		}
		if (selected != null) {
			for (m = 0; m < items.size(); ++m) {
				w = (Widget) items.elementAt(m);
				if (w.id == selected.id) {
					break;
				}
			}
			if (lastSelectable != null
					&& selected.id == lastSelectable.id) {
				setSelected(firstSelectable);
				flushScreen();
				return;
			}
			if (m == items.size() - 1) {
				i = 0;
				if (parent != null) {
					selected.onHide();
					selected = null;
					((ScrollList2) parent).resume();
					((ScrollList2) parent).focusNext();
					flushScreen();
					return;
				}
			} else {
				i = m + 1;
			}
			while (i < items.size()) {
				w = (Widget) items.elementAt(i);
				if (w.isSelectable()) {
					setSelected(w);
					flushScreen();
					return;
				}
				++i;
			}
			if (i == items.size()) {
				for (i = 0; i < items.size(); ++i) {
					w = (Widget) items.elementAt(i);
					if (w.isSelectable()) {
						setSelected(w);
						flushScreen();
						return;
					}
				}
			}
			return;
		} else {
			for (i = 0; i < items.size(); ++i) {
				w = (Widget) items.elementAt(i);
				if (w.isSelectable()) {
					setSelected(w);
					flushScreen();
					return;
				}
			}
			return;
		}
	}

	public final void flushScreen() {
		if (screen != null) {
			screen.flushScreen();
		}
	}

	/**
	 * Marks every ancestor as well, so each flushes on its next handleCommand.
	 */
	public void markPending() {
		if (parent != null) {
			((ScrollList2) parent).markPending();
		}
		pendingUpdate = true;
	}

	/**
	 * Pausing the parent makes the parent forward its focus keys to this list.
	 */
	public final void onShow() {
		if (parent != null) {
			((ScrollList2) parent).pause();
		}
		super.onShow();
	}

	public final void pause() {
		paused = true;
	}

	public final void resume() {
		paused = false;
	}

	/**
	 * Picks the selectable item with the smallest y; if none is selectable, w still holds the last
	 * item examined and that item is selected, and an empty list selects null.
	 */
	public final void selectTopmost() {
		Object o = null;
		int i = 0;
		int min = 65535;
		int index = -1;
		Widget w = null;
		refreshSelectables();
		for (i = 0; i < items.size(); ++i) {
			w = (Widget) items.elementAt(i);
			if (w.y < min && w.isSelectable()) {
				min = w.y;
				index = i;
			}
		}
		if (index >= 0) {
			w = (Widget) items.elementAt(index);
		}
		setSelected(w);
	}

	public final void setViewMode(final int mode) {
		viewMode = mode;
		if (screen != null) {
			updateScreen();
		}
	}

	/**
	 * Picks the selectable item with the largest bottom edge; since max starts at 0, items whose
	 * bottom is not above 0 are never chosen.
	 */
	public final void selectBottommost() {
		Object o = null;
		int i = 0;
		int max = 0;
		int index = -1;
		Widget w = null;
		refreshSelectables();
		for (i = 0; i < items.size(); ++i) {
			w = (Widget) items.elementAt(i);
			if (w.y + w.height > max && w.isSelectable()) {
				max = w.y + w.height;
				index = i;
			}
		}
		if (index >= 0) {
			w = (Widget) items.elementAt(index);
		}
		setSelected(w);
	}

	/**
	 * Forwarded up the parent chain; only the topmost list passes it to its screen as a command.
	 */
	public final void setColor(final int color) {
		if (parent != null) {
			parent.setColor(color);
			return;
		}
		if (screen != null) {
			screen.onCommand(color, true);
			return;
		}
		return;
	}
}
