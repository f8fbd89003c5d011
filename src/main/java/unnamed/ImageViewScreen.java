/*
 * Displays one image in the main panel and lets the user pan it with direction keys. setImage, or
 * loadImageBytes from encoded bytes, places the image in an ImageView. When the image is larger
 * than the panel, setImage also sizes a bar along the bottom edge for the horizontal offset and
 * the panel's own scroll bar for the vertical offset. Key handling sets the shared
 * CanvasController.panAxis and calls scrollUp or scrollDown, which move the image by
 * CanvasController.baseSize and update the bar for that axis. The back key leaves the screen and
 * empties the panel.
 */
package unnamed;

import chat.ChatMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ImageViewScreen extends BaseScreen implements Scrollable
{
    /**
     * Bar along the bottom edge that follows the horizontal offset of the image.
     */
    private ScrollBar imageView = null;
    /**
     * Null until setImage runs, and the pan methods do nothing while it is null.
     */
    private ImageView imageHolder = null;
    /**
     * One-shot destination for the back key, cleared after it is used.
     */
    public CanvasController returnScreen = null;

    // Pans the image back along the current axis and syncs the matching scroll bar
    public final void scrollUp() {
        if (this.imageHolder != null) {
            // panAxis 1 moves vertically, 0 horizontally.
            if (CanvasController.panAxis == 1) {
                this.imageHolder.setOffsetY(this.imageHolder.offsetY - CanvasController.baseSize);
                this.mainPanel.scrollBar.setPosition(this.imageHolder.offsetY);
            }
            else {
                this.imageHolder.setOffsetX(this.imageHolder.offsetX - CanvasController.baseSize);
                this.imageView.setPosition(this.imageHolder.offsetX);
            }
        }
    }

    // Pans the image forward along the current axis and syncs the matching scroll bar
    public final void scrollDown() {
        if (this.imageHolder != null) {
            if (CanvasController.panAxis == 1) {
                this.imageHolder.setOffsetY(this.imageHolder.offsetY + CanvasController.baseSize);
                this.mainPanel.scrollBar.setPosition(this.imageHolder.offsetY);
            }
            else {
                this.imageHolder.setOffsetX(this.imageHolder.offsetX + CanvasController.baseSize);
                this.imageView.setPosition(this.imageHolder.offsetX);
            }
        }
    }

    public ImageViewScreen(final MIDlet midlet) {
        super(midlet);
        this.showFooter();
        this.footerRight = Messages.get(118);
        this.updateLayers();
        this.mainPanel.scrollBar.setListener(this);
        // The panel's bar is shortened by gap + 2, and the bottom bar starts at height - gap - 1
        // and stops gap + 2 short of the width, so the two bars do not overlap in the corner.
        this.mainPanel.scrollBar.setHeight(this.mainPanel.scrollBar.height - CanvasController.gap - 2);
        (this.imageView = new ScrollBar(0, this.mainPanel.height - CanvasController.gap - 1, this.mainPanel.width - CanvasController.gap - 2, CanvasController.gap + 1)).vertical = true;
        this.imageView.setListener(this);
    }

    public final void loadImageBytes(final byte[] array) {
        // An undecodable byte array makes Image.createImage throw here, outside the try in
        // setImage, so the exception reaches the caller.
        this.setImage(Image.createImage(array, 0, array.length));
    }

    public final void setImage(final Image image) {
        int overflowX = 0;
        int overflowY = 0;
        int height = this.mainPanel.height;
        int width = this.mainPanel.width;
        this.mainPanel.scrollBar.reset();
        try {
            this.mainPanel.clear();
            // The two-pixel margin counts an image as overflowing when it is 239 wide in a
            // 240-wide panel.
            if (image.getWidth() > this.mainPanel.width - 2) {
                overflowX = 1;
            }
            if (image.getHeight() > this.mainPanel.height - 2) {
                overflowY = 1;
            }
            // Leave room for the scroll bars that will be shown
            if (overflowY != 0) {
                width -= CanvasController.gap + 1;
            }
            if (overflowX != 0) {
                height -= CanvasController.gap + 1;
            }
            // Example: panel 240 by 280, gap 4, image 300 by 500: both axes overflow, width and
            // height become 235 and 275, and the ImageView is 234 by 274.
            this.showPanel(this.imageHolder = new ImageView(0, 0, width - 1, height - 1, image));
            if (overflowX != 0) {
                this.imageView.setWidth(width);
                // The total is the last pixel index and the progress is the visible span, so the
                // bottom bar in the example gets 299 and 233.
                this.imageView.setTotal(image.getWidth() - 1);
                this.imageView.setProgress(width - 2);
                this.imageView.setPosition(0);
                this.showPanel(this.imageView);
            }
            if (overflowY != 0) {
                this.mainPanel.scrollBar.setHeight(height);
                this.mainPanel.scrollBar.setTotal(image.getHeight() - 1);
                this.mainPanel.scrollBar.setProgress(height - 2);
                this.mainPanel.scrollBar.setPosition(0);
                this.mainPanel.scrollBar.refresh();
            }
        }
        catch (final Exception ex) {
            // Any failure during layout is shown as an alert with the exception text.
            super.showAlert(ex.toString(), 0);
        }
    }

    public final void onSoftKey(final int keyCode) {
        // -7 is the back key: returns to the pending screen once, else to the mailbox, and
        // drops the image.
        if (keyCode == -7) {
            if (this.returnScreen != null) {
                Utils.mainScreen.setScreen(this.returnScreen);
                this.returnScreen = null;
            }
            else {
                Utils.mainScreen.setScreen(ChatMidlet.inboxScreen);
            }
            this.mainPanel.clear();
        }
        else {
            // All other keys are mapped to game actions and pan the image.
            this.handleAction(this.mapGameAction(keyCode));
        }
    }

    // Up/left pan backwards, right/down pan forwards
    private void handleAction(int action) {
        switch (action) {
            case Canvas.UP: {
                CanvasController.panAxis = 1;
                this.scrollUp();
                break;
            }
            case Canvas.LEFT: {
                CanvasController.panAxis = 0;
                this.scrollUp();
                break;
            }
            case Canvas.RIGHT: {
                CanvasController.panAxis = 0;
                this.scrollDown();
                break;
            }
            case Canvas.DOWN: {
                CanvasController.panAxis = 1;
                this.scrollDown();
                break;
            }
        }
        // Repaints after every key, including keys that map to no direction.
        this.refreshScreen();
    }

    /**
     * Holding a key repeats the pan step.
     */
    public final void onKeyRepeated(int keyCode) {
        this.handleAction(this.mapGameAction(keyCode));
    }
}
