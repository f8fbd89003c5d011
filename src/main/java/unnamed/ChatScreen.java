/*
 * Runs the main chat room view: a scrolling message list above a one-line input, a main menu, a
 * per-user context menu, a scrolling notification banner and an optional clock overlay. Chat lines
 * come in through processLine, roster changes through updateUserEntry, updateUserPriority,
 * removeUser and setUsers, and private, media and mailbox notices through receiveMessage. Roster
 * edits hold userLock over three parallel vectors kept in descending priority order. The state
 * field gates notices: while it is not 1 they are queued in pendingMessages, and
 * processNextPending replays them once the view is back. Slow work such as loading profiles or
 * downloading media is requested by setting runAction, which a background thread started in the
 * constructor polls every 100 ms.
 */
package unnamed;

import chat.ChatMidlet;

import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class ChatScreen extends BaseScreen implements ErrorListener, Runnable, CommandListener {
    private Font smallFont;
    /**
     * Left edge of the banner text in pixels. tick sets it to the screen width when a banner
     * starts and then lowers it by 2 on each tick.
     */
    private int bannerX;
    private int bannerTextWidth;
    /**
     * -1 means no banner is showing. tick sets it to 0 only when the dequeued item is to be
     * displayed, and back to -1 once the text has scrolled well past the left edge.
     */
    private int bannerState;
    private int fontHeight;
    private int bannerHeight;
    private int bannerBorderColor;
    private int bannerColor;
    /**
     * bannerTexts, bannerBorders, bannerFills and bannerSounds are parallel queues: enqueue
     * appends to all four and tick removes index 0 from all four, so they must stay the same
     * length. Border and fill entries are hex colour strings parsed with radix 16. A sound entry
     * equal to "1" makes tick show the banner even when banners are turned off.
     */
    private Vector bannerTexts;
    private Vector bannerBorders;
    private Vector bannerFills;
    private Vector bannerSounds;
    private String bannerText;
    /**
     * Set when showInputBox opens the text box. commandAction passes sendTime minus this value, in
     * milliseconds, to connection.send.
     */
    private long lastSendTime;
    private long sendTime;
    /**
     * Updated only by the UP key. addMessage leaves the scroll position alone for 5000 ms after
     * this time so new lines do not pull the view away from what the user is reading.
     */
    private long lastActivityTime;
    /**
     * Set by refreshScreen when the focused message carries a non-empty userId. While it is true,
     * soft key -6 in onSoftKey opens the user menu instead of the default handling.
     */
    private boolean hasSelectedUser;
    private String selectedUser;
    /**
     * True while chatMenu is open. addMessage then keeps the current scroll position, as it does
     * after recent scrolling.
     */
    private boolean inUserMenu;
    private TextBox inputBox;
    private Command cancelCommand;
    private Command sendCommand;
    private SymbolPopup userMenu;
    public FtpClient connection;
    public TextInput inputField;
    public String roomName;
    /**
     * userNames, userFlags and userPriorities are indexed together: one index is one user in all
     * three. Every change to them, and every read that walks them, holds userLock. setUsers can
     * replace all three references, so code must not keep a vector across the lock.
     */
    public Vector userNames;
    public Vector userFlags;
    public Vector userPriorities;
    /**
     * A final lock object, used because setUsers swaps the vectors themselves, which would make
     * locking on a vector unreliable.
     */
    private final Object userLock = new Object();
    private boolean showNewMessageBanner;
    private int nickColor;
    public int colorSetting;
    private MessageList messageList;
    /**
     * pendingImageUser and pendingImageParam hold the sender and media parameter of the notice
     * being handled. Worker cases 2 and 4 use them to build the download request, and onKey cases
     * 20 and 30 use them when the user declines.
     */
    private String pendingImageUser;
    private String pendingImageParam;
    public boolean suspended;
    /**
     * photoItemIndex and voiceItemIndex keep the values returned by mainMenu.addItem so
     * removePhotoItem and removeVoiceItem can remove those items later.
     */
    private int photoItemIndex;
    private int voiceItemIndex;
    public int state; // 0 - not connected, 1 - main view, 2 - modal form, 3 - page
    private String currentNick;
    /**
     * Queued notices in the form "\"user\":rest", added by receiveMessage while state is not 1 and
     * consumed one at a time by processNextPending.
     */
    private Vector pendingMessages;
    /**
     * Job for the worker thread in run: 0 loads the own profile, 1 shows pendingTarget's profile,
     * 2 downloads an image, 3 opens the room list, 4 downloads audio, and -1 means idle. Each case
     * sets it back to -1 before doing its work, so a job runs once.
     */
    private int runAction;
    private String pendingTarget;
    /**
     * Set by setPendingTarget. run case 1 passes it to Utils.colorValue for the profile text
     * colour, and updateUserPriority uses it as the flag when it adds the connection's own name.
     */
    private int pendingType;
    private ContextMenu mainMenu;
    private ContextMenu chatMenu;
    /**
     * Labels of the extra chat-menu items. Label i uses command id 141 + i, and the default branch
     * of onKey maps the id back to the label and sends it to the selected user.
     */
    private Vector menuItemLabels;
    /**
     * Lazily built whitelist used by filterMessageText. It is static, so one copy is shared by
     * every instance.
     */
    private static String allowedChars;
    private Calendar clock;
    private int clockHour;
    private int clockMinute;
    /**
     * Counts paints modulo 10 so paintContent2 rebuilds the clock text only on every 10th paint.
     */
    private int clockTick;
    private StringBuffer clockBuffer;
    private String clockText;

    public ChatScreen(MIDlet midlet) {
        super(midlet);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        bannerX = 0;
        bannerState = -1;
        bannerHeight = 0;
        bannerBorderColor = 0;
        bannerColor = 0xffffff;
        bannerTexts = new Vector();
        bannerBorders = new Vector();
        bannerFills = new Vector();
        bannerSounds = new Vector();
        bannerText = "";
        lastActivityTime = 0L;
        hasSelectedUser = false;
        selectedUser = "";
        inUserMenu = false;
        inputBox = null;
        cancelCommand = null;
        sendCommand = null;
        roomName = "";
        userNames = new Vector(100);
        userFlags = new Vector(100);
        userPriorities = new Vector(100);
        showNewMessageBanner = false;
        nickColor = 2;
        colorSetting = 0;
        pendingImageUser = "";
        pendingImageParam = "";
        suspended = false;
        photoItemIndex = 0;
        voiceItemIndex = 0;
        state = 1;
        currentNick = "";
        pendingMessages = null;
        runAction = -1;
        menuItemLabels = new Vector();
        clockTick = 0;
        clockBuffer = new StringBuffer();
        fontHeight = smallFont.getHeight();
        bannerHeight = fontHeight + 4;
        mode = 1;
        showFooter();
        footerLeft = "";
        footerRight = Messages.get(121);
        updateLayers();
        mainPanel.clear();
        // The list fills the panel except for one title-height row at the bottom that holds the
        // input. For example, with a panel height of 200 and a title height of 20, the list is 178
        // high, n2 is 179, and the input sits at y 178 with height 21, reaching the panel's last
        // row.
        messageList = new MessageList(0, 0, getWidth() - 2, mainPanel.height - Utils.titleHeight - 2);
        messageList.scrollable = true;
        messageList.sequence = 0xffffff;
        messageList.requestRelayout();
        showPanel((Control) messageList);
        int n2 = mainPanel.height - Utils.titleHeight - 1;
        inputField = new TextInput(0, n2 - 1, this.getWidth() - 2, Utils.titleHeight + 1);
        inputField.setStyle(TextInput.SINGLE_LINE | TextInput.T9_ENABLED | TextInput.BORDER);
        inputField.setMaxLength(100);
        showPanel(inputField);
        mainMenu = new ContextMenu();
        mainMenu.owner = this;
        // The command ids passed here are the ones onKey switches on: 70 mailbox, 75 options, 80
        // user list, 85 text mail, 90 pick a user's profile, 95 photo capture, 60 room list, 100
        // own profile, 115 voice mail, 120 browser, 10 leave. The optional link item 105 is
        // inserted later by setNickname.
        mainMenu.addItem(Messages.get(74), 70);
        mainMenu.addItem(Messages.get(91), 75);
        mainMenu.addItem(Messages.get(26), 80);
        mainMenu.addItem(Messages.get(87), 85);
        mainMenu.addItem(Messages.get(109), 90);
        photoItemIndex = mainMenu.addItem(Messages.get(86), 95);
        mainMenu.addItem(Messages.get(1), 60);
        mainMenu.addItem(Messages.get(41), 100);
        voiceItemIndex = mainMenu.addItem(Messages.get(8), 115);
        mainMenu.addItem(Messages.get(64), 120);
        mainMenu.addItem(Messages.get(58), 10);
        popupMenu = mainMenu;
        mainPanel.focusItem(inputField);
        userMenu = new SymbolPopup();
        userMenu.show(this);
        mainPanel.locked = true;
        mainPanel.refreshLayout();
        // The view starts as not connected (0), so receiveMessage queues notices from now until
        // onShown or onVisibilityChanged sets state to 1. pendingMessages is created on the next
        // line; before that, processNextPending does nothing because the queue is null.
        state = 0;
        pendingMessages = new Vector();
        applyColorScheme();
        allowPrompt = true;
        // The worker thread starts last, after every field that run reads has been set. It loops
        // for the life of the object.
        new Thread(this).start();
    }

    /**
     * Needs buildChatMenu to have run first, since chatMenu is null until then. Ids follow the
     * label count: the first label added after buildChatMenu gets id 141, the second 142, and so
     * on.
     */
    public final void addMenuItem(final String s) {
        menuItemLabels.addElement(s);
        chatMenu.addItem(s, 141 + menuItemLabels.size() - 1);
    }

    /**
     * Replaces the user menu with a fresh one. Item 124 is a disabled header that onSoftKey
     * relabels with the selected user's name. 125 opens the input box prefilled with "name:", 130
     * opens the message screen addressed to that user, and 140 asks the worker for the user's
     * profile. Clearing menuItemLabels makes the extra item ids start again at 141.
     */
    public final void buildChatMenu() {
        chatMenu = null;
        chatMenu = new ContextMenu();
        chatMenu.owner = this;
        chatMenu.addItem("", 124);
        chatMenu.addItem(Messages.get(93), 125);
        chatMenu.addItem(Messages.get(87), 130);
        chatMenu.addItem(Messages.get(92), 140);
        chatMenu.disableItem(124);
        chatMenu.anchor = 1;
        menuItemLabels.removeAllElements();
    }

    public final void applyColorScheme() {
        // Takes the list background from row 0 of the palette, column chosen by the stored colour
        // index.
        messageList.bgColor = ColorScheme.colorPalette[0][OptionsStore.colorIndex];
    }

    public final void removePhotoItem() {
        mainMenu.removeItem(photoItemIndex);
        // Zeroing the index records that the photo item is gone from the menu.
        photoItemIndex = 0;
    }

    public final void removeVoiceItem() {
        mainMenu.removeItem(voiceItemIndex);
    }

    /**
     * Shows the progress screen while the camera preview starts, then switches to the capture
     * screen. State 3 means notices arriving in the meantime are queued.
     */
    private void openPhotoCapture() {
        closePopup();
        Utils.mainScreen.setScreen(ChatMidlet.progressScreen);
        ChatMidlet.captureScreen.setMode(VideoCaptureScreen.MODE_PREVIEW);
        ChatMidlet.captureScreen.startPreview();
        state = 3;
        ChatMidlet.captureScreen.showScreen();
        Utils.mainScreen.setScreen(ChatMidlet.captureScreen);
    }

    /**
     * Profile loading can block, so it is handed to the worker through runAction 0 instead of
     * being done on the caller's thread.
     */
    private void openOwnProfile() {
        closePopup();
        state = 3;
        runAction = 0;
    }

    /**
     * Marks the view suspended and modal (state 2) while the user list form is up. onShown clears
     * suspended when this view returns.
     */
    private void pickUserForProfile() {
        suspended = true;
        state = 2;
        showUserList();
        closePopup();
    }

    /**
     * Public entry for showing another user's profile: the worker's case 1 loads profile s and
     * colours its text with index i. State 3 queues notices until the profile screen is left.
     */
    public final void setPendingTarget(final String s, final int i) {
        state = 3;
        suspended = false;
        pendingTarget = s;
        pendingType = i;
        runAction = 1;
    }

    public final void clearChatView() {
        messageList.clear();
    }

    /**
     * Replays at most one queued notice, and only while the main view is active. Each entry is
     * "\"user\":rest": the closing quote is searched for from index 1, so "\"bob\":img:abc" gives
     * user "bob" and params ":img:abc". A ":noaud" or "mbox" entry becomes a plain alert, and an
     * audio or image entry becomes a confirm dialog.
     */
    private synchronized void processNextPending() {
        if (state != 1) {
            return;
        }
        String user;
        String params;
        boolean systemMessage;
        String mediaType;
        boolean audio;
        boolean audioNotice;
        if (pendingMessages != null) {
            if (pendingMessages.size() == 0) {
                return;
            }
            String s2 = (String) pendingMessages.firstElement();
            pendingMessages.removeElementAt(0);
            final int index2 = s2.indexOf("\"", 1);
            user = s2.substring(1, index2);
            params = s2.substring(index2 + 1, s2.length());
            mediaType = Utils.substringAfter(params, ":");
            systemMessage = mediaType.startsWith("mbox");
            mediaType = Utils.substringAfter(mediaType, ":");
            // audioNotice is borrowed here to test for the ":noaud" form before it is reset to
            // hold the audio auto-play flag.
            audioNotice = params.startsWith(":noaud");
            if (audioNotice) {
                showAlert(new StringBuffer().append(Messages.get(99)).append(user).append(Messages.get(100)).toString(), -10);
                return;
            }
            if (systemMessage) {
                showAlert(mediaType, -10);
                return;
            }
            audio = params.startsWith(":aud");
            audioNotice = false;
            if (audio) {
                // For audio, the first character of the parameter is a flag and the next one a
                // separator, both stripped. With "1:xyz", the value "xyz" is played at once
                // through onKey(30, true). With "0:xyz", the user is asked first.
                audioNotice = (mediaType.charAt(0) == '1');
                mediaType = mediaType.substring(2);
            }
            pendingImageUser = user;
            pendingImageParam = mediaType;
            if (audio) {
                if (audioNotice) {
                    onKey(30, true);
                    return;
                }
                showConfirm(new StringBuffer().append(Messages.get(99)).append(user).append(Messages.get(101)).toString(), 30);
            } else {
                showConfirm(new StringBuffer().append(Messages.get(99)).append(user).append(Messages.get(2)).toString(), 20);
            }
            // State 2 keeps further notices queued while the confirm dialog is up. hideDialog
            // later restores 1 and pulls the next entry.
            state = 2;
        }
    }

    /**
     * The message screen's mode is 1 for a voice message and 0 for text.
     */
    private void openMailComposer(final boolean voice) {
        closePopup();
        ChatMidlet.messageScreen.setMode(voice ? 1 : 0);
        Utils.mainScreen.setScreen(ChatMidlet.messageScreen);
        ChatMidlet.messageScreen.mainPanel.refresh();
        ChatMidlet.messageScreen.refreshInputs();
        state = 3;
    }

    private void openMailbox() {
        closePopup();
        // The user is about to see the inbox, so the new-message banner drawn by paintContent2 is
        // turned off.
        showNewMessageBanner = false;
        Utils.mainScreen.setScreen(ChatMidlet.inboxScreen);
        ChatMidlet.inboxScreen.mainPanel.resetOffset();
        ChatMidlet.inboxScreen.mainPanel.refresh();
        state = 3;
    }

    public final void showMenu() {
        // Opening the menu makes the view modal, so notices arriving while it is open are queued.
        state = 2;
        popupMenu = mainMenu;
        super.showMenu();
    }

    /**
     * Like showMenu but with chatMenu. inUserMenu also stops addMessage from scrolling the list
     * under the open menu.
     */
    private void showUserMenu() {
        inUserMenu = true;
        state = 2;
        popupMenu = chatMenu;
        super.showMenu();
        repaintPending = true;
    }

    /**
     * Returning to the main view replays one queued notice. Any later ones wait for the next
     * return.
     */
    public final void onBack() {
        state = 1;
        processNextPending();
    }

    /**
     * State goes back to 1 only if a menu was actually open. Closing from a page (state 3) leaves
     * the state unchanged.
     */
    public final void closePopup() {
        inUserMenu = false;
        if (isMenuOpen()) {
            state = 1;
        }
        super.closePopup();
    }

    public final void hidePanel() {
        state = 1;
        super.hidePanel();
    }

    public final void showPrompt() {
        super.showPrompt();
    }

    /**
     * Both branches return to the main view. Only a dismissal from the modal state 2 replays the
     * next queued notice, so dismissing in other states does not start a new dialog.
     */
    public final void hideDialog() {
        if (state == 2) {
            state = 1;
            super.hideDialog();
            processNextPending();
        } else {
            state = 1;
            super.hideDialog();
        }
    }

    /**
     * Exceptions from platformRequest are discarded, so a failed request leaves the screen as it
     * was.
     */
    public final void openLink(final String s) {
        try {
            midlet.platformRequest(s);
        }
        catch (Exception ex) {}
    }

    /**
     * A non-empty value is split at the ':'. The part from substringBefore becomes the menu label
     * and linkTitle, and the part from substringAfter becomes currentNick and linkUrl. An existing
     * item 105 is renamed, and otherwise one is inserted before popupMenu's last item. An empty
     * value removes item 105 and clears both settings. Either way the options are saved.
     */
    public final void setNickname(String b) {
        if (!b.equals("")) {
            final String b2 = Utils.substringBefore(b, ":");
            b = Utils.substringAfter(b, ":");
            currentNick = b;
            OptionsStore.linkTitle = b2;
            OptionsStore.linkUrl = b;
            if (mainMenu.hasItem(105)) {
                mainMenu.renameItem(105, b2);
            }
            else {
                mainMenu.insertItem(popupMenu.itemCount - 1, b2, 105);
            }
        }
        else {
            currentNick = "";
            mainMenu.removeItem(105);
            OptionsStore.linkTitle = "";
            OptionsStore.linkUrl = "";
        }
        OptionsStore.save();
    }

    /**
     * The roster is copied into the form while holding userLock, so a concurrent join or leave
     * cannot change the vectors mid-copy. roomName is then preselected and the view marked modal.
     */
    private void showUserList() {
        final ChatFormController chatFormController = new ChatFormController(midlet);
        chatFormController.showScreen(this);
        synchronized (userLock) {
            chatFormController.fillList(userNames, userFlags, userPriorities);
        }
        showPrompt();
        chatFormController.selectItem(roomName);
        state = 2;
    }

    /**
     * Adds the line, then decides whether to follow it. If the user scrolled within the last 5000
     * ms, or the user menu is open, the view stays put: visibleRegion returning 1 gives a
     * relayout, 0 gives scrollToFlagged, and other values do nothing. For example, if the last UP
     * key was 10 s ago, the else branch selects the bottom line.
     */
    private synchronized void addMessage(final String s, final String s2, final int n, final int n2) {
        messageList.addMessage(s, s2, n, n2);
        if (System.currentTimeMillis() - lastActivityTime <= 5000L || inUserMenu) {
            final int scrollPosition = messageList.visibleRegion();
            if (scrollPosition == 1) {
                messageList.refreshLayout();
            }
            else if (scrollPosition == 0) {
                messageList.scrollToFlagged();
            }
        }
        else {
            // follow new messages only when the user has not scrolled for a while
            messageList.refreshLayout();
            messageList.selectBottommost();
        }
    }

    /**
     * One insertion step that keeps the priority order descending. Moving up, it passes entries
     * with strictly lower priority. Moving down, it passes entries with strictly higher priority.
     * Example: with priorities [5,3,4] and index 2 moved up, the 3 shifts down and 4 lands at
     * index 1, giving [5,4,3]. Entries with equal priority are never passed. Callers must hold
     * userLock.
     */
    private void moveChatEntry(int index, final boolean b) {
        final String s = (String)userNames.elementAt(index);
        final Integer value = (Integer)userFlags.elementAt(index);
        final Integer n = (Integer)userPriorities.elementAt(index);
        int n2 = index;
        final int n3 = (int)n;
        if (b) {
            while (index > 0 && ((Integer)userPriorities.elementAt(index - 1)).intValue() < n3) {
                userNames.setElementAt(userNames.elementAt(index - 1), index);
                userFlags.setElementAt(userFlags.elementAt(index - 1), index);
                userPriorities.setElementAt(userPriorities.elementAt(index - 1), index);
                --index;
            }
        }
        else {
            final int size = this.userNames.size();
            final int n4 = size - 1;
            while (index < n4 && ((Integer)userPriorities.elementAt(index + 1)).intValue() > n3) {
                userNames.setElementAt(userNames.elementAt(index + 1), index);
                userFlags.setElementAt(userFlags.elementAt(index + 1), index);
                userPriorities.setElementAt(userPriorities.elementAt(index + 1), index);
                ++index;
            }
        }
        if (index != n2) {
            userNames.setElementAt(s, index);
            userFlags.setElementAt(value, index);
            userPriorities.setElementAt(n, index);
        }
    }

    /**
     * An insertion sort built from moveChatEntry. Strict comparisons keep users with equal
     * priority in their incoming order.
     */
    private void sortChatList() {
        for (int size = this.userNames.size(), i = 1; i < size; ++i) {
            moveChatEntry(i, true);
        }
    }

    /**
     * Posts the optional join line first, then updates the roster. For a known name the flag is
     * replaced, and if the priority changed the entry moves up when the new value is higher,
     * otherwise down. An unknown name is appended and moved up to its place.
     */
    public final void updateUserEntry(final String s, final int n, final int n2) {
        if (OptionsStore.showJoinLeave) {
            addMessage(s, new StringBuffer().append(s).append(Messages.get(145)).toString(), 0, 0);
        }
        // The lock is one object shared by all users of the three vectors, including setUsers,
        // which swaps the fields.
        synchronized (userLock) {
            for (int i = 0; i < this.userNames.size(); ++i) {
                if (this.userNames.elementAt(i).toString().equals(s)) {
                    userFlags.setElementAt(new Integer(n), i);
                    final int intValue = (int)userPriorities.elementAt(i);
                    if (intValue != n2) {
                        userPriorities.setElementAt(new Integer(n2), i);
                        moveChatEntry(i, n2 > intValue);
                    }
                    return;
                }
            }
            userNames.addElement(s);
            userFlags.addElement(new Integer(n));
            userPriorities.addElement(new Integer(n2));
            moveChatEntry(this.userNames.size() - 1, true);
        }
    }

    /**
     * Changes only the priority of a known user, moving the entry up when the new priority is
     * higher and down when it is lower.
     */
    public final void updateUserPriority(final String s, final int n) {
        synchronized (userLock) {
            boolean b = false;
            for (int i = 0, size = this.userNames.size(); i < size; ++i) {
                if (this.userNames.elementAt(i).equals(s)) {
                    b = true;
                    final int intValue = (int)userPriorities.elementAt(i);
                    if (n != intValue) {
                        userPriorities.setElementAt(new Integer(n), i);
                        moveChatEntry(i, n > intValue);
                    }
                    break;
                }
            }
            // An unknown user is added only when it is the connection's own nick, using pendingType
            // as its flag.
            if (!b && connection.getUserName().equals(s)) {
                userNames.addElement(s);
                userFlags.addElement(new Integer(pendingType));
                userPriorities.addElement(new Integer(n));
                moveChatEntry(this.userNames.size() - 1, true);
            }
        }
    }

    /**
     * The optional leave line is posted even when the name is not in the roster. Only the first
     * matching entry is removed.
     */
    public final void removeUser(final String s) {
        if (OptionsStore.showJoinLeave) {
            addMessage(s, new StringBuffer().append(s).append(Messages.get(144)).toString(), 0, 0);
        }
        synchronized (userLock) {
            for (int i = 0; i < this.userNames.size(); ++i) {
                if (this.userNames.elementAt(i).toString().equals(s)) {
                    userNames.removeElementAt(i);
                    userFlags.removeElementAt(i);
                    userPriorities.removeElementAt(i);
                    break;
                }
            }
        }
    }

    /**
     * Sorts an incoming private line by its trimmed prefix. "img" and "aud" are media notices,
     * "noaud" and "mbox" become alerts, and anything else goes to the inbox. Notices that cannot
     * be shown now (state not 1) are queued as "\"sender\":text" for processNextPending.
     */
    public final void receiveMessage(final String s, String s2) {
        String b = s2.trim();
        boolean b2 = false;
        if (b.startsWith("img") || b.startsWith("aud")) {
            if (state == 1) {
                final boolean startsWith = b.startsWith("aud");
                int index;
                // Finds the first ':'. A media notice with no ':' is dropped.
                for (index = 0; index < b.length() && b.charAt(index) != ':'; ++index) {}
                if (index == b.length()) {
                    return;
                }
                ++index;
                b = b.substring(index);
                boolean notice = false;
                if (startsWith) {
                    // For audio, a value such as "0:xyz" yields the flag '0' and the parameter
                    // "xyz". Only '1' plays the audio without asking.
                    b2 = b.charAt(0) == '1';
                    b = b.substring(2);
                }
                pendingImageUser = s;
                pendingImageParam = b;
                if (startsWith) {
                    if (b2) {
                        onKey(30, true);
                        return;
                    }
                    notice = true;
                }
                if (!startsWith) {
                    showConfirm(new StringBuffer().append(Messages.get(99)).append(s).append(Messages.get(2)).toString(), 20);
                }
                else if (notice) {
                    showConfirm(new StringBuffer().append(Messages.get(99)).append(s).append(Messages.get(101)).toString(), 30);
                }
                state = 2;
                return;
            }
            else {
                // The queued form puts ':' right after the closing quote, which processNextPending
                // relies on when it checks for ":aud" and ":noaud".
                pendingMessages.addElement(new StringBuffer().append("\"").append(s).append("\":").append(b).toString());
                return;
            }
        }
        else {
            if (b.startsWith("noaud")) {
                if (state == 1) {
                    showAlert(new StringBuffer().append(Messages.get(99)).append(s).append(Messages.get(100)).toString(), -10);
                    return;
                }
                pendingMessages.addElement(new StringBuffer().append("\"").append(s).append("\":").append(b).toString());
                return;
            }
            else if (b.startsWith("mbox")) {
                if (state == 1) {
                    showAlert(Utils.substringAfter(b, ":"), -10);
                    return;
                }
                pendingMessages.addElement(new StringBuffer().append("\"").append(s).append("\":").append(b).toString());
                return;
            }
            else {
                // A plain message is stored with the sender's roster flag, or 0 if the sender is
                // not in the roster, and keeps its untrimmed text. The banner is raised unless the
                // inbox is already on screen.
                int intValue = 0;
                synchronized (userLock) {
                    for (int i = 0; i < userNames.size(); ++i) {
                        if (userNames.elementAt(i).toString().equals(s)) {
                            intValue = (int)userFlags.elementAt(i);
                            break;
                        }
                    }
                }
                ChatMidlet.inboxScreen.addSystemMessage(s, s2, intValue);
                if (Utils.mainScreen.currentScreen != ChatMidlet.inboxScreen) {
                    showNewMessageBanner = true;
                }
                return;
            }
        }
    }

    /**
     * The finally block resets the state to not connected and shows the login screen even when
     * disconnect or any earlier step throws.
     */
    private void leaveChat() {
        try {
            ChatMidlet.progressScreen.setText(Messages.get(37));
            Utils.mainScreen.setScreen(ChatMidlet.progressScreen);
            showNewMessageBanner = false;
            messageList.clear();
            inputField.setText("");
            closePopup();
            connection.disconnect();
        }
        catch (Exception ex) {}
        finally {
            state = 0;
            Utils.mainScreen.setScreen(ChatMidlet.loginScreen);
        }
    }

    /**
     * An empty input field opens the full-screen text box instead of sending. An IOException
     * returns silently and keeps the typed text. Other exceptions are shown as an alert. On
     * success the line is echoed locally as "nick:text" in the own nick colour and the field is
     * cleared.
     */
    private void sendTypedMessage() {
        if (!inputField.text.equals("")) {
            try {
                connection.send(inputField.text, 0L);
            }
            catch (IOException exception) {
                return;
            }
            catch (Exception ex) {
                showAlert(ex.toString(), -10);
                return;
            }
            addMessage(null, new StringBuffer().append(ChatMidlet.loginScreen.getUserName()).append(":").append(inputField.text).toString(), nickColor, colorSetting);
            inputField.setText("");
        }
        else {
            showInputBox(null);
        }
        refreshSoftKeys();
    }

    /**
     * The text box and its two commands are created once and reused. A null argument keeps
     * whatever text the box already holds. Opening the box records lastSendTime.
     */
    private void showInputBox(final String s) {
        if (inputBox == null) {
            inputBox = new TextBox(Messages.get(7), "", 100, TextField.ANY);
            sendCommand = new Command(Messages.get(85), Command.OK, 0);
            cancelCommand = new Command(Messages.get(118), Command.BACK, 0);
            inputBox.addCommand(sendCommand);
            inputBox.addCommand(cancelCommand);
            inputBox.setCommandListener(this);
        }
        if (s != null) {
            inputBox.setString(s);
        }
        Utils.display.setCurrent(inputBox);
        lastSendTime = System.currentTimeMillis();
    }

    /**
     * Argument order is text, border colour, fill colour, sound flag. All four go to the ends of
     * their queues, and tick shows them in arrival order.
     */
    public final void enqueue(final String s, final String s2, final String s3, final String s4) {
        bannerBorders.addElement(s2);
        bannerFills.addElement(s3);
        bannerTexts.addElement(s);
        bannerSounds.addElement(s4);
    }

    /**
     * A line beginning with ':' has the form :"name" flag:colour:text. For example, ":\"bob\"
     * 3:1:hi" gives name "bob", n 3, n2 1, and the displayed text "bob:hi". The one character
     * after the closing quote is skipped. The flag is also written into the roster entry. Other
     * lines are shown as they are with n 1 and n2 0, and blank ones are dropped.
     */
    public final synchronized void processLine(final String s) {
        String s2 = null;
        String body = s;
        int n = 1;
        int n2 = 0;
        if (body.startsWith(":")) {
            int index = body.indexOf("\"", 2);
            s2 = body.substring(2, index);
            body = body.substring(index + 2);
            int index2 = body.indexOf(":");
            n = Integer.parseInt(body.substring(0, index2));
            body = body.substring(index2 + 1);
            index2 = body.indexOf(":");
            n2 = Integer.parseInt(body.substring(0, index2));
            body = body.substring(index2 + 1);
            synchronized (userLock) {
                for (int i = 0; i < this.userNames.size(); ++i) {
                    if (s2.equals(this.userNames.elementAt(i).toString())) {
                        userFlags.setElementAt(new Integer(n), i);
                        break;
                    }
                }
            }
            body = new StringBuffer().append(s2).append(":").append(body).toString();
        }
        else if (body.trim().equals("")) {
            return;
        }
        addMessage(s2, body, n, n2);
    }

    /**
     * Takes the given vectors as the roster itself, replacing the three references under the lock,
     * then sorts them in place by descending priority.
     */
    public final void setUsers(final Vector names, final Vector flags, final Vector priorities) {
        synchronized (userLock) {
            userNames = null;
            userFlags = null;
            userPriorities = null;
            userNames = names;
            userFlags = flags;
            userPriorities = priorities;
            sortChatList();
        }
    }

    /**
     * Exact, case-sensitive match against the roster under the lock.
     */
    public boolean isUserInChat(final String s) {
        synchronized (userLock) {
            for (int i = 0; i < this.userNames.size(); ++i) {
                if (this.userNames.elementAt(i).toString().equals(s)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Recomputes the three footer labels. hasSelectedUser is cleared each time and set again only
     * when the focused list item has a user id, which turns the left label into "/\\".
     */
    public final void refreshScreen() {
        hasSelectedUser = false;
        footerLeft = "";
        footerCenter = "";
        if (isMenuOpen() || isPromptOpen()) {
            footerLeft = Messages.get(122);
            footerRight = Messages.get(123);
        }
        else {
            if (((Panel)mainPanel).focused == inputField && !inputField.text.equals("")) {
                footerLeft = Messages.get(119);
                footerCenter = Messages.get(120);
            }
            else {
                footerCenter = "T9";
                if (((Panel)messageList).focused != null && ((Panel)messageList).focused instanceof Decoder) {
                    final Decoder formatter = (Decoder)((Panel)messageList).focused;
                    if (formatter.userId != null && !formatter.userId.equals("")) {
                        hasSelectedUser = true;
                        footerLeft = "/\\";
                    }
                }
            }
            footerRight = Messages.get(121);
        }
    }

    /**
     * A lighter version of refreshScreen that ignores open menus and the focused message, and
     * leaves hasSelectedUser unchanged.
     */
    public final void refreshSoftKeys() {
        footerLeft = "";
        if (((Panel)mainPanel).focused == inputField && !inputField.text.equals("")) {
            footerLeft = Messages.get(119);
            footerCenter = Messages.get(120);
        }
        else {
            footerCenter = "T9";
        }
        footerRight = Messages.get(121);
    }

    /**
     * Handles menu command ids and dialog answers. For 10, 20 and 30, the flag b is the dialog
     * result. Ids 141 and up are the extra chat-menu items added by addMenuItem.
     */
    public final void onKey(final int id, final boolean b) {
        switch (id) {
            case 10: {
                if (b) {
                    // Leave only after confirmation.
                    leaveChat();
                    messageList.clear();
                    Utils.mainScreen.setScreen(ChatMidlet.loginScreen);
                    break;
                }
                break;
            }
            case 85: {
                openMailComposer(false);
                break;
            }
            case 115: {
                openMailComposer(true);
                break;
            }
            case 70: {
                openMailbox();
                break;
            }
            case 80: {
                showUserList();
                break;
            }
            case 120: {
                closePopup();
                state = 3;
                // Opens the browser at its root page. State 3 queues notices while it is up.
                ChatMidlet.browserScreen.openPage("/");
                messageList.scrollToEnd();
                break;
            }
            case 50: {
                leaveChat();
                break;
            }
            case 90: {
                pickUserForProfile();
                break;
            }
            case 100: {
                openOwnProfile();
                break;
            }
            case 95: {
                openPhotoCapture();
                break;
            }
            case 60: {
                runAction = 3;
                break;
            }
            case 125: {
                if (selectedUser != null) {
                    showInputBox(new StringBuffer().append(selectedUser).append(":").toString());
                    break;
                }
                break;
            }
            case 130: {
                // The user may have left since the menu was opened, so roster membership is
                // checked before the message screen is addressed to them.
                if (this.isUserInChat(selectedUser)) {
                    ChatMidlet.messageScreen.setMode(0);
                    ChatMidlet.messageScreen.refreshInputs();
                    state = 3;
                    ChatMidlet.messageScreen.matchesName(selectedUser);
                    ChatMidlet.messageScreen.messageInput.setText("");
                    ChatMidlet.messageScreen.mainPanel.focusItem(ChatMidlet.messageScreen.messageInput);
                    Utils.mainScreen.setScreen(ChatMidlet.messageScreen);
                    break;
                }
                showAlert("This user left the chat.", 0);
                break;
            }
            case 75: {
                showOptions();
                break;
            }
            case 140: {
                pendingTarget = selectedUser;
                runAction = 1;
                break;
            }
            case 105: {
                openLink(currentNick);
                break;
            }
            case 20: {
                // Accepting an image notice hands the download to the worker (case 2). Declining
                // stores the notice in the inbox as text and moves on to the next queued notice.
                if (b) {
                    state = 3;
                    runAction = 2;
                    break;
                }
                ChatMidlet.inboxScreen.addTextMessage(pendingImageUser, pendingImageParam);
                processNextPending();
                break;
            }
            case 30: {
                // Same as case 20 for audio: accepting starts worker case 4, and declining stores
                // a notice entry.
                if (b) {
                    state = 3;
                    runAction = 4;
                    break;
                }
                ChatMidlet.inboxScreen.addNoticeMessage(pendingImageUser, pendingImageParam);
                processNextPending();
                break;
            }
            default: {
                // Ids outside 141 up to 140 + menuItemLabels.size() are ignored. Send failures are
                // discarded without an alert.
                if (id < 141 || id >= 141 + menuItemLabels.size()) {
                    break;
                }
                try {
                    ChatMidlet.chatScreen.connection.sendMessage(selectedUser, menuItemLabels.elementAt(id - 141).toString(), 10000L);
                    break;
                }
                catch (Exception ex) {
                    break;
                }
            }
        }
    }

    /**
     * Lowercases the text through Decoder, turns each newline into a space and drops every
     * character not in the whitelist. For example, a lowercased "hi!\n~" becomes "hi! ". The
     * whitelist is built on the first call: the 32 characters with codes 1072 to 1103, then '£',
     * '€', 'ё', digits, a to z and the listed punctuation.
     */
    public static String filterMessageText(final String s) {
        String s2 = "";
        final String a = Decoder.toLowerCase(s);
        if (ChatScreen.allowedChars == null) {
            ChatScreen.allowedChars = "";
            for (int i = 1072; i <= 1103; ++i) {
                ChatScreen.allowedChars = new StringBuffer().append(ChatScreen.allowedChars).append((char)i).toString();
            }
            ChatScreen.allowedChars = new StringBuffer().append(ChatScreen.allowedChars).append('£').toString();
            ChatScreen.allowedChars = new StringBuffer().append(ChatScreen.allowedChars).append('€').toString();
            ChatScreen.allowedChars = new StringBuffer().append(ChatScreen.allowedChars).append('ё').toString();
            ChatScreen.allowedChars = new StringBuffer().append(ChatScreen.allowedChars).append("0123456789abcdefghijklmnopqrstuvwxyz?,.<>-(){}[]'+ _*#@/&:;!=\\%$").toString();
        }
        for (int j = 0; j < a.length(); ++j) {
            if (a.charAt(j) == '\n') {
                s2 = new StringBuffer().append(s2).append(" ").toString();
            }
            else {
                if (ChatScreen.allowedChars.indexOf(a.charAt(j)) == -1) {
                    continue;
                }
                s2 = new StringBuffer().append(s2).append(a.charAt(j)).toString();
            }
        }
        return s2;
    }

    /**
     * Both commands first return the display to the main canvas and this screen. Send filters the
     * text and cuts it to 100 characters. An empty result sends nothing. The time since the box
     * opened goes along with it: opened at 1000 ms and sent at 4500 ms gives 3500. The box is
     * cleared only after a successful send, so an IOException keeps the text for another try.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == sendCommand) {
            sendTime = System.currentTimeMillis();
            Utils.display.setCurrent(Utils.mainScreen);
            Utils.mainScreen.setScreen(this);
            final String filterMessageText = filterMessageText(inputBox.getString());
            final String substring = (filterMessageText.length() > 100) ? filterMessageText.substring(0, 100) : filterMessageText;
            if (substring.equals("")) {
                return;
            }
            try {
                connection.send(substring, sendTime - lastSendTime);
            }
            catch (IOException exception) {
                return;
            }
            catch (Exception ex) {
                showAlert(ex.toString(), -10);
                return;
            }
            addMessage(null, new StringBuffer().append(ChatMidlet.loginScreen.getUserName()).append(":").append(substring).toString(), nickColor, colorSetting);
            inputBox.setString("");
            refreshSoftKeys();
        }
        if (command == cancelCommand) {
            Utils.display.setCurrent(Utils.mainScreen);
            Utils.mainScreen.setScreen(this);
        }
    }

    /**
     * While a banner is showing it moves 2 px left per tick. It stops once its right end is more
     * than 100 px past the left edge. On a 240 px screen with 60 px of text, it moves for 201
     * ticks before the state returns to -1.
     */
    public final void tick() {
        super.tick();
        if (bannerState != -1) {
            if (bannerX + bannerTextWidth < -100) {
                bannerState = -1;
            }
            else {
                bannerX -= 2;
            }
        }
        else if (this.bannerTexts.size() > 0) {
            bannerText = bannerTexts.elementAt(0).toString();
            bannerBorderColor = Integer.parseInt(bannerBorders.elementAt(0).toString(), 16);
            bannerColor = Integer.parseInt(bannerFills.elementAt(0).toString(), 16);
            bannerX = getWidth();
            bannerTextWidth = smallFont.stringWidth(bannerText);
            bannerTexts.removeElementAt(0);
            bannerBorders.removeElementAt(0);
            bannerFills.removeElementAt(0);
            if (OptionsStore.showBanners || bannerSounds.elementAt(0).toString().equals("1")) {
                bannerState = 0;
            }
            bannerSounds.removeElementAt(0);
        }
    }

    /**
     * FIRE sends the typed text when the input has focus and no menu is open. UP and DOWN scroll
     * the message list one step unless it is already at that end. Only UP records activity time.
     */
    public final void onSoftKey(final int n) {
        switch (mapGameAction(n)) {
            case Canvas.FIRE: {
                if (!isMenuOpen() && ((Panel)mainPanel).focused == inputField) {
                    sendTypedMessage();
                    return;
                }
                break;
            }
            case Canvas.UP: {
                if (!isMenuOpen()) {
                    lastActivityTime = System.currentTimeMillis();
                    if (messageList.children.size() > 0 && !messageList.isFirstFlagged()) {
                        messageList.scrollUp();
                    }
                    return;
                }
                break;
            }
            case Canvas.DOWN: {
                if (!isMenuOpen()) {
                    if (messageList.children.size() > 0 && !messageList.isLastFlagged()) {
                        messageList.scrollDown();
                    }
                    return;
                }
                break;
            }
        }
        // The left soft key (-6) opens the user menu for the focused message's user: the menu
        // takes its focus colour from the message's alignment index and relabels header item 124
        // with the name.
        if (n == -6 && hasSelectedUser) {
            if (((Panel)messageList).focused != null && ((Panel)messageList).focused instanceof Decoder) {
                final Decoder formatter = (Decoder)((Panel)messageList).focused;
                selectedUser = formatter.userId;
                chatMenu.defaultFocus = Painter.colorPalette[formatter.alignment];
                chatMenu.renameItem(124, selectedUser);
                if (!selectedUser.equals("")) {
                    showUserMenu();
                }
            }
            return;
        }
        super.onSoftKey(n);
    }

    /**
     * Keeps the profile edit screen's colour choice in sync with the colour used for echoed own
     * lines.
     */
    public final void setNickColor(final int nickColor) {
        this.nickColor = nickColor;
        ChatMidlet.profileEditScreen.selectColor(nickColor);
    }

    public final void onError(final int n, final String s) {
        Utils.mainScreen.setScreen(this);
        // Id 50 matches onKey's leave-chat case.
        showAlert(s, 50);
    }

    public final void onWarning(final int n, final String s) {
        // Warnings with codes of 500 or less are ignored. Higher codes bring this screen forward
        // and show the code and text.
        if (n > 500) {
            Utils.mainScreen.setScreen(this);
            showAlert(new StringBuffer().append(Messages.get(43)).append(n).append("\n").append(s).toString(), -10);
        }
    }

    public final void onResume() {
        // Shows the user menu's popup on this screen again and reopens the prompt.
        userMenu.show(this);
        showPrompt();
    }

    public final void showStartError() {
        // Id 10 matches onKey's leave case, and the view is marked not connected.
        showAlert(Messages.get(29), 10);
        state = 0;
    }

    public final void onShown() {
        // Returns to the main view without replaying the queue. Queued notices wait for onBack,
        // hideDialog or onVisibilityChanged.
        state = 1;
        if (suspended) {
            suspended = false;
        }
    }

    public final void onVisibilityChanged(final boolean b) {
        // Becoming visible restores the main view and replays one queued notice. Becoming hidden
        // changes nothing.
        if (b) {
            state = 1;
            processNextPending();
        }
    }

    public final void paintContent(final Graphics graphics) {
        super.paintContent(graphics);
        // The banner box is drawn while any part of it is on screen. Its left edge is clamped to
        // -1 and its right edge (text end plus 6) to the screen width plus 1. The text itself is
        // drawn at its true position 3 px inside, so it slides out of the clamped box. With a
        // width of 240, bannerX -20 and 60 px of text, the box spans -1 to 46.
        if ((bannerState != -1 && bannerX + bannerTextWidth + 6 >= 0)) {
            int bannerX = this.bannerX;
            if (bannerX < 0)
            {
                bannerX =-1;
            }
            int nn = this.bannerX + bannerTextWidth + 6;
            if (nn > getWidth()) {
                nn = getWidth() + 1;
            }
            
            graphics.setColor(bannerColor);
            graphics.fillRect(bannerX, 0, nn - bannerX, bannerHeight);
                    
            graphics.setColor(bannerBorderColor);
            graphics.drawRect(bannerX, 0, nn - bannerX, bannerHeight);
                    
            graphics.setFont(smallFont);

            // bannerHeight is the font height plus 4, so the vertical offset is 2 px. Anchor 20 is
            // Graphics.TOP|Graphics.LEFT.
            graphics.drawString(bannerText, 3 + this.bannerX, (bannerHeight - fontHeight) / 2, 20);
        }
    }

    /**
     * The clock text is rebuilt every 10th paint from the calendar's hour of day and minute,
     * zero-padded to "HH:MM"; other paints reuse the cached text.
     */
    public final void paintContent2(final Graphics graphics) {
        if (OptionsStore.showClock) {
            try {
                final Font font = BaseScreen.defaultStyle.font;
                if (clockTick % 10 == 0) {
                    clockBuffer.setLength(0);
                    clock = Calendar.getInstance();
                    clockHour = clock.get(Calendar.HOUR_OF_DAY);
                    clockMinute = clock.get(Calendar.MINUTE);
                    if (clockHour < 10) {
                        clockBuffer.append("0");
                    }
                    clockBuffer.append(new StringBuffer().append(clockHour).append(":").toString());
                    if (clockMinute < 10) {
                        clockBuffer.append("0");
                    }
                    clockBuffer.append(Integer.toString(clockMinute));
                    clockText = clockBuffer.toString();
                }
                clockTick = (clockTick + 1) % 10;
                final int stringWidth = font.stringWidth(clockText);
                // Right edge of the clock box, inset by the panel gap and 4 px. The box is the
                // text width plus 6 and ends there, and the text starts 3 px inside it.
                final int n = mainPanel.width - CanvasController.gap - 4;
                graphics.setColor(16777215);
                graphics.fillRoundRect(n - (stringWidth + 6), 0, stringWidth + 6, font.getHeight() + 4, 4, 4);
                graphics.setColor(0);
                graphics.drawRoundRect(n - (stringWidth + 6), 0, stringWidth + 6, font.getHeight() + 4, 4, 4);
                graphics.setFont(font);
                Painter.drawShadowed(graphics, clockText, n - (stringWidth + 3), 2, 20);
            }
            catch (Exception ex) {}
        }
        // The new-message banner spans from x 0 to the clock's right edge and is painted after the
        // clock, so it covers the clock when both are on.
        if (showNewMessageBanner) {
            graphics.setColor(16777215);
            final Font font = BaseScreen.defaultStyle.font;
            graphics.fillRoundRect(0, 0, mainPanel.width - CanvasController.gap - 4, font.getHeight() + 4, 4, 4);
            graphics.setColor(0);
            graphics.drawRoundRect(0, 0, mainPanel.width - CanvasController.gap - 4, font.getHeight() + 4, 4, 4);
            graphics.setFont(font);
            Painter.drawShadowed(graphics, Messages.get(115), 2, 2, 20);
        }
    }

    /**
     * Polls runAction every 100 ms on the thread started by the constructor. Each case clears
     * runAction before working, and any exception that escapes a case also clears it, so a failing
     * job is not retried.
     */
    public final void run() {
        while (true) {
            try {
                switch (runAction) {
                    case 0: {
                        runAction = -1;
                        // The profile is reloaded over the network only when the logged-in user
                        // changed. Otherwise the form is scrolled back to its top.
                        if (ChatMidlet.profileEditScreen.isUserChanged()) {
                            Utils.mainScreen.setScreen(ChatMidlet.progressScreen);
                            ChatMidlet.progressScreen.setText(Messages.get(39));
                            try {
                                ChatMidlet.profileEditScreen.loadProfile();
                            }
                            catch (IOException ex) {
                                Utils.mainScreen.setScreen(ChatMidlet.chatScreen);
                                ChatMidlet.chatScreen.showAlert(ex.toString(), -10);
                                break;
                            }
                        }
                        else {
                            ChatMidlet.profileEditScreen.mainPanel.selectTopmost();
                        }
                        ChatMidlet.profileEditScreen.mainPanel.refresh();
                        Utils.mainScreen.setScreen(ChatMidlet.profileEditScreen);
                        break;
                    }
                    case 1: {
                        runAction = -1;
                        ChatMidlet.progressScreen.setText(Messages.get(53));
                        Utils.mainScreen.setScreen(ChatMidlet.progressScreen);
                        try {
                            ChatMidlet.profileViewScreen.showProfile(pendingTarget);
                        }
                        catch (IOException ex2) {
                            Utils.mainScreen.setScreen(ChatMidlet.chatScreen);
                            ChatMidlet.chatScreen.showAlert(ex2.toString(), -10);
                            break;
                        }
                        catch (Exception ex3) {
                            Utils.mainScreen.setScreen(ChatMidlet.chatScreen);
                            ChatMidlet.chatScreen.showAlert(ex3.toString(), -10);
                            break;
                        }
                        ChatMidlet.profileViewScreen.textColor = Utils.colorValue(pendingType);
                        Utils.mainScreen.setScreen(ChatMidlet.profileViewScreen);
                        ChatMidlet.profileViewScreen.mainPanel.refresh();
                        break;
                    }
                    case 2: {
                        runAction = -1;
                        ChatMidlet.progressScreen.setText(Messages.get(39));
                        Utils.mainScreen.setScreen(ChatMidlet.progressScreen);
                        try {
                            // The download request is "\"user\" \"param\"". If download or image
                            // decoding fails, an alert is shown and pendingImageUser and
                            // pendingImageParam keep their values.
                            final byte[] data = connection.download(false, new StringBuffer().append("\"").append(pendingImageUser).append("\" \"").append(pendingImageParam).append("\"").toString(), false);
                            final Image image = Image.createImage(data, 0, data.length);
                            ChatMidlet.inboxScreen.addImageMessage(pendingImageUser, pendingImageParam, image);
                            ChatMidlet.imageScreen.returnScreen = ChatMidlet.chatScreen;
                            ChatMidlet.imageScreen.setImage(image);
                            pendingImageUser = "";
                            pendingImageParam = "";
                            Utils.mainScreen.setScreen(ChatMidlet.imageScreen);
                        }
                        catch (Exception ex4) {
                            Utils.mainScreen.setScreen(this);
                            showAlert(Messages.get(21), -10);
                        }
                        break;
                    }
                    case 3: {
                        runAction = -1;
                        state = 3;
                        messageList.clear();
                        ChatMidlet.progressScreen.setText(Messages.get(3));
                        // Clears the chat view and opens the room list. State 3 keeps notices
                        // queued until this view returns.
                        ChatMidlet.roomListScreen.show(1);
                        break;
                    }
                    case 4: {
                        runAction = -1;
                        ChatMidlet.progressScreen.setText(Messages.get(39));
                        Utils.mainScreen.setScreen(ChatMidlet.progressScreen);
                        try {
                            final byte[] audio = connection.download(false, new StringBuffer().append("\"").append(pendingImageUser).append("\" \"").append(pendingImageParam).append("\"").toString(), true);
                            // The audio is stored in the inbox, then the inbox is shown and the
                            // clip played with the connection's media type.
                            ChatMidlet.inboxScreen.addSoundMessage(pendingImageUser, pendingImageParam, audio, ChatMidlet.chatScreen.connection.getMediaType());
                            Utils.mainScreen.setScreen(ChatMidlet.inboxScreen);
                            ChatMidlet.inboxScreen.playMedia(audio, ChatMidlet.chatScreen.connection.getMediaType());
                            pendingImageUser = "";
                            pendingImageParam = "";
                        }
                        catch (Exception ex5) {
                            Utils.mainScreen.setScreen(this);
                            showAlert(Messages.get(21), -10);
                            // On failure the pending user is sent back to the server, as in MediaChatScreen, while
                            // pendingImageUser stays set.
                            MediaChatScreen.sendMessage(pendingImageUser);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            catch (Exception ex6) {
                runAction = -1;
            }
            try {
                Thread.sleep(100L);
            }
            catch (Exception ex7) {}
        }
    }

    /**
     * Fills a choice control with every user except the connection's own name, each coloured
     * through Utils.colorValue of its flag. When b is true and "blog" is in the roster, it goes
     * first. Example: roster [me, blog, ann], own name "me", b true gives an array of length 2
     * holding [blog, ann].
     */
    public final void fillUserChoices(final ChoiceInput choiceInput, final boolean b) {
        synchronized (userLock) {
            final int index = userNames.indexOf(connection.getUserName());
            final int size = userNames.size();
            final String[] array;
            int n = 0;
            final int[] array2 = new int[(array = new String[(index >= 0) ? (size - 1) : size]).length];
            int index2 = -1;
            if (b) {
                index2 = userNames.indexOf("blog");
            }
            if (index2 >= 0) {
                array[0] = userNames.elementAt(index2).toString();
                array2[0] = Utils.colorValue((int)userFlags.elementAt(index2));
                n = 1;
            }
            for (int i = 0; i < size; ++i) {
                if (i != index2 && i != index) {
                    array[n] = userNames.elementAt(i).toString();
                    array2[n] = Utils.colorValue((int)userFlags.elementAt(i));
                    ++n;
                }
            }
            choiceInput.setItems(array);
            choiceInput.setColors(array2);
        }
    }

    static {
        // Starting with null makes the first filterMessageText call build the whitelist.
        ChatScreen.allowedChars = null;
    }
}
