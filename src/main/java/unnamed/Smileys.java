/*
 * Loads the emoticon sprite sheet and the avatar sheet, and converts emoticon text into single
 * control characters. loadImages picks the sheet file from CanvasController.spriteSize and keeps
 * its pixels here. updateImage loads avatars, from the stored bytes when there are any, and
 * publishes their pixels and cell size into Decoder's static fields.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Smileys {
    public static Image image = null;
    public static int[] imagePixels = null;
    public static int imageWidth;
    public static int imageSize;
    public static int imageHeight;
    private static String[] smileyTexts = {":-)))", ":-(((", "8-((", ":-))",
        ":-((", ":-)", ";-)", ":-p", ":-(", ":-:", ":-*", ":-0", "8-(", "8)",
        ":}", ":{"};
    /**
     * Parallel to smileyTexts: the character code at each index replaces the text at the same
     * index.
     */
    private static int[] smileyChars = {3, 7, 15, 2, 6, 0, 1, 4, 5, 8, 9,
        10, 14, 11, 12, 31};
    public static String smileyCodes[] = {
        ":-)",";-)",":-))",":-)))",":-p",":-(",
        ":-((",":-(((",":-:",":-*",":-0","8)",
        ":}",":{","8-(","8-(("
    };

    public static void loadImages() {
        imageSize = imageHeight = CanvasController.spriteSize;
        // The file name includes the sprite size, for example "/img/s" + 16 + ".png" when
        // spriteSize is 16.
        Smileys.image = Utils.loadImage("/img/s" + Smileys.imageSize + ".png");
        imageWidth = Smileys.image.getWidth();
        Smileys.image.getHeight();
        imagePixels = Utils.readPixels(image);
    }

    public static void updateImage() {
        Image image = loadSmileyImage();
        Decoder.cachedPixels = null;
        // Cells are square, sized by the image height, and maxIndent is the number of cells in a
        // row. For example, a 200 by 20 sheet gives 10 cells.
        Decoder.indentWidth = Decoder.indentLimit = image.getHeight();
        Decoder.pixelStride = image.getWidth();
        Decoder.cachedPixels = Utils.readPixels(image);
        CanvasController.maxIndent = Decoder.pixelStride / Decoder.indentWidth;
    }

    public static Image loadSmileyImage() {
        // Stored avatars are used only when their bytes decode to an image. Any decoding exception
        // falls back to the bundled sheet.
        if (OptionsStore.avatarCount > 0) {
            try {
                byte[] data = OptionsStore.loadAvatars();
                if (data != null) {
                    return Image.createImage(data, 0, data.length);
                }
            } catch (Exception ignore) {
            }
        }
        return Utils.loadImage("/img/a20.png");
    }

    public static boolean containsSmiley(String data) {
        char ch;
        for (int i = 0; i < data.length(); i++) {
            ch = data.charAt(i);
            // True if any character has a code from 0 through 16, or 31.
            if ((ch >= 0 && ch <= smileyCodes.length) || ch == 31) {
                return true;
            }
        }
        return false;
    }

    public static String encodeSmileys(String data) {
        String result = data;
        StringBuffer buffer = new StringBuffer();
        // Longer texts come first in smileyTexts so they win over their prefixes. For example,
        // ":-)))" becomes one character instead of ":-)" followed by "))". Each text is replaced
        // until none remains.
        for (int i = 0; i < smileyTexts.length; i++) {
            int pos = 0;
            while ((pos = result.indexOf(smileyTexts[i])) != -1) {
                buffer.setLength(0);
                buffer.append(result.substring(0, pos));
                buffer.append((char) smileyChars[i]);
                buffer.append(result.substring(pos + smileyTexts[i].length(),
                        result.length()));
                result = buffer.toString();
            }
        }
        return result;
    }
}
