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
    private static int downloadMode = 0;
    private boolean pendingReturn = false;

    public MediaScreen(MIDlet parent) {
        super(parent);
        this.showHeader();
        this.headerText = UiStrings.getLabel(88);
        this.showFooter();
        this.footerRight = UiStrings.getLabel(118);
        this.layoutHeader();
        this.mainPanel.refresh2();
        this.chatView = new MessageList(0, 0, this.getCanvasHeight() - 2, this.mainPanel.height - 2);
        this.chatView.sortOrder = 16777215;
        this.chatView.refresh();
        this.chatView.newestFirst = true;
        this.showPanel(this.chatView);
        this.layoutHeader();
        this.chatView.viewWidth = this.mainPanel.viewWidth;
        this.chatView.adjust(this.mainPanel.forceLayout);
        this.chatView.setWidth(this.mainPanel.width);
        this.chatView.setHeight(this.mainPanel.height);
        this.mainPanel.focusItem(this.chatView);
        this.chatView.filter = this;
    }

    public final void addMessage(String sender, String message, int label) {
        this.chatView.addMessage(sender + ":" + message, sender, label);
    }

    public final void addImageMessage(String sender, String text, Image icon) {
        this.chatView.addPhotoMessage(sender, text, icon);
    }

    public final void addMediaMessage(String path, String fileName, byte[] media, String inline) {
        this.chatView.addSoundMessage(path, fileName, media, inline);
    }

    public final void addTextMessage(String path, String fileName) {
        this.chatView.addPhotoMessage(path, fileName, (Image) null);
    }

    public final void addSystemMessage(String path, String inline) {
        this.chatView.addSoundMessage(path, inline, (byte[]) null, "");
    }

    public final void onKey(int index, boolean active) {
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
            case -7:
                UiUtil.screen.setScreen(ChatMidlet.chatScreen);
                this.chatView.updateAll();
                return;
            default:
                super.onSoftKey(gameKey);
        }
    }

    public final void onVisibilityChanged(boolean visible) {
        if (visible && this.pendingReturn) {
            this.mainPanel.focusItem(this.chatView);
            this.mainPanel.onLoad();
        }

        this.pendingReturn = false;
    }

    public final void refreshScreen() {
        Widget w;
        if ((w = this.chatView.focused) instanceof ListEntry) {
            if (((ListEntry) w).kind == 0) {
                this.footerLeft = UiStrings.getLabel(0);
                this.footerCenter = "";
            }

            if (((ListEntry) w).kind == 1) {
                this.footerLeft = "";
                this.footerCenter = UiStrings.getLabel(83);
            }

            if (((ListEntry) w).kind == 2) {
                this.footerLeft = "";
                this.footerCenter = UiStrings.getLabel(31);
            }
        }

    }

    public final void onInput(String value) {
        if (this.chatView.focused instanceof ListEntry) {
            if (((ListEntry) this.chatView.focused).kind == 1) {
                if (((ListEntry) this.chatView.focused).image == null) {
                    this.showDialog(UiStrings.getLabel(49), 10);
                    return;
                }

                if (value == null) {
                    ChatMidlet.imageScreen.returnScreen = ChatMidlet.chatScreen;
                }

                ChatMidlet.imageScreen.setImage(((ListEntry) this.chatView.focused).image);
                UiUtil.screen.setScreen(ChatMidlet.imageScreen);
                this.pendingReturn = true;
            } else if (((ListEntry) this.chatView.focused).kind == 2) {
                if (((ListEntry) this.chatView.focused).media == null) {
                    this.showDialog(UiStrings.getLabel(34), 20);
                    return;
                }

                try {
                    this.playMedia(((ListEntry) this.chatView.focused).media, ((ListEntry) this.chatView.focused).inline);
                } catch (Exception e) {
                    this.showAlert("Error:" + e.toString(), -10);
                    sendCommand(((ListEntry) this.chatView.focused).path);
                }
            } else {
                ListEntry peer = (ListEntry) this.chatView.focused;
                ChatMidlet.chatScreen.closePopup();
                ChatMidlet.chatScreen.refreshScreen();
                if (!ChatMidlet.chatScreen.isUserInChat(peer.userId)) {
                    this.showAlert("This user left the chat.", 0);
                } else {
                    ChatMidlet.chatScreen.inputField.replaceText("");
                    ((BaseScreen) ChatMidlet.chatScreen).mainPanel.focusItem(ChatMidlet.chatScreen.inputField);
                    UiUtil.screen.setScreen(ChatMidlet.chatScreen);
                    this.chatView.updateAll();
                    ChatMidlet.chatScreen.requestRepaint();
                }
            }

        }
    }

    public final void playerUpdate(Player player, String event, Object value) {
        if (event.equals("endOfMedia")) {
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

    public final void playMedia(byte[] content, String inline) throws Exception {
        if (!this.playing) {
            this.mediaStream = new ByteArrayInputStream(content);
            this.player = Manager.createPlayer(this.mediaStream, inline);
            this.player.addPlayerListener(this);
            this.player.realize();
            this.player.start();
            this.playing = true;
        }

    }

    public static void sendCommand(String path) {
        try {
            ChatMidlet.chatScreen.connection.deleteItem(path);
        } catch (Exception e) {
            ;
        }

    }

    public final void run() {
        ChatMidlet.progressScreen.setText(UiStrings.getLabel(54));
        UiUtil.screen.setScreen(ChatMidlet.progressScreen);
        switch (downloadMode) {
            case 1:
                try {
                    byte[] imageData = ChatMidlet.chatScreen.connection.download(false, "\"" + ((ListEntry) this.chatView.focused).path + "\" \"" + ((ListEntry) this.chatView.focused).fileName + "\"", false);
                    Image img = Image.createImage(imageData, 0, imageData.length);
                    ((ListEntry) this.chatView.focused).image = img;
                    ChatMidlet.imageScreen.setImage(img);
                    UiUtil.screen.setScreen(ChatMidlet.imageScreen);
                } catch (Exception e) {
                    UiUtil.screen.setScreen(ChatMidlet.inboxScreen);
                    this.showAlert(e.toString(), -10);
                }
                break;
            case 2:
                try {
                    byte[] mediaFile = ChatMidlet.chatScreen.connection.download(false, "\"" + ((ListEntry) this.chatView.focused).path + "\" \"" + ((ListEntry) this.chatView.focused).fileName + "\"", true);
                    String mimeType = ChatMidlet.chatScreen.connection.getLastMessage();
                    this.playMedia(mediaFile, mimeType);
                    UiUtil.screen.setScreen(ChatMidlet.inboxScreen);
                } catch (Exception e) {
                    UiUtil.screen.setScreen(ChatMidlet.inboxScreen);
                    this.showAlert(e.toString(), -10);
                    sendCommand(((ListEntry) this.chatView.focused).path);
                }
        }

    }
}
