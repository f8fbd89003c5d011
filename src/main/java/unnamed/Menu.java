/*
 * Keeps a popup list of labelled actions in three parallel vectors (labels, ids, checked), which
 * every mutator updates at the same index, and caches the box size from the label widths. The
 * owning DialogScreen calls paint to draw the box just above its bottom bar. It forwards keys to
 * onKey, which moves the highlight or calls back closeOverlay with onKeyAction or onPopupClosed.
 * Rows whose checked flag is false stay visible, but arrow navigation and digit shortcuts skip
 * them. DialogScreen.toastStyle must be set before a Menu is built, because the constructor reads
 * its font height.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Popup action menu. Items are added with append(String label, int id).
 */
public final class Menu {

    private Vector labels;
    private Vector ids;
    /**
     * Holds one Boolean per row, in the same order as labels; true rows draw in color 0 with a
     * glyph and can be reached by arrows and digits.
     */
    public Vector checked;
    /**
     * Mirrors labels.size() after every add or remove, and every loop bounds itself by it instead
     * of by the vectors.
     */
    public int count;
    public boolean dirty;
    /**
     * Set once in the constructor to font height plus 2 pixels; each row position and menuHeight
     * derive from it.
     */
    private int itemHeight;
    public int selectedIndex;
    private int menuWidth;
    private int menuHeight;
    /**
     * A value of 0 anchors the box to the right edge of the canvas, and any other value anchors it
     * at x = 0.
     */
    public int alignment;
    public DialogScreen owner;
    /**
     * True when no row is checked, which includes an empty list; moveSelection relies on it so its
     * loop cannot cycle forever.
     */
    private boolean allUnchecked;
    /**
     * A horizontal strip of glyphScale-wide cells, shared by all menus; row i draws cell i + 1.
     */
    public static Image checkIcon;
    /**
     * A value of -1 means no override; otherwise it is the text color of row 0 while that row is
     * unchecked.
     */
    public int firstColor;

    public Menu() {
        this.count = 0;
        this.itemHeight = 0;
        this.selectedIndex = 0;
        this.menuWidth = 0;
        this.menuHeight = 0;
        this.alignment = 0;
        this.firstColor = -1;

        this.itemHeight = DialogScreen.toastStyle.font.getHeight() + 2;
        this.labels = new Vector();
        this.ids = new Vector();
        this.checked = new Vector();
    }

    /**
     * Puts the box's bottom edge one pixel above ctx's bottom bar; with alignment 0, width 80 and
     * a 240-wide canvas, the box starts at x = 159.
     */
    public final void paint(Graphics g, DialogScreen ctx) {
        if (this.alignment == 0) {
            paintAt(g,
                           ctx.getCanvasWidth()
                               - this.menuWidth - 1,
                           ctx.getBottomBarTop()
                               - this.menuHeight - 1);
        } else {
            paintAt(g, 0,
                           ctx.getBottomBarTop()
                               - this.menuHeight - 1);
        }
    }

    private void paintAt(Graphics g, int mx, int my) {
        int bgColor = 15526360;
        g.setColor(bgColor);
        g.fillRect(mx, my, this.menuWidth, this.menuHeight);
        g.setFont(DialogScreen.toastStyle.font);
        int fontH = DialogScreen.toastStyle.font.getHeight();

        for (int i = 0; i < this.count; i++) {
            boolean isChecked = ((Boolean) this.checked.elementAt(i)).booleanValue();

            // Checked rows use color 0; an unchecked row 0 takes firstColor when one is set, and
            // every other unchecked row takes the border color.
            int textColor;
            if (isChecked) {
                textColor = 0;
            } else {
                if (i == 0 && this.firstColor != -1) {
                    textColor = this.firstColor;
                } else {
                    textColor = 12171177;
                }
            }

            // Highlight selected
            if (i == this.selectedIndex) {
                // Painted over the background fill and before the text, so only the selected row
                // gets the highlight band beneath its label.
                g.setColor(16777215);
                g.fillRect(mx,
                                 my + this.itemHeight * i,
                                 this.menuWidth,
                                 this.itemHeight);
            }

            // The label goes at row top + itemHeight - fontH, which is 2 px down because
            // itemHeight is fontH + 2, and starts right of the glyph column.
            g.setColor(textColor);

            // Draw check icon
            if (isChecked && i < 9) {
                // Only rows 0 to 8 get a glyph, matching the nine digit shortcuts; it is centered
                // vertically plus 1 px, and anchor 20 is TOP|LEFT.
                g.drawRegion(checkIcon,
                                   (i + 1) * Painter.glyphScale, 0,
                                   Painter.glyphScale,
                                   Painter.glyphHeight,
                                   0,
                                   mx + 4,
                                   my + i * this.itemHeight
                                   + (this.itemHeight - Painter.glyphHeight) / 2
                                   + 1,
                                   20);
            }

            // Draw label text
            g.drawString(this.labels.elementAt(i).toString(),
                               mx + 4 + Painter.glyphScale + 1,
                               my + i * this.itemHeight + this.itemHeight
                               - fontH,
                               20);
        }

        // Box border
        g.setColor(12171177);
        // drawRect covers width + 1 by height + 1 pixels, so the outline falls just outside the
        // fill's right and bottom edges.
        g.drawRect(mx, my, this.menuWidth, this.menuHeight);

        // Separator lines between items
        for (int j = 0; j < this.count - 1; j++) {
            // Each separator is the last pixel row of item j, so count - 1 lines divide count
            // rows.
            g.drawLine(mx, my + this.itemHeight * (j + 1) - 1,
                             mx + this.menuWidth - 1,
                             my + this.itemHeight * (j + 1) - 1);
        }
    }

    /**
     * New rows start checked. Width only grows here: label width plus a 4 px margin, 2 px slack
     * and the glyph column plus 1. Duplicate ids are accepted, and lookups find the first.
     */
    public final int append(String label, int id) {
        this.labels.addElement(label);
        this.ids.addElement(new Integer(id));
        this.checked.addElement(new Boolean(true));
        this.count = this.labels.size();
        this.menuHeight = this.itemHeight * this.count;
        this.menuWidth = Math.max(this.menuWidth,
                DialogScreen.toastStyle.font
                        .stringWidth(label)
                        + 4 + 2
                        + Painter.glyphScale + 1);
        return id;
    }

    /**
     * Works like append, but at a given position; Vector throws if index exceeds count.
     * selectedIndex is left as is, so inserting at or before it moves the highlight to another
     * row.
     */
    public final int insert(int index, String label, int id) {
        this.labels.insertElementAt(label, index);
        this.ids.insertElementAt(new Integer(id), index);
        this.checked.insertElementAt(new Boolean(true), index);
        this.count = this.labels.size();
        this.menuHeight = this.itemHeight * this.count;
        this.menuWidth = Math.max(this.menuWidth,
                DialogScreen.toastStyle.font
                        .stringWidth(label)
                        + 4 + 2
                        + Painter.glyphScale + 1);
        return id;
    }

    /**
     * Scans linearly and returns the first position holding that id, or -1.
     */
    private int indexOfId(int id) {
        for (int i = 0; i < this.count; i++) {
            if (((Integer) this.ids.elementAt(i)).intValue() == id) {
                return i;
            }
        }
        return -1;
    }

    public final void remove(int id) {
        int idx = indexOfId(id);
        if (idx == -1) {
            return;
        }
        // Keeps the highlight on the same row when an earlier row goes (selected 3, remove row 1,
        // selected becomes 2); removing the highlighted row resets it to 0.
        if (idx == this.selectedIndex) {
            this.selectedIndex = 0;
        } else if (idx < this.selectedIndex) {
            this.selectedIndex--;
        }

        this.labels.removeElementAt(idx);
        this.ids.removeElementAt(idx);
        this.checked.removeElementAt(idx);
        this.count = this.labels.size();
        updateAllUnchecked();

        this.menuHeight = this.itemHeight * this.count;
        // Rebuilt from scratch because the removed label may have been the widest.
        this.menuWidth = 0;
        for (int i = 0; i < this.count; i++) {
            this.menuWidth = Math.max(
                    this.menuWidth,
                    DialogScreen.toastStyle.font
                            .stringWidth((String) this.labels.elementAt(i))
                            + 4 + 2
                            + Painter.glyphScale + 1);
        }
    }

    /**
     * action is the game action of key; digits 1-9 get -1, so keypad keys that double as UP, DOWN
     * or FIRE act only as shortcuts.
     */
    public final void onKey(int key, int action) {
        if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9) {
            action = -1;
        }
        switch (action) {
            case Canvas.UP:
                moveSelection(false);
                this.owner.requestRepaint();
                break;
            case Canvas.DOWN:
                moveSelection(true);
                this.owner.requestRepaint();
                break;
            default:
                // -7 closes without choosing. FIRE or key -6 confirms the highlighted entry.
                if (key == -7) {
                    this.owner.closeOverlay();
                    this.owner.onPopupClosed();
                } else if (action == Canvas.FIRE || key == -6) {
                    // Selection confirmed
                    this.owner.closeOverlay();
                    // Reads the row at selectedIndex directly, so at least one row must exist.
                    this.owner.onKeyAction(((Integer) this.ids.elementAt(
                                           this.selectedIndex)).intValue(), true);
                } else if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9) {
                    // Direct number key selection (1-9)
                    int numIdx = key - Canvas.KEY_NUM1;
                    // Key 3 gives index 2; a missing or unchecked row makes the key do nothing and
                    // leaves the menu open.
                    if (numIdx < this.count
                            && ((Boolean) this.checked.elementAt(numIdx)).booleanValue()) {
                        this.owner.closeOverlay();
                        this.owner.onKeyAction(
                                ((Integer) this.ids.elementAt(numIdx)).intValue(), true);
                    }
                }
                break;
        }
    }

    /**
     * id must be present: the -1 from indexOfId would make setElementAt throw
     * ArrayIndexOutOfBoundsException.
     */
    public final void uncheck(int id) {
        int idx = indexOfId(id);
        this.checked.setElementAt(new Boolean(false), idx);
        updateAllUnchecked();
    }

    public final void check(int id) {
        int idx = indexOfId(id);
        this.checked.setElementAt(new Boolean(true), idx);
        updateAllUnchecked();
    }

    public final boolean containsId(int id) {
        return indexOfId(id) != -1;
    }

    /**
     * Same precondition as uncheck. Width is rebuilt because the new label may be narrower than
     * the one it replaces.
     */
    public final void setLabel(int id, String newLabel) {
        int idx = indexOfId(id);
        this.labels.setElementAt(newLabel, idx);
        this.menuWidth = 0;
        for (int i = 0; i < this.count; i++) {
            this.menuWidth = Math.max(this.menuWidth,
                    DialogScreen.toastStyle.font
                            .stringWidth((String) this.labels.elementAt(i))
                            + 4 + 2
                            + Painter.glyphScale + 1);
        }
    }

    private void updateAllUnchecked() {
        boolean anyChecked = false;
        for (int i = 0; i < this.count; i++) {
            anyChecked |= ((Boolean) this.checked.elementAt(i)).booleanValue();
        }
        this.allUnchecked = !anyChecked;
    }

    /**
     * Steps one row with wraparound until it lands on a checked row; with 4 rows and row 3
     * selected, down gives 0, or 1 if row 0 is unchecked.
     */
    public final void moveSelection(boolean down) {
        if (this.allUnchecked) {
            this.selectedIndex = 0;
            return;
        }
        do {
            if (down) {
                this.selectedIndex = (this.selectedIndex + 1) % this.count;
            } else if (this.selectedIndex == 0) {
                this.selectedIndex = this.count - 1;
            } else {
                this.selectedIndex--;
            }
        } while (!((Boolean) this.checked.elementAt(this.selectedIndex)).booleanValue());
    }

}
