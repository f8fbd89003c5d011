/*
 * Shows a grid of cells, each either a centred string label or a slice of one horizontal image
 * strip, with one cell selectable. setCells stores the labels and sizes the cells, layoutCells
 * turns that into the control's size, and paint draws lines, the highlight and the contents.
 * moveUp and moveDown step the row, and LEFT and RIGHT step the column, all wrapping at the edges.
 * FIRE or key -6 passes the selected label to the handler.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GridView extends Control
{
	private String[][] cells;
	private int cellHeight;
	private int cells_x;
	private int cells_y;
	private int selectedColumn;
	private int selectedRow;
	private int cellWidth;
	private TextListener handler;
	private int imageMode;
	private Image image;
	private int imageWidth;
	private int imageHeight;
	
	public GridView(int start_x, int start_y, int width, int height) 
	{
		super(start_x, start_y, width, height);
		handler = null;
		image = null;
        cells = null;
		cells_x = 0;
        cells_y = 0;
        selectedRow = 0;
        selectedColumn = 0;
        // These defaults stand until setCells runs. In text mode setCells replaces only the width,
        // so the height stays the font height plus 4.
        cellWidth = CanvasController.baseSize - 5;
        cellHeight = DialogScreen.titleStyle.getHeight() + 4;
        imageMode = 0; //NO_IMAGE
        imageWidth = 18;
        imageHeight = 18;
        selectable = true;
        selected = 0;
	}
	public final void setHandler(TextListener l) 
	{
		handler = l;
	}

	/**
	 * Must come before setCells, because setCells checks imageMode to choose cell size. w and h
	 * only set the slice size, while cell size comes from Smileys.
	 */
	public final void setImage(Image img, int w, int h) 
	{
		imageMode = 1; //IMG_ONLY
		imageHeight = h;
		imageWidth = w;
		image = img;
	}

	/**
	 * data needs at least one row, and every row is read up to the length of row 0. Text cells are
	 * the widest label plus 4, so a widest label of 30 gives cells 34 wide.
	 */
	public final void setCells(String[][] data) 
	{
		cells = data;
		
		cells_y = data.length;
		cells_x = data[0].length;
		TextFont fnt = DialogScreen.titleStyle;
		int maxw = 0;
		int res;
		for (int row = 0; row < cells_y; ++row) 
		{
			for (int col = 0; col < cells_x; ++col) 
			{
				res = fnt.getWidth(data[row][col]);
				if (res > maxw) 
				{
					maxw = res;
				}
			}
		}
		if (imageMode == 1) 
		{
			cellWidth = Smileys.imageSize + 8;
			cellHeight = Smileys.imageHeight + 8;
		} 
		else 
		{
			cellWidth = maxw + 4;
		}
	}

	public final void layoutCells() 
	{
		// The extra pixel lets the closing right and bottom grid lines fit inside the control.
		setWidth(cellWidth * cells_x + 1);
		setHeight(cellHeight * cells_y + 1);
	}

	/**
	 * Any exception while drawing, such as a missing image in image mode, is swallowed, and the
	 * rest of the grid is left undrawn.
	 */
	public final void paint(Painter g) 
	{
		TextFont fnt;
		int sx = 0;
		int sy = 0;
		int sw = 0;
		try
		{
			g.setColor(0);
			g.drawRect(0, 0, cells_x * cellWidth, cells_y * cellHeight);
			g.setFont(DialogScreen.titleStyle);
			if (cells != null) 
			{
				for (int col = 0; col < cells_x; ++col) 
				{
					for (int row = 0; row < cells_y; ++row) 
					{
						g.setColor(0);
						g.drawLine(0, row * cellHeight, cells_x * cellWidth, row * cellHeight);
						// The selected cell is filled in the current black, and its label is then
						// drawn in white.
						if (selected == 1 && col == selectedColumn && row == selectedRow) 
						{
							g.fillRect(col * cellWidth + 2, row * cellHeight + 2, cellWidth - 3, cellHeight - 3);
							g.setColor(16777215);
						}
						if (imageMode == 0) //NO_IMAGE
						{
							fnt = g.getFont();
							sw = fnt.getWidth(cells[row][col]);
							sx = col * cellWidth + (cellWidth - sw) / 2;
							sy = row * cellHeight + (cellHeight - g.getFont().getHeight()) / 2 + 1;
							g.drawString(cells[row][col], sx, sy, 20);
						}
						if (imageMode == 1) //IMG_ONLY
						{
							sx = col * cellWidth + (cellWidth - imageWidth) / 2;
							sy = row * cellHeight + (cellHeight - imageHeight) / 2;
							// Image slices are taken in row-major order. With 3 columns, row 1
							// column 2 is slice 5, which starts at x 90 for 18-pixel slices.
							// Slices past the image's width are skipped.
							int xindex = cells_x * row + col;
							int servx = xindex * imageWidth;
							if (servx < image.getWidth()) 
							{
								g.drawImageRegion(image, xindex * imageWidth, 0, imageWidth, imageHeight, 0, sx, sy, 20);
							}
						}
					}
					g.setColor(0);
					g.drawLine(col * cellWidth, 0, col * cellWidth, cells_y * cellHeight);
				}
			}
		} 
		catch (Exception ignored) {}
	}

	public final void moveDown() 
	{
		// Moving down from the last row wraps to row 0.
		if (selectedRow < cells_y - 1) 
		{
			++selectedRow;
		} 
		else 
		{
			selectedRow = 0;
		}
	}

	public final void moveUp() 
	{
		if (selectedRow > 0) 
		{
			--selectedRow;
		} 
		else 
		{
			selectedRow = cells_y - 1;
		}
	}

	public final void onFocus(boolean small) 
	{
		// The parent's onEnter runs before the base focus handling.
		parent.onEnter();
		super.onFocus(small);
	}

	public final void onKey(int key, int code) 
	{
		switch (code) 
		{
		// LEFT and RIGHT step the column with wrap-around; FIRE reports the
		// selected label.
		case Canvas.LEFT: 
			if (selectedColumn > 0) 
			{
				--selectedColumn;
			} 
			else 
			{
				selectedColumn = cells_x - 1;
			}
			return;
		case Canvas.RIGHT:
			if (selectedColumn < cells_x - 1) 
			{
				++selectedColumn;
			} 
			else 
			{
				selectedColumn = 0;
			}
			return;
		case Canvas.FIRE: 
			if (handler != null && cells != null) 
			{
				handler.onInput(cells[selectedRow][selectedColumn]);
			}
			return;
		}
		// Key -6 is only checked when code matched none of the cases above. It reports the label,
		// then resumes the parent Container2.
		switch (key) 
		{
		case -6: 
			if (handler != null && cells != null) 
			{
				handler.onInput(cells[selectedRow][selectedColumn]);
				((Container2) parent).resume();
			}
			break;
		}
	}

}
