/*
 * Static helpers shared by a MIDP user interface. initDisplay creates the CanvasHost, makes it
 * current on the MIDlet's Display and derives the text line spacing, so it must run before
 * display, screen or lineSpacing are read. The image helpers read pixels as ARGB int arrays with
 * getRGB and build new images with createRGBImage; cropImage reuses the rotation loop, and
 * scaleImage averages pixels in two passes. wrapText splits text into lines using a caller's
 * TextFont and the wordSeparators table, and the remaining methods resize or shorten arrays and
 * search strings.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class UiUtil
{
  public static Display display;
  public static CanvasHost screen;
  public static int lineSpacing = 0;
  public static int widthLimit = 100;
  public static int heightLimit = 128;
  public static String[] colorNames = { "Black", "Red", "Green", "Blue", "Orange", "Magenta", "Purple", "Yellow", "Brown", "Grey" };
  

  /**
   * Assigning an array copies only the reference, so this table and Painter.colorPalette are the
   * same array and a change through either name is seen by both.
   */
  public static int[] lookupTable = Painter.colorPalette;
  /**
   * isSeparator scans these characters, and wrapText uses them to choose where a long line may
   * break.
   */
  public static char[] wordSeparators = { ' ', ',', '.', '-', ';', ':', '!', '?', '=', '\n' };
  
  public static void initDisplay(MIDlet theMIDlet)
  {
    screen = new CanvasHost();
    display = Display.getDisplay(theMIDlet);
    display.setCurrent(screen);
    // Spacing starts at the default style's font height plus 2. Of the two checks below, only the
    // second compares equal strings, so the final value is that height plus 5.
    lineSpacing = BaseScreen.defaultStyle.getHeight() + 2;
    if ("nokia60".equals("siemens")) { lineSpacing += 3;
    }
    if ("nokia60".equals("nokia60")) lineSpacing += 3;
  }
  
  /**
   * Any exception from createImage, such as a missing resource, becomes a null result, so callers
   * must check for null before drawing.
   */
  public static Image loadImage(String name)
  {
    Image img = null;
    try {
      img = Image.createImage(name);
    } catch (Exception e) {
      return null;
    }
    return img;
  }
  
  public static String substringAfter(String str, String sep)
  {
    int pos = 0;
    pos = str.indexOf(sep);
    if (pos == -1) return str;
    String sub = "";
    // Only the first occurrence counts: substringAfter("a=b=c", "=") gives "b=c", while
    // substringBefore gives "a"; with no match, both return str unchanged.
    sub = str.substring(pos + sep.length());
    return sub;
  }
  
  public static String substringBefore(String str, String sep) {
    int pos = 0;
    pos = str.indexOf(sep);
    if (pos == -1) return str;
    String sub = "";
    sub = str.substring(0, pos);
    return sub;
  }
  
  /**
   * Draws the image over a solid fill, then reads back the flattened pixels and returns them as an
   * array rather than an Image.
   */
  public static int[] makeTransparent(Image img) {
    int w = img.getWidth();
    int h = img.getHeight();
    int[] rgb = new int[w * h];
    Image canvas = Image.createImage(w, h);
    Graphics g = canvas.getGraphics();
    g.setColor(11189196);
    g.fillRect(0, 0, w, h);
    g.drawImage(img, 0, 0, 20);
    canvas.getRGB(rgb, 0, w, 0, 0, w, h);
    // the top-left pixel's colour is treated as the background
    int b = rgb[0];
    for (int i = 0; i < w * h; i++) {
      // A value of 0 is fully transparent. Any pixel elsewhere that happens to match the corner
      // colour is cleared as well.
      if (rgb[i] == b) rgb[i] = 0;
    }
    return rgb;
  }
  
  private static int[] getPixels(Image img) {
    int width = img.getWidth();
    int height = img.getHeight();
    int[] pixels = new int[width * height];
    img.getRGB(pixels, 0, width, 0, 0, width, height);
    return pixels;
  }
  

  public static Image cropImage(Image img, int x, int y, int width, int height)
  {
    return rotateImage(img, x, y, width, height, 0);
  }
  
  /**
   * Copies the width-by-height region at (x, y). With rot 0 the pixels are copied unchanged; only
   * rot 5 swaps the output dimensions.
   */
  public static Image rotateImage(Image image, int x, int y, int width, int height, int rot)
  {
    int rotWidth = width;
    int rotHeight = height;
    image.getWidth();
    if (rot == 5) { rotWidth = height;rotHeight = width;
    }
    int[] rgbIn = new int[width * height];
    image.getRGB(rgbIn, 0, width, x, y, width, height);
    
    int[] rgbOut = new int[rotWidth * rotHeight];
    for (int j = 0; j < height; j++) {
      for (int i = 0; i < width; i++) {
        if (rot == 0) { rgbOut[(j * width + i)] = rgbIn[(j * width + i)];
        } else
          rgbOut[(i * rotWidth + height - j - 1)] = rgbIn[(j * width + i)];
      }
    }
    return Image.createRGBImage(rgbOut, rotWidth, rotHeight, true);
  }
  

  private static Image createRgbImage(int[] rgb, int width, int height)
  {
    return Image.createRGBImage(rgb, width, height, true);
  }
  
  /**
   * Scales horizontally into stageRGB, which is newWidth by oldHeight, and then vertically into
   * the final buffer. Each target pixel is the channel-wise mean of the source pixels it covers.
   */
  public static Image scaleImage(Image oldImg, int newWidth, int newHeight)
  {
    int oldWidth = oldImg.getWidth();
    int oldHeight = oldImg.getHeight();
    int[] newImgRGB = new int[newWidth * newHeight];
    int[] oldImgRGB = getPixels(oldImg);
    
    // source steps per target pixel, in fixed point with 13 fractional bits
    int widthRatio = oldWidth << 13;
    int heightRatio = oldHeight << 13;
    
    int xStep = widthRatio / newWidth;
    int yStep = heightRatio / newHeight;
    
    int[] stageRGB = new int[newWidth * oldHeight];
    

    // horizontal pass: average source pixels into each target column
    for (int j = 0; j < oldHeight; j++) {
      for (int i = 0; i < newWidth; i++) {
        int count = 0;int a = 0;int r = 0;int g = 0;int b = 0;
        // Example: oldWidth 10 and newWidth 4 give xStep 20480, which is 2.5 in this fixed point.
        // Column 0 averages source pixels 0 to 2 and column 1 averages pixels 2 to 5, because endX
        // is inclusive.
        int startX = i * xStep >> 13;
        int endX = (i + 1) * xStep >> 13;
        do
        {
          int rgb = oldImgRGB[(startX + j * oldWidth)];
          int tempA = (rgb & 0xFF000000) >> 24;
          int tempR = (rgb & 0xFF0000) >> 16;
          int tempG = (rgb & 0xFF00) >> 8;
          int tempB = rgb & 0xFF;
          a += tempA;r += tempR;g += tempG;b += tempB;
          count++;
        } while ((++startX <= endX) && (startX + j * oldWidth < oldImgRGB.length));
        // count is at least 1 because the do-while body always runs once, so the divisions here
        // are never by zero.
        stageRGB[(i + j * newWidth)] = ((a / count << 24) + (r / count << 16) + (g / count << 8) + b / count);
      }
    }
    

    // vertical pass: average staged pixels into each target row
    for (int i = 0; i < newWidth; i++) {
      for (int j = 0; j < newHeight; j++) {
        int count = 0;int a = 0;int r = 0;int g = 0;int b = 0;
        int startY = j * yStep >> 13;
        int endY = (j + 1) * yStep >> 13;
        do
        {
          int rgb = stageRGB[(i + startY * newWidth)];
          int tempA = (rgb & 0xFF000000) >> 24;
          int tempR = (rgb & 0xFF0000) >> 16;
          int tempG = (rgb & 0xFF00) >> 8;
          int tempB = rgb & 0xFF;
          a += tempA;r += tempR;g += tempG;b += tempB;
          count++;
        } while ((++startY <= endY) && (i + startY * newWidth < stageRGB.length));
        // Each channel mean is capped at 255 before it is shifted into place and added to the
        // packed pixel.
        newImgRGB[(i + j * newWidth)] = ((a / count > 255 ? 255 : a / count) << 24);
        newImgRGB[(i + j * newWidth)] += ((r / count > 255 ? 255 : r / count) << 16);
        newImgRGB[(i + j * newWidth)] += ((g / count > 255 ? 255 : g / count) << 8);
        newImgRGB[(i + j * newWidth)] += (b / count > 255 ? 255 : b / count);
      }
    }
    return createRgbImage(newImgRGB, newWidth, newHeight);
  }
  
  /**
   * Only s is lowercased and trimmed, while each array entry is only lowercased. When nothing
   * matches, the method returns 0, the same value as a match at index 0.
   */
  public static int indexOfIgnoreCase(String[] arr, String s) {
    for (int i = 0; i < arr.length; i++) {
      if (arr[i].toLowerCase().equals(s.toLowerCase().trim())) return i;
    }
    return 0;
  }
  
  public static int getLookupValue(int keyCode) {
    // keyCode must lie from 0 to lookupTable.length - 1; any other value throws
    // ArrayIndexOutOfBoundsException.
    return lookupTable[keyCode];
  }
  
  private static boolean isSeparator(char c)
  {
    int i = 0;
    for (i = 0; i < wordSeparators.length; i++) {
      if (wordSeparators[i] == c) return true;
    }
    return false;
  }
  
  /**
   * Returns one empty line for empty text and null if any exception is raised while wrapping.
   */
  public static String[] wrapText(String text, TextFont font, int width) {
    try {
      Vector lines = new Vector();
      String line = "";
      int lineEnd = 0;
      if (text.equals("")) {
        String[] empty = new String[1];
        empty[0] = "";
        return empty;
      }
      for (int i = 0; i < text.length(); i++) {
        // The width is measured before character i is added, so a line is cut only after it has
        // reached or passed the limit.
        if ((font.getWidth(line) >= width) || (text.charAt(i) == '\n')) {
          lineEnd = line.length() - 1;
          if (text.charAt(i) != '\n') {
            // break at the last separator; without one, break at the width limit
            int j = lineEnd;
            do {
              lineEnd--;
            } while ((!isSeparator(line.charAt(lineEnd))) && (lineEnd > 0));
            if (lineEnd == 0) {
              lineEnd = j;
            } else
              lineEnd++;
            // Rewinds i so that the characters cut off are read again on the next line. Example:
            // line "ab cd" at i=5 breaks after the space at index 2, so lineEnd is 3, i becomes 3
            // and the line becomes "ab ".
            i -= line.length() - lineEnd;
            line = line.substring(0, lineEnd);
          } else
            i++;
          lines.addElement(line);
          line = "";
        }
        if (i < text.length()) line = new StringBuffer().append(line).append(text.charAt(i)).toString();
      }
      // The remaining text is always added as the last line, even when it is empty.
      lines.addElement(line);
      String[] ret = new String[lines.size()];
      for (int i = 0; i < lines.size(); i++) {
        ret[i] = ((String)lines.elementAt(i));
      }
      return ret;
    }
    catch (Exception ex) {}
    return null;
  }
  

  public static boolean startsWithDigit(String s)
  {
    if (s == null) return false;
    if (s.length() == 0) return false;
    if ((s.charAt(0) < '0') || (s.charAt(0) > '9')) return false;
    return true;
  }
  
  /**
   * An array of the same length is returned as the same instance. Otherwise, the leading elements
   * are copied into a new array, which cuts off the tail when shrinking and pads with null when
   * growing.
   */
  public static String[] resizeArray(String[] arr, int size) {
    if (arr.length == size) return arr;
    String[] resized = new String[size];
    try {
      System.arraycopy(arr, 0, resized, 0, arr.length < size ? arr.length : size);
    }
    catch (Exception ex) {}
    return resized;
  }
  
  /**
   * Grown slots are false.
   */
  public static boolean[] resizeArray(boolean[] arr, int size) {
    if (arr.length == size) return arr;
    boolean[] resized = new boolean[size];
    try {
      System.arraycopy(arr, 0, resized, 0, arr.length < size ? arr.length : size);
    }
    catch (Exception ex) {}
    return resized;
  }
  
  /**
   * Grown slots are 0.
   */
  public static int[] resizeArray(int[] arr, int size) {
    if (arr.length == size) return arr;
    int[] resized = new int[size];
    try {
      System.arraycopy(arr, 0, resized, 0, arr.length < size ? arr.length : size);
    }
    catch (Exception ex) {}
    return resized;
  }
  
  public static int[] removeElement(int[] arr, int pos)
  {
    // For pos from 0 to arr.length - 1, returns a new array one shorter, with the later elements
    // shifted down by one place; a negative pos returns arr itself.
    if ((pos > arr.length) || (pos < 0)) return arr;
    int[] ret = new int[arr.length - 1];
    System.arraycopy(arr, 0, ret, 0, pos);
    System.arraycopy(arr, pos + 1, ret, pos, arr.length - pos - 1);
    return ret;
  }
  
  public static boolean[] removeElement(boolean[] arr, int pos)
  {
    if ((pos > arr.length) || (pos < 0)) return arr;
    boolean[] ret = new boolean[arr.length - 1];
    System.arraycopy(arr, 0, ret, 0, pos);
    System.arraycopy(arr, pos + 1, ret, pos, arr.length - pos - 1);
    return ret;
  }
  
  public static String[] removeElement(String[] arr, int pos)
  {
    if ((pos > arr.length) || (pos < 0)) return arr;
    String[] ret = new String[arr.length - 1];
    System.arraycopy(arr, 0, ret, 0, pos);
    System.arraycopy(arr, pos + 1, ret, pos, arr.length - pos - 1);
    return ret;
  }
}
