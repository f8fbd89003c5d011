package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Told when an image it asked the loader for has arrived.
 */
public interface ImageObserver {
    public void onImageLoaded(Image image);
}
