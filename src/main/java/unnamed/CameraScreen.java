package unnamed;

import chat.ChatMidlet;

import java.util.Date;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

public final class CameraScreen extends FormScreen implements Runnable {

    /**
     * Recipient list filled by refresh(); getSelected() returning "" means no recipient is chosen
     * yet.
     */
    private DropDown menu;
    /**
     * Holds only the geometry that updateView copies onto the video overlay; it is never added to
     * the panel.
     */
    private Widget preview;
    private FallbackView fallback;
    private Player player;
    public VideoControl videoControl;
    private boolean playerCreated = false;
    /**
     * Set only after the player is realized, so every capture path checks it before touching
     * player or videoControl.
     */
    private boolean ready = false;
    /**
     * Holds the recipient name chosen for the last successful send, not a file path; refresh()
     * uses it to reselect that user.
     */
    public String lastShotPath = "";
    public static int MODE_SEND = 0;
    public static int MODE_RECEIVE = 1;
    /**
     * One-shot target screen: it is cleared after each return, so later exits fall back to the
     * chat screen.
     */
    public BaseScreen returnScreen = null;
    private int mode = MODE_SEND;
    private int previewTop = 0;
    private int topMargin = 0;
    private boolean skipRetry = false;
    private Thread thread;

    /**
     * Margins of 5 pixels place the drop-down at the top and the preview below it; for example,
     * width 176, lineHeight 16 and panel height 180 give a preview at (5,26) of size 166x144.
     */
    public CameraScreen(MIDlet midlet) throws Exception {
        super(midlet);
        if (Settings.forceCamera || "true".equals(System.getProperty("supports.video.capture"))) {
            this.selected = 0;
            this.initHeader();
            this.title = Resources.label(88);
            this.initSoftKeys();
            this.rightLabel = Resources.label(118);
            this.panel.clear();
            this.initLayout();
            this.topMargin = 5;
            this.menu = new DropDown(5, 5, this.getWidth() - 10, Util.lineHeight);
            this.add(this.menu);
            this.previewTop = 5 + Util.lineHeight + 5;
            this.preview = new Widget(5, this.previewTop, this.getWidth() - 10, this.panel.height - this.previewTop - 10);
            this.initPlayer();
            this.ready = true;
            return;
        }
        throw new MediaException("");
    }

    /**
     * The playerCreated guard keeps repeated calls from opening a second capture device. realize()
     * must come first because controls are only available on a realized player. Display mode 1 is
     * VideoControl.USE_DIRECT_VIDEO, which draws straight onto Util.display.
     */
    private void initPlayer() throws Exception {
        if (!this.playerCreated) {
            this.player = Manager.createPlayer("capture://image");
            this.player.realize();
            this.videoControl = (VideoControl) ((Controllable) this.player).getControl("VideoControl");
            this.videoControl.initDisplayMode(1, Util.display);
            this.playerCreated = true;
        }
    }

    /**
     * Builds parallel name and colour arrays under the users lock, so both share indexes even if
     * the list changes concurrently. This relies on userColors holding at least as many entries as
     * users.
     */
    public final void refresh() {
        synchronized (ChatMidlet.chatScreen.users) {
            String[] names = new String[ChatMidlet.chatScreen.users.size()];

            int i;
            for (i = 0; i < ChatMidlet.chatScreen.users.size(); ++i) {
                names[i] = ChatMidlet.chatScreen.users.elementAt(i).toString();
            }

            this.menu.setItems(names);
            int[] colors = new int[ChatMidlet.chatScreen.users.size()];

            for (i = 0; i < ChatMidlet.chatScreen.users.size(); ++i) {
                colors[i] = Util.toColor(((Integer) ChatMidlet.chatScreen.userColors.elementAt(i)).intValue());
            }

            this.menu.setColors(colors);
        }

        if (this.mode == MODE_SEND && !this.lastShotPath.equals("")) {
            this.menu.select(this.lastShotPath);
        }

    }

    public final void setMode(int mode) {
        this.mode = mode;
        this.updateView();
    }

    /**
     * Message 20 is the "no recipient" prompt from onFire, which stops the preview, so dismissing
     * it restarts the viewfinder.
     */
    public final void onMessageClosed(int id, boolean result) {
        if (id == 20) {
            this.startPreview();
        }

    }

    public final void updateMiddleLabel() {
        // A middle action label appears only when the drop-down has focus in send mode.
        this.middleLabel = this.panel.focused == this.menu ? (this.mode == MODE_SEND ? Resources.label(25) : "") : "";
    }

    /**
     * A failure to start the player is reported as message 10 rather than thrown, so the screen
     * stays usable.
     */
    public final void startPreview() {
        this.panel.focus(this.menu);
        if (this.ready) {
            try {
                this.player.start();
                this.videoControl.setVisible(true);
            } catch (Exception e) {
                this.showMessage(Resources.label(116), 10);
            }
        } else {
            this.fallback.show();
        }

        this.markDirty();
    }

    /**
     * Errors are swallowed so that leaving the screen or reporting a capture error still proceeds.
     */
    private void stopCapture() {
        if (this.ready) {
            try {
                if (this.videoControl != null) {
                    this.videoControl.setVisible(false);
                    this.player.stop();
                }
            } catch (Exception e) {
            }
        } else {
            this.fallback.show();
        }

        this.markDirty();
    }

    /**
     * Each capture gets a fresh thread running run(); because run() is synchronized, a second
     * press waits for the first shot to finish.
     */
    private void startCapture() {
        this.skipRetry = false;
        if (this.ready) {
            this.thread = null;
            this.thread = new Thread(this);
            this.thread.start();
        } else {
            this.fallback.show();
            this.showMessage(Resources.label(116), 10);
        }

    }

    public final void updateView() {
        if (this.mode == MODE_SEND) {
            this.clearLabels();
            this.title = Resources.label(89);
            this.rightLabel = Resources.label(118);
            this.preview.x = 5;
            this.preview.setY(this.previewTop);
            this.preview.setWidth(this.getWidth() - 10);
            this.preview.setHeight(this.panel.height - this.previewTop - 10);
            this.menu.show();
            // The direct video overlay is hidden while the list is open so the list is not
            // covered.
            if (this.menu.expanded) {
                if (this.videoControl != null) {
                    this.videoControl.setVisible(false);
                }

                this.middleLabel = Resources.label(122);
            } else {
                if (this.videoControl != null) {
                    this.videoControl.setVisible(true);
                }

                this.markDirty();
                // The left soft key is offered only once a recipient is selected.
                if (!this.menu.getSelected().equals("")) {
                    this.leftLabel = Resources.label(27);
                }
            }
        } else {
            this.clearLabels();
            this.title = Resources.label(60);
            this.rightLabel = Resources.label(118);
            this.leftLabel = Resources.label(27);
            this.preview.x = 5;
            // Without the drop-down, the preview starts at topMargin and takes the full panel
            // height.
            this.preview.setY(this.topMargin);
            this.preview.setWidth(this.getWidth() - 10);
            this.preview.setHeight(this.panel.height - this.topMargin - 10);
            this.menu.hide();
        }

        try {
            if (this.videoControl != null) {
                // Preview coordinates are relative to the panel, so the panel offset is added to
                // get screen coordinates for the overlay.
                this.videoControl.setDisplayLocation(this.preview.x + ((Widget) this.panel).x, this.preview.y + ((Widget) this.panel).y);
                this.videoControl.setDisplaySize(this.preview.width, this.preview.height);
            }
        } catch (Exception e) {
        }

        this.markDirty();
    }

    /**
     * Fire first collapses an open list. In send mode with no recipient it stops the preview and
     * prompts with message 20; otherwise it starts a capture.
     */
    private void onFire() {
        if (this.ready) {
            if (this.menu.expanded) {
                this.menu.collapse();
                return;
            }

            if (this.mode == MODE_SEND && this.menu.getSelected().equals("")) {
                this.stopCapture();
                this.showMessage(Resources.label(104), 20);
                return;
            }

            this.startCapture();
            if (this.skipRetry) {
                this.skipRetry = false;
                return;
            }
        } else {
            this.showMessage(Resources.label(116), 10);
        }

    }

    /**
     * Key code -7 acts as back: it closes an open list first, otherwise it stops the camera and
     * returns to returnScreen or the chat screen. Action 8 takes a photo.
     */
    public final void keyPressed(int keyCode) {
        int action = this.getAction(keyCode);
        switch (keyCode) {
            case -7:
                if (this.menu.expanded) {
                    this.menu.collapse();
                    return;
                }

                this.stopCapture();
                if (this.returnScreen != null) {
                    Util.display.setScreen(this.returnScreen);
                    this.returnScreen = null;
                    return;
                }

                Util.display.setScreen(ChatMidlet.chatScreen);
                return;
            default:
                switch (action) {
                    case 8:
                        this.onFire();
                        return;
                    default:
                        super.keyPressed(keyCode);
                }
        }
    }

    /**
     * Shows progress while working, hides the overlay before the snapshot and stops the player
     * before uploading.
     */
    public final synchronized void run() {
        try {
            Util.display.setScreen(ChatMidlet.progressScreen);
            ChatMidlet.progressScreen.setText(Resources.label(24));
            ChatMidlet.progressScreen.markDirty();
            Date date = new Date();
            this.videoControl.setVisible(false);
            byte[] snapshot;
            String encodings;
            if ((encodings = System.getProperty("video.snapshot.encodings")) == null) {
                encodings = "";
            }

            // Prefer JPEG when the device lists it, else the default encoding.
            if (encodings.indexOf("jpeg") != -1) {
                snapshot = this.videoControl.getSnapshot("encoding=jpeg");
            } else if (encodings.indexOf("jpg") != -1) {
                snapshot = this.videoControl.getSnapshot("encoding=jpg");
            } else {
                snapshot = this.videoControl.getSnapshot(null);
            }

            ChatMidlet.progressScreen.setText(Resources.label(32));
            this.stopCapture();
            ChatMidlet.progressScreen.setText(Resources.label(97));
            ChatMidlet.progressScreen.markDirty();
            // The bytes are handed over before sendPhoto or uploadPhoto, which take only names.
            // The file name comes from the capture time; for example, time 1000 gives
            // "shot1000.jpg" in send mode or "s1000.jpg" otherwise.
            ChatMidlet.chatScreen.connection.setData(snapshot);
            if (this.mode == MODE_SEND) {
                this.lastShotPath = this.menu.getSelected();
                ChatMidlet.chatScreen.connection.sendPhoto(this.menu.getSelected(), "shot" + date.getTime() + ".jpg");
            } else {
                String fileName = "s" + date.getTime() + ".jpg";
                ChatMidlet.chatScreen.connection.uploadPhoto(fileName);
                // In the other mode the same bytes are decoded into an Image so the photo screen
                // can show it at once.
                Image image = Image.createImage(snapshot, 0, snapshot.length);
                System.currentTimeMillis();
                ChatMidlet.photoScreen.addPhoto(image, fileName);
            }
        } catch (Exception e) {
            // On any failure the error goes to the chat screen and returnScreen is left set.
            this.stopCapture();
            ((FormScreen) ChatMidlet.chatScreen).showMessage(e.toString(), -10);
            Util.display.setScreen(ChatMidlet.chatScreen);
            return;
        }

        if (this.returnScreen != null) {
            Util.display.setScreen(this.returnScreen);
            // The photo panel is invalidated so its layout includes the newly added photo.
            if (this.returnScreen == ChatMidlet.photoScreen) {
                ((FormScreen) ChatMidlet.photoScreen).panel.invalidate();
            }

            this.returnScreen = null;
        } else {
            Util.display.setScreen(ChatMidlet.chatScreen);
        }

    }
}
