/*
 * Holds a text and image pair with the time it was stored; set overwrites all three fields and
 * ignores its flag.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class CachedImage2 {
   public String text = null;
   public Image image = null;
   public long loadedAt = -1L;

   public final void set(String text, Image image, boolean flag) {
      this.text = text;
      this.image = image;
      this.loadedAt = System.currentTimeMillis();
   }
}
