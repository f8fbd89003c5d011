package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Display setup and image and text helpers
 */
public final class Utils {


	/**
	 * The main display
	 */
	public static Display display;

	/**
	 * The main canvas
	 */
	public static CanvasHost mainScreen;

	/**
	 * This is the common height of a title text item
	 */
	public static int titleHeight = 0;

	public static int minSize = 100;

	public static int defaultSize = 128;

	/**
	 * The color names
	 */
	public static String[] colorNames = {
		"Black",
		"Red",
		"Green",
		"Blue",
		"Orange",
		"Magenta",
		"Purple",
		"Yellow",
		"Brown",
		"Grey",
	};
	/**
	 * The color values
	 */
	private static int[] colorValues = Painter.colorPalette;


	/**
	 * separatorTable is indexed by character code. Every separator is below 64, and initSeparators
	 * must run before wrapText.
	 */
	private static char[] separators = {' ', ',', '.', '-', ';', ':', '!', '?', '=', '\n'};
	private static boolean[] separatorTable = new boolean[64];


	/**
	 * Start the GUI manager with the specified Midlet
	 * @param	midlet	The midlet that is running the application
	 */
	public static void start(MIDlet midlet) {
		mainScreen = UiUtil.screen = new CanvasHost();
		display = UiUtil.display = Display.getDisplay(midlet);
		display.setCurrent(mainScreen);
		titleHeight = DialogScreen.defaultStyle.getHeight() + 2;
		// Both operands are literals, so the first test is always false and the second always
		// true. titleHeight therefore ends up as the font height + 5.
		if ("nokia60".equals("siemens")) {
			titleHeight += 3;
		}
		if ("nokia60".equals("nokia60")) {
			titleHeight += 3;
		}
	}

	public static Image loadImage(String path) {
		Image img = null;
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Gets a substring after the first occurence of a string
	 * @param st The string to cut from
	 * @param p The string to cut after
	 * @return The substring after the first occurence of the pattern
	 */
	public static String substringAfter(String st, String p) {
		int i = 0;
		// If the pattern is absent, the whole string is returned. For example,
		// substringAfter("a,b,c", ",") gives "b,c".
		if ((i = st.indexOf(p)) == -1) {
		    return st;
	    }
		return st.substring(i + p.length());
	}

	/**
	 * Gets a substing before the occurence of a string
	 * @param st The string to cut from
	 * @param p The string to cut before
	 * @return The substring up to the first occurence of the pattern
	 */
	public static String substringBefore(String st, String p) {
		int i;
        i = 0;
		// If the pattern is absent, the whole string is returned. For example,
		// substringBefore("a,b", ",") gives "a".
		if ((i = st.indexOf(p)) == -1) {
			return st;
		}
		return st.substring(0, i);
	}

	/**
	 * Returns an array of Pixel data for the given image drawn on a
	 * background; pixels with the color of the top-left pixel are set to 0.
	 * @param img The image to load pixels from
	 * @return the array of color data
	 */
	public static int[] readPixels(Image img) {
		int width = img.getWidth();
		int height = img.getHeight();
		int[] buffer = new int[width * height];
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		// The fill colour is what the top-left pixel is compared against. Every pixel of that
		// colour becomes 0, which is fully transparent.
		g.setColor(0xaabbcc);
		g.fillRect(0, 0, width, height);
		g.drawImage(img, 0, 0, 20);
		image.getRGB(buffer, 0, width, 0, 0, width, height);
		int color = buffer[0];
		for (int i = 0; i < width*height; i++) {
		    if (buffer[i] == color) {
		        buffer[i] = 0;
		    }
		}
		return buffer;
	}

	public static Image copyRegion(Image src, int x_src, int y_src, int width,
                                   int height) {
		return transformImage(src, x_src, y_src, width, height, Sprite.TRANS_NONE);
	}


	/**
	 * This uses getRGB!
	 */
	public static Image transformImage(Image src, int x_src, int y_src, int width,
                                       int height, int transform) {
		int[] dest = null;
		int width2 = width;
		int height2 = height;
		src.getWidth();
		// Only TRANS_ROT90 swaps the dimensions, and any transform other than TRANS_NONE is mapped
		// as that rotation. For a 3x2 source, pixel (0,0) lands at dest[1].
		if (transform == Sprite.TRANS_ROT90) {
			width2 = height;
			height2 = width;
		}
		int[] sourceArray = new int[width * height];
		src.getRGB(sourceArray, 0, width, x_src, y_src, width, height);
		dest = new int[width2 * height2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (transform == Sprite.TRANS_NONE) {
					dest[(width * y) + x] = sourceArray[(y * width) + x];
				} else {
					dest[(width2 * x) + (height - y - 1)] =
					sourceArray[(y * width) + x];
				}
			}
		}
		return Image.createRGBImage(dest, width2, height2, true);
	}

	public static Image scaleImage(Image image, int targetWidth, int targetHeight) {
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		int[] resultData = new int[targetWidth * targetHeight];

		//read the pixel array
		Image src = image;
		int width = image.getWidth();
		int height = src.getHeight();
		int[] pixels = new int[width * height];
		src.getRGB(pixels, 0, width, 0, 0, width, height);
		int original_width = imageWidth;
		int original_height = imageHeight;

		//fixed point precision in bits
		int RESCALING_ACCURACY = 13;
		int oldxsize = original_width;
		int oldysize = original_height;
		int newxsize = targetWidth;
		int newysize = targetHeight;

		//rescaling increments
		int xinc = (oldxsize << RESCALING_ACCURACY) / newxsize;
		int yinc = (oldysize << RESCALING_ACCURACY) / newysize;

		//horizontal pass for subpixel accuracy
		int[] raw = new int[newxsize * oldysize];
		for (int y = 0; y < oldysize; y++) {
			for (int x = 0; x < newxsize; x++) {
				int d, x_int, xe_int;
				int count = 0, a = 0, r = 0, g = 0, b = 0;
				x_int = (x * xinc) >> RESCALING_ACCURACY;
				xe_int = ((x + 1) * xinc) >> RESCALING_ACCURACY;
				// Each output pixel averages the source pixels from x_int through xe_int
				// inclusive.
				do {
					d = pixels[x_int + (y * oldxsize)];
					a += d >> 24;
					r += d >> 16 & 0xff;
					g += d >> 8 & 0xff;
					b += d & 0xff;
					count++;
					x_int++;
					// This stops at the end of the pixel array on the last row.
					if (x_int + (y * oldxsize) >= pixels.length) {
						break;
					}
				} while (x_int <= xe_int);
				r /= count;
				g /= count;
				b /= count;
				a /= count;
				raw[x + (newxsize * y)] = (a << 24) | (r << 16) | (g << 8) | b;
			}
		}

		//vertical pass for subpixel accuracy
		for (int x = 0; x < newxsize; x++) {
			for (int y = 0; y < newysize; y++) {
				int d, y_int, ye_int;
				int count = 0, a = 0, r = 0, g = 0, b = 0;
				y_int = (y * yinc) >> RESCALING_ACCURACY;
				ye_int = ((y + 1) * yinc) >> RESCALING_ACCURACY;
				do {
					d = raw[x + (y_int * newxsize)];
					a += d >> 24;
					r += d >> 16 & 0xff;
					g += d >> 8 & 0xff;
					b += d & 0xff;
					count++;
					y_int++;
					if (x + (y_int * newxsize) >= raw.length) {
						break;
					}
				} while (y_int <= ye_int);
				r /= count;
				b /= count;
				g /= count;
				a /= count;
				a = (a > 255) ? 255 : a;
				r = (r > 255) ? 255 : r;
				b = (b > 255) ? 255 : b;
				g = (g > 255) ? 255 : g;
				resultData[x + (y * newxsize)] = (a << 24) | (r << 16) | (g << 8) | b;
			}
		}

		int originalHeight = targetHeight;
		int originalWidth = targetWidth;
		pixels = resultData;

		image = Image.createRGBImage(resultData, originalWidth, originalHeight, true);
		return image;
	}

	/**
	 * Finds a case-insensitive string in an array of choices
     * @param strings List of all strings to compare against
     * @param test The string we are trying to find in the array
	 * @return The index into the array, or 0 if it is not found
	 */
	public static int indexOfIgnoreCase(String[] strings, String test) {
		// Only test is trimmed. No match returns 0, the same as a match at index 0.
		for (int i = 0; i < strings.length; i++) {
			if (strings[i].toLowerCase().equals(test.toLowerCase().trim())) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Get the color code value based on the index
	 * @param	index	The color index
	 * @return	The color code at the specified index
	 */
	public static int colorValue(int index) {
		// The index must lie within Painter.colorPalette.
		return colorValues[index];
	}


	public static void initSeparators() {
		for (int i = 0; i < separators.length; i++) {
			separatorTable[i] = false;
		}
		for (int i = 0; i < separators.length; i++) {
			separatorTable[separators[i]] = true;
		}
	}

	public static String[] wrapText(String str, TextFont font, int maxWidth) {
		try {
			String part = new String();
			String originalString = str;
			String[] lineStrings;
			Vector v = new Vector();
			int i = 0;
			// An empty string yields one empty line.
			if (originalString.equals("")) {
				 lineStrings = new String[1];
				 lineStrings[0] = "";
				 return lineStrings;
			}
			for( i = 0; i < originalString.length(); ) {
				// Characters are added while the line is narrower than maxWidth. A newline ends
				// the line and is skipped.
				if( font.getWidth(part) < maxWidth 
					&& originalString.charAt(i) != '\n' )
					part = part + originalString.charAt(i++);
				else {
					int count = part.length() - 1;
					char c;
					
					// On overflow, the line is cut after the last separator and reading resumes
					// there. With no separator, the line is cut one character short.
					if( originalString.charAt(i) != '\n' ) {
						do {
							c = part.charAt(--count);
						} while( !(c >= 0 && c < 64 ? separatorTable[c] : false)
								&& count > 0 );

						if( count == 0 ) count = part.length() - 1;
						else count++;
						i -= part.length() - count;
						part = part.substring(0, count);
					} else i++;  // Skip the EOL manually

					v.addElement(part);
					part = i < originalString.length() ? "" + originalString.charAt(i++) : "";
				}
			}

			v.addElement(part);
			lineStrings = new String[v.size()];
			for (i = 0; i < v.size(); i++) {
				lineStrings[i] = (String) v.elementAt(i);
			}
			return lineStrings;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Test if the string starts with a number
	 * @param st The string to test
	 * @return True if it starts with an integer digit
	 */
	public static boolean startsWithDigit(String st) {
		// An empty string throws StringIndexOutOfBoundsException.
		if (st.charAt(0) >= '0' && st.charAt(0) <= '9') {
			return true;
		}
		return false;
	}
}
