/*
 * Keeps a popup menu of labelled items, each with an integer id and an enabled flag, in three
 * parallel Vectors that every mutator updates at the same index. Adding, inserting, removing and
 * renaming keep the menu height (rows times row height) and the width of the widest label up to
 * date. paint uses that size to place the box just above the owner's footer, against the right
 * edge when anchor is 0 and the left edge otherwise. handleKey moves focus through moveFocus,
 * which skips disabled rows. A chosen item is reported by closing the owner's popup and passing
 * its id to owner.onKey. noneEnabled, refreshed by updateNoneEnabled, keeps moveFocus from looping
 * when no row is enabled.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContextMenu {
   /**
    * Index i of labels, ids and enabled describes the same row; itemCount mirrors labels.size().
    */
   public Vector labels;
   private Vector ids;
   public Vector enabled;
   public int itemCount = 0;
   public boolean dirty;
   private int rowHeight = 0;
   public int focusIndex = 0;
   private int menuWidth = 0;
   private int menuHeight = 0;
   public int anchor = 0;
   public BaseScreen owner;
   private boolean noneEnabled;
   /**
    * Horizontal strip of cells, each glyphScale wide; row i draws cell i + 1.
    */
   public static Image digitIcons;
   /**
    * Not read as a focus index: paint uses it as the text color of row 0 when that row is
    * disabled, unless it is -1.
    */
   public int defaultFocus = -1;

   public ContextMenu() {
      // Each row is the toast font height plus 2 pixels, so paint's text position works out to 2
      // pixels below each row top.
      this.rowHeight = BaseScreen.toastStyle.font.getHeight() + 2;
      this.labels = new Vector();
      this.ids = new Vector();
      this.enabled = new Vector();
   }

   public final void paint(Graphics g, BaseScreen owner) {
      this.paintAt(g, this.anchor == 0 ? owner.getWidth() - this.menuWidth - 1 : 0, owner.getFooterTop() - this.menuHeight - 1);
   }

   private void paintAt(Graphics g, int x, int y) {
      int bgColor = 15526360;
      int focusFontIndex = 0;
      g.setColor(bgColor);
      g.fillRect(x, y, this.menuWidth, this.menuHeight);
      TextFont cmds = BaseScreen.toastStyle;
      g.setFont(cmds.font);
      int textOffset = BaseScreen.toastStyle.font.getHeight();

      for(int i = 0; i < this.itemCount; ++i) {
         boolean isEnabled = ((Boolean)this.enabled.elementAt(i)).booleanValue();
         int textColor = isEnabled ? 0 : (i == 0 && this.defaultFocus != -1 ? this.defaultFocus : 12171177);
         if(i == this.focusIndex) {
            g.setColor(0xffffff);
            g.fillRect(x, y + this.rowHeight * i, this.menuWidth, this.rowHeight);
         }

         g.setColor(textColor);
         // number key icon for the first nine enabled items
         if(isEnabled && i < 9) {
            // Anchor 20 is TOP|LEFT; the icon is centred vertically in the row, and the label
            // starts one pixel past the icon column.
            g.drawRegion(digitIcons, (i + 1) * Painter.glyphScale, 0, Painter.glyphScale, Painter.glyphHeight, 0, x + 4, y + this.rowHeight * i + ((this.rowHeight - Painter.glyphHeight) / 2) + 1, 20);
         }

         g.drawString(this.labels.elementAt(i).toString(), x + 4 + Painter.glyphScale + 1, y + this.rowHeight * i + this.rowHeight - textOffset, 20);
      }

      g.setColor(12171177);
      // Border and separators are drawn after the rows so the white focus band never covers them;
      // a separator sits on the last pixel line of every row but the final one.
      g.drawRect(x, y, this.menuWidth, this.menuHeight);

      for(int i = 0; i < this.itemCount - 1; ++i) {
         g.drawLine(x, y + this.rowHeight * (i + 1) - 1, x + this.menuWidth - 1, y + this.rowHeight * (i + 1) - 1);
      }

   }

   public final int addItem(String label, int id) {
      this.labels.addElement(label);
      this.ids.addElement(new Integer(id));
      this.enabled.addElement(new Boolean(true));
      this.itemCount = this.labels.size();
      this.menuHeight = this.rowHeight * this.itemCount;
      // Width only grows here: label width plus 6 pixels of padding plus the icon column.
      // removeItem and renameItem recompute it from all labels instead.
      this.menuWidth = Math.max(this.menuWidth, BaseScreen.toastStyle.font.stringWidth(label) + 6 + Painter.glyphScale + 1);
      return id;
   }

   public final int insertItem(int index, String label, int id) {
      this.labels.insertElementAt(label, index);
      this.ids.insertElementAt(new Integer(id), index);
      this.enabled.insertElementAt(new Boolean(true), index);
      this.itemCount = this.labels.size();
      this.menuHeight = this.rowHeight * this.itemCount;
      this.menuWidth = Math.max(this.menuWidth, BaseScreen.toastStyle.font.stringWidth(label) + 6 + Painter.glyphScale + 1);
      return id;
   }

   private int indexOfId(int id) {
      for(int i = 0; i < this.itemCount; ++i) {
         if(((Integer)this.ids.elementAt(i)).intValue() == id) {
            return i;
         }
      }

      return -1;
   }

   public final void removeItem(int id) {
      int index = this.indexOfId(id);
      if(index == -1) {
      } else {
         // Keeps the same item focused when an earlier row goes away; removing the focused row
         // itself sends focus to row 0.
         if(index == this.focusIndex) {
            this.focusIndex = 0;
         } else if(index < this.focusIndex) {
            --this.focusIndex;
         }

         this.labels.removeElementAt(index);
         this.ids.removeElementAt(index);
         this.enabled.removeElementAt(index);
         this.itemCount = this.labels.size();
         // An empty menu counts as having no enabled row.
         this.updateNoneEnabled();
         this.menuHeight = this.rowHeight * this.itemCount;
         int maxWidth = 0;

         for(int i = 0; i < this.itemCount; ++i) {
            maxWidth = Math.max(maxWidth, BaseScreen.toastStyle.font.stringWidth((String)this.labels.elementAt(i)) + 6 + Painter.glyphScale + 1);
         }

         this.menuWidth = maxWidth;
      }
   }

   public final void handleKey(int keyCode, int action) {
      // Digit keys are pushed out of the switch because a device may map keys such as 2 and 8 to
      // the UP and DOWN game actions; here they pick rows directly.
      if(keyCode >= '1' && keyCode <= '9') {
         action = -1;
      }

      switch(action) {
      case Canvas.UP:
         this.moveFocus(false);
         this.owner.requestRepaint();
         return;
      case Canvas.DOWN:
         this.moveFocus(true);
         this.owner.requestRepaint();
         return;
      default:
         // Key code -7 closes the popup and calls onBack; FIRE or key code -6 activates the
         // focused row, and any other key is checked for a digit.
         if(keyCode == -7) {
            this.owner.closePopup();
            this.owner.onBack();
         } else if(action != Canvas.FIRE && keyCode != -6) {
            // Key '1' picks index 0. A disabled or missing item ignores the key.
            if(keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
               int i = keyCode - Canvas.KEY_NUM1;
               if(i < this.itemCount && ((Boolean)this.enabled.elementAt(i)).booleanValue()) {
                  this.owner.closePopup();
                  this.owner.onKey(((Integer)this.ids.elementAt(i)).intValue(), true);
               }
            }

         } else if(((Boolean)this.enabled.elementAt(this.focusIndex)).booleanValue()) {
            // A disabled focused row swallows the key and the popup stays open.
            this.owner.closePopup();
            this.owner.onKey(((Integer)this.ids.elementAt(this.focusIndex)).intValue(), true);
         }
      }
   }

   public final void disableItem(int id) {
      int i = this.indexOfId(id);
      // The id must be present: indexOfId gives -1 for an unknown id, and setElementAt rejects
      // that index with an exception.
      this.enabled.setElementAt(new Boolean(false), i);
      this.updateNoneEnabled();
   }

   public final void enableItem(int id) {
      int i = this.indexOfId(id);
      this.enabled.setElementAt(new Boolean(true), i);
      this.updateNoneEnabled();
   }

   public final boolean hasItem(int id) {
      return this.indexOfId(id) != -1;
   }

   public final void renameItem(int id, String label) {
      int i = this.indexOfId(id);
      // Only the width is recomputed, since the row count is unchanged.
      this.labels.setElementAt(label, i);
      int maxWidth = 0;

      for(int i2 = 0; i2 < this.itemCount; ++i2) {
         maxWidth = Math.max(maxWidth, BaseScreen.toastStyle.font.stringWidth((String)this.labels.elementAt(i2)) + 6 + Painter.glyphScale + 1);
      }

      this.menuWidth = maxWidth;
   }

   private void updateNoneEnabled() {
      boolean any = false;

      for(int i = 0; i < this.itemCount; ++i) {
         any |= ((Boolean)this.enabled.elementAt(i)).booleanValue();
      }

      this.noneEnabled = !any;
   }

   public final void moveFocus(boolean forward) {
      // With no enabled row the do-while below would never end, so focus simply returns to 0.
      if(this.noneEnabled) {
         this.focusIndex = 0;
      } else {
         do {
            if(forward) {
               // Forward wraps with modulo, so with 3 items focus 2 goes to 0; backward sets focus
               // to itemCount before decrementing, so from 0 it lands on 2. The loop repeats until
               // it reaches an enabled row.
               this.focusIndex = (this.focusIndex + 1) % this.itemCount;
            } else {
               if(this.focusIndex == 0) {
                  this.focusIndex = this.itemCount;
               }

               --this.focusIndex;
            }
         } while(!((Boolean)this.enabled.elementAt(this.focusIndex)).booleanValue());

      }
   }
}
