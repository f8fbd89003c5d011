/*
 * Shows a rectangular table of strings as a grid of equal cells and reports the chosen cell's
 * string to a listener. Each cell is drawn either as a centred text label or as a slice of a
 * horizontal icon sheet. setIcons must run before setCells, because setCells sizes the cells from
 * the icon flag, and layoutCells then sizes the widget from that result. paint draws the grid
 * lines, the cursor highlight and each cell's content, while handleKey, moveUp and moveDown move
 * the cursor with wrap-around.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 2D grid picker of text or icon cells. Arrow keys move the cursor;
 * the fire key passes the selected cell to the listener.
 */
public final class ContactGrid extends Widget {

    /**
     * Indexed [row][column]. While it is null, paint draws only the outer frame and the selection
     * keys do nothing.
     */
    private String[][] cells = (String[][]) null;

    private int columns = 0;
    private int rows = 0;

    private int selectedColumn = 0;
    private int selectedRow = 0;

    private int cellWidth = ChatScreen3.lineHeight - 5;
    private int cellHeight = DialogScreen.messageFont.getHeight() + 4;

    public CellListener listener = null;

    /**
     * Set to 1 by setIcons and 0 otherwise; it switches both cell sizing and painting between
     * icons and text.
     */
    private int hasIcons = 0;
    private Image icons = null;
    private int iconWidth = 18;
    private int iconHeight = 18;

    public ContactGrid(int x, int y, int w, int h) {
        super(x, y, w, h);
        focusable = true;
        focusState = 0;
    }

    public final void setIcons(Image sheet, int iconW, int iconH) {
        hasIcons = 1;
        iconHeight = iconH;
        iconWidth = iconW;
        icons = sheet;
    }

    /**
     * The grid needs at least one row, because the column count comes from the first row, and
     * every row should have that length.
     */
    public final void setCells(String[][] grid) {
        cells = grid;
        rows = grid.length;
        columns = grid[0].length;

        TextFont font = DialogScreen.messageFont;
        int maxLabelWidth = 0;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                int labelW = font.getTextWidth(grid[r][c]);
                if (labelW > maxLabelWidth) {
                    maxLabelWidth = labelW;
                }
            }
        }

        // Icon cells take their size from CellMetrics plus 8 px, not from the size given to
        // setIcons. Text cells are the widest label plus 4 px, so a widest label of 40 px gives
        // 44; their height stays at font height plus 4.
        if (hasIcons == 1) {
            cellWidth = CellMetrics.width + 8;
            cellHeight = CellMetrics.height + 8;
        } else {
            cellWidth = maxLabelWidth + 4;
        }
    }

    public final void layoutCells() {
        // The extra pixel leaves room for the right and bottom border lines, so 3 columns of 44 px
        // give 133.
        setWidth(cellWidth * columns + 1);
        setHeight(cellHeight * rows + 1);
    }

    public final void paint(BitmapGraphics g) {
        try {
            g.setColor(0);
            g.drawRectangle(0, 0, columns * cellWidth, rows * cellHeight);
            g.applyTextStyle(DialogScreen.messageFont);
            if (cells != null) {
                for (int c = 0; c < columns; c++) {
                    for (int r = 0; r < rows; r++) {
                        g.setColor(0);
                        g.drawLine(0, r * cellHeight, columns * cellWidth, r * cellHeight);

                        // The cursor cell is filled black, inset 2 px, only while focusState is 1.
                        // The colour then turns white so the label shows on the fill.
                        if (focusState == 1 && c == selectedColumn && r == selectedRow) {
                            g.fillRectangle(c * cellWidth + 2, r * cellHeight + 2,
                                            cellWidth - 3, cellHeight - 3);
                            g.setColor(0xFFFFFF);
                        }
                        if (hasIcons == 0) {
                            // Anchor 20 is TOP|LEFT, so the x and y offsets centre the label
                            // inside its cell.
                            g.drawPlainString(cells[r][c],
                                    0 + c * cellWidth + (cellWidth - g.getTextStyle().getTextWidth(cells[r][c])) / 2,
                                    0 + r * cellHeight + (cellHeight - g.getTextStyle().getHeight()) / 2 + 1,
                                    20);
                        }
                        int cellIndex;
                        // Icons are taken row by row from a one-row sheet. With 4 columns, row 1
                        // column 2 is index 6, read from x = 6*iconWidth; a cell whose slice would
                        // start past the sheet width gets no icon.
                        if (hasIcons == 1 && (cellIndex = columns * r + c) * iconWidth < icons.getWidth()) {
                            g.drawRegion(icons,
                                    cellIndex * iconWidth, 0,
                                    iconWidth, iconHeight,
                                    0,
                                    0 + c * cellWidth + (cellWidth - iconWidth) / 2,
                                    0 + r * cellHeight + (cellHeight - iconHeight) / 2,
                                    20);
                        }
                    }
                    g.setColor(0);
                    // Draws each column's left edge; the outer rectangle supplies the right and
                    // bottom edges.
                    g.drawLine(c * cellWidth, 0, c * cellWidth, rows * cellHeight);
                }
            }
        } catch (Exception e) {
        }
    }

    public final void moveDown() {
        if (selectedRow < rows - 1) {
            selectedRow++;
        } else {
            selectedRow = 0;
        }
    }

    public final void moveUp() {
        if (selectedRow > 0) {
            selectedRow--;
        } else {
            selectedRow = rows - 1;
        }
    }

    public final void dispose() {
        owner.hideDialog();
        super.dispose();
    }

    /**
     * Game actions 2, 5 and 8 are LEFT, RIGHT and FIRE, and each returns early; only other actions
     * reach the key-code check.
     */
    public final void handleKey(int code, int gameAction) {
        switch (gameAction) {
            case 2:
                if (selectedColumn > 0) {
                    selectedColumn--;
                } else {
                    selectedColumn = columns - 1;
                }
                return;
            case 5:
                if (selectedColumn < columns - 1) {
                    selectedColumn++;
                } else {
                    selectedColumn = 0;
                }
                return;
            case 8:
                if (listener != null && cells != null) {
                    listener.onCellSelected(cells[selectedRow][selectedColumn]);
                }
                return;
        }

        switch (code) {
            // Key code -6 also selects and then resumes the owner, which must be a ScrollList2
            // here or the cast throws.
            case -6:
                if (listener != null && cells != null) {
                    listener.onCellSelected(cells[selectedRow][selectedColumn]);
                    ((ScrollList2) owner).resume();
                }
                break;
        }
    }
}
