package unnamed;

import chat.ChatMidlet;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ImageViewScreen extends BaseScreen implements CommandHandler
{
    private ScrollBar imageView = null;
    private ImageView imageHolder = null;
    public Layout pendingCommand = null;

    // Pans the image back along the current axis and syncs the matching scroll bar
    public final void scrollUp() {
        if (this.imageHolder != null) {
            if (Layout.panAxis == 1) {
                this.imageHolder.setOffsetY(this.imageHolder.offsetY - Layout.zoomStep);
                this.panel.scrollBar.setValue(this.imageHolder.offsetY);
            }
            else {
                this.imageHolder.setOffsetX(this.imageHolder.offsetX - Layout.zoomStep);
                this.imageView.setValue(this.imageHolder.offsetX);
            }
        }
    }

    // Pans the image forward along the current axis and syncs the matching scroll bar
    public final void scrollDown() {
        if (this.imageHolder != null) {
            if (Layout.panAxis == 1) {
                this.imageHolder.setOffsetY(this.imageHolder.offsetY + Layout.zoomStep);
                this.panel.scrollBar.setValue(this.imageHolder.offsetY);
            }
            else {
                this.imageHolder.setOffsetX(this.imageHolder.offsetX + Layout.zoomStep);
                this.imageView.setValue(this.imageHolder.offsetX);
            }
        }
    }

    public ImageViewScreen(final MIDlet midlet) {
        super(midlet);
        this.initLayout();
        this.leftSoftKey = UiResources.getLabel(118);
        this.buildLayout();
        this.panel.scrollBar.commandHandler = this;
        // Shortens the vertical bar so it stops above the horizontal bar placed along the bottom
        // edge.
        this.panel.scrollBar.setHeight(this.panel.scrollBar.h - Layout.scrollBarSize - 2);
        (this.imageView = new ScrollBar(0, this.panel.h - Layout.scrollBarSize - 1, this.panel.w - Layout.scrollBarSize - 2, Layout.scrollBarSize + 1)).horizontal = true;
        this.imageView.commandHandler = this;
    }

    public final void loadImageBytes(final byte[] array) {
        this.setImage(Image.createImage(array, 0, array.length));
    }

    /**
     * Replaces the panel content with the image, adding a scroll bar only on each axis where the
     * image is larger than the panel minus its two pixel border.
     */
    public final void setImage(final Image image) {
        int overflowX = 0;
        int overflowY = 0;
        int height = this.panel.h;
        int width = this.panel.w;
        this.panel.scrollBar.reset();
        try {
            this.panel.clear();
            // Checked before the room for scroll bars is taken, so an image that only fits because
            // of that room can be clipped without a bar on the other axis.
            if (image.getWidth() > this.panel.w - 2) {
                overflowX = 1;
            }
            if (image.getHeight() > this.panel.h - 2) {
                overflowY = 1;
            }
            // Leave room for the scroll bars that will be shown
            if (overflowY != 0) {
                width -= Layout.scrollBarSize + 1;
            }
            if (overflowX != 0) {
                height -= Layout.scrollBarSize + 1;
            }
            this.addComponent(this.imageHolder = new ImageView(0, 0, width - 1, height - 1, image));
            if (overflowX != 0) {
                this.imageView.setWidth(width);
                this.imageView.setMaxValue(image.getWidth() - 1);
                this.imageView.setVisibleAmount(width - 2);
                this.imageView.setValue(0);
                this.addComponent(this.imageView);
            }
            if (overflowY != 0) {
                this.panel.scrollBar.setHeight(height);
                this.panel.scrollBar.setMaxValue(image.getHeight() - 1);
                this.panel.scrollBar.setVisibleAmount(height - 2);
                this.panel.scrollBar.setValue(0);
                this.panel.scrollBar.refresh();
            }
        }
        catch (final Exception ex) {
            super.showMessage(ex.toString(), 0);
        }
    }

    public final void onCommand(final int keyCode) {
        // -7 is the back key: returns to the pending screen once, else to the main screen, and
        // drops the image.
        if (keyCode == -7) {
            if (this.pendingCommand != null) {
                ScreenManager.display.show(this.pendingCommand);
                this.pendingCommand = null;
            }
            else {
                ScreenManager.display.show(ChatMidlet.mainScreen);
            }
            this.panel.clear();
        }
        else {
            this.handleAction(this.mapKey(keyCode));
        }
    }

    // Up/left pan backwards, right/down pan forwards
    private void handleAction(int action) {
        switch (action) {
            case 1: {
                Layout.panAxis = 1;
                this.scrollUp();
                break;
            }
            case 2: {
                Layout.panAxis = 0;
                this.scrollUp();
                break;
            }
            case 5: {
                Layout.panAxis = 0;
                this.scrollDown();
                break;
            }
            case 6: {
                Layout.panAxis = 1;
                this.scrollDown();
                break;
            }
        }
        this.refreshScreen();
    }

    public final void onAction(int keyCode) {
        this.handleAction(this.mapKey(keyCode));
    }
}
