/*
 * Shows a window of an image the size of the widget, starting at offsetX/offsetY, so that setting
 * the offsets scrolls the picture.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class IconView extends Widget
{
	public Image image = null;
	public int offsetX = 0;
	public int offsetY = 0;

	public IconView(int i, int j, int k, int l)
	{
		super(i, j, k, l);
	}

	public IconView(int i, int j, int k, int l, Image img)
	{
		super(i, j, k, l);
		image = img;
	}

	public final void paint(Painter g)
	{
		if (image != null)
		{
			try
			{
				// The drawn area is the smaller of image and widget size, so a small image is not
				// stretched.
				int w = image.getWidth() < width ? image.getWidth() : width;
				int h = image.getHeight() < height ? image.getHeight() : height;
				g.drawImage(image, offsetX, offsetY, w, h, 0, 0, 0, 20);
				return;
			}
			catch (Exception ex) {return;}
		}
	}

	public final void setOffsetX(int i)
	{
		offsetX = i;
		if (offsetX < 0) offsetX = 0;
		// Keeps the window inside the image. With width 100, a widget 40 wide and setOffsetX(80),
		// the offset becomes 60. An image narrower than the widget pins it at 0. The image must be
		// set before calling.
		if (offsetX + width > image.getWidth())
		{
			offsetX = image.getWidth() - width;
			if (offsetX < 0) offsetX = 0;
			if (offsetX > image.getWidth()) offsetX = 0;
		}
	}

	public final void setOffsetY(int i)
	{
		offsetY = i;
		if (offsetY < 0) offsetY = 0;
		if (offsetY + height > image.getHeight())
		{
			offsetY = image.getHeight() - height;
			if (offsetY < 0) offsetY = 0;
			if (offsetY > image.getHeight()) offsetY = 0;
		}
	}
}
