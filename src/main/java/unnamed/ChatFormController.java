/*
 * Shows a marked list in a dialog area on a screen and moves names from the list into that
 * screen's input. showScreen stores the screen in currentScreen, sizes the list to fit it and
 * binds it there. fillList loads the list from three parallel vectors, and selectItem focuses the
 * entry whose text matches. onInput receives a chosen name and writes it into the screen's
 * back-panel text input, or stores it as a pending target on a suspended chat screen. onInput does
 * nothing until showScreen has stored a screen.
 */
package unnamed;

import chat.ChatMidlet;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class ChatFormController implements TextListener {

    public BaseScreen currentScreen;
    public MarkedChatList messageList;

    /**
     * Returns at once until showScreen has stored a screen.
     */
    public final void onInput(final String roomName) {
        if (this.currentScreen == null) {
            return;
        }
        this.currentScreen.hidePanel();
        this.currentScreen.restorePanel();
        this.currentScreen.hidePanel();
        // A chat screen gets the name with a colon appended, so "lobby" becomes "lobby:", and the
        // chat screen's roomName is also updated; any other screen gets the bare name.
        if (this.currentScreen instanceof ChatScreen) {
            // A suspended chat screen keeps the name and the target id of the list's focused entry
            // for later instead of filling its input, so the list needs a focused entry at this
            // point.
            if (((ChatScreen)this.currentScreen).suspended) {
                this.currentScreen.hidePanel();
                ((ChatScreen)this.currentScreen).setPendingTarget(roomName, ((Decoder)((Panel)this.messageList).focused).targetId);
                return;
            }
            if (this.currentScreen.backPanel instanceof TextInput) {
                ((TextInput)this.currentScreen.backPanel).setText(new StringBuffer().append(roomName).append(":").toString());
                this.currentScreen.hidePanel();
                this.currentScreen.mainPanel.focusItem(this.currentScreen.backPanel);
                ChatMidlet.chatScreen.roomName = roomName;
            }
        }
        else if (this.currentScreen.backPanel instanceof TextInput) {
            ((TextInput)this.currentScreen.backPanel).setText(roomName);
            this.currentScreen.hidePanel();
            this.currentScreen.mainPanel.focusItem(this.currentScreen.backPanel);
        }
    }

    public ChatFormController(final MIDlet midlet) {
        this.currentScreen = null;
        this.messageList = null;

        (this.messageList = new MarkedChatList(0, 0, Utils.minSize, Utils.defaultSize)).wrapSelection = true;
        // The list is built once here and reused by every later showScreen call, which only moves,
        // resizes and clears it.
        this.messageList.bgColor = 16316405;
        this.messageList.sequence = 14145495;
        this.messageList.drawBackground = true;
        this.messageList.owner = this;
        this.messageList.hasBorder = true;
    }

    public final void showScreen(BaseScreen currentScreen) {
        this.currentScreen = currentScreen;
        currentScreen.clearPanelItems();
        currentScreen.layoutDialog();
        // The list takes the lower right two thirds of the screen
        currentScreen.setDialogBounds(currentScreen.getWidth() - (currentScreen.getWidth() * 2 / 3), (currentScreen.getFooterTop() - currentScreen.getHeaderHeight()) / 3, currentScreen.getWidth() * 2 / 3, (currentScreen.getFooterTop() - currentScreen.getHeaderHeight()) * 2 / 3);
        // Example: width 240, footer top 300 and header height 20 give a dialog at x 80, y 93,
        // size 160 by 186; the list sits one pixel inside it and is one pixel shorter (185).
        this.messageList.x = currentScreen.getDialogX() + 1;
        this.messageList.setY(currentScreen.getDialogY() + 1);
        this.messageList.setWidth(currentScreen.getWidth() * 2 / 3);
        this.messageList.setHeight((currentScreen.getFooterTop() - currentScreen.getHeaderHeight()) * 2 / 3 - 1);
        this.messageList.clear();
        currentScreen.bindPanel(this.messageList);
    }

    public final void fillList(final Vector labels, final Vector markers, final Vector states) {
        // The three vectors are read by the same index, so markers and states need at least as
        // many elements as labels, each one an Integer; maxMessages is set to the label count so
        // every entry fits.
        this.messageList.maxMessages = labels.size();
        this.messageList.clear();
        for (int i = 0; i < labels.size(); ++i) {
            this.messageList.addMarkedItem(labels.elementAt(i).toString(), (Integer)markers.elementAt(i), (Integer)states.elementAt(i));
        }
        this.messageList.init();
    }

    public final void selectItem(String nick) {
        // Looks for an exact text match; the first match wins and ends the search.
        for (int i = 0; i < this.messageList.children.size(); ++i) {
            final Decoder item;
            if ((item = (Decoder)this.messageList.children.elementAt(i)).text.equals(nick)) {
                this.messageList.focusItem(item);
                return;
            }
        }
        // With no match the topmost entry is focused.
        this.messageList.selectTopmost();
        // Skip the own entry when it ends up focused
        final Decoder focused;
        if ((focused = (Decoder)((Panel)this.messageList).focused) != null && focused.text.equals(ChatMidlet.chatScreen.connection.getUserName())) {
            // The own entry is replaced by the child at index 1; when the list has only that one
            // entry, focus is cleared.
            if (this.messageList.children.size() > 1) {
                this.messageList.focusItem((Control)this.messageList.children.elementAt(1));
                return;
            }
            this.messageList.setFocus(null, false);
        }
    }
}
