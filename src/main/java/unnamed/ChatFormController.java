package unnamed;

import chat.ChatMidlet;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class ChatFormController implements Contact {

    public BaseScreen currentScreen;
    public MarkedChatList messageList;

    /**
     * Puts the chosen room name into the focused text field, with a trailing colon on the chat
     * screen. A suspended chat screen instead records the room with the focused list item's target
     * id.
     */
    public final void sendMessage(final String roomName) {
        if (this.currentScreen == null) {
            return;
        }
        this.currentScreen.flush();
        this.currentScreen.relayout();
        this.currentScreen.flush();
        if (this.currentScreen instanceof ChatScreen) {
            if (((ChatScreen)this.currentScreen).suspended) {
                this.currentScreen.flush();
                ((ChatScreen)this.currentScreen).setPendingTarget(roomName, ((Decoder)((Panel)this.messageList).focused).targetId);
                return;
            }
            if (this.currentScreen.focusedField instanceof TextInput) {
                ((TextInput)this.currentScreen.focusedField).setText(new StringBuffer().append(roomName).append(":").toString());
                this.currentScreen.flush();
                this.currentScreen.panel.focusItem(this.currentScreen.focusedField);
                ChatMidlet.chatScreen.roomName = roomName;
            }
        }
        else if (this.currentScreen.focusedField instanceof TextInput) {
            ((TextInput)this.currentScreen.focusedField).setText(roomName);
            this.currentScreen.flush();
            this.currentScreen.panel.focusItem(this.currentScreen.focusedField);
        }
    }

    public ChatFormController(final MIDlet midlet) {
        this.currentScreen = null;
        this.messageList = null;

        (this.messageList = new MarkedChatList(0, 0, ScreenManager.screenWidth, ScreenManager.screenHeight)).wrapSelection = true;
        this.messageList.bgColor = 16316405;
        this.messageList.sequence = 14145495;
        this.messageList.drawBackground = true;
        this.messageList.owner = this;
        this.messageList.hasBorder = true;
    }

    public final void showScreen(BaseScreen currentScreen) {
        this.currentScreen = currentScreen;
        currentScreen.reset();
        currentScreen.prepareLayout();
        // The list takes the lower right two thirds of the screen
        currentScreen.setBounds(currentScreen.getContentWidth() - (currentScreen.getContentWidth() * 2 / 3), (currentScreen.getScreenHeight() - currentScreen.getTopMargin()) / 3, currentScreen.getContentWidth() * 2 / 3, (currentScreen.getScreenHeight() - currentScreen.getTopMargin()) * 2 / 3);
        this.messageList.x = currentScreen.getScreenX() + 1;
        this.messageList.setY(currentScreen.getScreenY() + 1);
        this.messageList.setWidth(currentScreen.getContentWidth() * 2 / 3);
        this.messageList.setHeight((currentScreen.getScreenHeight() - currentScreen.getTopMargin()) * 2 / 3 - 1);
        this.messageList.reset();
        currentScreen.addComponent(this.messageList);
    }

    /**
     * The three vectors are read in parallel by index and must be the same length; markers and
     * states must hold Integer values.
     */
    public final void fillList(final Vector labels, final Vector markers, final Vector states) {
        this.messageList.maxMessages = labels.size();
        this.messageList.clear();
        for (int i = 0; i < labels.size(); ++i) {
            this.messageList.addMarkedItem(labels.elementAt(i).toString(), (Integer)markers.elementAt(i), (Integer)states.elementAt(i));
        }
        this.messageList.init();
    }

    /**
     * Focuses the entry with the given nick; if none matches, focuses the top entry but moves past
     * it when it is the user's own nick, leaving no focus when the list has only that entry.
     */
    public final void selectItem(String nick) {
        for (int i = 0; i < this.messageList.children.size(); ++i) {
            final Decoder item;
            if ((item = (Decoder)this.messageList.children.elementAt(i)).nick.equals(nick)) {
                this.messageList.focusItem(item);
                return;
            }
        }
        this.messageList.focusTopmost();
        // Skip the own entry when it ends up focused
        final Decoder focused;
        if ((focused = (Decoder)((Panel)this.messageList).focused) != null && focused.nick.equals(ChatMidlet.chatScreen.connection.getNick())) {
            if (this.messageList.children.size() > 1) {
                this.messageList.focusItem((ChatPanel)this.messageList.children.elementAt(1));
                return;
            }
            this.messageList.setFocus(null, false);
        }
    }
}
