/*
 * Keeps one styled ChatMessageList and attaches it to whichever DialogScreen is passed to
 * showScreen, sizing it to a box two thirds of the screen wide and two thirds of the area between
 * the bars high. setItems fills the list from parallel vectors, and selectItem moves the selection
 * to a named entry. submitText sends a chosen text back to the current screen. Nothing reaches a
 * screen until showScreen has stored one, so showScreen must run before submitText has any effect.
 */
package unnamed;

import chat.ChatMidlet;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class ConversationListController implements ChatListener {
    private DialogScreen currentScreen = null;
    private ChatMessageList list = null;

    /**
     * A suspended ChatScreen2 queues the text with the style index of the list's active label.
     * Otherwise, if the screen's previous menu is a TextInput, the text is written into it and
     * that input is selected again.
     */
    public final void submitText(String text) {
        if (this.currentScreen != null) {
            this.currentScreen.hideMessage();
            this.currentScreen.restorePanel();
            this.currentScreen.hideMessage();
            if (this.currentScreen instanceof ChatScreen2) {
                // The suspended case skips the TextInput path, so the text is only queued and no
                // input is filled.
                if (((ChatScreen2)this.currentScreen).suspended) {
                    this.currentScreen.hideMessage();
                    ((ChatScreen2)this.currentScreen).queueTarget(text, ((TextLabel2)this.list.getActiveChild()).getStyleIndex());
                } else if (this.currentScreen.previousMenu instanceof TextInput) {
                    ((TextInput)this.currentScreen.previousMenu).setText(new StringBuffer().append(text).append(":").toString());
                    this.currentScreen.hideMessage();
                    this.currentScreen.mainPanel.selectChild(this.currentScreen.previousMenu);
                    // The stored draft is the bare text, while the input gets a trailing colon:
                    // "bob" becomes "bob:" in the field but stays "bob" as the draft.
                    ChatMidlet.messageStore.savedDraft = text;
                }

            } else {
                // Screens other than ChatScreen2 get the text unchanged, with no colon and no
                // draft.
                if (this.currentScreen.previousMenu instanceof TextInput) {
                    ((TextInput)this.currentScreen.previousMenu).setText(text);
                    this.currentScreen.hideMessage();
                    this.currentScreen.mainPanel.selectChild(this.currentScreen.previousMenu);
                }

            }
        }
    }

    public final void showScreen(DialogScreen screen) {
        // Stored so that later submitText calls act on this screen.
        this.currentScreen = screen;
        screen.refreshMessage();
        screen.centerMessagePanel();
        // The active box is two thirds of getCanvasWidth() wide and two thirds of the area
        // between the bars high. x is w - 2w/3, so it ends at the right edge; y is one third down.
        // Example: 240 gives x 80 and width 160.
        screen.setActiveBounds(screen.getCanvasWidth() - (screen.getCanvasWidth() << 1) / 3, (screen.getBottomBarTop() - screen.getTopBarHeight()) / 3, (screen.getCanvasWidth() << 1) / 3, (screen.getBottomBarTop() - screen.getTopBarHeight() << 1) / 3);
        // The list sits one pixel inside the panel origin. It has the active box's width and is
        // one pixel shorter than the box.
        this.list.setX(screen.getPanelX() + 1);
        this.list.setY(screen.getPanelY() + 1);
        this.list.setWidth((screen.getCanvasWidth() << 1) / 3);
        this.list.setHeight((screen.getBottomBarTop() - screen.getTopBarHeight() << 1) / 3 - 1);
        this.list.disable();
        screen.setMenu(this.list);
    }

    /**
     * The three vectors are parallel: index i of each describes one row. The value vectors must
     * hold an Integer at every index that names has.
     */
    public final void setItems(Vector names, Vector firstValues, Vector secondValues) {
        // Capacity is reserved before clearing, and the layout runs once after all rows are
        // appended rather than once per row.
        this.list.ensureCapacity(names.size());
        this.list.clearChildren();

        for(int index = 0; index < names.size(); ++index) {
            String name = names.elementAt(index).toString();
            int firstValue = (Integer)firstValues.elementAt(index);
            int secondValue = (Integer)secondValues.elementAt(index);
            this.list.appendMarked(name, firstValue, secondValue);
        }

        this.list.relayoutMessages();
    }

    /**
     * The first label whose text equals the argument exactly is selected, and the method returns.
     * If none matches, focus is refreshed and moved off the user's own name.
     */
    public final void selectItem(String text) {
        for(int index = 0; index < this.list.children.size(); ++index) {
            TextLabel2 label;
            if ((label = (TextLabel2)this.list.children.elementAt(index)).getText().equals(text)) {
                this.list.selectChild(label);
                return;
            }
        }

        this.list.refreshFocus();
        boolean isOwnName;
        TextLabel2 active;
        if ((active = (TextLabel2)this.list.getActiveChild()) != null && (isOwnName = active.getText().equals(ChatMidlet.messageStore.chatConnection.getUserName()))) {
            // Example: with children [own name, "ann"], "ann" at index 1 is selected. With only
            // the own name, the active child is cleared.
            if (this.list.children.size() > 1) {
                this.list.selectChild((Control)this.list.children.elementAt(1));
            } else {
                this.list.setActiveChild(null, false);
            }
        }

    }

    public ConversationListController(MIDlet midlet) {
        this.list = new ChatMessageList(0, 0, Utils.minSize, Utils.defaultSize);
        this.list.selectable = true;
        this.list.setBgColor(16316405);
        this.list.setBorderColor(14145495);
        this.list.showBackground = true;
        // The controller registers itself as the list's chat listener.
        this.list.setChatListener(this);
        this.list.showBorder = true;
    }
}
