/*
 * Draws a selectable row with an optional icon and one line of small-style text. While the row is
 * selected and the text is wider than the room left after the icon, the text scrolls back and
 * forth. tickScroll advances the shared scrollX by one step per call, and paint turns it into a
 * clipped text offset, so tickScroll must be called repeatedly for the text to move.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MarqueeItem extends LayoutItem {
   private final String text;
   public final String hint;
   private final Image icon;
   private int scrollX = 0;
   private int scrollDir = -1;

   public final void tickScroll() {
      if(this.isSelected()) {
         int labelX = 4;
         if(this.icon != null) {
            labelX += this.icon.getWidth() + 5;
         }

         int textWidth = BaseScreen.smallStyle.getWidth(this.text);
         int visibleWidth = this.width - labelX - 2;
         if(textWidth > visibleWidth) {
            this.scrollX += this.scrollDir;
            // The travel overshoots both ends by 5 and paint clamps the offset, which gives a
            // pause at each end. With text 100 wide in 60 pixels, scrollX runs from -5 to 46 while
            // the drawn offset stays within 0 to 40.
            if(this.scrollX > textWidth - visibleWidth + 5 && this.scrollDir > 0 || this.scrollX <= -5) {
               this.scrollDir *= -1;
            }
         }
      } else {
         if(this.scrollX == 0) {
            this.scrollDir = -1;
            return;
         }

         // Once deselected, the text eases back one pixel per call, and the direction is reset to
         // -1 only when it is home at 0.
         this.scrollX += this.scrollX > 0 ? -1 : 1;
      }

   }

   public MarqueeItem(String text, String hint, Image icon) {
      this.text = text;
      this.hint = hint;
      this.icon = icon;
      this.selectable = true;
   }

   public final void paint(Painter painter) {
      int labelY = 4;
      labelY += BaseScreen.smallStyle.getHeight();
      int labelX;
      if(this.isSelected()) {
         painter.drawButton(0, 0, this.width, this.height, false, false);
      } else {
         painter.setColor(0);
         painter.drawRect(0, 0, this.width, this.height);
      }

      painter.setStyle(1);
      labelX = 4;
      painter.setColor(0);
      if(this.icon != null) {
         painter.drawImage(this.icon, 4, (this.height - this.icon.getHeight()) / 2, 20);
         labelX += this.icon.getWidth() + 5;
      }

      if(this.scrollX != 0) {
         int textWidth = BaseScreen.smallStyle.getWidth(this.text);
         int visibleWidth = this.width - labelX - 2;
         int offset = this.scrollX;
         if(offset < 0) {
            offset = 0;
         }

         if(offset > textWidth - visibleWidth) {
            offset = textWidth - visibleWidth;
         }

         if(offset > 0) {
            // Clipping from labelX keeps text shifted to the left from drawing over the icon.
            painter.setClipRect(labelX, 0, painter.getClipWidth(), painter.getClipHeight());
         }

         labelX -= offset;
      }

      // Anchor 36 is BOTTOM|LEFT, so labelY is the bottom edge of the text, one line plus 4 pixels
      // down.
      painter.drawString(this.text, labelX, labelY, 36);
   }
}
