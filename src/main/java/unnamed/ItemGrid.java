/*
 * A grid of labelled cells with a movable cursor and a separate selected cell. setItems supplies a
 * label table and a matching table of fill colours, and sets the row, column and cell sizes from
 * the first row and the widget size. paint draws each cell through drawCell. Left and right keys
 * move the cursor within a row, and onRelease and onUnload move it between rows. Moving past the
 * top or bottom row hands control back to the parent container. A confirm key copies the cursor
 * into the selection, which getSelected and selectLabel read and set.
 */
package unnamed;

public final class ItemGrid extends Widget {
    private int rows;
    private int cols;
    private int cursorCol;
    private int cursorRow;
    public int selectedCol;
    private int selectedRow;
    private int cellWidth;
    private int cellHeight;
    private String[][] labels;
    private int[][] codes;

    public ItemGrid(int x, int y, int width, int height) {
        super(x, y, width, height);
        this.labels = (String[][]) null;
        this.codes = (int[][]) null;
        this.rows = this.cols = 0;
        this.cursorCol = this.cursorRow = 0;
        this.selectedCol = this.selectedRow = 0;
        // These default sizes are replaced as soon as setItems runs.
        this.cellWidth = CanvasController.baseSize - 5;
        this.cellHeight = CanvasController.baseSize + 5;
        this.selectable = true;
    }

    /**
     * The labels must have at least one row, and the codes must be at least as large as the
     * labels, because paint indexes codes[r][c] for every label cell. Integer division truncates,
     * so with width 100 and 3 columns each cell is 33 pixels wide.
     */
    public final void setItems(String[][] labels, int[][] codes) {
        this.labels = labels;
        this.cols = this.labels[0].length;
        this.cellWidth = this.width / this.cols;
        this.rows = this.labels.length;
        this.cellHeight = this.height / this.rows;
        this.codes = codes;
    }

    public final void adjust(boolean force) {
        // Lets the parent reload before the base layout runs.
        this.parent.onLoad();
        super.adjust(force);
    }

    /**
     * A colour of -1 means the cell is not filled. The selected border and the pressed border get
     * one extra inner rectangle when CanvasController.keyUp is above 1, and another when it is
     * above 2.
     */
    private void drawCell(Painter g, int x, int y, int w, int h, boolean highlight, boolean selected, int color) {
        if (color != -1) {
            g.setColor(color);
            g.fillRect(x + 2, y + 2, w - 3, h - 3);
        }

        g.setColor(16777215);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        if (selected) {
            g.setColor(3355647);
            g.drawRect(x, y, w, h);
            if (CanvasController.keyUp > 1) {
                g.drawRect(x + 1, y + 1, w - 2, h - 2);
            }

            if (CanvasController.keyUp > 2) {
                g.drawRect(x + 2, y + 2, w - 4, h - 4);
            }
        }

        if (this.isPressed() && highlight) {
            g.setColor(0);
            g.setStroke(1);
            g.drawRect(x, y, w, h);
            if (CanvasController.keyUp > 1) {
                g.drawRect(x + 1, y + 1, w - 2, h - 2);
            }

            if (CanvasController.keyUp > 2) {
                g.drawRect(x + 2, y + 2, w - 4, h - 4);
            }

            // Puts the stroke back to 0 so later drawing is not affected by the stroke set above.
            g.setStroke(0);
        }

    }

    public final void paint(Painter g) {
        int x = 0;
        int y = 0;
        g.setColor(0);

        // Cells are drawn row by row from the top left. Only the cursor cell is highlighted, and
        // only while pressed is 1.
        for (int r = 0; r < this.rows; ++r) {
            int xPos = 0;

            for (int c = 0; c < this.cols; ++c) {
                this.drawCell(g, xPos, y, this.cellWidth - 1, this.cellHeight - 1, this.pressed == 1
                        && r == this.cursorRow && c == this.cursorCol, r == this.selectedRow
                        && c == this.selectedCol, this.codes[r][c]);
                xPos += this.cellWidth;
            }

            g.setColor(0);
            y += this.cellHeight;
        }

    }

    public final String getSelected() {
        return this.labels[this.selectedRow][this.selectedCol];
    }

    /**
     * There is no break, so when a label appears more than once, the last match in row-major order
     * wins. With null labels or no match, the selection stays as it was.
     */
    public final void selectLabel(String target) {
        for (int r = 0; this.labels != null
                && r < this.labels.length; ++r) {
            for (int c = 0; c < this.labels[r].length; ++c) {
                if (this.labels[r][c].equals(target)) {
                    this.selectedRow = r;
                    this.selectedCol = c;
                }
            }
        }

    }

    /**
     * On the last row, the parent is unlocked and takes over the move, and this grid resets.
     */
    public final void onRelease() {
        if (this.cursorRow < this.rows - 1) {
            ++this.cursorRow;
        } else {
            ((Container) this.parent).unlock();
            ((Container) this.parent).onRelease();
            this.reset();
        }
    }

    /**
     * Mirrors onRelease: on row 0, the move passes to the parent instead.
     */
    public final void onUnload() {
        if (this.cursorRow > 0) {
            --this.cursorRow;
        } else {
            ((Container) this.parent).unlock();
            ((Container) this.parent).onUnload();
            this.reset();
        }
    }

    public final void onKeyPress(int gameKey, int keyCode) {
        switch (keyCode) {
            case 2:
                // Wraps around: with 3 columns, moving left from column 0 gives column 2.
                this.cursorCol = this.cursorCol > 0 ? this.cursorCol - 1 : this.cols - 1;
                break;
            case 5:
                this.cursorCol = this.cursorCol < this.cols - 1 ? this.cursorCol + 1 : 0;
                break;
            case 8:
                this.selectedCol = this.cursorCol;
                this.selectedRow = this.cursorRow;
                this.onExit();
                break;
            default:
                // Only when the key code is not 2, 5 or 8 does game key -6 confirm the cursor
                // cell, as key code 8 does.
                switch (gameKey) {
                    case -6:
                        this.selectedCol = this.cursorCol;
                        this.selectedRow = this.cursorRow;
                        this.onExit();
                    default:
                }
        }

    }
}
