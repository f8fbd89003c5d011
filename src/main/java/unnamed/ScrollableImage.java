package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A widget for displaying and scrolling through image*/
public final class ScrollableImage extends Widget {
    /**
     * Image Object that is displayed
     */
	public Image image = null;
    /**
     * image position x
     */
	public int offsetX = 0;
    /**
     * image position y
     */
	public int offsetY = 0;

    /**
     * Constructor
     * @param x x coordinate of visible part of image
     * @param y y coordinate of visible part of image
     * @param width width of visible part of image
     * @param height height of visible part of image
     */
    public ScrollableImage(int x, int y, int width, int height) {
	super(x, y, width, height);
    }
    
    public ScrollableImage(int x, int y, int width, int height,Image image) {
	super(x, y, width, height);
	this.image=image;
    }
    
    /**
     * Copies at most the widget's size, less if the image is smaller, from offsetX/offsetY to the
     * widget origin.
     */
    public final void paint(BitmapGraphics g) {
	if(image==null)
	    return;
	try {
	    g.drawRegion(image,offsetX,offsetY,
			 image.getWidth()<width?image.getWidth():width, 
			 image.getHeight()<height?image.getHeight():height,
			 0,0,0,Graphics.TOP|Graphics.LEFT);
	} catch (Exception e) {
	    
	}
    }
    
    /** Set x position of image */
    public final void setOffsetX(int offsetX) {
	// Clamps to 0..imageWidth-width, so the view never runs past the right edge. An image narrower
	// than the widget pins the offset at 0. Example: image 300, width 100, request 250 gives 200.
	this.offsetX = offsetX;
	if (offsetX<0) this.offsetX=0;
	if (this.offsetX+width>image.getWidth()) {
	    this.offsetX=image.getWidth()-width;
	    if (this.offsetX<0) this.offsetX=0;
	    if (this.offsetX>image.getWidth()) this.offsetX=0;
	}
    }
    
    /** Sets y position of image */
    public final void setOffsetY(int offsetY) {
	// Same clamping as setOffsetX, against the image height.
	this.offsetY = offsetY;
	if (offsetY<0) this.offsetY=0;
	if (this.offsetY+height>image.getHeight()) {
	    this.offsetY=image.getHeight()-height;
	    if (this.offsetY<0) this.offsetY=0;
	    if (this.offsetY>image.getHeight()) this.offsetY=0;
	}
    }
}
