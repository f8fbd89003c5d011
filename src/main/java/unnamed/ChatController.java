/*
 * Drives a selectable list panel shown as a dialog over a screen, and routes the chosen text back
 * into that screen. setScreen must run before onInput, because onInput does nothing while
 * currentScreen is null; setScreen also sizes the shared rootPanel to a two-thirds dialog.
 * showList fills the panel and selectItem focuses one entry. The constructor sets the panel's
 * filter to this controller, a TextListener. Its onInput either schedules a fetch for the active
 * entry while composing, or writes the value into the screen's saved EditField.
 */
package unnamed;

import chat.ChatMidlet;

import javax.microedition.midlet.MIDlet;

public final class ChatController implements TextListener {
    public BaseScreen currentScreen = null;
    public MessageList rootPanel = null;

    /**
     * On a ChatScreen in composing mode, the value and the entryId of the panel's active child go
     * to scheduleFetch, so activeChild must then be a ListEntry.
     */
    public final void onInput(String value) {
        if (currentScreen != null) {
            currentScreen.hidePanel();
            currentScreen.popPanel();
            currentScreen.hidePanel();

            if (currentScreen instanceof ChatScreen) {
                
                if (((ChatScreen)currentScreen).composing) {
                    currentScreen.hidePanel();
                    ((ChatScreen)currentScreen).scheduleFetch(value, ((ListEntry)rootPanel.activeChild).entryId);
                } else {
                    // Outside composing mode, the field gets the value plus a trailing colon, and
                    // the raw value becomes the chat client's target.
                    if (currentScreen.savedScreen instanceof EditField) {
                        ((EditField) currentScreen.savedScreen).setText(value + ":");

                        currentScreen.hidePanel();
                        currentScreen.mainPanel.focusChild(currentScreen.savedScreen);

                        ChatMidlet.chatClient.target = value;

                    }
                }
            } else {
                // Screens other than ChatScreen receive the value unchanged.
                if (currentScreen.savedScreen instanceof EditField) {
                    ((EditField) currentScreen.savedScreen).setText(value);

                    currentScreen.hidePanel();
                    currentScreen.mainPanel.focusChild(currentScreen.savedScreen);
                }
            }
        }
    }

    /**
     * The panel starts at the full UiUtil limits; setScreen later shrinks and places it for each
     * screen.
     */
    public ChatController(MIDlet midlet) {

        rootPanel = new MessageList(0, 0, UiUtil.widthLimit, UiUtil.heightLimit);

        rootPanel.selectable = true;
        rootPanel.fillColor = 0x00F8F7F5;
        rootPanel.sortOrder = 0x00D7D7D7;
        rootPanel.hasBackground = true;
        rootPanel.filter = this;
        rootPanel.bordered = true;
    }

    public final void setScreen(BaseScreen screen) {
        currentScreen = screen;

        currentScreen.relayoutPanel();
        currentScreen.centerDialog();
        // Example: with canvas width 240, footer top 300 and header 20, the usable height is 280,
        // so the dialog is x 80, y 93, width 160, height 186.
        currentScreen.setDialogBounds(screen.getCanvasWidth() - (screen.getCanvasWidth() * 2 / 3),
                 (screen.getFooterTop() - screen.getHeaderHeight()) / 3,
                 screen.getCanvasWidth() * 2 / 3,
                 (screen.getFooterTop() - screen.getHeaderHeight()) * 2 / 3);

        // The panel sits one pixel inside the dialog on the left and top, and is one pixel
        // shorter.
        rootPanel.x = (screen.getDialogX() + 1);
        rootPanel.setY(screen.getDialogY() + 1);
        rootPanel.setWidth(screen.getCanvasWidth() * 2 / 3);
        rootPanel.setHeight(((screen.getFooterTop() - screen.getHeaderHeight()) * 2 / 3) - 1);

        rootPanel.hide();
        currentScreen.showScreen(rootPanel);
    }

    /**
     * A null array only empties the panel. Otherwise maxMessages becomes the count, and entryIds
     * must be at least as long as names.
     */
    public final void showList(String[] names, int[] entryIds) {
        if (names == null) {
            rootPanel.clearChildren();
        } else {
            rootPanel.maxMessages = names.length;

            rootPanel.clearChildren();
            if (names.length > 0) {
                for (int j = 0; j < names.length; ++j) {
                    rootPanel.addMessage(names[j], entryIds[j]);
                }
            }
        }
    }

    /**
     * Compares labels ignoring case and surrounding spaces, and focuses the first match. With no
     * match, a non-empty list focuses its top entry instead. Every child must be a ListEntry or
     * the cast fails.
     */
    public final void selectItem(String itemId) {
        int j;
        ListEntry item;

        for (j = 0; j < rootPanel.children.size(); ++j) {
            item = (ListEntry) rootPanel.children.elementAt(j);

            if (item.label.toLowerCase().trim().equals(itemId.toLowerCase().trim())) {
                rootPanel.focusChild(item);
                return;
            }
        }
        if (rootPanel.children.size() != 0) {
            rootPanel.focusTop();
        }
    }
}
