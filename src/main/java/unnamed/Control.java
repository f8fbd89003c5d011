package unnamed;

/**
 * enabled, locked and selected hold 0 or 1. serial numbers instances in creation order.
 */
public class Control extends Rect {
	private int enabled = 1;
	public Control parent = null;
	public boolean selectable = false;
	public int selected = 0;
	private int locked = 0;
	private static int nextSerial = 0;
	public int serial = nextSerial++;
	// Container state read by children (Container2 and Panel)
	public Control firstFocusable = null;
	public int contentHeight = 0;
	public int marginLeft = 0;
	public int marginTop = 0;
	public int marginRight = 0;
	public int layoutMode = 0;

	public Control(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	public final void setParent(Control parent) {
		this.parent = parent;
	}

	/**
	 * The parent is a container (Container2 or Panel). The first focusable child can reset
	 * scrolling to the top. Any other child scrolls the container only as far as needed to bring
	 * it into view.
	 */
	public void onFocus(boolean resetScroll) {
		this.selected = 1;
		if (this.parent != null) {
			Control container = this.parent;
			if (this == container.firstFocusable) {
				if (resetScroll) {
					container.setScrollY(0);
				}

			} else {
				// -1: reaches above the visible area, 1: reaches below it, 0: fully visible
				byte position;
				// Fully above or only its top cut off: scroll so the child's top is at the top of
				// the view.
				if (this.getY() + this.getHeight() <= container.getScrollY()) {
					position = -1;
				} else if (this.getY() >= container.getScrollY() + container.getHeight()) {
					position = 1;
				} else if (this.getY() <= container.getScrollY() && this.getY() + this.getHeight() >= container.getScrollY()) {
					position = -1;
				} else if (this.getY() <= container.getScrollY() + container.getHeight() && this.getY() + this.getHeight()
						>= container.getScrollY() + container.getHeight()) {
					position = 1;
				} else {
					position = 0;
				}

				switch (position) {
					case -1:
						this.parent.setScrollY(this.getY());
						break;
					case 0:
					default:
						break;
					case 1:
						this.parent.setScrollY(this.getBottom() - this.parent.getHeight() + 1);
				}
			}
		}
	}

	public void deselect() {
		this.selected = 0;
	}

	public void onKey(int keyCode, int gameAction) {
	}

	public void onTouch(int x, int y) {
	}

	public void paint(Painter painter) {
		painter.setColor(0);
		painter.drawRect(0, 0, this.getWidth(), this.getHeight());
	}

	public void onBlur() {
	}

	/**
	 * There is no null check. A parentless control throws NullPointerException here.
	 */
	public void notifyParent() {
		this.parent.notifyParent();
	}

	public final boolean isEnabled() {
		return this.enabled == 1;
	}

	/**
	 * Focus needs all three: enabled, not locked and selectable.
	 */
	public boolean canFocus() {
		if (!this.isEnabled()) {
			return false;
		} else if (this.isLocked()) {
			return false;
		} else {
			return this.selectable;
		}
	}

	public final void enable() {
		this.enabled = 1;
	}

	public final void disable() {
		this.enabled = 0;
	}

	public void onEnter() {
	}

	public final void submit() {
		if (this.parent != null) {
			((Container2)this.parent).selectChild(this);
		}

	}

	/**
	 * Called when the control is dismissed as an overlay. Nothing to do by default.
	 */
	public void close() {
	}

	/**
	 * Hands the up and down keys back to a container after onEnter. Nothing to do by default.
	 */
	public void resume() {
	}

	public void moveUp() {
	}

	public void moveDown() {
	}

	public void refresh() {
		if (this.parent != null) {
			this.parent.refresh();
		}

	}

	public final void lock() {
		this.locked = 1;
	}

	public final boolean isUnlocked() {
		return this.locked == 0;
	}

	public final boolean isLocked() {
		return this.locked == 1;
	}

	public final boolean isSelected() {
		return this.selected == 1;
	}

	public void setScrollY(int scrollY) {
	}

	public int getScrollY() {
		return 0;
	}

	public void notifyScroll(int value) {
		if (this.parent != null) {
			this.parent.notifyScroll(value);
		}

	}
}
