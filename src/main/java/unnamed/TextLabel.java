/*
 * Measures one inline run, either text in a font or an image, as a width and a baseline. The image
 * constructor works with a Hashtable of CachedImage entries passed in by the caller, so a source
 * already cached is measured from its entry without loading again. An image that fails to load is
 * stored with a null image and then measures as a 10 by 10 box.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class TextLabel {
   public int width;
   public int baseline;
   public Font font;
   public int color;
   public boolean fromImage;
   public boolean selectable;
   public String key;
   public String text;

   public TextLabel(Font font, int color, boolean selectable, String key, String text) {
      this.font = font;
      this.width = this.font.stringWidth(text);
      this.baseline = this.font.getBaselinePosition();
      this.color = color;
      this.selectable = selectable;
      this.key = key;
      this.text = text;
      this.fromImage = false;
   }

   public TextLabel(BrowserScreen owner, Hashtable cache, String src, boolean backed, String key, boolean pinned) throws Exception {
      this.selectable = false;
      this.fromImage = true;
      this.selectable = backed;
      this.key = key;
      this.text = src;
      if(cache.containsKey(src)) {
         CachedImage entry = (CachedImage)cache.get(src);
         if(entry.image == null) {
            this.baseline = 10;
            this.width = 10;
            return;
         }

         this.width = entry.width;
         this.baseline = entry.height;
      } else {
         Image img = null;
         CachedImage entry = new CachedImage();
         String cacheKey = src;
         // A source of the form l:sheet:index:columns:... names one cell of a horizontal sheet,
         // and a further colon must follow the column count for the parsing to work. The sheet is
         // cached under its own key: sheet s is keyed with the sprite size appended, sheet a comes
         // from the smiley set, and any other sheet is read from /img/<sheet>.png.
         if(src.startsWith("l:")) {
            String spec = src.substring(2);
            String sourceId = spec.substring(0, spec.indexOf(":"));
            String cell;
            if(sourceId.equals("s")) {
               cell = new StringBuffer().append(sourceId).append(Integer.toString(CanvasController.spriteSize)).toString();
            } else {
               cell = sourceId;
            }

            if(cache.containsKey(cell)) {
               CachedImage src3 = (CachedImage)cache.get(cell);
               img = src3.image;
            } else {
               if(sourceId.equals("a")) {
                  img = Smileys.loadSmileyImage();
               } else {
                  img = Utils.loadImage(new StringBuffer().append("/img/").append(cell).append(".png").toString());
               }

               entry.image = img;
               // A freshly loaded sheet is stored in this same entry object, which is later also
               // stored under the full source with the cell's offset and size.
               cache.put(cell, entry);
            }

            cell = spec.substring(spec.indexOf(":") + 1, spec.length());
            int index = Integer.parseInt(cell.substring(0, cell.indexOf(":")));
            String dim = cell.substring(cell.indexOf(":") + 1, cell.length());
            int cols = Integer.parseInt(dim.substring(0, dim.indexOf(":")));
            // Cells are equal slices of the sheet width: a 160 pixel sheet with 10 columns and
            // index 3 gives offset 48 and width 16.
            entry.offsetX = img == null ? 0 : index * img.getWidth() / cols;
            entry.offsetY = 0;
            entry.width = img == null ? 0 : img.getWidth() / cols;
         } else {
            img = BrowserScreen.loadImage(src);
            entry.offsetX = 0;
            entry.offsetY = 0;
            entry.width = img == null ? 0 : img.getWidth();
         }

         entry.height = img == null ? 0 : img.getHeight();
         entry.image = img;
         entry.pinned = pinned;
         if(img != null) {
            this.width = entry.width;
            // For images the baseline is the full image height.
            this.baseline = entry.height;
         } else {
            this.baseline = 10;
            this.width = 10;
         }

         cache.put(cacheKey, entry);
      }

   }
}
