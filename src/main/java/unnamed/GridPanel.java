/*
 * Shows a grid of text or image cells with a selection cursor that the arrow keys move around.
 * setCells takes the grid shape from the array and sizes every cell the same: to the widest text,
 * or to a fixed smiley size when setImage was called first. updateSize then sizes the control to
 * fit the grid. paint draws the frame, the grid lines, the cursor highlight and each cell's text
 * or image slice. FIRE or soft key -6 passes the selected cell's text to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GridPanel extends Control {

    private String[][] cells = null;
    private int columns = 0;
    private int rows = 0;
    private int selectedColumn = 0;
    private int selectedRow = 0;
    /**
     * Default cell size, used until setCells replaces the width or both dimensions.
     */
    private int cellWidth = CanvasController.baseSize - 5;
    private int cellHeight = BaseScreen.defaultStyle.getHeight() + 4;
    public TextListener listener = null;
    /**
     * Set to 1 by setImage. setCells reads it, so setImage has to be called before setCells for
     * image sizing to apply.
     */
    private int hasImages = 0;
    private Image image = null;
    /**
     * Width and height of one icon slice in the image strip.
     */
    private int imageWidth = 18;
    private int imageHeight = 18;

    public GridPanel(int tempx, int tempy, int tempwidth, int tempheight) {
        super(tempx, tempy, tempwidth, tempheight);
        selectable = true;
        selected = 0;
    }



    public final void setImage(Image tempimage, int tempw, int temph) {
        hasImages = 1;
        imageHeight = temph;
        imageWidth = tempw;
        image = tempimage;
    }

    public final void setCells(String[][] tempcells) {
        cells = tempcells;



        // Calculate cell widths
        rows = cells.length;
        // The column count comes from the first row, so every row is read as that long; an empty
        // cells array makes this line throw.
        columns = cells[0].length;

        TextFont f = BaseScreen.defaultStyle;
        int w = 0;

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                int cw;

                cw = f.getWidth(cells[y][x]);

                if (cw > w) {
                    w = cw;
                }
            }
        }

        //if it has an image
        if (hasImages == 1) {
            // In image mode the measured text width is not used, and the cell size comes from
            // Smileys dimensions rather than the slice size.
            cellWidth = Smileys.imageSize + 8;
            cellHeight = Smileys.imageHeight + 8;
        } else {
            // text only: fit the widest cell text
            cellWidth = w + 4;
        }


    }

    public final void updateSize() {
        // The extra pixel keeps the right and bottom frame lines inside the control; 3 columns of
        // 24 give a width of 73.
        setWidth(cellWidth * columns + 1);
        setHeight(cellHeight * rows + 1);
    }

    public final void paint(Painter g) {

        int h, xt, yt;
        //Top
        int lefttop = 0;
        int righttop = 0;
        //Height
        int leftheight = 0;
        // Any exception while painting is caught, which ends this paint call early without an
        // error.
        try {
            /*
             * / Draw layout frame
             */
            //Color black
            g.setColor(0);
            h = cellHeight * rows;
            g.drawRect(0, 0, cellWidth * columns, h);
            /*
             * / Print the layout contents
             */
            g.setFont(BaseScreen.defaultStyle);


            if (cells != null) {
                for (xt = 0; xt < columns; xt++) {
                    for (yt = 0; yt < rows; yt++) {

                        // horizontal grid line
                        g.setColor(0);
                        //Draw a line
                        g.drawLine(0, yt * cellHeight, columns * cellWidth, yt * cellHeight);

                        // Draw selection cursor (indicates focus)
                        if (selected == 1
                                && xt == selectedColumn && yt == selectedRow) {
                            // The highlight is filled in black, 2 pixels inside the cell, and the
                            // color then switches to white so the cell's text draws light on dark.
                            // The next horizontal grid line sets black again.
                            g.fillRect(xt * cellWidth + 2, yt * cellHeight + 2, cellWidth - 3, cellHeight - 3);
                            g.setColor(16777215);
                        }
                        // Draw cell text centered
                        if (hasImages == 0) {
                            // Text is centered in the cell. For example, with cellWidth 24 and a
                            // text width of 10, the text starts 7 pixels into the cell.
                            g.drawString(cells[yt][xt], xt * cellWidth + 0+ (cellWidth - g.getFont().getWidth(cells[yt][xt] )) / 2,
                                yt * cellHeight + 0+ (cellHeight - g.getFont().getHeight()) / 2 + 1, 20);

                        }

                        // Draw the cell's icon from the image strip
                        if ((hasImages == 1) && ((xt + yt * columns) * imageWidth < image.getWidth())) {
                            g.drawImageRegion(image,
                                    (xt + yt * columns) * imageWidth, 0,
                                    imageWidth, imageHeight, 0,
                                    xt * cellWidth + (cellWidth - imageWidth) / 2,
                                    yt * cellHeight + (cellHeight - imageHeight) / 2 + 0,
                                    20);
                        }
                    }
                    //Color black
                    g.setColor(0);
                    // vertical grid line
                    g.drawLine(xt * cellWidth, 0, xt * cellWidth, rows * cellHeight);
                    
                }
            }
        } catch (Exception e) {
        }
    }

    public final void nextRow() {
        // Both row moves wrap: down from the last row goes to row 0, and up from row 0 goes to the
        // last row.
        selectedRow = selectedRow < rows - 1 ? selectedRow + 1 : 0;
    }

    public final void previousRow() {
        selectedRow = selectedRow > 0 ? selectedRow - 1 : rows - 1;
    }

    public final void onFocus(boolean tempfocus) {
        // The parent is told before the base focus handling runs.
        parent.onEnter();
        super.onFocus(tempfocus);
    }

    public final void onKey(int tempcode, int tempaction) {

        switch (tempaction) {
            case Canvas.LEFT:
                //column
                selectedColumn = selectedColumn > 0 ? selectedColumn - 1 : columns - 1;

                return;
            case Canvas.RIGHT:
                //column
                selectedColumn = selectedColumn < columns - 1 ? selectedColumn + 1 : 0;
                return;
            case Canvas.FIRE:
                // Nothing is sent when there is no listener or no cells have been set.
                if ((listener != null) && (cells != null)) {
                    listener.onInput(cells[selectedRow][selectedColumn]);
                }
                return;
            default:
                switch (tempcode) {
                    case -6:
                        // soft key
                        if ((listener != null) && (cells != null)) {
                            // The soft key also calls resume on the parent, which has to be a
                            // Panel or the cast fails.
                            listener.onInput(cells[selectedRow][selectedColumn]);
                            ((Panel) parent).resume();
                        }
                        break;
                    default:
                        break;
                }
        }
    }
}
