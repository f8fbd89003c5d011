/*
 * Draws a marker beside chosen entries of a message list. addMarkedItem records the child index of
 * each marked entry before adding it, init shifts the list left and widens it by markWidth while
 * moving every child right to open a marker column, and paint draws the shared backgroundImage, or
 * a "*" when there is none, at the recorded indices after normal painting. updateBackground is
 * static, so the marker image and width are shared by all instances; the image is rebuilt only
 * when CanvasController.fontSize changes.
 */
package unnamed;

import chat.ChatMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MarkedChatList extends MessageList {
  private static Image backgroundImage = null;
  /**
   * Font size the image was last built for; -1 forces a build on the first call.
   */
  private static int themeId = -1;
  private static int markWidth = 25;
  
  /**
   * Integer positions in children, taken as children.size() just before the entry is added.
   */
  private Vector markedIndices = new Vector();

  public MarkedChatList(int x, int y, int width, int overlap) {
    super(x, y, width, overlap);
  }
  
  public static void updateBackground(Image icon) {
    // Recomputed on every call, even when the cached image is kept.
    markWidth = Painter.glyphScale + 2;

    if (CanvasController.fontSize == themeId) {
      return;
    }
    themeId = CanvasController.fontSize;
    
    // draw the icon once into an intermediate image that is
    // shared by every marked item
    if (icon != null) {
      backgroundImage = Image.createImage(Painter.glyphScale, Painter.glyphHeight);
      Graphics g = backgroundImage.getGraphics();
      // Negative offsets align the icon's bottom-right corner with the image's, cropping a larger
      // icon from the top left; a 16x16 icon in a 10x12 image is drawn at (-6,-4).
      g.drawImage(icon,
                  -icon.getWidth() + backgroundImage.getWidth(),
                  -icon.getHeight() + backgroundImage.getHeight(),
                  Graphics.TOP | Graphics.LEFT);
    } else {
      backgroundImage = null;
    }
  }

  public final void clear() {
    markedIndices.removeAllElements();
    super.clear();
  }

  public final void addMarkedItem(String nick, int time, int marked) {
    if (marked > 0) {
      markedIndices.addElement(new Integer(children.size()));
    }
    super.addNotice(null, nick, time);
  }

  public final synchronized void init() {
    // Nothing moves when no entry is marked, so unmarked lists keep their layout.
    if (markedIndices.size() > 0) {
      x -= markWidth;
      setWidth(width + markWidth);
      int size = children.size();
      for (int i=0; i < size; ++i) {
        Rect item = (Decoder) children.elementAt(i);
        item.x += markWidth;
      }
    }
  }
  
  public final synchronized void paint(Painter g) {
    super.paint(g);
    int size = markedIndices.size();
    if (size > 0) {
      int i, y1, index;
      int left;

      g.resetOrigin();
      // clip to the visible area of the list
      g.setClipRect(x, y+1, width, height-1);
      g.translate(x, y-scrollY);

      String s = "*";

      // Paint all exposed elements that intersect the specified clipping
      int scrollMaxY = scrollY + height;
      for (i = 0; i < size; ++i) {
        index = ((Integer) markedIndices.elementAt(i)).intValue();
        Rect item = (Decoder) children.elementAt(index);
        // Centres the marker vertically in its entry: height 20 with glyphHeight 12 gives y1 =
        // item.y + 4.
        y1 = item.y + (item.height - Painter.glyphHeight) / 2;
        // Has bottom edge visible on screen?
        if (y1 + Painter.glyphHeight >= scrollY // im unten
            // Has top edge visible on screen?

            && y1 <= scrollMaxY) { // früh genug
          // Centres the marker within the markWidth column that init opened to the left of each
          // entry.
          left = item.x - markWidth / 2 - Painter.glyphScale / 2;
          if (backgroundImage != null) {
            g.drawImage(backgroundImage,
                  left,
                  y1,
                  Graphics.TOP | Graphics.LEFT);
          } else {
            g.drawPixelText(s, left, y1 - Painter.glyphHeight + 2, Graphics.TOP | Graphics.LEFT, 0);
          }
        }
      }
    }
  }

  /**
   * After normal handling, when the focused entry's sender equals the connection's user name,
   * focus is cleared if it is the only entry, otherwise the key is handled a second time.
   */
  public final void onKey(int key, int gameAction) {
    super.onKey(key, gameAction);
    switch (gameAction) {
      case Canvas.UP:
      case Canvas.DOWN: {
        Decoder focusedChild = (Decoder) focused;
        if (focusedChild == null)
          break;
        if (ChatMidlet.chatScreen.connection.getUserName().equals(focusedChild.sender)) {
          if (children.size() == 1) {
            setFocus(null, false);
          } else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            super.onKey(key, gameAction);
          }
        }
      }
      break;
    }
  }
}
