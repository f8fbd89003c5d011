/*
 * Lays out table cells into column widths and padded rows. Callers call startRow before each row's
 * addCell calls, then layoutTable, which closes the last row, finds minimum and maximum widths per
 * column, sets widths from fixed percentages and minimums, then repeatedly moves width from the
 * lowest column to the tallest until their summed heights are close. Finally each cell is padded
 * to its row's height and added to the container, with null separators before and between rows.
 * Rows stay stored after layout.
 */
package unnamed;

import java.util.Vector;

public final class TableLayout {

  /**
   * Completed rows, each a Vector of Cell; the open row joins only at the next startRow or
   * layoutTable.
   */
  private final Vector rows;
  private final int columnCount;
  private final Theme layoutContext;
  /**
   * Percent of the available width per column when above zero; only negative entries are treated
   * as flexible when leftover width is shared out, while zero still starts from the column
   * minimum.
   */
  private final int[] fixedWidths;
  private final int totalWidth;
  private final int cellPadding;
  private Vector currentRow = null;

  public TableLayout(Theme l, int width,
                     int columns, int rowCount,
                     int[] widths,
                     int cellPadding
                    ) {
    totalWidth = width;
    layoutContext = l;
    this.cellPadding = cellPadding;
    columnCount = columns;
    rows = new Vector(rowCount);
    fixedWidths = widths;
  }

  public final void startRow() {
    if (currentRow != null)
      rows.addElement(currentRow);
    currentRow = new Vector();
  }

  public final void addCell(Object[] items,
                            int span,
                            int align) {
    // Cells added before any startRow, and null item arrays, are dropped.
    if (currentRow == null)
      return;
    if (items == null)
      return;

    Cell cell = new Cell(items, span, align);
    currentRow.addElement(cell);
  }

  public final void layoutTable(Container container) {
    if (currentRow != null) {
      rows.addElement(currentRow);
      currentRow = null;
    }

    int rowCount = rows.size(),
        i, j, k,
        column = 0,
        cellCount;

    // obtain the min and max size of each column
    int[] minColumns = new int[columnCount];
    int[] maxColumns = new int[columnCount];

    // Reserves two units on each side of every column: width 200 with 4 columns leaves 184.
    int totalBorderWidth = 2 * columnCount * 2,
        availableWidth = totalWidth - totalBorderWidth;

    for (i = 0; i < columnCount; ++i) {
      // -1 marks a column no single-span cell has sized yet, so spanning cells can tell empty
      // columns apart.
      minColumns[i] = -1;
      maxColumns[i] = -1;
    }

    for (i = 0; i < rowCount; ++i) {
      Vector row = (Vector) rows.elementAt(i);
      cellCount = row.size();
      column = 0; // maintain column index
      for (j = 0; j < cellCount; ++j) {
        Cell cell = (Cell) row.elementAt(j);
        if (cell.span == 1) {
          int minWidth = cell.getMinWidth();
          int maxWidth = cell.getMaxWidth();
          if (minColumns[column] < minWidth)
            minColumns[column] = minWidth;
          if (maxColumns[column] < maxWidth)
            maxColumns[column] = maxWidth;
        }
        // Advancing by span keeps later cells in their real column.
        column += cell.span;
      }
    }

    // distribute the widths of spanning cells over their columns
    for (i = 0; i < rowCount; ++i) {
      Vector row = (Vector) rows.elementAt(i);
      cellCount = row.size();
      column = 0; // maintain column index
      for (j = 0; j < cellCount; ++j) {
        Cell cell = (Cell) row.elementAt(j);
        if (cell.span > 1) {
          int minCombinedWidth = cell.getMinWidth();
          // The minimum uses the full combined width while the maximum is divided by span first;
          // with span 2, min 100, max 160 and one column already at 30/50, 70 and 30 remain for
          // the empty slot.
          int maxCombinedWidth = cell.getMaxWidth() / cell.span;
          int emptySlots = 0;
          for (k = column; k < column + cell.span; ++k) {
            if (minColumns[k] > 0) {
              minCombinedWidth -= minColumns[k];
              maxCombinedWidth -= maxColumns[k];
            } else {
              ++emptySlots;
            }
          }
          if (minCombinedWidth > 0) {
            // ignore negative values
            if (maxCombinedWidth < 0)
              maxCombinedWidth = 0;
            if (emptySlots > 0) {
              int minColumnWidth = minCombinedWidth / emptySlots;
              int maxColumnWidth = maxCombinedWidth / emptySlots;
              for (k = column; k < column + cell.span; ++k) {
                if (minColumns[k] < 0) {
                  minColumns[k] = minColumnWidth;
                  maxColumns[k] = maxColumnWidth;
                }
              }
            } else {
              // With no empty slot, the excess goes to the last spanned column.
              minColumns[column + cell.span - 1] += minCombinedWidth;
              maxColumns[column + cell.span - 1] += maxCombinedWidth;
            }
          } // end if
        } // end if
        column += cell.span;
      } // end for j
    } // end for i
    for (i = 0; i < columnCount; ++i) {
      if (minColumns[i] < 0) {
        // Columns no cell covers get width 1.
        minColumns[i] = 1;
        maxColumns[i] = 1;
      }
    } // end for i

    // now create an actual width for each column

    int assignedWidth = 0, inflexibleWidth = 0;
    int[] columns = new int[columnCount];
    for (i = 0; i < columnCount; ++i) {
      int fixedWidth = fixedWidths[i];
      if (fixedWidth > 0) {
        // A 50 percent column of 184 gets 92.
        columns[i] = fixedWidth * availableWidth / 100;
      } else {
        columns[i] = minColumns[i];
        inflexibleWidth += columns[i];
      }
      assignedWidth += columns[i];
    }

    if (availableWidth != assignedWidth) {
      // Flexible columns share what the fixed ones leave, each in proportion to its minimum among
      // those not yet handled, capped at its maximum; with 92 left and minimums 20 and 60, the
      // first gets 92*20/80 = 23 and the second 69*60/60 = 69.
      int remainingWidth = availableWidth - (assignedWidth - inflexibleWidth);
      int lastFlexibleWidthPos = -1;
      assignedWidth = 0;
      int columnWidth;
      for (i = 0; i < columnCount; ++i) {
        if (fixedWidths[i] < 0) {
          lastFlexibleWidthPos = i;
          columnWidth = remainingWidth * columns[i] / inflexibleWidth;
          if (columnWidth > maxColumns[i]) {
            columnWidth = maxColumns[i];
          }
          remainingWidth -= columnWidth;
          inflexibleWidth -= columns[i];
          columns[i] = columnWidth;
        }
        assignedWidth += columns[i];
      }
      // correct rounding errors
      if (lastFlexibleWidthPos < 0) {
        lastFlexibleWidthPos = columnCount - 1;
      }
      // Gives rounding and cap leftovers to the last flexible column, or the last column, so
      // widths sum exactly to availableWidth.
      columns[lastFlexibleWidthPos] += availableWidth - assignedWidth;
    }

    int row;

    int mostWastedColumn,
        minimumWastedColumn,
        cellHeight,
        lastMostWastedColumn = -1,
        lastMinimumWastedColumn = -1;
    boolean finished = false,
        // columns that cannot be equalized any further
        ignoreColumn[] = new boolean[columnCount];
    int cellHeights[] = new int[columnCount],
        cellHeightDifference, l, snap = availableWidth / 10;

    // Each pass re-measures every cell at the current widths; a spanning cell measures at its
    // combined width and adds its height to every column it covers.
    while (!finished) {
      for (l = 0; l < columnCount; ++l) {
        cellHeights[l] = 0;
      }
      for (row = 0; row < rowCount; ++row) {
        Vector items = (Vector) rows.elementAt(row);
        cellCount = items.size();
        column = 0;
        for (j = 0; j < cellCount; ++j) {
          Cell cell = (Cell) items.elementAt(j);
          // calculate the column width instead of only using the width of the current column
          // this way, spanning cells can have an even height as well
          int left = columns[column];
          for (k = 1; k < cell.span; ++k) {
            left += columns[column + k];
          }

          cellHeight = cell.measure(left, cellPadding, layoutContext);
          // Kept for row padding, so the last pass's measurement is the one used.
          cell.measuredHeight = cellHeight;
          for (k = 0; k < cell.span; ++k) {
            cellHeights[column] += cellHeight;
            ++column;
          }
        }
      }
      // pick the lowest and the highest column
      while (true) {
        // mostWastedColumn ends as the lowest summed height and minimumWastedColumn as the
        // tallest; ties keep the earlier index.
        mostWastedColumn = -1;
        minimumWastedColumn = -1;
        for (i = 0; i < columnCount; ++i) {
          if (ignoreColumn[i])
            continue;
          if (mostWastedColumn < 0) {
            mostWastedColumn = i;
            minimumWastedColumn = i;
          } else {
            if (cellHeights[mostWastedColumn] > cellHeights[i])
              mostWastedColumn = i;
            if (cellHeights[minimumWastedColumn] < cellHeights[i])
              minimumWastedColumn = i;
          }
        }
        // the same two columns would only trade width back and forth
        if ((lastMostWastedColumn == mostWastedColumn && lastMinimumWastedColumn == minimumWastedColumn)
            || (lastMinimumWastedColumn == mostWastedColumn && lastMostWastedColumn == minimumWastedColumn)) {
          ignoreColumn[mostWastedColumn] = true;
          continue;
        }
        // Stops once the tallest and lowest columns differ by at most one small-font line.
        if (cellHeights[minimumWastedColumn] - cellHeights[mostWastedColumn] <= Component.smallFont.getHeight()) {
          finished = true;
          break;
        }
        if (columns[mostWastedColumn] > minColumns[mostWastedColumn]) {
          // Moves up to snap but never below the minimum: snap 18 and a 60-wide column with
          // minimum 50 moves 10.
          cellHeightDifference = Math.min(columns[mostWastedColumn] - minColumns[mostWastedColumn], snap);
          // stretch the other column:
          columns[minimumWastedColumn] += cellHeightDifference;
          columns[mostWastedColumn] -= cellHeightDifference;
          lastMostWastedColumn = mostWastedColumn;
          lastMinimumWastedColumn = minimumWastedColumn;
          break;
        }
        // cannot shrink this column any further
        ignoreColumn[mostWastedColumn] = true;
      }
    } // end while

    container.addItem(null); // null separates the rows
    for (row = 0; row < rowCount; ++row) {
      int currentRowHeight = 0;
      Vector items = (Vector) rows.elementAt(row);
      cellCount = items.size();
      for (j = 0; j < cellCount; ++j) {
        Cell cell = (Cell) items.elementAt(j);
        // The row takes its tallest cell's height.
        if (cell.measuredHeight > currentRowHeight) {
          currentRowHeight = cell.measuredHeight;
        }
      }
      int topPadding, bottomPadding;
      for (j = 0; j < cellCount; ++j) {
        Cell cell = (Cell) items.elementAt(j);
        int align = cell.getAlign();
        Item item;
        // Align 3 pads above, 1 pads below, anything else centres: row 30 and cell 21 give 4 above
        // and 5 below.
        if (align == 3) {
          // bottom
          topPadding = (currentRowHeight - cell.measuredHeight);
          bottomPadding = 0;
          item = cell.content;
        } else if (align == 1) {
          // top
          topPadding = 0;
          bottomPadding = currentRowHeight - cell.measuredHeight;
          item = cell.content;
        } else {
          topPadding = (currentRowHeight - cell.measuredHeight) / 2;
          bottomPadding = currentRowHeight - cell.measuredHeight - topPadding;
          item = cell.content;
        }
        item.addSpacing(topPadding, bottomPadding);
        container.addItem(cell.content);
      } // end for j
      if (row < rowCount - 1) {
        container.addItem(null);
      }
    } // end for row
  } // end function layoutTable()
}
