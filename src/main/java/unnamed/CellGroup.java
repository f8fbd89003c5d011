package unnamed;

/**
 * A group of cell items laid out together
 */
final class CellGroup {

	/**
	 * The objects inside the group
	 */
	Object[] items;

	int offset;

	int span;

	int gap;

	SelectableGroup layout;

	/**
	 * Create a CellGroup from an array of objects
	 * @param	items	The items to group
	 */
	CellGroup(Object[] items, int offset, int span) {
		this.items = items;
		this.offset = offset;
		this.span = span;
		return;
	}

	/**
	 * Get the width of the largest item in the group
	 * @return	The width of the largest item
	 */
	final int maxWidth() {
		// An empty group gives 0. An item that is neither a UiComponent nor a CellElement throws
		// ClassCastException.
		int width;
		Object item;
		int maxWidth = 0;
		UiComponent iconButton;
		CellElement element;
		int size = items.length;
		for (int i = 0; i < size; i++) {
			item = items[i];
			width = 0;
			if (item instanceof UiComponent) {
				iconButton = (UiComponent)item;
				width = iconButton.getWidth2();
			} else {
				element = (CellElement)item;
				width = element.getWidth();
			}
			if (width > maxWidth) {
				maxWidth = width;
			}
		}
		return maxWidth;
	}

	/**
	 * Get the height of the largest item in the group
	 * @return	The height of the largest item
	 */
	final int maxHeight() {
		int height;
		Object item;
		int maxHeight = 0;
		UiComponent iconButton;
		CellElement element;
		int size = items.length;
		for (int i = 0; i < size; i++) {
			item = items[i];
			height = 0;
			if (item instanceof UiComponent) {
				iconButton = (UiComponent)item;
				// For a UiComponent, the height comes from getThirdWidth.
				height = iconButton.getThirdWidth();
			} else {
				element = (CellElement)item;
				height = element.getHeight();
			}
			if (height > maxHeight) {
				maxHeight = height;
			}
		}
		return maxHeight;
	}
}
