/*
 * Shows the part of an image that fits in the control's bounds, starting at a scroll offset;
 * setOffsetX and setOffsetY keep that offset inside the image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageView extends Control
{
    public Image image;
    public int offsetX;
    public int offsetY;

    public ImageView(final int n, final int n2, final int n3, final int n4) {
	super(n, n2, n3, n4);
	this.image = null;
	this.offsetX = 0;
	this.offsetY = 0;
    }

    public ImageView(final int n, final int n2, final int n3, final int n4, final Image image) {
	super(n, n2, n3, n4);
	this.image = null;
	this.offsetX = 0;
	this.offsetY = 0;
	this.image = image;
    }

    /**
     * Draws a region from (offsetX, offsetY), limited to the smaller of image size and control
     * size, at the control origin with anchor 20 (TOP|LEFT); drawing exceptions are ignored.
     */
    public final void paint(final Painter offsetPainter) {
	if (this.image != null) {
	    try {
		offsetPainter.drawImageRegion(this.image, this.offsetX, this.offsetY, ((this.image.getWidth() < this.width) ? this.image.getWidth() : this.width), ((this.image.getHeight() < this.height) ? this.image.getHeight() : this.height), 0, 0, 0, 20);
	    }
	    catch (Exception ex) {}
	}
    }

    /**
     * Clamps the offset so the view stays inside the image. For an image 300 wide and a control
     * 100 wide, a request of 250 gives 200; if the image is only 50 wide, 50-100 is negative and
     * becomes 0. Needs image to be non-null.
     */
    public final void setOffsetX(final int offsetX) {
	this.offsetX = offsetX;
	if (this.offsetX < 0) this.offsetX = 0;
	if (this.offsetX + this.width > this.image.getWidth()) {
	    this.offsetX = this.image.getWidth() - this.width;
	    if (this.offsetX < 0) this.offsetX = 0;
	    if (this.offsetX > this.image.getWidth()) this.offsetX = 0;
	}
    }

    /**
     * Same clamping as setOffsetX, using heights.
     */
    public final void setOffsetY(final int offsetY) {
	this.offsetY = offsetY;
	if (this.offsetY < 0) this.offsetY = 0;
	if (this.offsetY + this.height > this.image.getHeight()) {
	    this.offsetY = this.image.getHeight() - this.height;
	    if (this.offsetY < 0) this.offsetY = 0;
	    if (this.offsetY > this.image.getHeight()) this.offsetY = 0;
	}
    }
}
