/*
 * An on-screen key grid widget that lays out string labels, or regions of one image strip, in
 * equal cells. It moves a wrapping cursor over the cells and passes the chosen label to a
 * TextListener. setImage switches to image mode and must come before setCells, which sizes cells
 * from the mode and the labels. fitToCells then sizes the widget to the grid, and paint draws the
 * grid with the cursor cell highlighted while pressed is 1.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class KeyPad extends Widget
{
    /**
     * Indexed as [row][column]; every row is taken to be as long as row 0.
     */
    private String[][]  cells   = null;             //сетка ячеек
    private int         columns = 0;
    private int         rows = 0;

    private int         cursorCol = 0;
    private int         cursorRow = 0;
    private int         cellWidth  = CanvasController.baseSize - 5;
    private int         cellHeight = BaseScreen.largeFont.getHeight() + 4;

    public  TextListener  listener = null;

    /**
     * Set to 0 for text labels or 1 for image regions; paint and setCells branch on it.
     */
    private int         displayMode = 0;

    //для Smiles-KeyPad
    private Image       image = null;       //образ клавиатуры
    /**
     * Size of one source region in the image strip, separate from the on-screen cell size used for
     * centring.
     */
    private int         imageCellWidth = 18;
    private int         imageCellHeight = 18;


    public KeyPad(int width, int height, int cfs, int cfs2)
    {
        super(width, height, cfs, cfs2);
        selectable = true;
        // Highlighting in paint happens only while pressed is 1.
        pressed = 0;
    }


    public void setImage(Image image, int cw, int ch)
    {
        displayMode = 1;
        this.imageCellHeight = ch;
        this.imageCellWidth = cw;
        this.image = image;
    }


    public void setCells(String[][] cells)
    {
        this.cells = cells;
        rows = cells.length;
        // An empty outer array throws here, since row 0 gives the column count.
        columns = cells[0].length;
        TextFont f = BaseScreen.largeFont;
        int mw = 0;
        int w;
        for (int row = 0; row < rows; row++)
        {
            for (int column = 0; column < columns; column++)
            {
                w = f.textWidth(cells[row][column]);
                if (w > mw) mw = w;
            }
        }
        // Text cells fit the widest label plus 4 pixels, e.g. a widest label of 20 gives 24.
        if (displayMode == 0) cellWidth = mw + 4;
        else
        {
            cellWidth = Smileys.spriteIndex + 8;
            cellHeight = Smileys.spriteBase + 8;
        }
    }

    public void fitToCells()
    {
        // The extra pixel keeps the closing border line inside the widget, e.g. 3 columns of 24
        // give width 73 for a border ending at x 72.
        setWidth(cellWidth * columns + 1);       //для frame с границами
        setHeight(cellHeight * rows + 1);
    }


    public void paint(Painter g)
    {
        int mx = 0;
        int my = 0;
        int y;
        int x;
        try
        {
            g.setColor(0x000000);
            // The frame is drawn before the null check, so a pad without cells still shows its
            // outline.
            g.drawRect(0, 0, columns * cellWidth, rows * cellHeight);         //standard border
            g.setTextFont(BaseScreen.largeFont);
            if (cells == null)
            {
                return;
            }
            for (int column = 0; column < columns; column++)
            {
                for (int row = 0; row < rows; row++)
                { //cells grid draw
                    g.setColor(0x000000);
                    g.drawLine(0, row * cellHeight, columns * cellWidth, row * cellHeight);
                    if (pressed == 1 && column == cursorCol && row == cursorRow)
                    {  //high light
                        // Fills in the current black, then switches to white so the label on top
                        // contrasts.
                        g.fillRect(column * cellWidth + 2, row * cellHeight + 2, cellWidth - 3, cellHeight - 3);
                        g.setColor(0xFFFFFF);
                    }
                    if (displayMode == 0)
                    {
                        // Centres the label, e.g. cell 24 and text 10 leave a 7 pixel left margin.
                        x = column * cellWidth + mx + (cellWidth - g.getTextFont().textWidth(cells[row][column])) / 2;
                        y = row * cellHeight + my + (cellHeight - g.getTextFont().getHeight()) / 2 + 1;
                        g.drawStringRaw(cells[row][column], x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    int offset;
                    // Cells are numbered row by row into the horizontal strip, e.g. 5 columns at
                    // row 1 column 2 give offset 7, source x 126 at width 18; cells past the
                    // strip's end stay empty.
                    if (displayMode == 1 && ((offset = row * columns + column) * imageCellWidth < image.getWidth()))
                    {
                        g.drawImageRegion(image, offset * imageCellWidth, 0,
                            imageCellWidth, imageCellHeight, Sprite.TRANS_NONE,
                            column * cellWidth + (cellWidth - imageCellWidth) / 2,
                            row * cellHeight + (cellHeight - imageCellHeight) / 2 + my,
                            Graphics.TOP | Graphics.LEFT);
                    }
                }
		g.setColor(0x000000);
                g.drawLine(column * cellWidth, 0, column * cellWidth, rows * cellHeight);  //column lines
            }
        }
        catch (Exception e){}  //при всяких вытрюхиваниях IndexOutOfBounds заглушка
    }


    public void onRelease()
    {
        // Moves the cursor down one row, wrapping from the last row to row 0.
        cursorRow = (cursorRow < rows-1) ? cursorRow+1 : 0;
    }
    

    public void onUnload()
    {
        // Moves up one row; from row 0 it goes to rows, then the decrement lands on the last row.
        cursorRow = (cursorRow > 0) ? cursorRow : rows;
        cursorRow -= 1;
    }

	public void adjust(boolean parentCalls)
	{
            parent.onLoad();
            super.adjust(parentCalls);
	}
    

	public void onKeyPress(int k, int c)
	{
            switch (c)
            {
            case Canvas.LEFT:
                // From column 0 it goes to columns and the decrement wraps, e.g. 4 columns give
                // column 3.
                cursorCol = (cursorCol > 0) ? cursorCol : columns;   //горизонтальный реверс
                cursorCol -= 1;
                return;
            case Canvas.RIGHT:
                cursorCol = (cursorCol < columns-1) ? cursorCol+1 : 0;
                return;
            // FIRE sends the label but leaves the parent locked, unlike key code -6 below.
            case Canvas.FIRE:
                if (listener != null && cells != null) listener.onInput(cells[cursorRow][cursorCol]);
                return;
            }
            switch (k)
            {
		case -6:
                    if (listener != null && cells != null)
                    {
                        listener.onInput(cells[cursorRow][cursorCol]);
                        ((Container) parent).unlock();
                    }
		break;
            }
	}
}
