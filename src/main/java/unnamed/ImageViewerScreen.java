package unnamed;

import chat.ChatMidlet;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Image preview screen with vertical and horizontal scrollbars.
 */
public final class ImageViewerScreen extends DialogScreen implements Scrollable {
    private ScrollBar scrollBar = null;
    private ImageView imageView = null;

    /** Screen to return to when the viewer is closed; the input view is used when unset. */
    public BaseCanvas settings = null;

    /** Scrolls back by one step on whichever axis is currently active. */
    public final void scrollBack() {
        if (this.imageView != null) {
            // BaseCanvas.scrollable picks the axis. With 1, the vertical offset and the main
            // panel's bar move; otherwise, the horizontal offset and this screen's own bar. One
            // step is BaseCanvas.rowHeight pixels.
            if (BaseCanvas.scrollable == 1) {
                this.imageView.setOffsetY(this.imageView.getOffsetY() - BaseCanvas.rowHeight);
                this.mainPanel.scrollBar.setPosition(this.imageView.getOffsetY());
            } else {
                this.imageView.setOffsetX(this.imageView.getOffsetX() - BaseCanvas.rowHeight);
                this.scrollBar.setPosition(this.imageView.getOffsetX());
            }
        }
    }

    /** Scrolls forward by one step on whichever axis is currently active. */
    public final void scrollForward() {
        if (this.imageView != null) {
            if (BaseCanvas.scrollable == 1) {
                this.imageView.setOffsetY(this.imageView.getOffsetY() + BaseCanvas.rowHeight);
                this.mainPanel.scrollBar.setPosition(this.imageView.getOffsetY());
            } else {
                this.imageView.setOffsetX(this.imageView.getOffsetX() + BaseCanvas.rowHeight);
                this.scrollBar.setPosition(this.imageView.getOffsetX());
            }
        }
    }

    public ImageViewerScreen(MIDlet midlet) {
        super(midlet);
        this.showBottomBar();
        this.setRightLabel(Strings.get(118));
        this.layoutPanels();
        this.mainPanel.scrollBar.setListener(this);
        // The vertical bar is shortened so it does not run into the horizontal bar along the
        // bottom.
        this.mainPanel.scrollBar.setHeight(this.mainPanel.scrollBar.getHeight() - BaseCanvas.defaultSpacing - 2);
        // The horizontal bar lies along the bottom edge of the main panel, defaultSpacing + 1
        // pixels high.
        this.scrollBar = new ScrollBar(0, this.mainPanel.getHeight() - BaseCanvas.defaultSpacing - 1, this.mainPanel.getWidth() - BaseCanvas.defaultSpacing - 2, BaseCanvas.defaultSpacing + 1);
        this.scrollBar.vertical = true;
        this.scrollBar.setListener(this);
    }

    public final void setImage(Image image) {
        boolean needsVertical = false;
        boolean needsHorizontal = false;
        int height = this.mainPanel.getHeight();
        int width = this.mainPanel.getWidth();
        this.mainPanel.scrollBar.disable();

        try {
            this.mainPanel.clearChildren();
            // An axis needs a bar when the image exceeds the panel minus two pixels.
            if (image.getWidth() > this.mainPanel.getWidth() - 2) {
                needsHorizontal = true;
            }

            if (image.getHeight() > this.mainPanel.getHeight() - 2) {
                needsVertical = true;
            }

            // Each bar takes defaultSpacing + 1 pixels from the other axis: a vertical bar narrows
            // the view, a horizontal bar shortens it.
            if (needsVertical) {
                width -= BaseCanvas.defaultSpacing + 1;
            }

            if (needsHorizontal) {
                height -= BaseCanvas.defaultSpacing + 1;
            }

            this.imageView = new ImageView(0, 0, width - 1, height - 1, image);
            this.setMenu(this.imageView);
            if (needsHorizontal) {
                this.scrollBar.setWidth(width);
                // The range is the image size minus one and the visible part the view size minus
                // two. The bar therefore follows the pixel offsets that scrollBack and
                // scrollForward set.
                this.scrollBar.setTotal(image.getWidth() - 1);
                this.scrollBar.setProgress(width - 2);
                this.scrollBar.setPosition(0);
                this.setMenu(this.scrollBar);
            }

            if (needsVertical) {
                this.mainPanel.scrollBar.setHeight(height);
                this.mainPanel.scrollBar.setTotal(image.getHeight() - 1);
                this.mainPanel.scrollBar.setProgress(height - 2);
                this.mainPanel.scrollBar.setPosition(0);
                this.mainPanel.scrollBar.enable();
            }

        } catch (Exception e) {
            // Any failure while building the view is shown as a message with the exception text
            // instead of propagating.
            this.showEditor(e.toString(), 0);
        }
    }

    /** Closes the viewer on the right soft key, otherwise scrolls according to the key's action. */
    public final void onKeyReleased(int keyCode) {
        // -7 is handled as the right soft key that closes the viewer.
        if (keyCode != -7) {
            this.handleAction(mapKeyToAction(keyCode));
        } else {
            // settings is used once and then cleared, so the next close falls back to the input
            // view.
            if (this.settings != null) {
                Utils.mainScreen.switchTo(this.settings);
                this.settings = null;
            } else {
                Utils.mainScreen.switchTo(ChatMidlet.inputView);
            }

            // Children are cleared on close, which drops the ImageView holding the image.
            this.mainPanel.clearChildren();
        }
    }

    /** Up/left scroll back and right/down scroll forward on the matching axis. */
    private void handleAction(int action) {
        // Setting BaseCanvas.scrollable before scrolling is what picks the axis: actions 1 and 6
        // are vertical, 2 and 5 horizontal.
        switch(action) {
            case 1:
                BaseCanvas.scrollable = 1;
                this.scrollBack();
                break;
            case 2:
                BaseCanvas.scrollable = 0;
                this.scrollBack();
                break;
            case 5:
                BaseCanvas.scrollable = 0;
                this.scrollForward();
                break;
            case 6:
                BaseCanvas.scrollable = 1;
                this.scrollForward();
                break;
            default:
                break;
        }

        // The screen is repainted even for actions that scroll nothing.
        this.refreshScreen();
    }

    /** Maps the key code to an action and scrolls accordingly. */
    public final void onPointerPressed(int keyCode) {
        this.handleAction(mapKeyToAction(keyCode));
    }

}
