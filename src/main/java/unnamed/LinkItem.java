package unnamed;

import javax.microedition.lcdui.Image;

/*==============================================================
	LinkItem
	--------------------------------------------------------------
	Image item with position, size, link and
	animation values.
==============================================================*/
final class LinkItem implements ImageObserver {
	// basic keys
	public String name, text;
	public int kind, x, y, width, height, count;

	// optional values
	public String url;
	public int startFrame, frameCount, frameDelay,
		offsetX, offsetY, flags;

	/**
	 ** Constructor
	 * 
	 * @param key Name
	 * @param type Numeric type
	 * @param group Group
	 * @param posX Position X
	 * @param posY Position Y
	 * @param wid Width
	 * @param hgt Height
	 * @param href Link
	 * @param life Starting frame
	 * @param timing Frame count
	 * @param lapse Frame delay
	 * @param dx Offset X
	 * @param dy Offset Y
	 * @param flag Flags
	 */
	public LinkItem(String key, int type, int group, int posX, int posY, int wid,
		int hgt, String href, int life, int timing, int lapse, int dx, int dy,
		int flag) {
		name = key;

		kind = type;
		// count takes the group argument; text is not set here.
		count = group;
		x = posX;
		y = posY;
		width = wid;
		height = hgt;

		url = href;
		// Takes life, while frameCount takes timing and frameDelay takes lapse.
		startFrame = life;

		frameCount = timing;
		frameDelay = lapse;

		offsetX = dx;
		offsetY = dy;
		flags = flag;
	}

	/**
	 ** Called with a loaded image; does nothing.
	 * 
	 * @param image Image fetched
	 */
	public final void onImageLoaded(Image image) {
	}
}
