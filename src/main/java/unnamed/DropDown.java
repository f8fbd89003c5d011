/*
 * A drop-down list item. Collapsed, it draws one row with the selected string and an arrow button.
 * Expanded, it grows to listHeight, registers itself as the parent's overlay and draws the
 * scrolled item list above or below that row. expand and collapse move and resize the item through
 * super.setY and setHeight, while collapsedY remembers the row's resting position and setY keeps
 * it current. Key handling toggles the list, and moveUp and moveDown walk selectedIndex and adjust
 * scrollOffset. Navigation past either end, or while collapsed, goes back to a Container2 parent
 * through resume followed by moveUp or moveDown.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class DropDown extends LayoutItem {
   private String[] items = null;
   private int[] itemColors = null;
   private int listHeight;
   private int listWidth;
   private int barWidth;
   private int selectedIndex = 0;
   private int scrollOffset = 0;
   private int textOffset = 2;
   private boolean expanded = false;
   private boolean openUpward = true;
   private int itemWidth;
   /**
    * Field initializers run after the superclass constructor returns, so rowHeight and collapsedY
    * take the height and y held at that moment. rowHeight then stays the collapsed row's height
    * for the item's lifetime.
    */
   private int rowHeight = this.height;
   private int collapsedY = this.y;

   public DropDown(int x, int y, int width, int height) {
      super(x, y, width, height);
      this.itemWidth = this.width;
      // Expanded height is four rows. A 20 px row gives 80 px, of which listHeight - rowHeight (60
      // px) shows items.
      this.listHeight = this.height << 2;
      this.barWidth = this.width << 2;
      this.selectable = true;
   }

   /**
    * Only this public setter updates collapsedY. expand and collapse call super.setY directly, so
    * moving the open list never overwrites the resting position.
    */
   public final void setY(int y) {
      super.setY(y);
      this.collapsedY = y;
   }

   /**
    * Row i spans i*h to (i+1)*h in list coordinates, where h is the title style height. It is
    * drawn only when it overlaps the window from scrollOffset to getHeight() - rowHeight - 2 +
    * scrollOffset. With h 16 and scrollOffset 32, row 1 (16 to 32) still passes because its bottom
    * equals the offset. top shifts the rows below the header when the list opens downward.
    */
   private void drawItems(Painter painter, int top) {
      int offset = top;

      for(int index = 0; this.items != null && index < this.items.length; ++index) {
         if((index + 1) * DialogScreen.titleStyle.getHeight() >= this.scrollOffset && index * DialogScreen.titleStyle.getHeight() <= this.getHeight() - this.rowHeight - 2 + this.scrollOffset) {
            // The selected row is inverted: black fill with light text. Other rows get a light
            // fill and their own color, or black when no colors are set.
            if(index != this.selectedIndex) {
               painter.setColor(16316405);
            } else {
               painter.setColor(0);
            }

            painter.fillRect(0, index * DialogScreen.titleStyle.getHeight() - this.scrollOffset + offset, this.itemWidth - 1, DialogScreen.titleStyle.getHeight());
            if(index == this.selectedIndex) {
               painter.setColor(16316405);
            } else if(this.itemColors != null) {
               painter.setColor(this.itemColors[index]);
            } else {
               painter.setColor(0);
            }

            painter.setStyle(1);
            painter.drawTruncatedString(this.items[index], 4, index * DialogScreen.titleStyle.getHeight() - this.scrollOffset + offset + 1, 20, this.itemWidth - 5);
         }
      }

   }

   /**
    * Two-tone bevel for the arrow button. The inner line and fill colors swap when expanded, so
    * the button looks pressed while the list is open.
    */
   private void drawFrame(Painter painter, int x, int y, int w, int h) {
      painter.setColor(0);
      painter.drawRect(x, y, w, h);
      if(this.expanded) {
         painter.setColor(12171177);
         painter.drawRect(x + 1, y + 1, w - 2, h - 2);
         painter.setColor(15526360);
         painter.fillRect(x + 2, y + 2, w - 3, h - 3);
      } else {
         painter.setColor(15526360);
         painter.drawRect(x + 1, y + 1, w - 2, h - 2);
         painter.setColor(12171177);
         painter.fillRect(x + 2, y + 2, w - 3, h - 3);
      }
   }

   public final synchronized void paint(Painter painter) {
      // There are three layouts. Opening upward puts the list at the top and the header row at
      // listHeight - rowHeight. Opening downward puts the header at 0 and the list from rowHeight.
      // Collapsed draws only the header.
      if(this.expanded) {
         if(this.openUpward) {
            painter.setColor(16316405);
            painter.fillRect(1, 1, this.barWidth - CanvasController.gap - 1, this.listHeight - 2);
            if(this.expanded) {
               this.drawItems(painter, 0);
            }

            painter.setColor(16316405);
            // The arrow button is gap + 3 px wide, sits 3 px in from the item's right edge, and is
            // inset 3 px top and bottom within the header row.
            painter.fillRect(this.itemWidth - (CanvasController.gap + 3) - 3, this.listHeight - this.rowHeight + 3, CanvasController.gap + 3, this.rowHeight - 6);
            painter.drawPanel(0, this.listHeight - this.rowHeight, this.itemWidth, this.rowHeight, this.isSelected());
            this.drawFrame(painter, this.itemWidth - (CanvasController.gap + 3) - 3, this.listHeight - this.rowHeight + 3, CanvasController.gap + 3, this.rowHeight - 6);
            painter.drawImage(ScrollBar.getThumbImage(), this.itemWidth - (CanvasController.gap + 3), this.listHeight - this.rowHeight + 7, 20);
            if(this.items != null) {
               if(this.itemColors != null) {
                  if(this.itemColors.length != 0) {
                     // Header text takes the selected item's color when per-item colors are set;
                     // an empty color array falls back to black.
                     painter.setColor(this.itemColors[this.selectedIndex]);
                  } else {
                     painter.setColor(0);
                  }
               } else {
                  painter.setColor(0);
               }

               painter.setStyle(1);
               if(this.items.length != 0) {
                  if("nokia60".equals("siemens")) {
                     painter.drawTruncatedString(this.items[this.selectedIndex], 4, this.listHeight - this.rowHeight + 3 + this.textOffset, 20, this.itemWidth - CanvasController.gap - 3);
                  } else {
                     painter.drawTruncatedString(this.items[this.selectedIndex], 4, this.listHeight - this.rowHeight + 3, 20, this.itemWidth - CanvasController.gap - 3);
                  }
               }
            }

            if(this.expanded) {
               painter.setColor(0);
               // The outline and the two shadow lines frame only the list area, leaving the header
               // row to drawPanel.
               painter.drawRect(0, 0, this.itemWidth - 1, this.getHeight() - this.rowHeight - 1);
               painter.setColor(5263440);
               painter.drawLine(this.itemWidth, 2, this.itemWidth, this.listHeight - 1);
               painter.drawLine(2, this.listHeight - this.rowHeight, this.itemWidth, this.listHeight - this.rowHeight);
            }
         } else {
            painter.setColor(16316405);
            painter.fillRect(1, 1, this.barWidth - CanvasController.gap - 1, this.listHeight - 2);
            if(this.expanded) {
               this.drawItems(painter, this.rowHeight);
            }

            painter.setColor(16316405);
            painter.fillRect(1, 1, this.barWidth - CanvasController.gap - 1, this.rowHeight - 2);
            painter.fillRect(this.itemWidth - (CanvasController.gap + 3) - 3, 3, CanvasController.gap + 3, this.rowHeight - 6);
            painter.drawPanel(0, 0, this.itemWidth, this.rowHeight, this.isSelected());
            this.drawFrame(painter, this.itemWidth - (CanvasController.gap + 3) - 3, 3, CanvasController.gap + 3, this.rowHeight - 6);
            if(this.expanded) {
               // While open, the arrow image is drawn 1 px right and 1 px lower than when
               // collapsed, matching the pressed bevel.
               painter.drawImage(ScrollBar.getThumbImage(), this.itemWidth - (CanvasController.gap + 3) + 1, 8, 20);
            } else {
               painter.drawImage(ScrollBar.getThumbImage(), this.itemWidth - (CanvasController.gap + 3), 7, 20);
            }

            if(this.items != null) {
               if(this.itemColors != null) {
                  if(this.itemColors.length != 0) {
                     painter.setColor(this.itemColors[this.selectedIndex]);
                  } else {
                     painter.setColor(0);
                  }
               } else {
                  painter.setColor(0);
               }

               painter.setStyle(1);
               if(this.items.length != 0) {
                  if("nokia60".equals("siemens")) {
                     painter.drawTruncatedString(this.items[this.selectedIndex], 4, 3 + this.textOffset, 20, this.itemWidth - CanvasController.gap - 3);
                  } else {
                     painter.drawTruncatedString(this.items[this.selectedIndex], 4, 3, 20, this.itemWidth - CanvasController.gap - 3);
                  }
               }
            }

            if(this.expanded) {
               painter.setColor(0);
               painter.drawRect(0, this.rowHeight, this.itemWidth - 1, this.getHeight() - this.rowHeight - 1);
               painter.setColor(5263440);
               painter.drawLine(this.itemWidth, this.rowHeight + 2, this.itemWidth, this.listHeight - 1);
               painter.drawLine(2, this.listHeight, this.itemWidth, this.listHeight);
            }
         }
      } else {
         painter.setColor(16316405);
         painter.fillRect(2, 2, this.itemWidth - CanvasController.gap - 3, this.rowHeight - 4);
         painter.drawPanel(0, 0, this.itemWidth, this.rowHeight, this.isSelected());
         this.drawFrame(painter, this.itemWidth - (CanvasController.gap + 3) - 3, 3, CanvasController.gap + 3, this.rowHeight - 6);
         painter.drawImage(ScrollBar.getThumbImage(), this.itemWidth - (CanvasController.gap + 3), 7, 20);
         if(this.items != null) {
            if(this.itemColors != null) {
               if(this.itemColors.length != 0) {
                  painter.setColor(this.itemColors[this.selectedIndex]);
               } else {
                  painter.setColor(0);
               }
            } else {
               painter.setColor(0);
            }

            painter.setStyle(1);
            if(this.items != null && this.items.length != 0) {
               if("nokia60".equals("siemens")) {
                  painter.drawTruncatedString(this.items[this.selectedIndex], 4, 3 + this.textOffset, 20, this.itemWidth - CanvasController.gap - 3);
               } else {
                  painter.drawTruncatedString(this.items[this.selectedIndex], 4, 3, 20, this.itemWidth - CanvasController.gap - 3);
               }
            }
         }
      }

   }

   public final boolean isExpanded() {
      return this.expanded;
   }

   /**
    * Colors are accepted only after items are set and only with one entry per item. Otherwise the
    * call is ignored and earlier colors stay.
    */
   public final void setItemColors(int[] colors) {
      if(this.items == null) {
         return;
      }

      if(colors.length != this.items.length) {
         return;
      }

      this.itemColors = colors;
   }

   private synchronized void expand() {
      this.setHeight(this.listHeight);
      if(this.parent instanceof Container2) {
         // Uses the row's position within the parent's visible area, not its layout y. With
         // collapsedY 200, scrollY 100, listHeight 80 and a container 170 high, 80 + 100 >= 170,
         // so the list opens upward. Without a Container2 parent, openUpward keeps its last value.
         int visibleY = this.collapsedY - ((Container2)this.parent).scrollY;
         // open upwards when the list would run past the bottom of the container
         if(this.listHeight + visibleY >= ((Container2)this.parent).getHeight()) {
            this.openUpward = true;
         } else {
            this.openUpward = false;
         }
      }

      // Top y for an upward list, which keeps the header row where the collapsed item was. For
      // example, 200 - 80 + 20 = 140, so the list ends at 220, which is collapsedY + rowHeight.
      this.listWidth = this.collapsedY - this.listHeight + this.rowHeight;
      if(this.openUpward) {
         super.setY(this.listWidth);
      } else {
         super.setY(this.collapsedY);
      }

      // With items set, parent is dereferenced here, so an item expanded with items needs a
      // parent.
      if(this.items != null) {
         this.parent.onEnter();
      }

      if(this.parent instanceof Container2) {
         ((Container2)this.parent).setOverlay(this);
      }

      // expanded is set before the repaint request so the repaint sees the open state.
      this.expanded = true;
      if(this.parent instanceof Container2) {
         ((Container2)this.parent).requestRepaint();
      }

      this.refresh();
   }

   /**
    * Reverses expand: the row goes back to collapsedY at rowHeight high and the overlay is
    * cleared. openUpward resets to false, so a later expand without a Container2 parent opens
    * downward.
    */
   public final synchronized void collapse() {
      super.setY(this.collapsedY);
      this.openUpward = false;
      this.setHeight(this.rowHeight);
      if(this.parent instanceof Container2) {
         ((Container2)this.parent).clearOverlay();
      }

      this.expanded = false;
      if(this.parent instanceof Container2) {
         ((Container2)this.parent).requestRepaint();
      }

      this.refresh();
   }

   public final void onFocus(boolean focused) {
      super.onFocus(focused);
   }

   public final void deselect() {
      super.deselect();
      if(this.expanded) {
         this.collapse();
      }

   }

   /**
    * While open, moves the selection down one row; at the last row it stays there and hands focus
    * to the parent's next item. When collapsed or without items, the key goes straight to the
    * parent.
    */
   public final void moveDown() {
      if(this.items != null && this.expanded) {
         ++this.selectedIndex;
         if(this.selectedIndex >= this.items.length) {
            this.selectedIndex = this.items.length - 1;
            if(this.parent instanceof Container2) {
               ((Container2)this.parent).resume();
               ((Container2)this.parent).moveDown();
            }
         }

         // Keeps the selected row's bottom inside the list window. With h 16 and a 60 px window,
         // index 3 (bottom 64) sets scrollOffset to 4.
         if((this.selectedIndex + 1) * DialogScreen.titleStyle.getHeight() > this.listHeight - this.rowHeight) {
            this.scrollOffset = (this.selectedIndex + 1) * DialogScreen.titleStyle.getHeight() - (this.listHeight - this.rowHeight);
            return;
         }
      } else if(this.parent instanceof Container2) {
         ((Container2)this.parent).resume();
         ((Container2)this.parent).moveDown();
         return;
      }

   }

   public final void moveUp() {
      if(this.items != null && this.expanded) {
         --this.selectedIndex;
         // At the first row the selection stays at 0 and focus passes to the parent's previous
         // item.
         if(this.selectedIndex < 0) {
            this.selectedIndex = 0;
            if(this.parent instanceof Container2) {
               ((Container2)this.parent).resume();
               ((Container2)this.parent).moveUp();
            }
         }

         // A selected row above the window scrolls so that its top aligns with the window's top.
         if(this.selectedIndex * DialogScreen.titleStyle.getHeight() < this.scrollOffset) {
            this.scrollOffset = this.selectedIndex * DialogScreen.titleStyle.getHeight();
            return;
         }
      } else if(this.parent instanceof Container2) {
         ((Container2)this.parent).resume();
         ((Container2)this.parent).moveUp();
         return;
      }

   }

   public final void onKey(int keyCode, int action) {
      // Only toggles while selected. LEFT and RIGHT close
      // the list and move focus in the parent.
      if((keyCode == -6 || action == Canvas.FIRE) && this.isSelected()) {
         if(this.expanded) {
            this.collapse();
         } else {
            this.expand();
         }
      }

      // LEFT and RIGHT act whether or not the item is selected or expanded. collapse runs even
      // when the list is already closed, repeating its overlay clearing and repaint.
      if(action == Canvas.LEFT) {
         this.collapse();
         if(this.parent instanceof Container2) {
            ((Container2)this.parent).resume();
            ((Container2)this.parent).moveUp();
         }
      }

      if(action == Canvas.RIGHT) {
         this.collapse();
         if(this.parent instanceof Container2) {
            ((Container2)this.parent).resume();
            ((Container2)this.parent).moveDown();
         }
      }

   }

   /**
    * Resets the selection and scrollOffset, and drops earlier colors that no longer match.
    */
   public final void setItems(String[] items) {
      // The index and offset are reset before the new array is stored, so they never point past a
      // shorter list. items may be null, and getSelectedItem then returns an empty string.
      this.selectedIndex = 0;
      this.scrollOffset = 0;
      this.items = items;
      if(this.itemColors != null && (items == null || this.itemColors.length != items.length)) {
         this.itemColors = null;
      }
   }

   public final String getSelectedItem() {
      // An absent or empty list yields an empty string rather than null.
      return this.items != null && this.items.length != 0?this.items[this.selectedIndex]:"";
   }

   /**
    * The first exact match wins and is scrolled to the top of the window, clamped so the window
    * never runs past the last row. With 10 items of 16 px (160 px) and a 60 px window, the cap is
    * 100, so index 8 (offset 128) scrolls to 100. With fewer items than fit, the cap is negative
    * and the offset becomes 0. No match leaves the selection unchanged, and a null list becomes a
    * one-item list holding item.
    */
   public final void selectItem(String item) {
      int lineHeight = DialogScreen.titleStyle.getHeight();
      if(this.items != null) {
         for(int index = 0; index < this.items.length; ++index) {
            if(this.items[index].equals(item)) {
               this.selectedIndex = index;
               this.scrollOffset = this.selectedIndex * lineHeight;
               if(this.scrollOffset > this.items.length * lineHeight - (this.listHeight - this.rowHeight)) {
                  this.scrollOffset = this.items.length * lineHeight - (this.listHeight - this.rowHeight);
               }

               if(this.scrollOffset < 0) {
                  this.scrollOffset = 0;
               }
               break;
            }
         }
      } else {
         String[] single;
         (single = new String[1])[0] = item;
         this.items = single;
         this.selectedIndex = 0;
         this.scrollOffset = 0;
      }

   }
}
