/*
 * Draws a grid of colored cells from a label table and tracks two positions: a moving selection
 * (selRow/selCol) and a committed focus (focusRow/focusCol). Column keys wrap the selection, while
 * row moves past an edge hand control back to the parent, which must be a ScrollList2. Confirming
 * copies the selection into focus and calls activateSelection. setGrid must run before paint,
 * which reads colors and the derived cell sizes.
 */
package unnamed;

public final class GridMenu extends Widget {

	private String[][] labels = (String[][])null;
	private int[][] colors = (int[][])null;
	private int rows = 0;
	private int cols = 0;
	private int selCol = 0;
	private int selRow = 0;
	private int focusCol = 0;
	private int focusRow = 0;
	private int cellWidth = ChatScreen3.lineHeight - 5;
	private int cellHeight = ChatScreen3.lineHeight + 5;

	public GridMenu(int px, int py, int w, int h) {
		super(px, py, w, h);
		selectable = true;
	}

	/**
	 * Cell size is the widget size divided by the grid size with integer division, so leftover
	 * pixels go unused; e.g. width 100 over 3 columns gives 33. Column count comes from row 0, so
	 * all rows are taken to be that long, and an empty outer array throws.
	 */
	public final void setGrid(final String[][] labels, int[][] colors) {
		this.labels = labels;
		this.cols = labels[0].length;
		cellWidth = width / this.cols;
		this.rows = labels.length;
		cellHeight = height / this.rows;
		this.colors = colors;
	}

	public final void close() {
		parent.pause();
		super.close();
	}

	/**
	 * The fill is inset 2 pixels inside a 1-pixel border, while the focus and selection outlines
	 * sit on the outer edge and are doubled when ChatScreen3.dirty is set.
	 */
	private void drawCell(BitmapGraphics g, int x, int y, int w, int h, 
			boolean selected, boolean focused, int color) {
		
		g.setColor(color);
		g.fillRectangle(x + 2, y + 2, w - 3, h - 3);
		g.setColor(16777215);
		g.drawRectangle(x + 1, y + 1, w - 2, h - 2);

		if (focused) {
			g.setColor(3355647);
			g.drawRectangle(x, y, w, h);
			if (ChatScreen3.dirty) {
				g.drawRectangle(x + 1, y + 1, w - 2, h - 2);
			}
		}
		
		if (isActive() && selected) {
			g.setColor(0);
			g.setStrokeStyle(1);
			g.drawRectangle(x, y, w, h);
			if (ChatScreen3.dirty) {
				g.drawRectangle(x + 1, y + 1, w - 2, h - 2);
			}
			g.setStrokeStyle(0);
		}
	}

	public final void paint(BitmapGraphics g) {
		int row = 0;
		int col = 0;
		int index = 0;
		g.setColor(0);
		int accessKey = 0;
		for (row = 0; row < rows; row++) {
			for (col = 0; col < cols; col++) {
				// Each cell spans one pixel less than its slot, leaving a gap between neighbors.
				drawCell(
						g, 
						col * cellWidth,
						row * cellHeight, 
						cellWidth - 1, 
						cellHeight - 1, 
						state == 1 && row == selRow && col == selCol, 
						row == focusRow && col == focusCol, 
						colors[row][col]);
			}
			g.setColor(0);
		}
	}

	public final String getSelectedLabel() {
		return labels[focusRow][focusCol];
	}

	/**
	 * Every cell is scanned without stopping, so with duplicate labels the last match wins; an
	 * unmatched name leaves focus as it was.
	 */
	public final void selectLabel(String name) {
		int accessKey = 0;
		int accessKey2 = 0;
		if (labels != null) {
			for (int i = 0; i < labels.length; i++) {
				for (int j = 0; j < labels[i].length; j++) {
					if (labels[i][j].equals(name)) { 
						focusRow = i; 
						focusCol = j; }
				}
			}
		}
	}

	/**
	 * Past the last row the parent resumes and moves its focus to the next item.
	 */
	public final void moveDown() {
		if (selRow < rows - 1) {
			selRow++;
			return;
		} else {
			((ScrollList2)parent).resume();
			((ScrollList2)parent).focusNext();
			refresh();
		}
	}

	public final void moveUp() {
		if (selRow > 0) {
			selRow--;
			return;
		} else {
			((ScrollList2)parent).resume();
			((ScrollList2)parent).focusPrevious();
			refresh();
		}
	}

	/**
	 * Actions 2 and 5 step the column with wraparound; e.g. with 4 columns, stepping up from
	 * column 3 returns to 0.
	 */
	public final void handleKey(int keyCode, int gameAction) {
		switch (gameAction) {
		case 2:
			if (selCol > 0) {
				selCol--;
				return;
			} else {
				selCol = cols - 1;
				return;
			}
		case 5:
			if (selCol < cols - 1) {
				selCol++;
				return;
			} else {
				selCol = 0;
				return;
			}
		case 8:
			focusCol = selCol;
			focusRow = selRow;
			activateSelection();
			return;
		default:
			switch (keyCode) {
			case -6:
				focusCol = selCol;
				focusRow = selRow;
				activateSelection();
				return;
			}
			break;
		}
	}

}
