package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Cell content made of an image region or of a line of text
 */
final class TextElement implements ImageObserver {

	/**
	 * The reference name of the image in the resource manager
	 */
	private String imagePath;

	/**
	 * The X-offset for the image when being drawn
	 */
	private final int x;

	/**
	 * The Y-offset for the image when being drawn
	 */
	private final int y;

	/**
	 * The X coordinate of the source region
	 */
	private final int clipX;

	/**
	 * The Y coordinate of the source region
	 */
	private final int clipY;

	/**
	 * The width of the source region
	 */
	private final int clipWidth;

	/**
	 * The height of the source region
	 */
	private final int clipHeight;

	/**
	 * Whether the image should be mirrored
	 */
	private boolean mirrored;

	/**
	 * The text, or null for an image element
	 */
	private String text = null;

	/**
	 * The anchor for the text
	 */
	private int anchor = 0;

	/**
	 * The font for the text
	 */
	private Font font = null;

	/**
	 * The color for the text
	 */
	private int color = 0;

	/**
	 * Create a TextElement from image data
	 * @param path The reference name of the image in the resource manager
	 * @param x The X-offset for the image when being drawn
	 * @param y The Y-offset for the image when being drawn
	 * @param clipX The X coordinate of the source region
	 * @param clipY The Y coordinate of the source region
	 * @param clipWidth The width of the source region
	 * @param clipHeight The height of the source region
	 * @param mirrored Whether the image should be mirrored
	 */
	public TextElement(String path, int x, int y, int clipX, int clipY, int clipWidth,
	int clipHeight, boolean mirrored) {
		// This builds an image element; text stays null, and paint uses that to pick the image
		// branch.
		imagePath = path;
		this.x = x;
		this.y = y;
		this.clipX = clipX;
		this.clipY = clipY;
		this.clipWidth = clipWidth;
		this.clipHeight = clipHeight;
		this.mirrored = mirrored;
	}

	/**
	 * Create a TextElement from text data
	 * @param text The actual text to draw
	 * @param x The X-offset for the text when being drawn
	 * @param y The Y-offset for the text when being drawn
	 */
	public TextElement(String text, int x, int y, int color, byte size, byte style, byte horiz, byte vert) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.color = color;
		// For horiz, 2 means right, 3 means centre and anything else means left. For vert, 2 means
		// baseline, 3 means bottom and anything else means top.
		if (horiz == 2) {
			anchor = Graphics.RIGHT;
		} else if (horiz == 3) {
			anchor = Graphics.HCENTER;
		} else {
			anchor = Graphics.LEFT;
		}
		if (vert == 2) {
			anchor |= Graphics.BASELINE;
		} else if (vert == 3) {
			anchor |= Graphics.BOTTOM;
		} else {
			anchor |= Graphics.TOP;
		}
		int s = 0;
		// For size, 1 is small, 2 is medium and anything else is large. For style, 1 is bold, 2 is
		// italic and anything else is plain. The face always comes from UiComponent.defaultFont.
		if (size == 1) {
			s = Font.SIZE_SMALL;
		} else if (size == 2) {
			s = Font.SIZE_MEDIUM;
		} else {
			s = Font.SIZE_LARGE;
		}
		int f = 0;
		if (style == 1) {
			f = Font.STYLE_BOLD;
		} else if (style == 2) {
			f = Font.STYLE_ITALIC;
		} else {
			f = Font.STYLE_PLAIN;
		}
		this.font = Font.getFont(UiComponent.defaultFont.getFace(), f, s);
		// The region fields are final, so this constructor must assign them. A text element never
		// reads them.
		clipX = 0;
		clipY = 0;
		clipWidth = 0;
		clipHeight = 0;
	}

	/**
	 * Does nothing; the image is looked up when painting
	 * @param img The retrieved image from the resource manager
	 */
	public final void setImage(Image img) {
	}

	/**
	 * This method paints the text element on a graphics area
	 * @param g The graphics context to draw on
	 * @param x_off The X-offset to draw this object at
	 * @param y_off The Y-offset to draw this object at
	 */
	public final void paint(Graphics g, int x_off, int y_off) {
		if (text == null) {
			int rw = this.clipWidth;
			int rh = this.clipHeight;
			Image image = null;
			if ((image = UiComponent.stateManager.getImage(imagePath, null)) != null) {
				// The region is clipped to the image edge. An image 40 wide with clipX 30 and
				// clipWidth 20 gives rw 10. Nothing is drawn for an empty region or a missing
				// image.
				if (rw + clipX > image.getWidth()) {
					rw = image.getWidth() - clipX;
				}
				if (rh + clipY > image.getHeight()) {
					rh = image.getHeight() - clipY;
				}
				if (rw > 0 && rh > 0) {
					UiComponent.drawImageRegion(g, image, clipX, clipY, rw, rh, mirrored
 					?Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x_off + x, y_off + y);
				}
			}
			return;
		}
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x_off + x, y_off + y, anchor);
	}
}
