/*
 * Measures one piece of browser content, either text drawn in a font or an image, and keeps its
 * size, alignment, tag and content. The font constructor measures the text directly. The image
 * constructor looks the string up in a shared Hashtable of IconSpec entries and loads and caches
 * the image on first sight, so later segments with the same string reuse its stored size. In these
 * entries marginTop holds the width and marginRight the height.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class TextSegment
{
  public Font font;
  public int width;
  public int height;
  public int index;
  public boolean centered = false;
  public String tag;
  public String text;
  public boolean fromCache = true;
  
  public TextSegment(Font font, int index, boolean centered, String tag, String text)
  {
    this.font = font;
    width = this.font.stringWidth(text);
    // Uses the baseline position, the distance from the top to the baseline, rather than the full
    // font height.
    height = this.font.getBaselinePosition();
    this.index = index;
    this.centered = centered;
    this.tag = tag;
    this.text = text;
    this.fromCache = false;
  }
  
  public TextSegment(BrowserScreen browser, Hashtable cache, String str, boolean centered, String tag, boolean focused)
    throws Exception
  {
    this.centered = centered;
    this.fromCache = true;
    this.tag = tag;
    this.text = str;
    // A cached entry without an image yields a 10 by 10 placeholder size.
    if (cache.containsKey(str))
    {
      IconSpec cached = (IconSpec) cache.get(str);
      if (cached.image != null)
      {
        width = (cached.marginTop);
        height = (cached.marginRight);
      }
      else
      {
        width = (height= 10);
      }
    }
    else
    {
      IconSpec spec = new IconSpec();
      Image image = null;
      String saved = str;
      // Strings shaped like "l:group:frame:count:..." pick one frame of the sheet
      // /img/<group>.png; "a" becomes "a15" and "s" gets the current sprite set number appended.
      // The sheet is cached under its group key.
      if (str.startsWith("l:"))
      {
        str = str.substring(2);
        String group = str.substring(0, str.indexOf(":"));
        if (group.equals("a")) group = group + Integer.toString(15);
        else if (group.equals("s")) group = group+ Integer.toString(CanvasController.spriteSet);
        if (cache.containsKey(group)) image = ((IconSpec) cache.get(group)).image;
        else
        {
          image = ImageLoader.loadImage("/img/" + group + ".png");
          spec.image = (image);
          cache.put(group, spec);
        }
        group = str.substring(str.indexOf(":") + 1, str.length());
        int frames = Integer.parseInt(group.substring(0, group.indexOf(":")));
        group = group.substring(group.indexOf(":") + 1, group.length());
        // A further ":" must follow the count, or the substring call throws.
        int imageCount = Integer.parseInt(group.substring(0, group.indexOf(":")));
        if (image != null)
        {
          // Frames are equal slices of the sheet's width: frame 2, count 4 on a 64-pixel-wide
          // sheet gives offset 32 and width 16.
          spec.index = (frames * image.getWidth() / imageCount);
          spec.marginLeft = 0;
          spec.marginTop = (image.getWidth() / imageCount);
          spec.marginRight = (image.getHeight());
        }
      }
      else
      {
        image = BrowserScreen.loadImage(str);
        spec.index = 0;
        spec.marginLeft = 0;
        if (image != null)
        {
          spec.marginTop = (image.getWidth());
          spec.marginRight = (image.getHeight());
        }
      }
      spec.image = (image);
      spec.focused = focused;
      if (image != null)
      {
        width = (spec.marginTop);
        height = (spec.marginRight);
      }
      else
      {
        width = (height= 10);
      }
      // Cached under the full original string, so a later lookup hits the branch at 345.
      cache.put(saved, spec);
    }
  }
}
