/*
 * Camera screen that previews live video and sends a snapshot over the chat connection. The
 * constructor checks that capture is supported, places a choice box at the top with a preview
 * rectangle below it, and realizes a video capture player drawn directly onto the main canvas. A
 * tick of 20 starts the preview and FIRE takes a shot. Taking a shot starts a thread whose run
 * method shows the progress screen, grabs and sends the image, then either saves it with the
 * selected choice or adds it to the gallery, depending on mode. setMode switches between the two
 * layouts through layoutPreview, and returnScreen is a one-shot destination that otherwise falls
 * back to the chat screen.
 */
package unnamed;

import chat.ChatMidlet;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

public final class VideoCaptureScreen extends BaseScreen implements Runnable
{
    /**
     * Enabled in preview mode and disabled in save mode.
     */
    private ChoiceInput previewBox;
    /**
     * Kept in panel coordinates; layoutPreview adds the panel origin before passing it to the
     * video control.
     */
    private Rect previewArea;
    private TextArea errorHandler;
    private Player player;
    public VideoControl videoControl;
    /**
     * Keeps initPlayer from creating a second player.
     */
    private boolean playerReady = false;
    private boolean captureReady = false;
    /**
     * Empty until a shot is taken in preview mode; showScreen uses it to reselect the same choice.
     */
    public String lastShotName = "";
    public static int MODE_PREVIEW = 0;
    public static int MODE_SAVE = 1;
    public CanvasController returnScreen = null;
    private int mode = VideoCaptureScreen.MODE_PREVIEW;
    /**
     * Top of the preview area below the choice box in preview mode; previewYSmall lets the save
     * layout start the preview at the top, over the disabled box.
     */
    private int previewY = 0;
    private int previewYSmall = 0;
    private boolean busy = false;

    public VideoCaptureScreen(final MIDlet midlet) throws Exception {
        super(midlet);
        // Construction fails with an exception when neither the stored option nor the device
        // property reports video capture.
        if (!OptionsStore.videoSupported && !System.getProperty("supports.video.capture").equals("true")) {
            throw new MediaException("");
        }
        super.mode = 0;
        this.showHeader();
        this.headerText = Messages.get(88);
        this.showFooter();
        this.footerRight = Messages.get(118);
        this.mainPanel.resetScrollBar();
        this.updateLayers();
        this.previewYSmall = 5;
        // Example: width 240 and title height 20 place the box at (5, 5), 230 wide, and put
        // previewY at 30.
        this.showPanel(this.previewBox = new ChoiceInput(5, 5, this.getWidth() - 5 - 5, Utils.titleHeight));
        int top = 5 + Utils.titleHeight;
        top += 5;
        this.previewY = top;
        this.previewArea = new Rect(5, top, this.getWidth() - 5 - 5, this.mainPanel.height - top - 5 - 5);
        this.initPlayer();
        this.captureReady = true;
    }

    private void initPlayer() throws Exception {
        if (this.playerReady) {
            return;
        }
        (this.player = Manager.createPlayer("capture://video")).realize();
        // The player is realized first, because controls such as VideoControl are only available
        // after realization.
        this.videoControl = (VideoControl)this.player.getControl("VideoControl");
        // Draws the camera picture straight onto the given canvas.
        this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, Utils.mainScreen);
        this.playerReady = true;
    }

    public final void showScreen() {
        // The choices are filled again each time the screen is shown.
        ChatMidlet.chatScreen.fillUserChoices(this.previewBox, true);
        if (this.mode == VideoCaptureScreen.MODE_PREVIEW && !this.lastShotName.equals("")) {
            this.previewBox.select(this.lastShotName);
        }
    }

    public final void setMode(final int mode) {
        this.mode = mode;
        this.layoutPreview();
    }

    /**
     * Only a tick value of 20 starts the preview; other values are ignored.
     */
    public final void onTick(final int n, final boolean suspended) {
        if (n == 20) {
            this.startPreview();
        }
    }

    /**
     * The footer hint appears only while the choice box is focused in preview mode; in every other
     * case the left footer is cleared.
     */
    public final void refreshScreen() {
        String statusText = "";
        if (((Panel)this.mainPanel).focused == this.previewBox) {
            if (this.mode == VideoCaptureScreen.MODE_PREVIEW) {
                statusText = Messages.get(25);
            }
            else {
                statusText = "";
            }
        }
        super.footerLeft = statusText;
    }

    public final void startPreview() {
        // Focuses the choice box first so that refreshScreen shows the hint; a failure to start
        // becomes an alert.
        this.mainPanel.focusItem(this.previewBox);
        if (this.captureReady) {
            try {
                this.player.start();
                this.videoControl.setVisible(true);
            }
            catch (final Exception ex) {
                super.showAlert(Messages.get(116), 10);
            }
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
                    // Hides the video before stopping the player; any failure here is ignored.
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
            // Each shot runs on a new thread so the key handler returns at once; because run is
            // synchronized, overlapping shots run one after another.
            new Thread(this).start();
        }
        else {
            this.errorHandler.refresh();
            super.showAlert(Messages.get(116), 10);
        }
    }

    /**
     * Preview mode puts the video below the box, for example 280 - 30 - 10 = 240 pixels tall in a
     * 280-pixel panel; save mode starts it at 5, making it 265 tall, and disables the box.
     */
    public final void layoutPreview() {
        if (this.mode == VideoCaptureScreen.MODE_PREVIEW) {
            this.clearFooter();
            this.headerText = Messages.get(89);
            this.footerRight = Messages.get(118);
            this.previewArea.x = 5;
            this.previewArea.setY(this.previewY);
            this.previewArea.setWidth(this.getWidth() - 5 - 5);
            this.previewArea.setHeight(this.mainPanel.height - this.previewY - 5 - 5);
            this.previewBox.enable();
            // An open list covers the video, so the video is hidden while the list is open.
            if (this.previewBox.expanded) {
                if (this.videoControl != null) {
                    this.videoControl.setVisible(false);
                }
                super.footerLeft = Messages.get(122);
            }
            else {
                if (this.videoControl != null) {
                    this.videoControl.setVisible(true);
                }
                this.refreshScreen();
                // The center label is offered only once a choice is selected.
                if (!this.previewBox.getSelected().equals("")) {
                    this.footerCenter = Messages.get(27);
                }
            }
        }
        else {
            this.clearFooter();
            this.headerText = Messages.get(60);
            this.footerRight = Messages.get(118);
            this.footerCenter = Messages.get(27);
            this.previewArea.x = 5;
            this.previewArea.setY(this.previewYSmall);
            this.previewArea.setWidth(this.getWidth() - 5 - 5);
            this.previewArea.setHeight(this.mainPanel.height - this.previewYSmall - 5 - 5);
            this.previewBox.disable();
        }
        try {
            if (this.videoControl != null) {
                // setDisplayLocation takes canvas coordinates, so the panel origin is added to the
                // area's position.
                this.videoControl.setDisplayLocation(this.previewArea.x + this.mainPanel.x, this.previewArea.y + this.mainPanel.y);
                this.videoControl.setDisplaySize(this.previewArea.width, this.previewArea.height);
            }
        }
        catch (final Exception ex) {}
        this.refreshScreen();
        // refreshScreen has just overwritten footerLeft, so the open-list hint is set again.
        if (this.mode == VideoCaptureScreen.MODE_PREVIEW && this.previewBox.expanded) {
            super.footerLeft = Messages.get(122);
        }
    }

    private void takeShot() {
        if (this.captureReady) {
            // FIRE first closes an open list; preview mode with nothing selected stops the preview
            // and shows an alert instead of shooting.
            if (this.previewBox.expanded) {
                this.previewBox.collapse();
                return;
            }
            if (this.mode == VideoCaptureScreen.MODE_PREVIEW && this.previewBox.getSelected().equals("")) {
                this.stopPreview();
                super.showAlert(Messages.get(104), 20);
                return;
            }
            this.startCapture();
            if (this.busy) {
                this.busy = false;
                return;
            }
        }
        else {
            super.showAlert(Messages.get(116), 10);
        }
    }

    public final void onSoftKey(final int keyCode) {
        final int action = this.mapGameAction(keyCode);
        switch (keyCode) {
            // Back first closes an open list; otherwise it stops the preview and goes to
            // returnScreen once, or to the chat screen.
            case -7: {
                if (this.previewBox.expanded) {
                    this.previewBox.collapse();
                    return;
                }
                this.stopPreview();
                if (this.returnScreen != null) {
                    Utils.mainScreen.setScreen(this.returnScreen);
                    this.returnScreen = null;
                    return;
                }
                Utils.mainScreen.setScreen(ChatMidlet.chatScreen);
                return;
            }
            default: {
                switch (action) {
                    case Canvas.FIRE: {
                        this.takeShot();
                        return;
                    }
                    default: {
                        super.onSoftKey(keyCode);
                        return;
                    }
                }
            }
        }
    }

    public final synchronized void run() {
        try {
            Utils.mainScreen.setScreen(ChatMidlet.progressScreen);
            ChatMidlet.progressScreen.setText(Messages.get(24));
            ChatMidlet.progressScreen.requestRepaint();
            final Date date = new Date();
            this.videoControl.setVisible(false);
            String s;
            // The device's list of snapshot encodings; when the property is missing, the empty
            // string leads to getSnapshot(null), the default encoding.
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
            ChatMidlet.progressScreen.setText(Messages.get(32));
            this.stopPreview();
            ChatMidlet.progressScreen.setText(Messages.get(97));
            ChatMidlet.progressScreen.requestRepaint();
            // The bytes are sent before any saving, in both modes.
            ChatMidlet.chatScreen.connection.send(snapshot);
            if (this.mode == VideoCaptureScreen.MODE_PREVIEW) {
                this.lastShotName = this.previewBox.getSelected();
                // The file name is built from the time in milliseconds, so time 12345 gives
                // "shot12345.jpg".
                ChatMidlet.chatScreen.connection.saveBytesAs(this.previewBox.getSelected(), new StringBuffer().append("shot").append(date.getTime()).append(".jpg").toString());
            }
            else {
                // Save mode names the file "s" plus the milliseconds, opens it and adds the
                // decoded image to the gallery.
                final String string = new StringBuffer().append("s").append(date.getTime()).append(".jpg").toString();
                ChatMidlet.chatScreen.connection.openFile(string);
                ChatMidlet.galleryScreen.addImageEntry(Image.createImage(snapshot, 0, snapshot.length), string);
            }
        }
        catch (final Exception ex) {
            // On any failure the video is hidden, the preview stopped, the error shown on the chat
            // screen and that screen opened; returnScreen is left set.
            this.videoControl.setVisible(false);
            this.stopPreview();
            ChatMidlet.chatScreen.showAlert(ex.toString(), -10);
            Utils.mainScreen.setScreen(ChatMidlet.chatScreen);
            return;
        }
        if (this.returnScreen != null) {
            Utils.mainScreen.setScreen(this.returnScreen);
            if (this.returnScreen == ChatMidlet.galleryScreen) {
                // Returning to the gallery selects its topmost entry.
                ChatMidlet.galleryScreen.mainPanel.selectTopmost();
            }
            this.returnScreen = null;
        }
        else {
            Utils.mainScreen.setScreen(ChatMidlet.chatScreen);
        }
    }
}
