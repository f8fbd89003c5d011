/*
 * Shows a live camera preview inside a list item, then replaces it with a scaled still once a
 * snapshot is taken. The camera player and its VideoControl are static, so they are created once
 * and shared by every instance. onShown starts the preview, onStateChanged with state 7 runs run
 * on a new thread to grab and scale the snapshot, and states 1 or 2 stop the preview. paint,
 * getHeight and isHit share one layout: a 1-pixel top margin, then the placeholder frame or
 * snapshot, then the title label centred below.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Camera view
 */
public final class CameraView extends UiComponent implements Runnable {
    private static Player player = null;
    private static VideoControl videoControl = null;
    /**
     * Set as soon as creation is attempted, so later instances never retry even if the first
     * attempt failed.
     */
    private static boolean cameraReady = false;
    /**
     * True only when a VideoControl was obtained; startPreview refuses to start without it.
     */
    private static boolean previewShown = false;
    /**
     * Set to null when the platform does not list jpeg, which makes getSnapshot use its default
     * format.
     */
    private static String snapshotEncoding = "encoding=jpeg";

    private String title = null, sourceName = null;
    private int maxHeight = 0;
    private BubbleItem titleLabel = null;
    private Container frameView = null;
    private byte[] snapshotData = null;
    private Image snapshotImage = null;

    private boolean capturing = false;

    public CameraView(Theme scheme, int width, int height, String title, String sourceName, String message) {
        this.width = width;
        this.maxHeight = height;
        this.title = title;
        this.sourceName = sourceName;
        this.style = scheme;

        titleLabel = new BubbleItem(scheme, this.title, width / 2, width);
        frameView = new Container(scheme, width, 0, 2, false);

        // Create camera player
        if (!cameraReady) {
            cameraReady = true;
            previewShown = false;

            try {
                player = Manager.createPlayer("capture://video");

                player.realize();
                
                videoControl = (VideoControl) player.getControl("VideoControl");
                
                if (videoControl != null) {
                    // The preview is drawn directly onto UiComponent.display and sized to cover
                    // the whole display.
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, UiComponent.display);

                    try {
                        videoControl.setDisplayLocation(0, 0);
                        videoControl.setDisplaySize(UiComponent.display.width, UiComponent.display.height);
                    } catch (Exception e) {
                    }

                    previewShown = true;

                    String encodings = System.getProperty("video.snapshot.encodings");
                    if (encodings.indexOf("jpeg") < 0) {
                        snapshotEncoding = null;
                    }
                }
            } catch (Exception exception) {
            }
        }

        // The placeholder text in the frame is the given message when a preview is possible,
        // otherwise entry 20 of AppManager.strings.
        new CellElement((previewShown ? message : AppManager.strings[20]), scheme, frameView);
    }

    public final void paint(Graphics g, int xOffset, int yOffset, byte flags) {
        ++yOffset;

        if (snapshotImage != null) {
            g.drawImage(snapshotImage, xOffset + ((width - snapshotImage.getWidth()) / 2), yOffset,
                            Graphics.TOP | Graphics.LEFT);
            yOffset += snapshotImage.getHeight() + 2;
        } else {
            frameView.paint(g, xOffset, yOffset, (byte) 0);
            yOffset += frameView.getHeight();
        }

        titleLabel.paint(g, xOffset + ((width - titleLabel.getWidth2()) / 2), yOffset, flags);
    }

    public final boolean isFocusable() {
        return true;
    }

    public final int getMinWidth() {
        return 10;
    }

    public final int getHeight() {
        if (snapshotImage == null) {
            return titleLabel.getHeight() + frameView.getHeight() + 1;
        } else {
            // Two extra pixels separate the snapshot from the title, plus the 1-pixel top margin.
            return titleLabel.getHeight() + snapshotImage.getHeight() + 2 + 1;
        }
    }

    public final int getHalfHeight() {
        return 0;
    }

    public final int getMidY() {
        return titleLabel.getHeight();
    }

    private static void stopPreview() {
        try {
            videoControl.setVisible(false);

            player.stop();
            player.deallocate();
        } catch (Exception e) {
        }
    }

    private static boolean startPreview() {
        if (!previewShown) {
            return false;
        }
        
        try {
            player.start();
            videoControl.setVisible(true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final int onStateChanged(int state) {
        if (state == 7) {
            // Only an active preview is captured, and the capture runs on its own thread because
            // run blocks on the snapshot and the scaling loop.
            if (capturing) {
                new Thread(this).start();
            }

            if (parent != null) {
                parent.onHide();
            }
        } else if ((state == 1) || (state == 2)) {
            if (capturing) {
                stopPreview();
            }
            
            capturing = false;
            
            if (parent != null) {
                parent.onHide();
            }
        }
        
        return 0;
    }

    public final void onShown() {
        // If a preview is already running or cannot start, the parent is told to hide instead.
        if (!capturing && startPreview()) {
            capturing = true;
        } else {
            if (parent != null) {
                parent.onHide();
            }
        }
    }

    public final byte[] getSnapshotData() {
        return snapshotData;
    }

    public final void run() {
        try {
            // Only the first capture swaps the title for the sourceName label.
            boolean isFirst = (snapshotData == null);

            // The overlay is hidden before the snapshot and the player is stopped after it, so the
            // still drawn by paint replaces the live video.
            videoControl.setVisible(false);
            snapshotData = videoControl.getSnapshot(snapshotEncoding);

            stopPreview();

            if (isFirst) {
                titleLabel = new BubbleItem(style, sourceName, width / 2, width);
            }

            System.currentTimeMillis();

            // Scale the snapshot pixel by pixel to fit the width and maxHeight
            Image sourceImage = Image.createImage(snapshotData, 0, snapshotData.length);
            int originalWidth = sourceImage.getWidth();
            int originalHeight = sourceImage.getHeight();
            // Fit to the item width while keeping the aspect ratio, then fall back to maxHeight if
            // the result is too tall; with width 120 and maxHeight 100, a 640x480 shot becomes
            // 120x90, while 480x640 gives height 160 and so becomes 75x100.
            int targetWidth = width, targetHeight = (width * originalHeight) / originalWidth;

            if (targetHeight > maxHeight) {
                targetHeight = maxHeight;
                targetWidth = (maxHeight * originalWidth) / originalHeight;
            }

            Image resizedImage = Image.createImage(targetWidth, targetHeight);

            Graphics g = resizedImage.getGraphics();

            // Nearest-neighbour scaling: each target pixel (x, y) copies the source pixel at
            // (x*originalWidth/targetWidth, y*originalHeight/targetHeight).
            for (int y = 0; y < targetHeight; ++y) {
                for (int x = 0; x < targetWidth; ++x) {
                    g.drawRegion(sourceImage, (x * originalWidth) / targetWidth,
                            (y * originalHeight) / targetHeight, 1, 1, Sprite.TRANS_NONE,
                            x, y, Graphics.TOP | Graphics.LEFT);
                }
            }

            snapshotImage = Image.createImage(resizedImage);

            if (display != null) {
                display.repaint();
            }
        } catch (Exception exception) {
            // On any failure the camera is stopped and snapshotImage keeps its previous value.
            stopPreview();
        }
        
        // Cleared in every outcome, so a later onShown can start the preview again.
        capturing = false;
    }

    protected final boolean isHit(int x, int y) {
        if (snapshotImage != null) {
            // Shifts the point into the title label's coordinates by undoing the content height,
            // the horizontal centring and the top margin, so only the title reacts to hits.
            y -= (snapshotImage.getHeight() + 2);
        } else {
            y -= frameView.getHeight();
        }

        x -= ((width - titleLabel.getWidth2()) / 2);

        --y;

        return titleLabel.isHit(x, y);
    }
}
