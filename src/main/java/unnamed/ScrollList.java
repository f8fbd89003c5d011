/*
 * Shows a bordered, scrollable list of ListEntry rows with an integer id per row, kept in two
 * parallel Vectors. paint draws three nested frames, then the rows clipped to the inner area and
 * shifted up by scrollOffset, a highlight on the selected row and a scroll bar when the rows are
 * taller than the view. Keys and pointer events share the selection and scroll state. Key 2
 * cancels back to the selection saved by rememberSelection, 5 and 6 step the selection, and 7
 * confirms through the parent's onDismiss and, with selectOnFire, forwardEvent. handlePointer
 * records in dragState whether a press began on the scroll bar, so the matching release ends that
 * gesture without touching the rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollList extends Component {
   private Vector items = new Vector();
   private Vector itemIds = new Vector();
   private int scrollOffset = 0;
   public int selected = -1;
   private int lastSelected = -1;
   public boolean selectOnFire = false;
   // 0 = idle, 1 = dragging the scroll thumb, 2 = press handled by the scroll bar, 3 = pressed on the list
   private int dragState = 0;
   private int dragStartY = 0;

   public ScrollList(Theme style, boolean selectOnFire, int width, int height) {
      // Four extra pixels hold the frames; getHeight reports two more than the stored height.
      super(width, height + 4);
      this.selectOnFire = selectOnFire;
      this.style = style;
   }

   public final void addItem(String caption, int itemId) {
      // Rows are 14 pixels narrower than the list, the same margin setWidth uses, leaving room for
      // the frames and the 6 pixel scroll bar column.
      ListEntry entry = new ListEntry(this.style, this.width - 6 - 2 - 2 - 4, 0, 0, false);
      new Action(caption, this.style, entry);
      entry.parent = this;
      this.items.addElement(entry);
      this.itemIds.addElement(new Integer(itemId));
      // The first row added becomes selected.
      if(this.selected < 0) {
         this.selected = 0;
      }
   }

   public final void paint(Graphics g, int offsetX, int offsetY, byte state) {
      // state 0 draws the list unfocused and any other value focused; 2 also counts as pressed,
      // which keeps the panel color and drops the row outline.
      boolean isFocused = state != 0;
      boolean isPressed = state == 2;

      // Theme colors: outerBorder, midLine, innerLine, panelFill, rowHighlight
      int outerColor    = isFocused ? this.style.colorText : this.style.version;
      int midColor      = isFocused ? this.style.colorLight : this.style.colorBackground;
      int innerColor    = isFocused ? this.style.colorSelect : this.style.colorAccent;
      int panelColor    = (isPressed || !isFocused) ? this.style.colorPanel : this.style.colorFocus;

      int hlColor = this.style.colorFocus;
      int w = this.width - 2 - 1;
      offsetX += 1;
      offsetY += 1;
      g.setColor(panelColor);
      g.fillRect(offsetX, offsetY, w, this.height);
      g.setColor(outerColor);
      g.drawRect(offsetX + 0, offsetY + 0, w - 0, this.height - 0);
      g.setColor(midColor);
      g.drawRect(offsetX + 1, offsetY + 1, w - 2, this.height - 2);
      g.setColor(innerColor);
      g.drawRect(offsetX + 2, offsetY + 2, w - 4, this.height - 4);
      // The caller's clip is saved because the rows are clipped to the inner area, while the
      // scroll bar is drawn after the clip is restored.
      int savedClipX = g.getClipX();
      int savedClipY = g.getClipY();
      int savedClipW = g.getClipWidth();
      int savedClipH = g.getClipHeight();

      int visibleHeight = this.height - 4 - 1;
      int entryWidth = w - 4;
      offsetX += 2;
      offsetY += 3;
      g.clipRect(offsetX, offsetY, entryWidth, visibleHeight);

      int totalHeight = this.totalRowHeight();
      int count = this.items.size();
      int rowTop = offsetY - this.scrollOffset;

      for(int i = 0; i < count; ++i) {
         ListEntry entry = (ListEntry)this.items.elementAt(i);
         int rowHeight = entry.getHeight();
         // A row is drawn if any part of it lies below the view top; the loop stops once a row top
         // passes the view bottom, so later rows are skipped.
         boolean topVisible = rowTop > offsetY;
         boolean bottomVisible = rowTop + rowHeight > offsetY;
         if(topVisible || bottomVisible) {
            if(i == this.selected) {
               g.setColor(hlColor);
               g.fillRect(offsetX + 1, rowTop, entryWidth - 1, rowHeight);
               if(!isPressed && isFocused) {
                  g.setColor(this.style.colorPanel);
                  // The outline stops 6 pixels short when a scroll bar is shown, so it does not
                  // run under the bar.
                  g.drawRect(offsetX + 1, rowTop, entryWidth - 2 - (visibleHeight < totalHeight ? 6 : 0), rowHeight);
               }
            }

            entry.paint(g, offsetX + 2, rowTop, (byte)0);
         }

         rowTop += rowHeight;
         if(rowTop > offsetY + visibleHeight) {
            break;
         }
      }

      g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
      if(visibleHeight < totalHeight) {
         Component.drawScrollBar(g, this.style, offsetX + entryWidth - 6, offsetY, visibleHeight - 1, totalHeight, this.scrollOffset);
      }

   }

   public final boolean isFocusable() {
      return true;
   }

   /**
    * Moves scrollOffset by the least amount that brings the selected row fully into view. For
    * example, with row tops 0, 20, 40 and 20 pixel rows in a 30 pixel view, selecting index 1
    * scrolls by 10. With no selection (an empty list) nothing moves.
    */
   private void scrollToSelected() {
      if(this.selected < 0) {
         return;
      }

      int visibleHeight = this.height - 4 - 2;
      int pos = -this.scrollOffset;

      for(int i = 0; i < this.selected; ++i) {
         pos += ((ListEntry)this.items.elementAt(i)).getHeight();
      }

      int selectedHeight = ((ListEntry)this.items.elementAt(this.selected)).getHeight();
      if(pos >= 0) {
         if(pos + selectedHeight <= visibleHeight) {
            return;
         }

         this.scrollOffset += pos + selectedHeight - visibleHeight;
      } else {
         this.scrollOffset += pos;
      }

   }

   private void moveSelection(int dir) {
      // Only the sign of dir matters. The selection stops at either end, and 0 just scrolls the
      // current row into view.
      if(dir < 0 && this.selected > 0) {
         --this.selected;
      } else if(dir > 0 && this.selected < this.items.size() - 1) {
         ++this.selected;
      }

      this.scrollToSelected();
   }

   public final int handleKey(int key) {
      switch(key) {
      // Cancel restores the row saved by rememberSelection. setSelected clamps it, so a saved -1
      // becomes row 0 on a non-empty list.
      case 2:
         this.setSelected(this.lastSelected);
         if(this.parent != null) {
            this.parent.onDismiss();
         }
         break;
      case 5:
         this.moveSelection(-Component.smallFont.getHeight());
         break;
      case 6:
         this.moveSelection(Component.smallFont.getHeight());
         break;
      // Confirm tells the parent first, and forwards the event only with selectOnFire and an
      // existing selection.
      case 7:
         if(this.parent != null) {
            this.parent.onDismiss();
         }

         if(this.selectOnFire && this.selected >= 0) {
            this.forwardEvent(this);
         }
      }

      // The key is returned unchanged, whatever was done with it.
      return key;
   }

   public final int getKind() {
      return 4;
   }

   public final int getSelectedId() {
      return this.selected >= 0 && this.selected < this.items.size() ? ((Integer)this.itemIds.elementAt(this.selected)).intValue() : -1;
   }

   /**
    * Out of range indices are clamped to the ends; on an empty list this gives -1 and nothing
    * scrolls.
    */
   public final void setSelected(int index) {
      if(index < 0) {
         index = 0;
      }

      if(index >= this.items.size()) {
         index = this.items.size() - 1;
      }

      this.selected = index;
      this.moveSelection(0);
   }

   private int totalRowHeight() {
      int h = 0;
      int count = this.items.size();

      for(int i = 0; i < count; ++i) {
         ListEntry entry = (ListEntry)this.items.elementAt(i);
         h += entry.getHeight();
      }

      return h;
   }

   public final int getHeight() {
      return this.height + 2;
   }

   public final void clearItems() {
      this.items.removeAllElements();
      this.itemIds.removeAllElements();
      this.scrollOffset = 0;
      this.selected = -1;
   }

   public final void rememberSelection() {
      super.rememberSelection();
      this.lastSelected = this.selected;
   }

   public final String getSubtitle() {
      return GameApp.strings[2];
   }

   /**
    * Only narrows the list: a wider or equal width, or one that leaves no room for rows, changes
    * nothing. Each row with content gets a fresh ListEntry at the new row width (100 gives 86),
    * and that row's Action is reset and retargeted to it. Rows without content keep their old
    * entry.
    */
   public final void setWidth(int availableWidth) {
      if(this.width <= availableWidth) {
         return;
      }

      int entryWidth = availableWidth - 6 - 2 - 2 - 4;
      if(entryWidth <= 0) {
         return;
      }

      for(int i = 0; i < this.items.size(); ++i) {
         ListEntry replacement = new ListEntry(this.style, entryWidth, 0, 0, false);
         Component entryContent = ((ListEntry)this.items.elementAt(i)).getContent();
         if(entryContent != null) {
            Action oldAction;
            // Content of kind 3 is cast to TextLabel2 and anything else to ImageWidget; both
            // expose the Action that is moved.
            if(entryContent.getKind() == 3) {
               oldAction = ((TextLabel2)entryContent).action;
            } else {
               oldAction = ((ImageWidget)entryContent).captionLayout;
            }

            oldAction.reset();
            oldAction.setTarget(replacement);
            this.items.setElementAt(replacement, i);
         }
      }

      this.width = availableWidth;
   }

   public final int getQuarterWidth() {
      int maxWidth = 0;

      for(int i = 0; i < this.items.size(); ++i) {
         Component entryContent = ((ListEntry)this.items.elementAt(i)).getContent();
         if(entryContent != null) {
            Action act;
            if(entryContent.getKind() == 3) {
               act = ((TextLabel2)entryContent).action;
            } else {
               act = ((ImageWidget)entryContent).captionLayout;
            }

            maxWidth = Math.max(maxWidth, act.getPreferredWidth());
         }
      }

      // The widest preferred caption width plus the same 14 pixel margin the rows use.
      return maxWidth + 14;
   }

   public final boolean containsPoint(int x, int y) {
      // Undoes the 1 pixel shift that paint applies; both edges count as inside.
      x -= 1;
      y -= 1;
      int w = this.width - 2 - 1;
      int h = this.height - 2;
      return x >= 0 && x <= w && y >= 0 && y <= h;
   }

   public final void handlePointer(int action, int x, int y) {
      int visibleHeight = this.height - 4 - 1;
      // Action 2 is a pointer move, and only a thumb drag reacts to it.
      if(action == 2) {
         if(this.dragState == 1) {
            int totalHeight = this.totalRowHeight();
            // Pointer travel along the track is scaled to content pixels: with 200 pixels of rows
            // in a 50 pixel view, 5 pixels of travel scroll by 20. dragStartY moves only when
            // delta is non-zero, so small moves add up instead of being lost to integer division.
            int delta = (y - this.dragStartY) * totalHeight / visibleHeight;
            if(delta != 0) {
               this.scrollOffset += delta;
               this.dragStartY = y;
               if(this.scrollOffset < 0) {
                  this.scrollOffset = 0;
               }

               if(this.scrollOffset > totalHeight - visibleHeight) {
                  this.scrollOffset = totalHeight - visibleHeight;
               }
            }
         }

      } else if(this.dragState != 1 && this.dragState != 2) {
         int contentPadding = 0;
         int borderOffset = 0;
         int contentWidth = this.width - 2 - 1;
         contentWidth = contentWidth - 4;
         boolean hasScrollBar = visibleHeight < this.totalRowHeight();
         // Hit test for the 6 pixel scroll bar column at the right of the content area, over the
         // height of the view.
         if(hasScrollBar && x >= 3 + contentWidth - 6 && x <= 3 + contentWidth && y >= 4 && y <= 4 + visibleHeight - 1) {
            int totalHeight = this.totalRowHeight();
            // computed scroll bar metrics
            int trackHeight = visibleHeight - 1;
            if(trackHeight < totalHeight) {
               // Thumb length is proportional to the visible share of the rows, with a minimum of
               // 6: a 49 pixel track over 200 pixels of rows gives 12.
               int thumbHeight = trackHeight * trackHeight / totalHeight;
               if(thumbHeight < 6) {
                  thumbHeight = 6;
               }

               // The thumb position follows scrollOffset across the free part of the track and is
               // kept one pixel clear of the track end. It is then moved into list coordinates by
               // the top inset of 4.
               int thumbOffset = (trackHeight - thumbHeight) * this.scrollOffset / (totalHeight - trackHeight);
               if(thumbOffset + thumbHeight + 1 > trackHeight) {
                  thumbOffset = trackHeight - thumbHeight - 1;
               }

               thumbOffset += 4;
               // outside the thumb: page by four fifths of the track
               if(y < thumbOffset || y > thumbOffset + thumbHeight) {
                  if(y < thumbOffset) {
                     // Pages by four fifths of the track, 39 pixels for a 49 pixel track, then
                     // clamps to the scroll range.
                     this.scrollOffset -= 4 * trackHeight / 5;
                  } else {
                     this.scrollOffset += 4 * trackHeight / 5;
                  }

                  if(this.scrollOffset < 0) {
                     this.scrollOffset = 0;
                  }

                  if(this.scrollOffset > totalHeight - visibleHeight) {
                     this.scrollOffset = totalHeight - visibleHeight;
                  }

                  this.dragState = 2;
               } else {
                  this.dragState = 1;
                  this.dragStartY = y;
               }
            } else {
               this.dragState = 2;
            }

            return;
         }

         int clickedIndex = -1;
         // Rows are hit-tested in list coordinates starting 4 pixels down. Both row edges are
         // inclusive and the first match wins, so a boundary pixel belongs to the upper row.
         int rowTop = 4 - this.scrollOffset;
         int count = this.items.size();

         for(int i = 0; i < count; ++i) {
            ListEntry entry = (ListEntry)this.items.elementAt(i);
            int rowHeight = entry.getHeight();
            boolean visible = rowTop > 4 || rowTop + rowHeight > 4;
            if(visible && x >= 4 && x <= 4 + contentWidth - 1 && y >= rowTop && y <= rowTop + rowHeight) {
               clickedIndex = i;
               break;
            }

            rowTop += rowHeight;
            if(rowTop > 4 + visibleHeight) {
               break;
            }
         }

         // Action 1 is a press; any other action reaching here is treated as a release.
         if(action == 1) {
            this.dragState = 3;
            if(clickedIndex >= 0) {
               // press: select the item under the pointer
               this.selected = clickedIndex;
               this.scrollToSelected();
            } else {
               // press outside the items: cancel the list
               this.handleKey(2);
            }
         } else {
            this.dragState = 0;
            if(clickedIndex == this.selected) {
               // release on the selected item confirms it
               this.handleKey(7);
            }
         }

      } else {
         // Reached by a press or release while dragState is 1 or 2: the scroll bar gesture ends
         // and the rows are left alone.
         this.dragState = 0;
      }
   }
}
