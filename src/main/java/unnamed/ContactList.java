/*
 * Shows a list of entries fetched over the chat connection and logs in to the one the user picks.
 * The constructor lays out the screen, and createHeaderImages rebuilds the list from entryName for
 * states 0 and 1. The confirming soft key goes through onSoftKey to cancelDialog, which starts run
 * on a new thread. run pauses the connection, logs in with the selected label and then moves to
 * the chat screen, to the client screen (state 1) or back to a reloaded contact list. Ownership of
 * the connection passes through the pause/resume pair.
 */
package unnamed;

import chat.ChatMidlet;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ContactList extends BaseScreen implements Runnable {
    public int state;
    public String entryName;
    private boolean loaded;

    public ContactList(MIDlet midlet) {
        super(midlet);
        this.state = 0;
        this.entryName = null;
        this.loaded = false;
        showHeader();
        showFooter();
        layoutHeader();
        this.mainPanel.load();
    }

    public final void createHeaderImages() {
        switch (this.state) {
            case 0:
            case 1: {
                confirmDialog();
                break;
            }
        }
        refreshTexts();
    }

    /**
     * Rebuilds the panel: it resets scrolling, clears the items and selection, sets the header
     * label, then asks the connection for the list stored in entryName. The panel is only
     * committed when a list arrives.
     */
    private void confirmDialog() {
        this.mainPanel.scrollX = 0;
        this.mainPanel.scrollY = 0;
        this.mainPanel.clear();
        this.mainPanel.setSelectedItem((Widget) null);
        this.mainPanel.refreshTexts();
        this.headerText = UiStrings.getLabel(84);
        layoutHeader();
        String[] fetchList = null;
        try {
            fetchList = ChatMidlet.chatClient.connection.fetchList(this.entryName);
        } catch (Exception ex) {}
        if (fetchList == null) {
            return;
        }
        int n2 = 0;
        String s = null;
        String s2 = null;
        String s3 = null;
        String s4 = null;
        // Each entry has the form "id,label,flag,text"
        do {
            // The id stays 0 when the first field is not a number.
            int int1 = 0;
            boolean b = false;
            s3 = UiUtil.substringBefore(fetchList[n2], ",");
            try {
                int1 = Integer.parseInt(s3);
            } catch (Exception ex2) {}
            fetchList[n2] = UiUtil.substringAfter(fetchList[n2], ",");
            s = UiUtil.substringBefore(fetchList[n2], ",");
            fetchList[n2] = UiUtil.substringAfter(fetchList[n2], ",");
            s2 = UiUtil.substringBefore(fetchList[n2], ",");
            s4 = UiUtil.substringAfter(fetchList[n2], ",").trim();
            // Only flag "0" keeps the trailing text and uses the away icon. For "7,Room,0,hi" the
            // item gets id 7, label "Room", text "hi". A flag of "1" gives no text and the
            // invisible icon.
            if (s2.trim().equals("0")) {
                b = true;
            }
            final ImageLabelItem imageLabelItem = new ImageLabelItem(s, new Integer(int1), b ? s4 : null);
            ImageLabelItem imageLabelItem2;
            Image icon;
            if (b) {
                imageLabelItem2 = imageLabelItem;
                icon = UiStrings.iconAway;
            }
            else {
                imageLabelItem2 = imageLabelItem;
                icon = UiStrings.iconInvisible;
            }
            imageLabelItem2.icon = icon;
            addItem(imageLabelItem);
        } while (++n2 < fetchList.length);
        this.mainPanel.commit();
        // Set once the list is built; onVisibilityChanged clears it again the next time the screen
        // is shown.
        this.loaded = true;
    }

    private void cancelDialog() {
        switch (this.state) {
            case 0:
            case 1: {
                // Login and the other connection calls block, so run executes on its own thread
                // rather than the one that delivered the key.
                final Thread thread = new Thread(this);
                thread.start();
                break;
            }
        }
    }

    public final void run() {
        boolean b = false;
        // The settings screen is shown while login is in progress.
        UiUtil.screen.setScreen(ChatMidlet.settings);
        try {
            ChatMidlet.chatClient.connection.pause();
            // The selected item's label is the login name, and it is kept in entryName even when
            // login returns false.
            final String entryName = ((ImageLabelItem)this.mainPanel.selectedItem).label;
            if (!ChatMidlet.chatClient.connection.login(entryName)) {
                b = true;
            }
            this.entryName = entryName;
        }
        catch (Exception ex) {
            b = true;
        }
        if (!b) {
            if (this.state != 1) {
                ChatMidlet.chatScreen.confirmDialog();
            }
            else {
                try {
                    ChatMidlet.chatClient.connection.disconnect();
                }
                catch (Exception ex2) {}
                UiUtil.screen.setScreen(ChatMidlet.chatClient);
            }
        }
        else {
            // A refused login reloads the shared contact list and shows it again.
            ChatMidlet.contactList.confirmDialog();
            UiUtil.screen.setScreen(ChatMidlet.contactList);
        }
        // Reached on every path, so each pause above is paired with a resume.
        ChatMidlet.chatClient.connection.resume();
    }

    public final void onVisibilityChanged(final boolean b) {
        if (this.loaded && b) {
            this.loaded = false;
        }
    }

    public final void refreshTexts() {
        switch (this.state) {
            case 0:
            case 1: {
                resetSoftKeys();
                this.leftSoftText = UiStrings.getLabel(11);
                break;
            }
        }
    }

    @Override public final void onSoftKey(final int n) {
        final int mapKey = mapKey(n);
        switch (this.state) {
            case 0:
            case 1: {
                // Either the raw soft key -6 or a key that maps to 8 starts the login. Every key
                // is still passed on to the base handler.
                if (n == -6 || mapKey == 8) {
                    cancelDialog();
                    break;
                }
                break;
            }
        }
        super.onSoftKey(n);
    }
}
