/*
 * A focusable grid of coloured cells with a movable cursor and a separately committed selection.
 * LEFT and RIGHT move the cursor and wrap around. Up and down move it between rows, and at the
 * edges they hand control back to the parent container. FIRE or key code -6 copies the cursor into
 * the selection and notifies the parent. setCells must run before paint, since both arrays start
 * null.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class MenuGrid extends Control {
	private String[][] cells = null;
	private int[][] colors = null;
	private int rows = 0;
	private int cols = 0;
	private int cursorCol = 0;
	private int cursorRow = 0;
	private int selCol = 0;
	private int selRow = 0;
	/**
	 * These defaults from CanvasController.baseSize are replaced by setCells.
	 */
	private int cellWidth = CanvasController.baseSize - 5;
	private int cellHeight = CanvasController.baseSize + 5;
	/**
	 * Two rows of five labels, the same shape as colorIds.
	 */
	public static String[][] labels = new String[][] {{Messages.get(16), Messages.get(80), Messages.get(47), Messages.get(17), Messages.get(68)}, {Messages.get(59), Messages.get(72), Messages.get(113), Messages.get(18), Messages.get(48)}};
	public static int[][] colorIds;

	public MenuGrid(int x, int y, int width, int height) {
		// The grid is placed at x 5, whatever x is passed.
		super(5, y, width, height);
		this.selectable = true;
	}

	/**
	 * The column count comes from the first row, and cell sizes use integer division, so a width
	 * of 203 over 5 columns gives 40-pixel cells and 3 spare pixels. colors needs the same shape,
	 * with -1 meaning no fill.
	 */
	public final void setCells(String[][] cells, int[][] colors) {
		this.cells = cells;
		this.cols = cells[0].length;
		this.cellWidth = this.getWidth() / this.cols;
		this.rows = cells.length;
		this.cellHeight = this.getHeight() / this.rows;
		this.colors = colors;
	}

	/**
	 * The parent's onEnter runs before the focus scrolling in Control.onFocus.
	 */
	public final void onFocus(boolean resetScroll) {
		this.parent.onEnter();
		super.onFocus(resetScroll);
	}

	public final void paint(Painter painter) {
		painter.setColor(0);

		for (int row = 0; row < this.rows; ++row) {
			for (int col = 0; col < this.cols; ++col) {
				int x = col * this.cellWidth;
				int y = row * this.cellHeight;
				int w = this.cellWidth - 1;
				int h = this.cellHeight - 1;
				boolean focused = this.selected == 1 && row == this.cursorRow && col == this.cursorCol;
				boolean chosen = row == this.selRow && col == this.selCol;
				int color = this.colors[row][col];
				if (color != -1) {
					painter.setColor(color);
					painter.fillRect(x + 2, y + 2, w - 3, h - 3);
				}

				painter.setColor(16777215);
				painter.drawRect(x + 1, y + 1, w - 2, h - 2);
				// The committed cell gets one to three nested frames depending on
				// CanvasController.keyUp. The cursor cell gets the same frames in stroke style 1,
				// only while the grid is selected.
				if (chosen) {
					painter.setColor(3355647);
					painter.drawRect(x, y, w, h);
					if (CanvasController.keyUp > 1) {
						painter.drawRect(x + 1, y + 1, w - 2, h - 2);
					}

					if (CanvasController.keyUp > 2) {
						painter.drawRect(x + 2, y + 2, w - 4, h - 4);
					}
				}

				if (this.isSelected() && focused) {
					painter.setColor(0);
					painter.setStrokeStyle(1);
					painter.drawRect(x, y, w, h);
					if (CanvasController.keyUp > 1) {
						painter.drawRect(x + 1, y + 1, w - 2, h - 2);
					}

					if (CanvasController.keyUp > 2) {
						painter.drawRect(x + 2, y + 2, w - 4, h - 4);
					}

					painter.setStrokeStyle(0);
				}
			}

			painter.setColor(0);
		}

	}

	public final int getSelCol() {
		return this.selCol;
	}

	public final String getSelectedLabel() {
		return this.cells[this.selRow][this.selCol];
	}

	/**
	 * With duplicate labels the last match wins; if nothing matches, the selection is unchanged.
	 */
	public final void selectByLabel(String label) {
		if (this.cells != null) {
			for (int row = 0; row < this.cells.length; ++row) {
				for (int col = 0; col < this.cells[row].length; ++col) {
					if (this.cells[row][col].equals(label)) {
						this.selRow = row;
						this.selCol = col;
					}
				}
			}

		}
	}

	/**
	 * At the last row the parent resumes key handling and moves its own focus down, and the grid
	 * deselects itself so the cursor frame is no longer drawn.
	 */
	public final void moveDown() {
		if (this.cursorRow < this.rows - 1) {
			++this.cursorRow;
		} else {
			Control container;
			(container = this.parent).resume();
			container.moveDown();
			this.deselect();
		}

	}

	/**
	 * Same as moveDown, but for the first row, moving the parent's focus up.
	 */
	public final void moveUp() {
		if (this.cursorRow > 0) {
			--this.cursorRow;
		} else {
			Control container;
			(container = this.parent).resume();
			container.moveUp();
			this.deselect();
		}

	}

	public final void onKey(int keyCode, int gameAction) {
		switch (gameAction) {
			case Canvas.LEFT:
				if (this.cursorCol > 0) {
					--this.cursorCol;
				} else {
					this.cursorCol = this.cols - 1;
				}

				return;
			case Canvas.RIGHT:
				if (this.cursorCol < this.cols - 1) {
					++this.cursorCol;
				} else {
					this.cursorCol = 0;
				}

				return;
			case Canvas.FIRE:
				this.selCol = this.cursorCol;
				this.selRow = this.cursorRow;
				this.notifyParent();
				return;
			default:
				switch (keyCode) {
					case -6:
						this.selCol = this.cursorCol;
						this.selRow = this.cursorRow;
						this.notifyParent();
						return;
					default:
				}
		}
	}

	static {
		colorIds = new int[][] {{Painter.colorPalette[0], Painter.colorPalette[1], Painter.colorPalette[2], Painter.colorPalette[3], Painter.colorPalette[4]}, {Painter.colorPalette[5], Painter.colorPalette[6], Painter.colorPalette[7], Painter.colorPalette[8], Painter.colorPalette[9]}};
	}
}
