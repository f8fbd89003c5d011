/*
 * A chat-history screen of three kinds of entries: messages from peers (kind 0), photos (kind 1)
 * and sounds (kind 2). Activating an entry through onInput opens a chat with the peer, shows the
 * photo, or plays the sound. A photo or sound with no data yet brings up a dialog. Its onSelect
 * sets the static downloadMode and starts run on a new thread, which downloads the data and shows
 * or plays it. playMedia and playerUpdate share player, mediaStream and playing: the first sets
 * them up, and the second releases them when playback ends or fails.
 */
package unnamed;

import chat.ChatMidlet;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class MediaScreen extends BaseScreen implements TextListener, Runnable, PlayerListener {
    private MessageList chatView;
    private Player player = null;
    public ByteArrayInputStream mediaStream = null;
    private boolean playing = false;
    /**
     * 1 asks run for an image and 2 for a sound. It is written just before the thread starts and
     * read in run, and it is static, so every instance shares it.
     */
    private static int downloadMode = 0;
    /**
     * Set when the photo viewer is opened, so that the list gets focus again when this screen
     * comes back.
     */
    private boolean pendingReturn = false;

    public MediaScreen(MIDlet parent) {
        super(parent);
        this.showHeader();
        this.headerText = UiStrings.getLabel(88);
        this.showFooter();
        this.rightSoftText = UiStrings.getLabel(118);
        this.layoutHeader();
        this.mainPanel.refresh2();
        // The list starts 2 pixels smaller than the panel and is given the panel's full size after
        // the header is laid out again.
        this.chatView = new MessageList(0, 0, this.getCanvasWidth() - 2, this.mainPanel.height - 2);
        this.chatView.sortOrder = 16777215;
        this.chatView.markDirty();
        this.chatView.newestFirst = true;
        this.showScreen(this.chatView);
        this.layoutHeader();
        this.chatView.viewWidth = this.mainPanel.viewWidth;
        this.chatView.adjust(this.mainPanel.forceLayout);
        this.chatView.setWidth(this.mainPanel.width);
        this.chatView.setHeight(this.mainPanel.height);
        this.mainPanel.focusChild(this.chatView);
        this.chatView.filter = this;
    }

    public final void addMessage(String sender, String message, int label) {
        // The sender's name is put in front of the text, so "bob" and "hi" become "bob:hi".
        this.chatView.addMessage(sender + ":" + message, sender, label);
    }

    public final void addImageMessage(String sender, String text, Image icon) {
        this.chatView.addPhotoMessage(sender, text, icon);
    }

    public final void addMediaMessage(String path, String fileName, byte[] media, String inline) {
        this.chatView.addSoundMessage(path, fileName, media, inline);
    }

    /**
     * A photo entry with no image, so activating it later asks whether to download it.
     */
    public final void addTextMessage(String path, String fileName) {
        this.chatView.addPhotoMessage(path, fileName, (Image) null);
    }

    /**
     * A sound entry with no data and an empty type, so activating it later asks whether to
     * download it.
     */
    public final void addSystemMessage(String path, String inline) {
        this.chatView.addSoundMessage(path, inline, (byte[]) null, "");
    }

    public final void onSelect(int index, boolean active) {
        // Codes 10 and 20 are the dialog codes onInput uses for a missing photo and a missing
        // sound. The download runs on its own thread rather than the caller's.
        if (index == 10 && active) {
            Thread t = new Thread(this);
            downloadMode = 1;
            t.start();
        }

        if (index == 20 && active) {
            Thread t = new Thread(this);
            downloadMode = 2;
            t.start();
        }

    }

    public final void onSoftKey(int gameKey) {
        this.mapGameAction(gameKey);
        switch (gameKey) {
            // The right soft key goes back to the chat client screen.
            case -7:
                UiUtil.screen.show(ChatMidlet.chatClient);
                this.chatView.updateAll();
                return;
            default:
                super.onSoftKey(gameKey);
        }
    }

    public final void onVisibilityChanged(boolean visible) {
        if (visible && this.pendingReturn) {
            this.mainPanel.focusChild(this.chatView);
            this.mainPanel.onLoad();
        }

        // Cleared on every visibility change, so focus is restored only on the first return.
        this.pendingReturn = false;
    }

    public final void refreshScreen() {
        Widget w;
        // Soft key texts follow the focused entry's kind. Other kinds, and entries that are not
        // list entries, leave the texts as they are.
        if ((w = this.chatView.activeChild) instanceof ListEntry) {
            if (((ListEntry) w).kind == 0) {
                this.leftSoftText = UiStrings.getLabel(0);
                this.centerText = "";
            }

            if (((ListEntry) w).kind == 1) {
                this.leftSoftText = "";
                this.centerText = UiStrings.getLabel(83);
            }

            if (((ListEntry) w).kind == 2) {
                this.leftSoftText = "";
                this.centerText = UiStrings.getLabel(31);
            }
        }

    }

    public final void onInput(String value) {
        if (this.chatView.activeChild instanceof ListEntry) {
            if (((ListEntry) this.chatView.activeChild).kind == 1) {
                if (((ListEntry) this.chatView.activeChild).image == null) {
                    this.showDialog(UiStrings.getLabel(49), 10);
                    return;
                }

                // A null value sends the photo viewer back to the chat client instead of its usual
                // screen.
                if (value == null) {
                    ChatMidlet.notifier.returnScreen = ChatMidlet.chatClient;
                }

                ChatMidlet.notifier.setImage(((ListEntry) this.chatView.activeChild).image);
                UiUtil.screen.show(ChatMidlet.notifier);
                this.pendingReturn = true;
            } else if (((ListEntry) this.chatView.activeChild).kind == 2) {
                if (((ListEntry) this.chatView.activeChild).media == null) {
                    this.showDialog(UiStrings.getLabel(34), 20);
                    return;
                }

                try {
                    this.playMedia(((ListEntry) this.chatView.activeChild).media, ((ListEntry) this.chatView.activeChild).inline);
                } catch (Exception e) {
                    this.showWarning("Error:" + e.toString(), -10);
                    sendCommand(((ListEntry) this.chatView.activeChild).path);
                }
            } else {
                ListEntry peer = (ListEntry) this.chatView.activeChild;
                ChatMidlet.mainMenu.selectIndex(0);
                ChatMidlet.mainMenu.resetView();
                // openChat returning false is taken to mean the peer has gone, so only a warning
                // is shown.
                if (!ChatMidlet.mainMenu.openChat(peer.userId)) {
                    this.showWarning("This user left the chat.", 0);
                } else {
                    ChatMidlet.mainMenu.inputField.replaceText("");
                    ((BaseScreen) ChatMidlet.mainMenu).mainPanel.focusChild(ChatMidlet.mainMenu.inputField);
                    UiUtil.screen.show(ChatMidlet.mainMenu);
                    this.chatView.updateAll();
                    ChatMidlet.mainMenu.requestRepaint();
                }
            }

        }
    }

    public final void playerUpdate(Player player, String event, Object value) {
        // When playback ends or an error occurs, the player and stream are released and close
        // errors are ignored. Clearing playing lets the next playMedia call start.
        if (event.equals("endOfMedia") || event.equals(PlayerListener.ERROR)) {
            this.playing = false;

            try {
                this.player.close();
            } catch (Exception e) {
                ;
            }

            this.player = null;

            try {
                this.mediaStream.close();
            } catch (Exception e) {
                ;
            }

            this.mediaStream = null;
        }

    }

    /**
     * Does nothing while a sound is playing. If realize or start fails, the player and stream are
     * released and the exception is passed up, so playing becomes true only after start succeeds.
     */
    public final void playMedia(byte[] content, String inline) throws Exception {
        if (!this.playing) {
            this.mediaStream = new ByteArrayInputStream(content);
            this.player = Manager.createPlayer(this.mediaStream, inline);
            this.player.addPlayerListener(this);
            try {
                this.player.realize();
                this.player.start();
            } catch (Exception e) {
                this.player.close();
                this.player = null;
                try {
                    this.mediaStream.close();
                } catch (Exception ignored) {
                    ;
                }
                this.mediaStream = null;
                throw e;
            }
            this.playing = true;
        }

    }

    /**
     * Any failure of the delete request is swallowed.
     */
    public static void sendCommand(String path) {
        try {
            ChatMidlet.chatClient.connection.deleteItem(path);
        } catch (Exception e) {
            ;
        }

    }

    public final void run() {
        // While the download runs, the settings screen shows a message.
        ChatMidlet.settings.setMessage(UiStrings.getLabel(54));
        UiUtil.screen.show(ChatMidlet.settings);
        switch (downloadMode) {
            case 1:
                try {
                    // The request names the item as two quoted fields, so path a/b and file c.png
                    // become "a/b" "c.png". The last argument is false for images and true for
                    // sounds.
                    byte[] imageData = ChatMidlet.chatClient.connection.download(false, "\"" + ((ListEntry) this.chatView.activeChild).path + "\" \"" + ((ListEntry) this.chatView.activeChild).fileName + "\"", false);
                    Image img = Image.createImage(imageData, 0, imageData.length);
                    ((ListEntry) this.chatView.activeChild).image = img;
                    ChatMidlet.notifier.setImage(img);
                    UiUtil.screen.show(ChatMidlet.notifier);
                } catch (Exception e) {
                    UiUtil.screen.show(ChatMidlet.storage);
                    this.showWarning(e.toString(), -10);
                }
                break;
            case 2:
                try {
                    byte[] mediaFile = ChatMidlet.chatClient.connection.download(false, "\"" + ((ListEntry) this.chatView.activeChild).path + "\" \"" + ((ListEntry) this.chatView.activeChild).fileName + "\"", true);
                    // The media type given to the player is the connection's last message after
                    // the download.
                    String mimeType = ChatMidlet.chatClient.connection.getLastMessage();
                    this.playMedia(mediaFile, mimeType);
                    UiUtil.screen.show(ChatMidlet.storage);
                } catch (Exception e) {
                    UiUtil.screen.show(ChatMidlet.storage);
                    this.showWarning(e.toString(), -10);
                    sendCommand(((ListEntry) this.chatView.activeChild).path);
                }
        }

    }
}
