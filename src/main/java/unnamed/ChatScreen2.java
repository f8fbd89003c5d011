/*
 * Runs the main chat-room screen of the client. Server lines, join and leave events, and private
 * messages come in through the public callbacks. They update a message list and three parallel
 * user vectors, which are kept sorted by order value, highest first, and guarded by userLock.
 * Image and audio offers that arrive while a dialog is open wait in pendingMessages until mode
 * returns to 1. Menu choices arrive as numeric ids in onKeyAction, and slow work (downloads,
 * history, emoji loading) is handed to the background run loop through nextAction. Ticker banners
 * queued by addQueuedMessage scroll across the top, advanced by updateToast and drawn by
 * paintContent.
 */
package unnamed;

import chat.ChatMidlet;

import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public final class ChatScreen2 extends DialogScreen implements ErrorListener, Runnable, CommandListener {

    /**
     * Small system font used both to measure and to draw the ticker text, so the bar height and
     * the scroll end point match what is painted.
     */
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Current left x of the ticker text in pixels. It starts at the canvas width and drops by 2 on
     * each updateToast call.
     */
    private int tickerX = 0;
    private int tickerWidth = 0;
    /**
     * -1 means no ticker is on screen; 0 means the banner in currentTicker is being scrolled and
     * painted.
     */
    private int tickerIndex = -1;
    private int fontHeight = 0;
    /**
     * Font height plus 4, which leaves 2 pixels above and below the text inside the ticker box.
     */
    private int tickerBarHeight = 0;
    private int tickerBorderColor = 0;
    private int tickerFillColor = 0xFFFFFF;

    /**
     * Four parallel queues of ticker banners: text, border colour, fill colour (both hex strings)
     * and a show flag. Index 0 of each is the next banner, and all four must be appended and
     * removed together.
     */
    private Vector tickerTexts = new Vector();
    private Vector tickerBorderColors = new Vector();
    private Vector tickerFillColors = new Vector();
    private Vector tickerFlags = new Vector();

    private String currentTicker = "";

    /**
     * Time the TextBox was shown and time Send was pressed; their difference in milliseconds is
     * passed to the connection's send call.
     */
    private long lastInputTime, sendTime;
    /**
     * Time of the last up-key release on the list. addMessage stops jumping to the newest line for
     * 5 seconds after it.
     */
    private long lastActivityTime = 0;
    /**
     * Set by updateLayout when the focused list item has a sender title. Only then does key code
     * -6 open the user menu.
     */
    private boolean replyPending = false;
    private String selectedUser = "";
    /**
     * True while the user menu opened from a message is showing. It also stops addMessage from
     * auto-scrolling; closeOverlay clears it.
     */
    private boolean keepOpen = false;

    private TextBox inputBox = null;
    private Command cancelCommand = null, sendCommand = null;

    private SymbolPicker historyView;
    public FtpClient chatConnection;
    private TextInput messageInput;
    public String savedDraft = "";
    /**
     * Parallel user lists: name, level value and order value at the same index. Every read or
     * write goes through userLock.
     */
    private Vector userNames = new Vector(100);
    private Vector userValues = new Vector(100);
    private Vector userOrder = new Vector(100);
    private final Object userLock = new Object();
    private boolean unreadNotice = false;

    /**
     * Level and sort key that this client's own lines are shown with in the message list.
     */
    private int myLevel = 2;
    private int mySortKey = 0;
    private MessageList messageView;

    /**
     * Sender and payload of the image or audio offer currently being confirmed or downloaded. The
     * run loop reads them in cases 2 and 4.
     */
    private String requestedUser = "", requestedText = "";
    /**
     * Raised by menu id 90 and cleared by onDismissed and queueTarget.
     */
    public boolean suspended = false;

    /**
     * Positions returned by Menu.append for the attach and toggle entries, kept so cancelInput and
     * removeToggleItem can remove them later.
     */
    private int attachItemIndex = 0, toggleItemIndex = 0;
    /**
     * Screen state used across the class: 0 before login or after logout, 1 idle (queued offers
     * may be shown), 2 a dialog, menu or popup is up, 3 another screen has taken over.
     */
    public int mode = 1;

    private String linkUrl = "";

    /**
     * Queued private offers, each stored as a quoted sender followed by ':' and the message, for
     * example "\"ann\":img:pic". processPendingMessage takes them one at a time from the front.
     */
    private Vector pendingMessages = null;
    /**
     * Work request for the run thread: 0 emoji picker, 1 history, 2 image download, 3 leave to
     * room list, 4 audio download, -1 nothing. Each case resets it to -1 before doing its work.
     */
    private int nextAction = -1;

    /**
     * User and level value used by run case 1 to open the history view and colour its title.
     */
    private String targetUser;
    private int targetIndex;

    private Menu mainMenu, userMenu;
    /**
     * Names of extra commands in the user menu. The entry at index i has menu id 141 + i.
     */
    private Vector userActions = new Vector();

    /**
     * Built on first use by filterText and then shared by all calls.
     */
    private static String allowedChars = null;

    /**
     * Cached clock fields, refreshed only on every tenth paintContent2 call.
     */
    private Calendar clock;
    private int clockHour;
    private int clockMinute;
    private int clockTick = 0;
    private StringBuffer clockBuffer = new StringBuffer();
    private String clockText;


    /**
     * Builds the message list and the input row from the panel height, then the main menu with its
     * action ids. It starts the background thread last, after pendingMessages exists and active is
     * set.
     */
    public ChatScreen2(MIDlet pMidlet) {
        super(pMidlet);

        this.fontHeight = this.smallFont.getHeight();
        // For example, a 12-pixel font gives a 16-pixel ticker bar.
        this.tickerBarHeight = this.fontHeight + 4;

        screenState = 1;

        this.initScreen();

        this.setLeftLabel("");
        this.setRightLabel(Strings.get(121));

        this.createPanel();

        // Message list
        mainPanel.scrollBar.hide();
        // The list fills the panel above the input row: panel height minus one title height, minus
        // 2 pixels of margin.
        messageView = new MessageList(0, 0, getCanvasWidth() - 2, this.mainPanel.getPanelHeight() - Utils.titleHeight - 2);
        messageView.enableScrolling();
        messageView.setIndent(0xFFFFFF);
        messageView.enableSelection();
        this.setMenu((Widget) messageView);

        // Text input
        int inputY = this.mainPanel.getPanelHeight() - Utils.titleHeight - 1;
        // The input sits one title height from the bottom of the panel and is one pixel taller
        // than a title.
        this.messageInput = new TextInput(0, inputY - 1, getCanvasWidth() - 2, Utils.titleHeight + 1);
        this.messageInput.setStyle(TextInput.FLAG_ENABLED | TextInput.FLAG_FOCUSED | TextInput.FLAG_BOLD_TEXT);
        // Same 100-character limit that commandAction enforces on text typed in the TextBox.
        this.messageInput.setMaxLength(100);
        this.setMenu(this.messageInput);

        // Main menu
        this.mainMenu = new Menu();
        this.mainMenu.owner = this;
        this.mainMenu.append(Strings.get(74), 70);
        this.mainMenu.append(Strings.get(91), 75);
        this.mainMenu.append(Strings.get(26), 80);
        this.mainMenu.append(Strings.get(87), 85);
        this.mainMenu.append(Strings.get(109), 90);
        // The second argument of each entry is the id passed to onKeyAction when that entry is
        // chosen.
        this.attachItemIndex = this.mainMenu.append(Strings.get(86), 95);
        this.mainMenu.append(Strings.get(1), 60);
        this.mainMenu.append(Strings.get(41), 100);
        this.toggleItemIndex = this.mainMenu.append(Strings.get(8), 115);
        this.mainMenu.append(Strings.get(64), 120);
        this.mainMenu.append(Strings.get(58), 10);
        // The main menu is the default overlay; openOverlay resets to it after the user menu was
        // shown.
        this.overlay = this.mainMenu;

        this.mainPanel.setFocused(this.messageInput);

        // Symbol picker
        this.historyView = new SymbolPicker();
        this.historyView.show(this);
        this.mainPanel.lockFocus = true;
        this.mainPanel.relayout();

        // Mode stays 0 until a popup callback, focus change or closeOverlay moves it to 1.
        this.mode = 0;
        this.pendingMessages = new Vector();
        this.scrollForward();

        this.active = true;
        // Nothing else starts this thread, so exactly one run loop serves each screen instance.
        new Thread(this).start();
    }

    /**
     * userMenu is created only in layoutInput, so that must run first or this call fails on a null
     * menu. Ids follow the list order: the first action gets 141, the third gets 143, and
     * onKeyAction maps them back by subtracting 141.
     */
    public final void addUserAction(String actionName) {
        userActions.addElement(actionName);
        userMenu.append(actionName, 141 + userActions.size() - 1);
    }

    /**
     * Replaces the user menu with a fresh one and empties userActions, which keeps the ids from
     * addUserAction lined up with the list again. Id 124 is a blank header that onKeyReleased
     * later fills with the chosen user's name.
     */
    public final void layoutInput() {
        this.userMenu = null;
        this.userMenu = new Menu();
        this.userMenu.owner = this;
        this.userMenu.append("", 124);
        this.userMenu.append(Strings.get(93), 125);
        this.userMenu.append(Strings.get(87), 130);
        this.userMenu.append(Strings.get(92), 140);
        this.userMenu.uncheck(124);
        this.userMenu.alignment = 1;
        this.userActions.removeAllElements();
    }

    /**
     * Sets the message text colour from the theme palette, using the configured theme index.
     */
    public final void scrollForward() {
        this.messageView.setTextColor(Theme.palette[0][ClientConfig.themeIndex]);
    }

    /**
     * Removes the attach entry by its stored position and resets that position to 0.
     */
    public final void cancelInput() {
        this.mainMenu.remove(this.attachItemIndex);
        this.attachItemIndex = 0;
    }

    public final void removeToggleItem() {
        this.mainMenu.remove(this.toggleItemIndex);
    }

    /**
     * Asks the run thread (case 1) to open the history for user; index becomes the title colour
     * level there.
     */
    public final void queueTarget(String user, int index) {
        this.mode = 3;
        this.suspended = false;
        targetUser = user;
        targetIndex = index;
        nextAction = 1;
    }

    public final void clearMessages() {
        this.messageView.clear();
    }

    /**
     * Shows the oldest queued offer, and only while mode is 1. An entry "\"ann\":aud:1:clip" gives
     * user "ann", body "aud:1:clip" and rest "1:clip". The leading '1' marks a direct download,
     * leaving rest "clip". Image offers and other audio offers open a confirm with id 20 or 30 and
     * set mode 2, so the next entry waits until that dialog closes.
     */
    private synchronized void processPendingMessage() {
        if(this.mode != 1) {
            return;
        }

        String line, user, body, rest;
        int pos1;

        // A null or empty queue leaves everything unchanged.
        if(this.pendingMessages != null) {
            if(this.pendingMessages.size() == 0) {
                return;
            }
        } else {
            return;
        }

        line = (String) this.pendingMessages.firstElement();
        this.pendingMessages.removeElementAt(0);
        // The sender ends at the first quote after position 0, so names containing a quote are cut
        // short.
        pos1 = line.indexOf("\"", 1);
        user = line.substring(1, pos1);
        body = Utils.substringAfter(line.substring(pos1 + 1, line.length()), ":");
        boolean flag = body.startsWith("mbox");
        rest = Utils.substringAfter(body, ":");
        // "noaud" is tested before "aud", and since it does not start with "aud" it never reaches
        // the audio branch.
        if(body.startsWith("noaud")) {
            showAlert(Strings.get(99) + user + Strings.get(100), -10);
            return;
        }
        if(flag) {
            showAlert(rest, -10);
            return;
        }
        boolean audio = body.startsWith("aud");
        boolean isvip = false;
        // Audio payloads carry a one-character flag and a separator before the name, so two
        // characters are dropped.
        if(audio) {
            isvip = rest.charAt(0) == '1';
            rest = rest.substring(2);
        }
        requestedUser = user;
        requestedText = rest;
        if(!audio) {
            this.showConfirm(Strings.get(99)
                    + user + Strings.get(2), 20);
            this.mode = 2;
            return;
        } else if(isvip) {
            this.onKeyAction(30, true);
            return;
        } else {
            this.showConfirm(Strings.get(99) + user + Strings.get(101), 30);
            this.mode = 2;
            return;
        }
    }

    /**
     * Shows the conversation view in mode 1 for private and 0 otherwise. This screen's mode
     * becomes 3, so offers that arrive meanwhile are queued.
     */
    private void switchScreen(boolean isPrivate) {
        this.closeOverlay();
        if(isPrivate) {
            ChatMidlet.conversationView.setMode(1);
        } else {
            ChatMidlet.conversationView.setMode(0);
        }
        Utils.mainScreen.show(ChatMidlet.conversationView);
        ChatMidlet.conversationView.mainPanel.refresh();
        ChatMidlet.conversationView.resetMenu();
        this.mode = 3;
    }

    /**
     * Always opens the main menu, even if the user menu was the last overlay, and marks mode 2 so
     * incoming offers queue up.
     */
    public final void openOverlay() {
        this.mode = 2;
        this.overlay = this.mainMenu;
        super.openOverlay();
    }

    /**
     * Returning to mode 1 first is what allows processPendingMessage to show the next queued
     * offer.
     */
    public final void onPopupClosed() {
        this.mode = 1;
        this.processPendingMessage();
    }

    /**
     * Mode goes back to 1 only when an overlay was really open, so closing with nothing open keeps
     * modes 0 and 3 as they are.
     */
    public final void closeOverlay() {
        this.keepOpen = false;
        if(this.isOverlayOpen()) {
            this.mode = 1;
        }
        super.closeOverlay();
    }

    public final void closeInput() {
        this.mode = 1;
        super.closeInput();
    }

    public final void showMessage() {
        super.showMessage();
    }

    /**
     * Only a dialog closed from mode 2 pulls the next queued offer, so one offer follows another
     * without two dialogs overlapping.
     */
    public final void hideMessage() {
        if(this.mode == 2) {
            this.mode = 1;
            super.hideMessage();
            this.processPendingMessage();
        } else {
            this.mode = 1;
            super.hideMessage();
        }
    }

    /**
     * Any failure of the platform request is ignored and the screen stays as it is.
     */
    public final void openLink(String url) {
        try {
            this.midlet.platformRequest(url);
        } catch(Exception naughty) {}
    }

    /**
     * Splits "caption:value" at ':' using the Utils helpers. The value is stored here and in
     * ClientConfig, and the caption becomes menu entry 105. An empty string removes the entry and
     * clears the config. Both paths save the config.
     */
    public final void setLinkUrl(String url) {
        if(!url.equals("")) {
            String caption = Utils.substringBefore(url, ":");
            String value = Utils.substringAfter(url, ":");
            this.linkUrl = value;
            ClientConfig.linkCaption = caption;
            ClientConfig.linkUrl = value;
            if(this.mainMenu.containsId(105)) {
                this.mainMenu.setLabel(105, caption);
            } else {
                // New entries go just before the last entry of the current overlay.
                this.mainMenu.insert(this.overlay.count - 1, caption, 105);
            }
        } else {
            this.linkUrl = "";
            this.mainMenu.remove(105);
            ClientConfig.linkCaption = "";
            ClientConfig.linkUrl = "";
        }
        ClientConfig.save();
    }

    /**
     * Opens the user list dialog over this screen with the current lists, and sets mode 2 so
     * offers queue while it is open.
     */
    private void saveSession() {
        UserListDialog dialog = new UserListDialog(this.midlet);
        dialog.setOwner(this);
        // The lists are handed over under the lock so a join or leave cannot change them halfway
        // through.
        synchronized(this.userLock) {
            dialog.setUsers(this.userNames, this.userValues, this.userOrder);
        }
        super.showMessage();
        dialog.open(this.savedDraft);
        this.mode = 2;
    }

    /**
     * Adds a line and decides whether to follow the newest line. It jumps to the bottom when the
     * last up-key release was more than 5 seconds ago and the user menu is closed. Otherwise it
     * asks the list for its selection state.
     */
    private synchronized void addMessage(String user, String text, int level, int sortKey) {
        this.messageView.addMessage(user, text, level, sortKey);
        // Jump to the newest message unless the user scrolled recently
        if(System.currentTimeMillis() - this.lastActivityTime > 5000L && !this.keepOpen) {
            this.messageView.scrollToBottom();
            this.messageView.resetSelection();
            return;
        }
        // State 1 still jumps to the bottom. State 0 moves the view to a selectable item. Any
        // other state leaves the scroll position alone.
        int state = this.messageView.getSelectionState();
        if(state == 1) {
            this.messageView.scrollToBottom();
            return;
        }
        // Each selectable item overwrites the offset, so the view ends at the y of the last
        // selectable item in the list.
        if(state == 0) {
            for(int i = 0; i < this.messageView.items.size(); i++) {
                TextLabel2 item = (TextLabel2) this.messageView.items.elementAt(i);
                if(item.isSelectable()) {
                    this.messageView.scrollOffset = item.getY();
                    this.messageView.scrollBar.setPosition(this.messageView.scrollOffset);
                }
            }
        }
    }

    // Moves a user entry so the lists stay sorted by order value, highest first
    private void moveUser(int index, boolean up) {
        // One insertion step on the three parallel vectors at once. Neighbours are shifted one
        // slot and the saved entry is dropped into the gap. With orders [9,5,3], raising index 2
        // to 7 and moving up shifts 5 right and stops at 9, giving [9,7,5]. Equal orders never
        // pass each other.
        String name = (String) this.userNames.elementAt(index);
        Integer value = (Integer) this.userValues.elementAt(index);
        Integer order = (Integer) this.userOrder.elementAt(index);
        int orderValue = order.intValue();
        int pos = index;
        // Moving up passes entries with a strictly lower order; moving down passes entries with a
        // strictly higher order.
        if(up) {
            for(; pos > 0 && ((Integer) this.userOrder.elementAt(pos - 1)).intValue() < orderValue; pos--) {
                this.userNames.setElementAt(this.userNames.elementAt(pos - 1), pos);
                this.userValues.setElementAt(this.userValues.elementAt(pos - 1), pos);
                this.userOrder.setElementAt(this.userOrder.elementAt(pos - 1), pos);
            }
        } else {
            int last = this.userNames.size() - 1;
            for(; pos < last && ((Integer) this.userOrder.elementAt(pos + 1)).intValue() > orderValue; pos++) {
                this.userNames.setElementAt(this.userNames.elementAt(pos + 1), pos);
                this.userValues.setElementAt(this.userValues.elementAt(pos + 1), pos);
                this.userOrder.setElementAt(this.userOrder.elementAt(pos + 1), pos);
            }
        }
        // If nothing moved, the entry is already in its slot and nothing is written back.
        if(pos != index) {
            this.userNames.setElementAt(name, pos);
            this.userValues.setElementAt(value, pos);
            this.userOrder.setElementAt(order, pos);
        }
    }

    /**
     * Updates a known user's value and re-sorts only when the order changed. A higher order moves
     * the entry toward the front. A new user is appended and bubbled up from the end.
     */
    public final void onUserJoin(String name, int value, int order) {
        if(ClientConfig.showJoins) {
            addMessage(name, new StringBuffer().append(name).append(Strings.get(145)).toString(), 0, 0);
        }
        synchronized(this.userLock) {
            // Names are matched exactly, so only the first entry with the same name is updated.
            for(int i = 0; i < this.userNames.size(); i++) {
                if(this.userNames.elementAt(i).toString().equals(name)) {
                    this.userValues.setElementAt(new Integer(value), i);
                    int oldOrder = ((Integer) this.userOrder.elementAt(i)).intValue();
                    if(oldOrder != order) {
                        this.userOrder.setElementAt(new Integer(order), i);
                        moveUser(i, order > oldOrder);
                    }
                    return;
                }
            }
            // All three vectors grow together so their indexes stay aligned.
            this.userNames.addElement(name);
            this.userValues.addElement(new Integer(value));
            this.userOrder.addElement(new Integer(order));
            moveUser(this.userNames.size() - 1, true);
        }
    }

    /**
     * Changes the order of an existing user and keeps the list sorted. An unknown name is added
     * only when it is this client's own nick, with targetIndex stored as its value.
     */
    public final void updateUserOrder(String name, int order) {
        synchronized(this.userLock) {
            boolean found = false;
            int size = this.userNames.size();
            for(int i = 0; i < size; i++) {
                if(!this.userNames.elementAt(i).equals(name)) {
                    continue;
                }
                found = true;
                int oldOrder = ((Integer) this.userOrder.elementAt(i)).intValue();
                if(order != oldOrder) {
                    this.userOrder.setElementAt(new Integer(order), i);
                    moveUser(i, order > oldOrder);
                }
                break;
            }
            if(!found && this.chatConnection.getNick().equals(name)) {
                this.userNames.addElement(name);
                this.userValues.addElement(new Integer(this.targetIndex));
                this.userOrder.addElement(new Integer(order));
                moveUser(this.userNames.size() - 1, true);
            }
        }
    }

    /**
     * The optional leave line is added before the lists are searched, so it appears even if the
     * name was not listed. Only the first matching entry is removed from all three vectors.
     */
    public final void onUserLeave(String name) {
        if(ClientConfig.showJoins) {
            addMessage(name, new StringBuffer().append(name).append(Strings.get(144)).toString(), 0, 0);
        }
        synchronized(this.userLock) {
            for(int i = 0; i < this.userNames.size(); i++) {
                if(this.userNames.elementAt(i).toString().equals(name)) {
                    this.userNames.removeElementAt(i);
                    this.userValues.removeElementAt(i);
                    this.userOrder.removeElementAt(i);
                    break;
                }
            }
        }
    }

    /**
     * Handles a private message. Anything not starting with "img" or "aud" is either a notice
     * ("noaud", "mbox") or plain text. Image and audio offers are shown at once in mode 1 and
     * queued otherwise, in the same quoted-sender format that processPendingMessage parses.
     */
    public final void onPrivateMessage(String user, String text) {
        String line = text.trim();
        // Notices are alerted right away in mode 1 and queued otherwise, so they never cover an
        // open dialog.
        if(!line.startsWith("img") && !line.startsWith("aud")) {
            if(line.startsWith("noaud")) {
                if(this.mode == 1) {
                    showAlert(Strings.get(99) + user + Strings.get(100), -10);
                    return;
                }
                this.pendingMessages.addElement("\"" + user + "\":" + line);
                return;
            }
            if(line.startsWith("mbox")) {
                if(this.mode == 1) {
                    showAlert(Utils.substringAfter(line, ":"), -10);
                    return;
                }
                this.pendingMessages.addElement("\"" + user + "\":" + line);
                return;
            }
            // The sender's level value is looked up from the user list and defaults to 0 when the
            // sender is not listed.
            int value = 0;
            synchronized(this.userLock) {
                for(int i = 0; i < this.userNames.size(); i++) {
                    if(this.userNames.elementAt(i).toString().equals(user)) {
                        value = ((Integer) this.userValues.elementAt(i)).intValue();
                        break;
                    }
                }
            }
            // The untrimmed text is stored, not the trimmed line used for the prefix checks.
            ChatMidlet.inputView.addMessage(user, text, value);
            if(Utils.mainScreen.getCurrent() != ChatMidlet.inputView) {
                this.unreadNotice = true;
            }
            return;
        }
        // The whole trimmed line is queued, prefix included, because processPendingMessage needs
        // the prefix to tell an image from audio.
        if(this.mode != 1) {
            this.pendingMessages.addElement("\"" + user + "\":" + line);
            return;
        }
        boolean audio = line.startsWith("aud");
        int pos;
        // The payload starts after the first ':'. A line with no ':' is dropped.
        for(pos = 0; pos < line.length() && line.charAt(pos) != ':'; pos++) {}
        if(pos == line.length()) {
            return;
        }
        pos++;
        String body = line.substring(pos);
        boolean isvip = false;
        // "aud:1:song" gives body "1:song", so the sender is marked flagged and the name becomes
        // "song".
        if(audio) {
            isvip = body.charAt(0) == '1';
            body = body.substring(2);
        }
        this.requestedUser = user;
        this.requestedText = body;
        if(!audio) {
            if(this.mode == 1) {
                showConfirm(Strings.get(99) + user + Strings.get(2), 20);
                this.mode = 2;
                return;
            }
            this.pendingMessages.addElement("\"" + user + "\":" + body);
            return;
        }
        if(this.mode == 1) {
            if(isvip) {
                onKeyAction(30, true);
                return;
            }
            showConfirm(Strings.get(99) + user + Strings.get(101), 30);
            this.mode = 2;
            return;
        }
        this.pendingMessages.addElement("\"" + user + "\":" + body);
    }

    /**
     * Leaves the chat: shows a status on the login screen, clears the list and input, closes the
     * menu and the connection. Errors are ignored, and the finally block always sets mode 0 and
     * shows the contact list.
     */
    private void logout() {
        try {
            ChatMidlet.loginScreen.showStatus(Strings.get(37));
            Utils.mainScreen.show(ChatMidlet.loginScreen);
            this.unreadNotice = false;
            this.messageView.clear();
            this.messageInput.setText("");
            this.closeOverlay();
            this.chatConnection.close();
        } catch(Exception e) {
        } finally {
            this.mode = 0;
            Utils.mainScreen.show(ChatMidlet.contactList);
        }
    }

    /**
     * The TextBox and its two commands are created on the first call only and reused afterwards. A
     * null defaultText keeps whatever was typed last time.
     */
    private void showInputBox(String defaultText) {
        if(this.inputBox == null) {
            this.inputBox = new TextBox(Strings.get(7), "", 100, 0);
            this.sendCommand = new Command(Strings.get(85), Command.OK, 0);
            this.cancelCommand = new Command(Strings.get(118), Command.BACK, 0);

            this.inputBox.addCommand(this.sendCommand);
            this.inputBox.addCommand(this.cancelCommand);
            this.inputBox.setCommandListener(this);
        }

        if(defaultText != null) {
            this.inputBox.setString(defaultText);
        }

        Utils.display.setCurrent(this.inputBox);
        // Starts the typing timer that commandAction subtracts from the send time.
        this.lastInputTime = System.currentTimeMillis();
    }

    /**
     * All four queues are appended together, so index 0 of each always belongs to the same banner.
     */
    public final void addQueuedMessage(String text, String border, String fill, String parseFlag) {
        this.tickerBorderColors.addElement(border);
        this.tickerFillColors.addElement(fill);
        this.tickerTexts.addElement(text);
        this.tickerFlags.addElement(parseFlag);
    }

    /**
     * Parses a server line. A line starting with ':' has the form :"user" followed by one
     * separator and then power:sort:text. For :"bob" 3:7:hi this gives user bob, power 3, sort 7
     * and the shown line "bob:hi". Any other non-blank line is shown as a system line at level 1.
     */
    public final synchronized void onServerLine(String line) {
        int powerC, sortOrder, idx, idx1, n;
        String user;

        // The name search starts at index 2, so the quote at index 1 is skipped and idx is the
        // closing quote. idx + 2 then skips the quote and the following separator.
        if(line.startsWith(":")) {
            idx = line.indexOf("\"", 2);
            user = line.substring(2, idx);
            line = line.substring(idx + 2);

            // Integer.parseInt throws when the field is not a number or the ':' is missing
            // (indexOf -1). The method itself does not catch this.
            idx1 = line.indexOf(":");
            powerC = Integer.parseInt(line.substring(0, idx1));
            line = line.substring(idx1 + 1);

            idx1 = line.indexOf(":");
            sortOrder = Integer.parseInt(line.substring(0, idx1));
            line = line.substring(idx1 + 1);

            // Keeps the stored level of a listed user in step with the power in their latest line.
            synchronized(this.userLock) {
                for(n = 0; n < this.userNames.size(); n++) {
                    if(user.equals(this.userNames.elementAt(n).toString())) {
                        this.userValues.setElementAt(new Integer(powerC), n);
                        break;
                    }
                }
            }

            addMessage(user,
                    new StringBuffer().append(user).append(":").append(line).toString(), powerC, sortOrder);
        } else if(!line.trim().equals("")) {
            addMessage(null, line, 1, 0);
        }
    }

    /**
     * Takes the given vectors as the new lists without copying them. It then runs one insertion
     * step per index from 1 to the end, which sorts them by order, highest first. The caller's
     * vectors are reordered in place.
     */
    public final void loadUserLists(Vector names, Vector powerC, Vector sortOrder) {
        synchronized(this.userLock) {
            this.userNames = null;
            this.userValues = null;
            this.userOrder = null;
            this.userNames = names;
            this.userValues = powerC;
            this.userOrder = sortOrder;
            ChatScreen2 that = this;
            for(int i = 1, size = this.userNames.size(); i < size; i++) {
                that.moveUser(i, true);
            }
        }
    }

    /**
     * Exact name match under the lock; used to check that a user is still present before opening a
     * conversation.
     */
    private boolean hasUser(String name) {
        synchronized(this.userLock) {
            for(int i = 0; i < this.userNames.size(); i++) {
                if(this.userNames.elementAt(i).toString().equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Sets the soft-key labels for the current state. With a menu or message open it shows the
     * overlay pair. With typed text in the input it shows the send pair. Otherwise the centre
     * label is "T9", and the left key becomes a reply arrow with replyPending set when the focused
     * line has a sender.
     */
    public final void updateLayout() {
        this.replyPending = false;
        setLeftLabel("");
        setCenterLabel("");
        if(this.isOverlayOpen() || this.isMessageOpen()) {
            setLeftLabel(Strings.get(122));
            setRightLabel(Strings.get(123));
            return;
        }
        // Text typed directly in the input can be sent with the fire key, so the send labels are
        // shown.
        if((this.mainPanel.getFocused() == this.messageInput) && (!this.messageInput
                                                                  .getText().equals(""))) {
            setLeftLabel(Strings.get(119));
            setCenterLabel(Strings.get(120));
        } else {
            setCenterLabel("T9");
            if((this.messageView.getFocusedItem() != null) && this.messageView.getFocusedItem().isSelectable()) {
                TextLabel2 label = (TextLabel2)this.messageView.getFocusedItem();
                if((label.title != null) && (!label.title.equals(""))) {
                    this.replyPending = true;
                    setLeftLabel("/\\");
                }
            }
        }
        setRightLabel(Strings.get(121));
    }

    /**
     * Same labels as updateLayout for the input, but it leaves replyPending and the reply arrow
     * untouched.
     */
    public final void refreshLabels() {
        setLeftLabel("");
        setCenterLabel("");
        if((this.mainPanel.getFocused() == this.messageInput) && (!this.messageInput.getText().equals(""))) {
            setLeftLabel(Strings.get(119));
            setCenterLabel(Strings.get(120));
        } else {
            setCenterLabel("T9");
        }
        setRightLabel(Strings.get(121));
    }

    /**
     * Dispatches menu and dialog ids. For 20 and 30 the boolean chooses between queueing a
     * download for the run thread (true) and only storing a link in the input view (false); the
     * link path then moves on to the next queued offer. For 10 nothing happens unless it is true.
     * Long work is never done here, only requested through nextAction.
     */
    public final void onKeyAction(int action, boolean isRepeat) {
        switch(action) {
        // With true this logs out, then clears the list again and shows the contact list, which
        // logout's finally block has already done.
        case 10:
            if(isRepeat) {
                logout();
                messageView.clear();
                Utils.mainScreen.show(ChatMidlet.contactList);
            }
            return;
        // The download in run case 2 reads requestedUser and requestedText, so these must not
        // change before the thread picks it up.
        case 20:
            if(isRepeat) {
                mode = 3;
                nextAction = 2;
            } else {
                ChatMidlet.inputView.addImageLink(requestedUser, requestedText);
                processPendingMessage();
            }
            return;
        case 30:
            if(isRepeat) {
                mode = 3;
                nextAction = 4;
            } else {
                ChatMidlet.inputView.addAudioLink(requestedUser, requestedText);
                processPendingMessage();
            }
            return;
        case 50:
            logout();
            return;
        // Run case 3 clears the list and switches the room list mode.
        case 60:
            nextAction = 3;
            return;
        case 70:
            closeOverlay();
            this.unreadNotice = false;
            Utils.mainScreen.show(ChatMidlet.inputView);
            ChatMidlet.inputView.mainPanel.scrollToEnd();
            ChatMidlet.inputView.mainPanel.refresh();
            mode = 3;
            return;
        case 75:
            this.showInfo();
            return;
        case 80:
            saveSession();
            return;
        case 85:
            switchScreen(false);
            return;
        // Raises suspended, shows the user list dialog, then closes the overlay. closeOverlay
        // leaves mode 2 when no overlay was open, but sets it back to 1 when the main menu was
        // still open.
        case 90:
            this.suspended = true;
            this.mode = 2;
            this.saveSession();
            this.closeOverlay();
            return;
        // Shows the network service in mode 0 after loading its list; mode 3 keeps incoming offers
        // queued meanwhile.
        case 95:
            closeOverlay();
            Utils.mainScreen.show(ChatMidlet.loginScreen);
            ChatMidlet.networkService.setMode(0);
            ChatMidlet.networkService.resetMenu();
            mode = 3;
            ChatMidlet.networkService.loadList();
            Utils.mainScreen.show(ChatMidlet.networkService);
            return;
        case 100:
            this.closeOverlay();
            this.mode = 3;
            nextAction = 0;
            return;
        // Opens the URL stored by setLinkUrl; an empty URL is passed through unchanged.
        case 105:
            openLink(this.linkUrl);
            return;
        case 115:
            switchScreen(true);
            return;
        case 120:
            closeOverlay();
            mode = 3;
            ChatMidlet.chatCanvas.navigate("/", false);
            messageView.resetScroll();
            return;
        // Pre-fills the TextBox with "name:" to reply to the user chosen from the user menu.
        case 125:
            if(this.selectedUser != null) {
                showInputBox(this.selectedUser + ":");
            }
            return;
        // Opens a conversation only if the selected user is still in the user list; otherwise an
        // alert is shown.
        case 130:
            if(this.hasUser(this.selectedUser)) {
                ChatMidlet.conversationView.setMode(0);
                ChatMidlet.conversationView.resetMenu();
                mode = 3;
                ChatMidlet.conversationView.setPartner(this.selectedUser);
                ChatMidlet.conversationView.input.setText("");
                ChatMidlet.conversationView.mainPanel.setFocused(
                ChatMidlet.conversationView.input);
                Utils.mainScreen.show(ChatMidlet.conversationView);
            } else
                showAlert("This user left the chat.", 0);
            return;
        // Same history request as queueTarget, but it keeps the current targetIndex and mode.
        case 140:
            targetUser = this.selectedUser;
            nextAction = 1;
            return;
        default:
            // Custom user actions: id 141 + i sends userActions[i] as a command to the selected
            // user with a 10000 ms argument. Ids outside the current range do nothing, and send
            // errors are ignored.
            if((action >= 141)
                    && (action < (141 + this.userActions.size()))) {
                try {
                    ChatMidlet.messageStore.chatConnection
                    .sendCommand(this.selectedUser,
                            this.userActions.elementAt(action - 141).toString(), 10000L);
                } catch(Exception naughty) {}
            }
            return;
        }
    }

    /**
     * Cleans text before sending. After TextLabel2.normalize it keeps only characters from
     * allowedChars and turns each newline into a space. Any other character, including uppercase
     * Latin letters, is dropped. So "a\nb" becomes "a b" and "A!" becomes "!".
     */
    public static String filterText(String text) {
        String text2 = "";

        text = TextLabel2.normalize(text);

        // The set is built once: 32 code points from 1072 to 1103, three single extra characters,
        // then digits, lowercase Latin letters and punctuation.
        if(allowedChars == null) {
            allowedChars = "";

            // Cyrillic lowercase letters
            for(int i = 1072; i <= 1103; i++) {
                allowedChars += (char)i;
            }
            allowedChars += '\u00a3';
            allowedChars += '\u20ac';
            allowedChars += '\u0451';
            allowedChars +=
            "0123456789abcdefghijklmnopqrstuvwxyz?,.<>-(){}[]'+ _*#@/&:;!=\\%$";
        }

        // Concatenation builds a new String for each kept character.
        for(int i = 0; i < text.length(); i++) {
            if(text.charAt(i) == '\n') {
                text2 += " ";
            } else if(allowedChars.indexOf(text.charAt(i)) != -1) {
                text2 += text.charAt(i);
            }
        }

        return text2;
    }

    /**
     * Send and Cancel of the TextBox both return to the main screen first. Send then filters the
     * text, cuts it to 100 characters and sends it with the typing time. Only after a successful
     * send is the line echoed locally and the box emptied.
     */
    public final void commandAction(Command cmd, Displayable screen) {
        String text;

        if(cmd == this.sendCommand) {
            // Taken before any work, so the time passed to send measures only the typing done in
            // the box.
            this.sendTime = System.currentTimeMillis();
            Utils.display.setCurrent(Utils.mainScreen);
            Utils.mainScreen.show(this);

            // Filtering happens before the length cut, so the 100-character limit applies to the
            // cleaned text.
            text = filterText(this.inputBox.getString());
            if(text.length() > 100) {
                text = text.substring(0, 100);
            }
            if(text.equals("")) {
                return;
            }
            // An IOException ends the send silently. Any other exception is shown as an alert. In
            // both cases the text stays in the box and nothing is echoed.
            try {
                this.chatConnection.send(text,
                        this.sendTime - this.lastInputTime);
            } catch(IOException e) {
                return;
            } catch(Exception ex) {
                showAlert(ex.toString(), -10);
                return;
            }

            // The local echo uses the contact list nickname with this client's own level and sort
            // key, in the same "name:text" form as server lines.
            addMessage(null, new StringBuffer().append(ChatMidlet.contactList.getNickname()).append(":").append(text).toString(), this.myLevel, this.mySortKey);

            this.inputBox.setString("");
            refreshLabels();
        }

        // Cancel keeps the typed text, so showInputBox(null) will show it again.
        if(cmd == this.cancelCommand) {
            Utils.display.setCurrent(Utils.mainScreen);
            Utils.mainScreen.show(this);
        }
    }

    /**
     * Advances the ticker once per call. An active banner moves 2 pixels left until its right end
     * is more than 100 pixels past the left edge. Then it is retired, and the next call takes the
     * next queued banner.
     */
    public final void updateToast() {
        super.updateToast();

        if(this.tickerIndex != -1) {
            // With a 200-pixel banner, x must drop below -300 before the banner is retired.
            if((this.tickerX + this.tickerWidth) < -100) {
                this.tickerIndex = -1;
                return;
            }
            this.tickerX -= 2;
        } else if(this.tickerTexts.size() > 0) {
            this.currentTicker = this.tickerTexts.elementAt(0).toString();

            // Colours are hex strings, so "FF0000" becomes 0xFF0000. A malformed string throws
            // before anything is dequeued.
            this.tickerBorderColor = Integer.parseInt(
                    this.tickerBorderColors.elementAt(0).toString(), 16);
            this.tickerFillColor = Integer.parseInt(
                    this.tickerFillColors.elementAt(0).toString(), 16);

            this.tickerX = getCanvasWidth();
            this.tickerWidth = this.smallFont.stringWidth(this.currentTicker);

            this.tickerTexts.removeElementAt(0);
            this.tickerBorderColors.removeElementAt(0);
            this.tickerFillColors.removeElementAt(0);

            // A banner whose flag is not "1" is dequeued and dropped unless showAllTickers is on;
            // tickerIndex stays -1 and the next call tries the following one.
            if(ClientConfig.showAllTickers
               || this.tickerFlags.elementAt(0).toString().equals("1")) {
                this.tickerIndex = 0;
            }

            // The flag queue is emptied last because the check above reads its head.
            this.tickerFlags.removeElementAt(0);
        }
    }

    /**
     * Handles key releases. Game actions 1, 6 and 8 match MIDP Canvas UP, DOWN and FIRE. While no
     * overlay is open they move the list selection or send the typed text. Key code -6 opens the
     * user menu for the focused line when updateLayout marked a reply as possible. Everything else
     * goes to the parent class.
     */
    public final void onKeyReleased(int code) {
        int action = this.getGameKey(code);

        switch(action) {
        // Releasing UP marks recent activity, which stops addMessage from jumping to the newest
        // line for 5 seconds.
        case 1:
            if(!isOverlayOpen()) {
                lastActivityTime = System.currentTimeMillis();
                // The selection moves up only when the first list item is not selectable.
                if(this.messageView.items.size() > 0 && !((TextLabel2) this.messageView.items.elementAt(0)).isSelectable()) {
                    this.messageView.selectPrevious();
                }
                return;
            }
            break;

        // The selection moves down only when the last list item is not selectable.
        case 6:
            if(!isOverlayOpen()) {
                if(this.messageView.items.size() > 0 && !((TextLabel2) this.messageView.items.elementAt(
                    this.messageView.items.size() - 1)).isSelectable()) {
                    this.messageView.selectNext();
                }
                return;
            }
            break;

        // Sends the input text as is, without filterText, and with 0 as the typing time. With an
        // empty input, FIRE opens the full TextBox instead.
        case 8:
            if(!isOverlayOpen() && this.mainPanel.getFocused() == this.messageInput) {
                if(!this.messageInput.getText().equals("")) {
                    try {
                        this.chatConnection.send(this.messageInput
                                                 .getText(), 0L);
                    } catch(IOException ex) {
                        return;
                    } catch(Exception ex1) {
                        showAlert(ex1.toString(), -10);
                        return;
                    }

                    addMessage(null, new StringBuffer().append(ChatMidlet.contactList.getNickname()).append(":").append(this.messageInput.getText()).toString(), this.myLevel,
                      this.mySortKey);

                    this.messageInput.setText("");
                } else {
                    showInputBox(null);
                }
                refreshLabels();
                return;
            }
            break;

        default:
            break;
        }

        // The reply key opens the user menu only when the focused line has a non-empty sender. The
        // header entry 124 shows that name in the line's palette colour, and keepOpen stops
        // auto-scroll while the menu is up.
        if(code == -6 && this.replyPending) {
            if((this.messageView.getFocusedItem() != null)
                    && this.messageView.getFocusedItem().isSelectable()) {
                TextLabel2 label = (TextLabel2)this.messageView.getFocusedItem();
                this.selectedUser = label.title;
                this.userMenu.firstColor =
                TextGraphics.colorPalette[label.styleIndex];
                this.userMenu.setLabel(124, this.selectedUser);
                if(!this.selectedUser.equals("")) {
                    this.keepOpen = true;
                    this.mode = 2;
                    this.overlay = this.userMenu;
                    super.openOverlay();
                    this.needsRepaint = true;
                }
            }
            return;
        }
        super.onKeyReleased(code);
    }

    /**
     * Also passes the level on to the emoji picker, so the picker and the local echo use the same
     * value.
     */
    public final void setMyLevel(int i) {
        myLevel = i;
        ChatMidlet.emojiPicker.setLevel(myLevel);
    }

    public final void setMySortKey(int i) {
        mySortKey = i;
    }

    /**
     * Brings this screen to the front and shows the reason with alert id 50.
     */
    public final void onConnectionError(int code, String reason) {
        Utils.mainScreen.show(this);
        showAlert(reason, 50);
    }

    /**
     * Codes of 500 and below are ignored. Higher codes are shown together with the network text on
     * a new line.
     */
    public final void onServerError(int code, String network) {
        if(code <= 500) {
            return;
        }
        Utils.mainScreen.show(this);
        showAlert(new StringBuffer().append(Strings.get(43)).append(code).append("\n").append(network).toString(),
                -10);
    }

    public final void onUpdate() {
        this.historyView.show(this);
        super.showMessage();
    }

    /**
     * Shows the startup alert and puts the screen back into mode 0.
     */
    public final void showStartup() {
        showAlert(Strings.get(29), 10);

        this.mode = 0;
    }

    /**
     * Returns to mode 1 and clears suspended.
     */
    public final void onDismissed() {
        this.mode = 1;
        if(this.suspended) {
            this.suspended = false;
        }
    }

    /**
     * Regaining focus returns to mode 1 and shows the next queued offer, if any.
     */
    public final void onFocusChanged(boolean isFocused) {
        if(isFocused) {
            this.mode = 1;
            this.processPendingMessage();
        }
    }

    /**
     * Draws the ticker bar on top of the normal content while a banner is active and its right
     * end, plus 6 pixels of padding, is still on screen.
     */
    public final void paintContent(Graphics g) {
        super.paintContent(g);

        if(this.tickerIndex == -1)
            ;
        else if((this.tickerX + this.tickerWidth + 6) >= 0) {
            // The box edges are clamped to -1 and width + 1 so the border lines fall just off
            // screen while the text keeps scrolling.
            int tx1 = this.tickerX;
            if(tx1 < 0) {
                tx1 = -1;
            }

            // The box is 6 pixels wider than the text: 3 pixels of padding on each side.
            int tx2 = this.tickerX + this.tickerWidth + 6;
            if(tx2 > getCanvasWidth()) {
                tx2 = getCanvasWidth() + 1;
            }

            g.setColor(this.tickerFillColor);
            g.fillRect(tx1, 0, tx2 - tx1, this.tickerBarHeight);

            g.setColor(this.tickerBorderColor);
            g.drawRect(tx1, 0, tx2 - tx1, this.tickerBarHeight);

            g.setFont(this.smallFont);
            // Vertical offset is (fontHeight + 4 - fontHeight) / 2 = 2 pixels, which centres the
            // text in the bar.
            g.drawString(this.currentTicker, this.tickerX + 3,
                    (this.tickerBarHeight - this.fontHeight) / 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws the optional clock box and the unread notice in the top corners after the main
     * content. Exceptions while drawing the clock are ignored so the notice is still painted.
     */
    public final void paintContent2(Graphics g) {
        if(ClientConfig.showClock) {
            try {
                Font tf = DialogScreen.toastStyle.getFont();

                // The calendar is read only when clockTick is 0, which is one call in ten; the
                // other calls reuse clockText.
                if(clockTick % 10 == 0) {
                    clockBuffer.setLength(0);

                    clock = Calendar.getInstance();
                    clockHour = clock.get(Calendar.HOUR_OF_DAY);
                    clockMinute = clock.get(Calendar.MINUTE);

                    // Hours and minutes are padded to two digits, so 9:05 is shown as "09:05".
                    if(clockHour < 10) {
                        clockBuffer.append("0");
                    }
                    clockBuffer.append(clockHour + ":");
                    if(clockMinute < 10) {
                        clockBuffer.append("0");
                    }
                    clockBuffer.append(Integer.toString(clockMinute));

                    clockText = clockBuffer.toString();
                }

                // clockTick cycles through 0 to 9, so the first call always builds clockText
                // before it is measured.
                clockTick = ((clockTick + 1) % 10);

                // The box's right edge is taken from the panel's canvas height minus
                // defaultSpacing minus 4, and the box extends left from there by the text width
                // plus 6.
                int cw = tf.stringWidth(clockText),
                    x1 = mainPanel.getCanvasHeight() - (BaseCanvas.defaultSpacing) - 4;

                g.setColor(0xFFFFFF);
                g.fillRoundRect(x1 - (cw + 6), 0, cw + 6,
                        tf.getHeight() + 4, 4, 4);

                g.setColor(0x000000);
                g.drawRoundRect(x1 - (cw + 6), 0, cw + 6,
                        tf.getHeight() + 4, 4, 4);
                g.setFont(tf);
                TextGraphics.drawString(g, clockText, x1 - (cw + 3),
                        2, Graphics.LEFT | Graphics.TOP);
            } catch(Exception ignored) {}
        }

        // The notice box spans from the left edge to that same computed right edge and shows
        // string 115 until the private view is opened or the user logs out.
        if(this.unreadNotice) {
            g.setColor(0xFFFFFF);
            Font tf = DialogScreen.toastStyle.getFont();
            g.fillRoundRect(0, 0, mainPanel.getCanvasHeight()
                            - BaseCanvas.defaultSpacing - 4,
                            tf.getHeight() + 4, 4, 4);

            g.setColor(0x000000);
            g.drawRoundRect(0, 0, mainPanel.getCanvasHeight()
                            - BaseCanvas.defaultSpacing - 4,
                            tf.getHeight() + 4, 4, 4);

            g.setFont(tf);
            TextGraphics.drawString(g, Strings.get(115),
                    2, 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Background worker that checks nextAction every 100 ms. The inner loop runs the requested
     * case once and then leaves through the break after the switch. Each case clears nextAction
     * before its slow work, so a request is never run twice. Any exception that escapes also
     * resets it to -1.
     */
    public final void run() {

        while(true) {
            try {
                // The breaks inside the cases only leave the switch; the break after the switch is
                // what ends this inner loop.
                while(true) {
                    switch(this.nextAction) {
                    // Loads the emoji picker on first use, showing progress on the login screen. A
                    // load error is shown on the message store screen instead. A picker that is
                    // already loaded just has its first item selected.
                    case 0:
                        this.nextAction = -1;
                        if(!ChatMidlet.emojiPicker.isLoaded()) {
                            Utils.mainScreen.show(ChatMidlet.loginScreen);
                            ChatMidlet.loginScreen.showStatus(Strings.get(39));

                            try {
                                ChatMidlet.emojiPicker.load();
                            } catch(IOException e) {
                                Utils.mainScreen.show(ChatMidlet.messageStore);
                                ChatMidlet.messageStore.showAlert(e.toString(), -10);
                                break;
                            }
                        } else {
                            ChatMidlet.emojiPicker.mainPanel.select(0);
                        }
                        ChatMidlet.emojiPicker.mainPanel.refresh();
                        Utils.mainScreen.show(ChatMidlet.emojiPicker);

                        break;
                    // Opens the history for targetUser. An IOException is alerted on the message
                    // store screen, and other errors are dropped, leaving the login screen
                    // showing.
                    case 1:
                        nextAction = -1;
                        ChatMidlet.loginScreen.showProgress(Strings.get(53));
                        Utils.mainScreen.show(ChatMidlet.loginScreen);
                        try {
                            ChatMidlet.historyView.open(this.targetUser);
                        } catch(IOException e) {
                            Utils.mainScreen
                            .show(ChatMidlet.messageStore);
                            ChatMidlet.messageStore.showAlert(e.toString(), -10);
                            break;
                        } catch(Exception ex) {
                            break;
                        }
                        // The title colour comes from the level saved in targetIndex.
                        ChatMidlet.historyView.setTitleColor(
                        Utils.levelColor(
                        this.targetIndex));
                        Utils.mainScreen.show(ChatMidlet.historyView);
                        ChatMidlet.historyView.mainPanel.refresh();
                        break;
                    // Downloads the requested image using the quoted user and name as the request
                    // string, decodes it and stores it in the input view. It then shows it in the
                    // image handler, which returns to the message store. Any failure comes back
                    // here with an alert.
                    case 2:
                        nextAction = -1;
                        ChatMidlet.loginScreen.showProgress(Strings.get(39));
                        Utils.mainScreen.show(ChatMidlet.loginScreen);
                        try {
                            byte[] serverData = this.chatConnection.download(false,
                            "\""
                            + this.requestedUser + "\" \""
                            + this.requestedText + "\"", false);
                            // Image.createImage throws for data that is not a supported image, and
                            // that lands in the same alert path.
                            Image content = Image.createImage(
                            serverData,
                            0, serverData.length);

                            ChatMidlet.inputView.addImage(
                            this.requestedUser,
                            this.requestedText, content);
                            ChatMidlet.imageHandler.returnScreen =
                            ChatMidlet.messageStore;
                            ChatMidlet.imageHandler.setImage(content);
                            this.requestedUser = "";
                            this.requestedText = "";

                            Utils.mainScreen.show(ChatMidlet.imageHandler);
                        } catch(Exception ex) {
                            Utils.mainScreen.show(this);
                            showAlert(Strings.get(21),
                                    -10);
                        }
                        break;
                    // Clears the list and switches the room list to mode 1 while this screen stays
                    // in mode 3.
                    case 3:
                        nextAction = -1;
                        mode = 3;
                        messageView.clear();
                        ChatMidlet.loginScreen.showStatus(Strings.get(3));
                        ChatMidlet.roomListScreen.setMode(1);
                        break;
                    // Same request as case 2 with the last argument true. The bytes are stored
                    // with the connection's content type and then played in the input view.
                    case 4:
                        nextAction = -1;
                        ChatMidlet.loginScreen.showProgress(Strings.get(39));
                        Utils.mainScreen.show(ChatMidlet.loginScreen);
                        try {
                            byte[] data = this.chatConnection.download(false,
                            "\""
                            + this.requestedUser + "\" \""
                            + this.requestedText + "\"", true);
                            ChatMidlet.inputView.addAudio(
                            this.requestedUser,
                            this.requestedText, data,
                            ChatMidlet.messageStore.chatConnection
                            .getContentType());
                            this.requestedUser = "";
                            this.requestedText = "";
                            Utils.mainScreen.show(ChatMidlet.inputView);
                            ChatMidlet.inputView.playAudio(data,
                                                   ChatMidlet.messageStore.chatConnection
                                                   .getContentType());
                        } catch(Exception ex) {
                            Utils.mainScreen.show(this);
                            showAlert(Strings.get(21),
                                    -10);
                            // On failure requestedUser and requestedText are left set, and
                            // ChatScreen.sendMessage is called with the requesting user's name.
                            ChatScreen.sendMessage(this.requestedUser);
                        }

                        break;
                    default:
                        break;
                    }
                    break;
                }
            } catch(Exception ignored) {
                // Reached only through an unexpected exception; it drops the request so the loop
                // does not retry it.
                this.nextAction = -1;
            }

            // Waiting 100 ms keeps the loop from spinning while nothing is requested.
            try {
                Thread.sleep(100L);
            } catch(Exception ex) {}

        }
    }

    /**
     * Fills a drop-down with every listed user except this client's own nick, each coloured by
     * level. With listDefault, the entry "blog" goes first. With names [me, blog, x] and
     * listDefault, the result is ["blog", "x"].
     */
    public final void fillUserList(DropDown list, boolean listDefault) {
        String[] items;
        int[] itemColors;
        int gmIdx, meIdx, nextIdx;

        synchronized(this.userLock) {
            // The array is one shorter only when the own nick is in the list; indexOf returns -1
            // otherwise.
            meIdx = this.userNames.indexOf(chatConnection.getNick());
            int size = this.userNames.size();
            items = new String[(meIdx >= 0) ? size - 1 : size];
            itemColors = new int[items.length];
            gmIdx = -1;
            if(listDefault) {
                // Without listDefault, gmIdx stays -1 and users keep their sorted order from index
                // 0.
                gmIdx = this.userNames.indexOf("blog");
            }
            nextIdx = 0;
            if(gmIdx >= 0) {
                items[0] =
                this.userNames.elementAt(gmIdx).toString();
                itemColors[0] = Utils.levelColor(
                                    ((Integer)this.userValues
                                     .elementAt(gmIdx))
                                    .intValue());
                nextIdx = 1;
            }
            // Both skipped indexes are tested on every pass, so "blog" is not listed twice and the
            // own nick never appears.
            for(int i = 0; i < size; i++) {
                if((i != gmIdx) && (i != meIdx)) {
                    items[nextIdx] = this.userNames
                                     .elementAt(i)
                                     .toString();
                    itemColors[nextIdx] = Utils.levelColor(
                                              ((Integer)this.userValues
                                               .elementAt(i)).intValue());
                    nextIdx++;
                }
            }
            list.setItems(items);
            list.setItemColors(itemColors);
        }
    }
}
