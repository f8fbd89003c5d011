package unnamed;

import chat.ChatMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Image preview screen with vertical and horizontal scrollbars.
 */
public final class ImageViewerScreen extends DialogScreen implements Scrollable {
    private ScrollBar scrollBar = null;
    private ImageView imageView = null;

    /** Screen to return to when the viewer is closed; the input view is used when unset. */
    public CanvasController settings = null;

    /** Scrolls back by one step on whichever axis is currently active. */
    public final void scrollUp() {
        if (this.imageView != null) {
            // CanvasController.panAxis picks the axis. With 1, the vertical offset and the main
            // panel's bar move; otherwise, the horizontal offset and this screen's own bar. One
            // step is CanvasController.baseSize pixels.
            if (CanvasController.panAxis == 1) {
                this.imageView.setOffsetY(this.imageView.offsetY - CanvasController.baseSize);
                this.mainPanel.scrollBar.setPosition(this.imageView.offsetY);
            } else {
                this.imageView.setOffsetX(this.imageView.offsetX - CanvasController.baseSize);
                this.scrollBar.setPosition(this.imageView.offsetX);
            }
        }
    }

    /** Scrolls forward by one step on whichever axis is currently active. */
    public final void scrollDown() {
        if (this.imageView != null) {
            if (CanvasController.panAxis == 1) {
                this.imageView.setOffsetY(this.imageView.offsetY + CanvasController.baseSize);
                this.mainPanel.scrollBar.setPosition(this.imageView.offsetY);
            } else {
                this.imageView.setOffsetX(this.imageView.offsetX + CanvasController.baseSize);
                this.scrollBar.setPosition(this.imageView.offsetX);
            }
        }
    }

    public ImageViewerScreen(MIDlet midlet) {
        super(midlet);
        this.showBottomBar();
        this.setRightLabel(Messages.get(118));
        this.layoutPanels();
        this.mainPanel.scrollBar.setListener(this);
        // The vertical bar is shortened so it does not run into the horizontal bar along the
        // bottom.
        this.mainPanel.scrollBar.setHeight(this.mainPanel.scrollBar.getHeight() - CanvasController.gap - 2);
        // The horizontal bar lies along the bottom edge of the main panel, defaultSpacing + 1
        // pixels high.
        this.scrollBar = new ScrollBar(0, this.mainPanel.getHeight() - CanvasController.gap - 1, this.mainPanel.getWidth() - CanvasController.gap - 2, CanvasController.gap + 1);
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
                width -= CanvasController.gap + 1;
            }

            if (needsHorizontal) {
                height -= CanvasController.gap + 1;
            }

            this.imageView = new ImageView(0, 0, width - 1, height - 1, image);
            this.setMenu(this.imageView);
            if (needsHorizontal) {
                this.scrollBar.setWidth(width);
                // The range is the image size minus one and the visible part the view size minus
                // two. The bar therefore follows the pixel offsets that scrollUp and
                // scrollDown set.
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
    public final void onSoftKey(int keyCode) {
        // -7 is handled as the right soft key that closes the viewer.
        if (keyCode != -7) {
            this.handleAction(mapGameAction(keyCode));
        } else {
            // settings is used once and then cleared, so the next close falls back to the input
            // view.
            if (this.settings != null) {
                Utils.mainScreen.setScreen(this.settings);
                this.settings = null;
            } else {
                Utils.mainScreen.setScreen(ChatMidlet.chatScreen);
            }

            // Children are cleared on close, which drops the ImageView holding the image.
            this.mainPanel.clearChildren();
        }
    }

    /** Up/left scroll back and right/down scroll forward on the matching axis. */
    private void handleAction(int action) {
        // Setting CanvasController.panAxis before scrolling is what picks the axis: UP and DOWN
        // are vertical, LEFT and RIGHT horizontal.
        switch(action) {
            case Canvas.UP:
                CanvasController.panAxis = 1;
                this.scrollUp();
                break;
            case Canvas.LEFT:
                CanvasController.panAxis = 0;
                this.scrollUp();
                break;
            case Canvas.RIGHT:
                CanvasController.panAxis = 0;
                this.scrollDown();
                break;
            case Canvas.DOWN:
                CanvasController.panAxis = 1;
                this.scrollDown();
                break;
            default:
                break;
        }

        // The screen is repainted even for actions that scroll nothing.
        this.refreshScreen();
    }

    /** Maps the key code to an action and scrolls accordingly. */
    public final void onKeyRepeated(int keyCode) {
        this.handleAction(mapGameAction(keyCode));
    }

}
