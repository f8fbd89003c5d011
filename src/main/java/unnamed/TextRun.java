/*
 * Measures one layout unit. A word run takes its width and baseline from a font. An image run
 * takes them from a bitmap, or from one frame of a sprite sheet, shared through a caller-supplied
 * Hashtable keyed by url. loaded is false for word runs and true for image runs; for image runs,
 * text holds the url and key holds the caption text.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * A single render unit: either a word drawn with a font or an inline image.
 */
public final class TextRun {

    /**
     * For image runs, width is the frame width and baseline is the frame height; an image that
     * fails to load gives 10 by 10.
     */
    int width;
    int baseline;
    Font font;
    int id;
    boolean loaded;
    boolean centered;
    String key;
    String text;

    /**
     * Creates a text run for a word (font-based rendering).
     */
    public TextRun(Font font, int id, boolean centered, String key, String text) {
        this.font = font;
        this.width = this.font.stringWidth(text);
        this.baseline = this.font.getBaselinePosition();
        this.id = id;
        this.centered = centered;
        this.key = key;
        this.text = text;
        this.loaded = false;
    }

    /**
     * Creates an image run. The image is taken from the cache or loaded and
     * cached; urls starting with "l:" select one frame of a sprite sheet.
     */
    public TextRun(BrowserScreen screen, Hashtable cache, String url, boolean inline, String text, boolean animated) {
        this.centered = false;
        this.loaded = true;
        this.centered = inline;
        this.key = text;
        this.text = url;
        // On a cache hit the stored frame size is reused, and an entry without an image (failed
        // loads are cached too) gives the 10 by 10 placeholder.
        if (cache.containsKey(url)) {
            ImageCacheEntry entry = (ImageCacheEntry) cache.get(url);
            if (entry.image == null) {
                this.baseline = 10;
                this.width = 10;
            } else {
                this.width = entry.frameWidth;
                this.baseline = entry.frameHeight;
            }
        } else {
            ImageCacheEntry entry = new ImageCacheEntry();
            String spriteSheetKey = url;
            Image image;
            // Sprite urls take the form l:<sheet>:<frame>:<columns>: followed by more text, and a
            // colon must follow the column count or substring throws; with l:a:3:8:x and a 160 px
            // sheet, frameWidth is 20 and offsetX is 60.
            if (url.startsWith("l:")) {
                String subKey = url.substring(2);
                String imageKey = subKey.substring(0, subKey.indexOf(":"));
                // Sheet s is looked up and loaded under a key with BaseCanvas.maxItems appended,
                // so its file name carries that number too.
                if (imageKey.equals("s")) {
                    imageKey = new StringBuffer().append(imageKey).append(Integer.toString(BaseCanvas.maxItems)).toString();
                }
                if (cache.containsKey(imageKey)) {
                    image = ((ImageCacheEntry) cache.get(imageKey)).image;
                } else {
                    if (imageKey.equals("a")) {
                        image = Smileys.loadSmileyImage();
                    } else {
                        image = Utils.loadImage(new StringBuffer().append("/img/").append(imageKey).append(".png").toString());
                    }
                    // When the sheet was not cached, this same entry object is stored under the
                    // sheet key here and, further down, under the full url.
                    entry.image = image;
                    cache.put(imageKey, entry);
                }
                String rest = subKey.substring(subKey.indexOf(":") + 1, subKey.length());
                int frameIndex = Integer.parseInt(rest.substring(0, rest.indexOf(":")));
                String dimsStr = rest.substring(rest.indexOf(":") + 1, rest.length());
                int colCount = Integer.parseInt(dimsStr.substring(0, dimsStr.indexOf(":")));
                if (image != null) {
                    entry.offsetX = frameIndex * image.getWidth() / colCount;
                    entry.offsetY = 0;
                    entry.frameWidth = image.getWidth() / colCount;
                    entry.frameHeight = image.getHeight();
                }
            } else {
                // Plain urls use the whole image as a single frame at offset 0.
                image = BrowserScreen.loadImage(url);
                entry.offsetX = 0;
                entry.offsetY = 0;
                if (image != null) {
                    entry.frameWidth = image.getWidth();
                    entry.frameHeight = image.getHeight();
                }
            }
            entry.image = image;
            entry.animated = animated;
            if (image != null) {
                this.width = entry.frameWidth;
                this.baseline = entry.frameHeight;
            } else {
                this.baseline = 10;
                this.width = 10;
            }
            // Stored even when loading failed, so the same url is not loaded again.
            cache.put(spriteSheetKey, entry);
        }
    }

}
