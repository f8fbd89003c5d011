/*
 * Shows a soft-key label on the screen's bottom row and, when activated with more than one item, a
 * pop-up list just above it. setItem builds each item as a Container paired with an action id and
 * argument array. Choosing an item closes the list and passes these to
 * Component.display.onActivate. Keys and pointer events move the selection and scroll offset.
 * paint and pointerEvent derive the same box geometry, so hits match what was drawn, and every
 * index must be filled by setItem before painting or input.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollMenu {
	/**
	 * Label shown when there is more than one item, cut to the menu width.
	 */
	private final String wrappedText;
	private final Container[] items;
	private final int[] actionIds;
	private final int[][] actionArgs;
	/**
	 * Pixels of content scrolled above the box top; pointer scrolling clamps it to 0 through
	 * content height minus visibleHeight.
	 */
	private int scrollOffset = 0;
	private int selectedIndex = -1;
	private int width = 0;
	private int lineHeight = 0;
	private int visibleHeight = 0;
	/**
	 * True while the pop-up list is open; paint draws the list only then.
	 */
	public boolean scrolling = false;
	public final static Font font = Component.smallFont;
	/**
	 * Label used when there is exactly one item, taken from item 0's text.
	 */
	private String singleText = null;
	/**
	 * Pointer state: 0 idle, 1 dragging the knob, 2 scroll-bar press already handled, 3 item press
	 * awaiting release.
	 */
	private int dragState = 0;
	private int dragStartY = 0;
	public final Theme theme;
	public final int index;

	public ScrollMenu(Theme theme, String wrappedText, int count, int width,
			int lineHeight, int visibleHeight, int index) {
		this.width = width;
		this.lineHeight = lineHeight;
		this.visibleHeight = visibleHeight;
		this.theme = theme;
		this.index = index;
		this.wrappedText = Component.truncateText(wrappedText, font, width, false);
		this.items = new Container[count];
		this.actionIds = new int[count];
		this.actionArgs = new int[count][];
		this.selectedIndex = 0;
	}

	public final int getScreenHeight() {
		return this.theme.colorFocus;
	}

	public final int getScreenWidth() {
		return this.theme.colorText;
	}

	public final void setItem(int index, String text, int actionEvent, int[] args) {
		// Each item is a Container two pixels shorter than a line; the Action is built against it
		// and not stored here.
		this.items[index] = new Container(this.theme, this.lineHeight - 2, 0, 0, false);
		this.items[index].action = null;
		new Action(text, this.theme, this.items[index]);

		this.actionIds[index] = actionEvent;
		this.actionArgs[index] = args;
		if (index == 0) {
			this.singleText = Component.truncateText(text, font, this.width, false);
		}
	}

	public final String getText() {
		// Same label choice that paint uses while the list is closed.
		if (this.items.length == 1) {
			return this.singleText;
		}
		return this.wrappedText;
	}

	public final void paint(Graphics g, int alignment) {
		final int menuRight = Component.display.width - 2;
		// Top of the bottom row: font height 15 gives a row of 16, so on a 320-pixel screen menuY
		// is 305.
		final int menuY = Component.display.height - getRowHeight() + 1;
		final int itemCount = this.items.length;
		final int textColor = this.theme.colorBlack;
		final int borderColor = getScreenWidth();

		g.setFont(font);
		g.setColor(textColor);

		if (!this.scrolling) {
			String text = (itemCount == 1) ? this.singleText : this.wrappedText;
			if (alignment == 1) {
				g.drawString(text, 2, menuY, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawString(text, menuRight, menuY, Graphics.RIGHT | Graphics.TOP);
			}
		} else {
			// While the list is open the label is replaced by a fixed string from GameApp.strings.
			g.drawString(GameApp.strings[6], 2, menuY, Graphics.LEFT | Graphics.TOP);
		}

		if ((!this.scrolling) || (itemCount <= 1)) {
			return;
		}

		final int backgroundColor = getScreenHeight();
		final int contentHeight = getContentHeight();
		int height = this.visibleHeight;
		boolean needBar = true;

		// A list shorter than visibleHeight gets a box one pixel taller than its content and no
		// bar; otherwise the box is visibleHeight tall with a bar.
		if (contentHeight < height) {
			height = contentHeight + 1;
			needBar = false;
		}

		final int boxWidth = getItemWidth() + 4;
		int x;

		if (alignment == 1) {
			x = 2;
		} else if (needBar) {
			// Right-aligned boxes move 6 pixels left to leave room for the bar.
			x = menuRight - boxWidth - 6;
		} else {
			x = menuRight - boxWidth;
		}

		// The box sits 3 pixels above the label row: with menuY 305 and height 100 its top is 202.
		final int boxTopY = menuY - height - 3;
		final int boxBackgroundY = boxTopY + 1;
		final int boxBackgroundHeight = height - 1;

		// Draw background
		g.setColor(backgroundColor);
		g.fillRect(x, boxTopY, boxWidth, height);

		if (needBar) {
			Component.drawScrollBar(g, this.theme, x + boxWidth, boxBackgroundY,
					boxBackgroundHeight, getContentHeight(), this.scrollOffset);
		}

		final int savedClipX = g.getClipX();
		final int savedClipY = g.getClipY();
		final int savedClipWidth = g.getClipWidth();
		final int savedClipHeight = g.getClipHeight();
		// Items are clipped to the box, so partly scrolled rows are cut at its edges.
		g.setClip(x, boxTopY, boxWidth, height);

		int itemTopY = boxBackgroundY;
		int itemY = itemTopY - this.scrollOffset;

		for (int i = 0; i < itemCount; i++) {
			final Container item = this.items[i];
			final int itemHeight = item.getHeight();

			// Only draw in bounds
			if ((itemY <= itemTopY) && ((itemY + itemHeight) <= itemTopY)) {
			} else {
				// Only items whose bottom is below the box top reach here; the selected one gets a
				// highlight, and the loop stops once a row starts below the box.
				if (i == this.selectedIndex) {
					g.setColor(this.theme.colorPanel);
					g.fillRect(x, itemY, boxWidth, itemHeight);
				}

				item.paint(g, x + 3, itemY, (byte) 0);
			}

			itemY += itemHeight;
			if (itemY > (itemTopY + height)) {
				break;
			}
		}

		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		g.setColor(borderColor);

		if (needBar) {
			// The border wraps the box, and the scroll bar too when shown.
			g.drawRect(x - 1, boxTopY, boxWidth + 6 + 1, height);
		} else {
			g.drawRect(x - 1, boxTopY, boxWidth + 1, height);
		}
	}

	public final int getItemCount() {
		return this.actionIds.length;
	}

	private void scrollToSelected() {
		final int itemHeight = getContentHeight();
		if (itemHeight <= this.visibleHeight) {
			return;
		}
		// sumY ends as the selected item's top relative to the visible top. E.g. offset 0, items
		// 14 high, visibleHeight 40, selection 3 give sumY 42; its bottom 56 passes 40, so the
		// offset grows by 16. A negative sumY scrolls up so the item sits at the top.
		int sumY = -this.scrollOffset;
		for (int i = 0; i < this.selectedIndex; i++) {
			sumY += this.items[i].getHeight();
		}

		final int selHeight = this.items[this.selectedIndex].getHeight();

		if (sumY >= 0) {
			if ((sumY + selHeight) <= this.visibleHeight) {
				return;
			}
			this.scrollOffset += (sumY + selHeight) - this.visibleHeight;
		} else {
			this.scrollOffset += sumY;
		}
	}

	public final int handleKey(int key) {
		switch (key) {
			case 5: // previous item
				// Moving past either end wraps to the other end.
				--this.selectedIndex;
				if (this.selectedIndex < 0) {
					this.selectedIndex = this.items.length - 1;
				}
				this.scrollToSelected();
				break;
			case 6: // next item
				++this.selectedIndex;
				if (this.selectedIndex >= this.items.length) {
					this.selectedIndex = 0;
				}
				this.scrollToSelected();
				break;
			case 1: // close the menu
				this.scrolling = false;
				break;
			case 7: // choose the selected item
				// The list is shut before the action is dispatched.
				this.scrolling = false;

				if ((this.selectedIndex >= 0)
						&& (this.selectedIndex < this.actionIds.length)) {
					Component.display.onActivate(this.actionIds[this.selectedIndex],
							this.actionArgs[this.selectedIndex]);
				}
				break;
			default:
				break;
		}

		// The key is returned unchanged whether or not it was used.
		return key;
	}


	private int getContentHeight() {
		int height = 0;
		for (int i = 0; i < this.items.length; i++) {
			height += this.items[i].getHeight();
		}
		return height;
	}

	private int getItemWidth() {
		int maxWidth = 0;
		for (int i = 0; i < this.items.length; i++) {
			maxWidth = Math.max(maxWidth, this.items[i].getMaxRowWidth());
		}

		// Two pixels over the widest row; paint adds four more for the box.
		return maxWidth + 2;
	}

	public final void activate() {
		// A single item is chosen at once without opening the list.
		if (this.items.length == 1) {
			this.selectedIndex = 0;
			handleKey(7);
		} else {
			this.scrolling = true;
		}
	}

	public static int getRowHeight() {
		return font.getHeight() + 1;
	}

	public final void pointerEvent(int type, int x, int y, int alignment) {
		final int menuRight = Component.display.width - 2;
		final int menuY = Component.display.height - getRowHeight() + 1;

		if (type == 2) {
			// Drag
			if (this.dragState == 1) {
				final int maxHeight = getContentHeight();
				final int diff = y - this.dragStartY;
				int roll = diff * maxHeight / this.visibleHeight;
				if (roll != 0) {
					this.scrollOffset += roll;
					this.dragStartY = y;

					if (this.scrollOffset < 0) {
						this.scrollOffset = 0;
					}

					if (this.scrollOffset > (maxHeight - this.visibleHeight)) {
						this.scrollOffset = maxHeight - this.visibleHeight;
					}
				}
			}
			return;
		}
		// The release ending a knob drag or bar press is consumed here and never chooses an item.
		if ((this.dragState == 1) || (this.dragState == 2)) {
			this.dragState = 0;
			return;
		}

		final int contentHeight = getContentHeight();
		int height = this.visibleHeight;
		boolean needBar = true;

		if (contentHeight < height) {
			height = contentHeight + 1;
			needBar = false;
		}

		final int boxWidth = getItemWidth() + 4;
		int sx;
		if (alignment == 1) {
			sx = 1;
		} else if (needBar) {
			// One pixel left of paint's box x, matching its border.
			sx = menuRight - boxWidth - 6 - 1;
		} else {
			sx = menuRight - boxWidth - 1;
		}

		final int menuBottom = menuY - height - 3;
		final int boxBackgroundY = menuBottom + 1;
		int selected = -1;

		if (needBar) {
			if ((x >= (sx + boxWidth))
					&& (x <= (sx + boxWidth + 6))
					&& (y >= (boxBackgroundY + 1))
					&& (y <= (boxBackgroundY + 1 + height - 2))) {
				height--;

				if (height < contentHeight) {
					// Knob size is proportional to the viewport, at least 6 pixels: height 99,
					// content 198 and offset 50 give a 49-pixel knob starting 25 pixels down.
					int knobHeight = (height * height) / contentHeight;

					if (knobHeight < 6) {
						knobHeight = 6;
					}

					int knobTop = ((height - knobHeight) * (this.scrollOffset))
							/ (contentHeight - height);

					if (((knobTop + knobHeight) + 1) > height) {
						knobTop = height - knobHeight - 1;
					}

					knobTop += boxBackgroundY;

					// A press outside the knob pages four fifths of the box height toward it,
					// clamped to the scroll range.
					if ((y < knobTop) || (y > (knobTop + knobHeight))) {
						if (y < knobTop) {
							this.scrollOffset -= (4 * height) / 5;
						} else {
							this.scrollOffset += (4 * height) / 5;
						}

						if (this.scrollOffset < 0) {
							this.scrollOffset = 0;
						}

						if (this.scrollOffset > (contentHeight - this.visibleHeight)) {
							this.scrollOffset = contentHeight - this.visibleHeight;
						}

						this.dragState = 2;

						return;
					}

					// A press on the knob starts a drag measured from this y.
					this.dragState = 1;
					this.dragStartY = y;
				} else {
					this.dragState = 2;
				}

				return;
			}
		}

		final int sItemWidth = boxWidth - 1;
		int itemTopY = boxBackgroundY;
		int itemY = itemTopY - this.scrollOffset;

		for (int i = 0; i < this.items.length; i++) {
			final Container item = this.items[i];
			final int itemHeight = item.getHeight();

			// Only process in bound entities
			if (((itemY <= itemTopY) && ((itemY + itemHeight) <= itemTopY))) {
			} else if ((y >= itemY) && (y <= (itemY + itemHeight))) {
				// Uses paint's row layout; the x range spans the box width minus one.
				if ((x >= sx) && (x <= (sx + sItemWidth))) {
					selected = i;
					break;
				}
			}

			itemY += itemHeight;

			if (itemY > (itemTopY + height)) {
				break;
			}
		}

		if (type == 1) {
			// Press: select the item under the pointer, or close the menu
			// when no item was hit
			this.dragState = 3;
			// A press selects the hit item and scrolls it fully into view; a press on no item
			// closes the list.
			if (selected >= 0) {
				this.selectedIndex = selected;
				this.scrollToSelected();
			} else {
				handleKey(1);
			}
		} else {
			this.dragState = 0;

			// Any other type acts as a release and chooses the item only when released over the
			// selected one, so press and release on one item picks it.
			if (this.selectedIndex == selected) {
				handleKey(7);
			}
		}
	}
}
