package unnamed;

import chat.ChatMidlet;

import java.util.Date;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

public final class VideoCaptureScreen extends BaseScreen implements Runnable
{
    private ChoiceInput previewBox;
    private Region previewArea;
    private Label errorHandler;
    private Player player;
    public VideoControl videoControl;
    private boolean playerReady = false;
    private boolean captureReady = false;
    public String lastShotName = "";
    public static int MODE_PREVIEW = 0;
    public static int MODE_SAVE = 1;
    public Layout returnScreen = null;
    private int mode = VideoCaptureScreen.MODE_PREVIEW;
    private int previewY = 0;
    private int previewYSmall = 0;
    private boolean busy = false;

    /**
     * Throws MediaException when neither the setting nor the platform property reports video
     * capture, so callers must treat construction as optional. The property is read with equals on
     * its result, so a device without it throws a NullPointerException instead.
     */
    public VideoCaptureScreen(final MIDlet midlet) throws Exception {
        super(midlet);
        if (!AppSettings.videoSupported && !System.getProperty("supports.video.capture").equals("true")) {
            throw new MediaException("");
        }
        this.commandIndex = 0;
        this.resetState();
        this.rightSoftKey = UiResources.getLabel(88);
        this.initLayout();
        this.leftSoftKey = UiResources.getLabel(118);
        this.panel.resetScrollBar();
        this.buildLayout();
        this.previewYSmall = 5;
        this.addComponent(this.previewBox = new ChoiceInput(5, 5, this.getContentWidth() - 5 - 5, ScreenManager.titleHeight));
        int top = 5 + ScreenManager.titleHeight;
        top += 5;
        this.previewY = top;
        // The preview sits below the title-height input, with a 5 pixel margin on every side.
        this.previewArea = new Region(5, top, this.getContentWidth() - 5 - 5, this.panel.h - top - 5 - 5);
        this.initPlayer();
        this.captureReady = true;
    }

    /**
     * Realizes the capture player once and binds its video to the display; later calls return
     * early.
     */
    private void initPlayer() throws Exception {
        if (this.playerReady) {
            return;
        }
        (this.player = Manager.createPlayer("capture://video")).realize();
        this.videoControl = (VideoControl)this.player.getControl("VideoControl");
        // Mode 1 is VideoControl.USE_DIRECT_VIDEO, drawing the camera picture straight onto the
        // given canvas.
        this.videoControl.initDisplayMode(1, ScreenManager.display);
        this.playerReady = true;
    }

    public final void showScreen() {
        ChatMidlet.chatScreen.showOverlay(this.previewBox, true);
        if (this.mode == VideoCaptureScreen.MODE_PREVIEW && !this.lastShotName.equals("")) {
            this.previewBox.setText(this.lastShotName);
        }
    }

    public final void setMode(final int mode) {
        this.mode = mode;
        this.layoutPreview();
    }

    public final void onTick(final int n, final boolean suspended) {
        // Tick 20 starts the preview; other tick values are ignored.
        if (n == 20) {
            this.startPreview();
        }
    }

    public final void updateTitle() {
        String statusText = "";
        if (((Panel)this.panel).focused == this.previewBox) {
            if (this.mode == VideoCaptureScreen.MODE_PREVIEW) {
                statusText = UiResources.getLabel(25);
            }
            else {
                statusText = "";
            }
        }
        super.statusText = statusText;
    }

    public final void startPreview() {
        this.panel.focusItem(this.previewBox);
        if (this.captureReady) {
            try {
                this.player.start();
                this.videoControl.setVisible(true);
            }
            catch (final Exception ex) {}
        }
        else {
            this.errorHandler.refresh();
        }
        this.refreshScreen();
    }

    private void stopPreview() {
        if (this.captureReady) {
            try {
                if (this.videoControl != null) {
                    this.videoControl.setVisible(false);
                    this.player.stop();
                }
            }
            catch (final Exception ex) {}
        }
        else {
            this.errorHandler.refresh();
        }
        this.refreshScreen();
    }

    private void startCapture() {
        this.busy = false;
        if (this.captureReady) {
            new Thread(this).start();
        }
        else {
            this.errorHandler.refresh();
            super.showMessage(UiResources.getLabel(116), 10);
        }
    }

    /**
     * In save mode the preview moves up to previewYSmall and fills the freed space; in preview
     * mode it sits below the name box. The video overlay is then moved to the new area in screen
     * coordinates.
     */
    public final void layoutPreview() {
        if (this.mode == VideoCaptureScreen.MODE_PREVIEW) {
            this.clearMenu();
            this.rightSoftKey = UiResources.getLabel(89);
            this.leftSoftKey = UiResources.getLabel(118);
            this.previewArea.x = 5;
            this.previewArea.setY(this.previewY);
            this.previewArea.setWidth(this.getContentWidth() - 5 - 5);
            this.previewArea.setHeight(this.panel.h - this.previewY - 5 - 5);
            this.previewBox.refreshLayout();
            // A closed box covers the video, so the overlay is hidden while it is open.
            if (this.previewBox.closed) {
                if (this.videoControl != null) {
                    this.videoControl.setVisible(false);
                }
                super.statusText = UiResources.getLabel(122);
            }
            else {
                if (this.videoControl != null) {
                    this.videoControl.setVisible(true);
                }
                this.refreshScreen();
                if (!this.previewBox.getText().equals("")) {
                    this.actionText = UiResources.getLabel(27);
                }
            }
        }
        else {
            this.clearMenu();
            this.rightSoftKey = UiResources.getLabel(60);
            this.leftSoftKey = UiResources.getLabel(118);
            this.actionText = UiResources.getLabel(27);
            this.previewArea.x = 5;
            this.previewArea.setY(this.previewYSmall);
            this.previewArea.setWidth(this.getContentWidth() - 5 - 5);
            this.previewArea.setHeight(this.panel.h - this.previewYSmall - 5 - 5);
            this.previewBox.reset();
        }
        try {
            // Resize errors are ignored so a device that rejects the size still keeps the preview.
            if (this.videoControl != null) {
                this.videoControl.setDisplayLocation(this.previewArea.x + this.panel.x, this.previewArea.y + this.panel.y);
                this.videoControl.setDisplaySize(this.previewArea.w, this.previewArea.h);
            }
        }
        catch (final Exception ex) {}
        this.refreshScreen();
    }

    /**
     * An open box is closed first; in preview mode a shot needs a name, so an empty name stops the
     * preview and shows a message instead.
     */
    private void takeShot() {
        if (this.captureReady) {
            if (this.previewBox.closed) {
                this.previewBox.clear();
                return;
            }
            if (this.mode == VideoCaptureScreen.MODE_PREVIEW && this.previewBox.getText().equals("")) {
                this.stopPreview();
                super.showMessage(UiResources.getLabel(104), 20);
                return;
            }
            this.startCapture();
            if (this.busy) {
                this.busy = false;
                return;
            }
        }
        else {
            super.showMessage(UiResources.getLabel(116), 10);
        }
    }

    public final void onCommand(final int keyCode) {
        final int action = this.mapKey(keyCode);
        switch (keyCode) {
            case -7: {
                if (this.previewBox.closed) {
                    this.previewBox.clear();
                    return;
                }
                this.stopPreview();
                if (this.returnScreen != null) {
                    ScreenManager.display.show(this.returnScreen);
                    this.returnScreen = null;
                    return;
                }
                ScreenManager.display.show(ChatMidlet.chatScreen);
                return;
            }
            default: {
                switch (action) {
                    case 8: {
                        this.takeShot();
                        return;
                    }
                    default: {
                        super.onCommand(keyCode);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Runs on its own thread so the blocking snapshot does not freeze the UI; the progress page is
     * shown before capture and updated between steps.
     */
    public final synchronized void run() {
        try {
            ScreenManager.display.show(ChatMidlet.browserScreen);
            ChatMidlet.browserScreen.openPage(UiResources.getLabel(24));
            ChatMidlet.browserScreen.refreshScreen();
            final Date date = new Date();
            this.videoControl.setVisible(false);
            String s;
            // Devices without the property fall back to the default snapshot encoding.
            if ((s = System.getProperty("video.snapshot.encodings")) == null) {
                s = "";
            }
            // Prefer a JPEG snapshot when the device lists one
            byte[] snapshot;
            if (s.indexOf("jpeg") != -1) {
                snapshot = this.videoControl.getSnapshot("encoding=jpeg");
            }
            else if (s.indexOf("jpg") != -1) {
                snapshot = this.videoControl.getSnapshot("encoding=jpg");
            }
            else {
                snapshot = this.videoControl.getSnapshot((String)null);
            }
            ChatMidlet.browserScreen.openPage(UiResources.getLabel(32));
            this.stopPreview();
            ChatMidlet.browserScreen.openPage(UiResources.getLabel(97));
            ChatMidlet.browserScreen.refreshScreen();
            ChatMidlet.chatScreen.connection.saveBytes(snapshot);
            // In preview mode the shot is stored under the typed name and a timestamped file name;
            // in save mode it goes to the gallery under an "s" timestamp name.
            if (this.mode == VideoCaptureScreen.MODE_PREVIEW) {
                this.lastShotName = this.previewBox.getText();
                ChatMidlet.chatScreen.connection.saveBytesAs(this.previewBox.getText(), new StringBuffer().append("shot").append(date.getTime()).append(".jpg").toString());
            }
            else {
                final String string = new StringBuffer().append("s").append(date.getTime()).append(".jpg").toString();
                ChatMidlet.chatScreen.connection.openFile(string);
                ChatMidlet.galleryScreen.saveImage(Image.createImage(snapshot, 0, snapshot.length), string);
            }
        }
        catch (final Exception ex) {
            this.videoControl.setVisible(false);
            ChatMidlet.chatScreen.showMessage(ex.toString(), -10);
            ScreenManager.display.show(ChatMidlet.chatScreen);
            return;
        }
        if (this.returnScreen != null) {
            ScreenManager.display.show(this.returnScreen);
            if (this.returnScreen == ChatMidlet.galleryScreen) {
                ChatMidlet.galleryScreen.panel.focusTopmost();
            }
            this.returnScreen = null;
        }
        else {
            ScreenManager.display.show(ChatMidlet.chatScreen);
        }
    }
}
