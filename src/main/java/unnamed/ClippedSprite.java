/*
 * Describes a region of a named image drawn at an offset from a base point, plus a second set of
 * path, source, size and offset values chosen by hasAlt. draw fetches the image through
 * Component.currentDisplay, trims the region to the image bounds and copies it, or draws a crossed
 * rectangle when the image is unavailable. draw passes no listener, and setImage has an empty
 * body.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClippedSprite implements ImageListener {
   public String name;
   public String imagePath;
   public int srcX;
   public int srcY;
   public int destX;
   public int destY;
   public int clipX;
   public int clipY;
   public String altImagePath;
   public int srcW;
   public int srcH;
   public int clipW;
   public int clipH;
   public int offsetW;
   public int offsetH;

   public ClippedSprite(String imagePath, int srcX, int srcY, int destX, int destY, int clipX, int clipY, String altImagePath, int srcW, int srcH, int clipW, int clipH, int offsetW, int offsetH) {
      this.imagePath = imagePath;
      this.srcX = srcX;
      this.srcY = srcY;
      this.destX = destX;
      this.destY = destY;
      this.clipX = clipX;
      this.clipY = clipY;
      this.altImagePath = altImagePath;
      this.srcW = srcW;
      this.srcH = srcH;
      this.clipW = clipW;
      this.clipH = clipH;
      this.offsetW = offsetW;
      this.offsetH = offsetH;
   }

   /**
    * The fields play roles unlike their names. Without hasAlt, clipX and clipY are the offset,
    * srcX and srcY the source corner, and destX and destY the width and height. With hasAlt,
    * offsetW and offsetH are the offset, srcW and srcH the source corner, and clipW and clipH the
    * size.
    */
   public final void draw(Graphics graphics, int baseX, int baseY, boolean hasAlt) {
      final int drawX = baseX + (hasAlt ? this.offsetW : this.clipX);
      final int drawY = baseY + (hasAlt ? this.offsetH : this.clipY);
      int sx = hasAlt ? this.srcW : this.srcX;
      int sy = hasAlt ? this.srcH : this.srcY;
      int w = hasAlt ? this.clipW : this.destX;
      int h = hasAlt ? this.clipH : this.destY;
      final Image img;
      if ((img = Component.currentDisplay.getImage(hasAlt ? this.altImagePath : this.imagePath, (ImageListener)null)) != null) {
         // Trims the size to the image: a 50 px wide image with sx 40 and w 20 leaves w 10; when
         // sx is past the edge, w drops to zero or below and nothing is drawn.
         if(w + sx > img.getWidth()) {
        	 w = img.getWidth() - sx;
         }
         if (h + sy > img.getHeight()) {
        	 h = img.getHeight() - sy;
         }
         if(w > 0 && h > 0) {         
        	 Component.drawImageRegion(graphics, img, sx, sy, w, h, 0, drawX, drawY);
         }
      } else {
         // Placeholder cross while the image is not available
         graphics.setColor(hasAlt ? 16777215 : 16711680);
         graphics.drawRect(drawX, drawY, w, h);
         graphics.drawLine(drawX, drawY, drawX + w, drawY + h);
         graphics.drawLine(drawX, drawY + h, drawX + w, drawY);
      }
   }

   public final void setImage(Image image) {
   }
}
