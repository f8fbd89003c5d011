/*
 * A selectable row showing an icon, a truncated hint line, and up to two bold labels chosen by
 * flags. setData parses a flag string and always marks the item dirty. setPrimary and setDeletable
 * mark it dirty only when their value changes, and clearDirty resets the mark for callers polling
 * isDirty. Icons are scaled to the item height minus 8 so they fit the 4 px margins that paint
 * uses.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class StatusItem extends LayoutItem {
   private boolean visible = true;
   private boolean selectedFlag = false;
   private String text = "Not set";
   private String hint = "Can\'t remember ...";
   public Image icon = null;
   private boolean dirty = false;
   /**
    * Used for any item whose own icon is null. It must be set before such an item is painted,
    * because paint reads its width.
    */
   public static Image defaultIcon = null;

   public StatusItem() {
      this.selectable = true;
   }

   public final void paint(Painter painter) {
      int textX;
      // Text starts after the icon, its own or the default one, plus 5 px, plus 8 px; a 32 px
      // icon gives 45.
      int textStart = textX = (this.icon != null?this.icon.getWidth() + 3 + 2:defaultIcon.getWidth() + 3 + 2) + 8;
      // MIDP font constants: face 64 is proportional, style 0 is plain and 1 is bold, and size 8
      // is small.
      Font plainFont = Font.getFont(64, 0, 8);
      Font boldFont = Font.getFont(64, 1, 8);
      if(this.isSelected()) {
         painter.setColor(16777215);
         painter.fillRect(5, 1, this.getWidth() - 7, this.getHeight() - 2);
      }

      painter.setColor(12171177);
      painter.drawRect(5, 1, this.getWidth() - 7, this.getHeight() - 2);
      if(this.icon != null) {
         painter.setColor(0);
         painter.drawImage(this.icon, 8, 4, 20);
         painter.drawRect(8, 4, this.icon.getWidth(), this.icon.getHeight());
      } else {
         painter.setColor(0);
         painter.drawImage(defaultIcon, 8, 4, 20);
         painter.drawRect(8, 4, defaultIcon.getWidth(), defaultIcon.getHeight());
      }

      painter.setColor(0);
      painter.setFont(plainFont);
      // The hint gets the width left after the text start and a 10 px right margin. A 240 px item
      // with textStart 45 leaves 185 px.
      painter.drawTruncatedString(this.hint, textStart, 3, 20, this.getWidth() - 8 - textStart - 2);
      int x = textX;
      int y = 3 + painter.getFont().getHeight();
      // Labels stack below the hint, each advancing y by the bold font height; the red one, set by
      // the D flag, comes first.
      if(this.selectedFlag) {
         painter.setColor(16711680);
         painter.setFont(boldFont);
         painter.drawString(Messages.get(124), x, y, 20);
         x = textX;
         y += painter.getFont().getHeight();
      }

      if(this.visible) {
         painter.setColor(0);
         painter.setFont(boldFont);
         painter.drawString(Messages.get(70), x, y, 20);
         y += painter.getFont().getHeight();
      }

   }

   public final void setData(String text, String flags, String hint) {
      this.text = text;
      this.hint = hint;
      // Flags are matched by presence anywhere in the string: "PD" sets both fields and a string
      // with neither clears both.
      this.visible = flags.indexOf("P") != -1;
      this.selectedFlag = flags.indexOf("D") != -1;
      this.dirty = true;
   }

   public final String getText() {
      return this.text;
   }

   public final void setDeletable(boolean deletable) {
      if(this.selectedFlag != deletable) {
         this.dirty = true;
      }

      this.selectedFlag = deletable;
   }

   public final void setPrimary(boolean primary) {
      if(this.visible != primary) {
         this.dirty = true;
      }

      this.visible = primary;
   }

   public final boolean isDeletable() {
      return this.selectedFlag;
   }

   public final boolean isPrimary() {
      return this.visible;
   }

   public final void clearDirty() {
      this.dirty = false;
   }

   public final boolean isDirty() {
      return this.dirty;
   }

   public final void setIcon(Image image) {
      // Scales to a square of height - 8. A 40 px item gets a 32 px icon, which paint draws at (8,
      // 4).
      this.icon = Utils.scaleImage(image, this.getHeight() - 8, this.getHeight() - 8);
   }

   public final void setIconData(byte[] data) {
      try {
         this.icon = Image.createImage(data, 0, data.length);
         this.icon = Utils.scaleImage(this.icon, this.getHeight() - 8, this.getHeight() - 8);
      } catch (Exception e) {
         ;
      }
   }

   protected final void applyLayout() {
      // Passes three default-style line heights, matching the hint plus the up to two labels that
      // paint can stack.
      this.layoutChildren(3 * DialogScreen.defaultStyle.getHeight());
   }
}
