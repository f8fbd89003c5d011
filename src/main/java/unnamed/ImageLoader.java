package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads images by path on a background thread and keeps them. A caller gets the image at once
 * when it is already loaded, otherwise null; the observer it passed is told when the image
 * arrives.
 */
public final class ImageLoader implements Runnable {
    private static ImageLoader instance = null;
    private static Image placeholderImage = null;
    private Hashtable images = new Hashtable();
    // path -> Vector of observers waiting for it
    private Hashtable pending = new Hashtable();
    private Vector queue = new Vector();
    // paths that could not be loaded; they are not tried again
    private Hashtable failed = new Hashtable();
    private Thread worker = null;

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public static Image load(String path, ImageObserver observer) {
        return getInstance().getImage(path, observer);
    }

    public static Image placeholder() {
        return getInstance().getPlaceholder();
    }

    /**
     * Returns the loaded image, or null while it is loading or when it cannot be loaded. A null
     * observer is allowed.
     */
    public synchronized Image getImage(String path, ImageObserver observer) {
        if (path == null) {
            return null;
        }
        Image image = (Image) images.get(path);
        if (image != null || failed.containsKey(path)) {
            return image;
        }
        Vector observers = (Vector) pending.get(path);
        if (observers == null) {
            observers = new Vector();
            pending.put(path, observers);
            queue.addElement(path);
        }
        if (observer != null && !observers.contains(observer)) {
            observers.addElement(observer);
        }
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
        return null;
    }

    /**
     * The small image drawn in place of one that has not arrived yet.
     */
    public synchronized Image getPlaceholder() {
        if (placeholderImage == null) {
            placeholderImage = Image.createImage(10, 10);
        }
        return placeholderImage;
    }

    public void run() {
        while (true) {
            String path;
            synchronized (this) {
                if (queue.size() == 0) {
                    worker = null;
                    return;
                }
                path = (String) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            Image image = Utils.loadImage(path);
            Vector observers;
            synchronized (this) {
                observers = (Vector) pending.get(path);
                pending.remove(path);
                if (image != null) {
                    images.put(path, image);
                } else {
                    failed.put(path, path);
                }
            }
            if (image != null && observers != null) {
                for (int i = 0; i < observers.size(); i++) {
                    ((ImageObserver) observers.elementAt(i)).onImageLoaded(image);
                }
            }
        }
    }
}
