package unnamed;

import chat.ChatMidlet;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final
class SmsPaymentScreen extends BaseScreen implements Runnable {
    /**
     * Read by run() at send time, so the last value written before run() wins.
     */
    public static String smsText;
    public static String smsNumber;
    public static MessageConnection smsConnection;
    /**
     * Where confirmDialog goes; null falls back to the login screen.
     */
    public BaseScreen returnScreen = null;
    public String successMessage;
    public String errorMessage;
    private Thread sendThread;
    /**
     * When non-null after a successful send, this is stored in OptionsStore.extraA and saved. When
     * null, the number and text are passed to the connection's setTransferMode instead.
     */
    public String pendingReply;

    public
    SmsPaymentScreen(MIDlet midlet) {
        super(midlet);
        showFooter();
        showHeader();
        headerText = "Payment screen.";
        footerRight = "Cancel";
        footerLeft = "Ok";
        updateLayers();
    }

    public final void setMessageText(String message) {
        mainPanel.clear();
        mainPanel.addText(message);
        mainPanel.resetOffset();
    }

    public static void setRecipientAndText(String to, String text) {
        smsText = text;
        smsNumber = to;
    }

    /**
     * Opens this screen for an SMS link or profile button. The target is "number\text"; Ok sends
     * it and the screen then returns to the given screen.
     */
    public final void send(String target, BaseScreen screen) {
        // For example, "1234\hello" gives recipient 1234 and text hello; with no backslash the
        // whole target is the number and the text is empty.
        int split = target.indexOf('\\');
        setRecipientAndText(split < 0 ? target : target.substring(0, split),
                split < 0 ? "" : target.substring(split + 1));
        setMessageText(smsText);
        pendingReply = successMessage = errorMessage = null; // no payment texts from an earlier 522
        returnScreen = screen;
        UiUtil.screen.setScreen(this);
    }

    public final void run() {
        // A send failure always alerts the error text. After a successful send, the alert and
        // follow-up run only if this screen is still shown.
        if (openConnection(smsNumber)) {
            showToast("Sending message...");
            if (!sendText(smsText)) {
                closeConnection();
                showAlert(errorMessage, 20);
                return;
            }
            showToast("Message is sent.");
            closeConnection();
            showToast("Finished.");
            if (UiUtil.screen.currentScreen == this) {
                showAlert(successMessage, 10);
                if (pendingReply != null) {
                    OptionsStore.extraA = pendingReply;
                    OptionsStore.save();
                } else {
                    try {
                        ChatMidlet.chatScreen.connection.setTransferMode("\"" + smsNumber + "\" \""
                                + smsText + "\"", true);
                    } catch (Exception _ex) {
                    }
                }
            }
        } else if (UiUtil.screen.currentScreen == this) {
            showAlert(errorMessage, 20);
        }
    }

    /**
     * Key id 10 leaves through confirmDialog without sending anything.
     */
    public final void onKey(int softKeyId, boolean isLeftSoftKey) {
        if (softKeyId == 10) {
            confirmDialog();
        }
    }

    /**
     * Stores the opened connection in the static field for sendText and closeConnection; any
     * exception becomes false.
     */
    private static boolean openConnection(String number) {
        try {
            smsConnection = (MessageConnection) Connector.open("sms://"
                    + number);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private static boolean sendText(String text) {
        try {
            TextMessage textMessage = (TextMessage) smsConnection.
                    newMessage("text");
            textMessage.setPayloadText(text);
            smsConnection.send(textMessage);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private static void closeConnection() {
        if (smsConnection != null) {
            try {
                smsConnection.close();
            } catch (Exception _ex) {
            }
        }
    }

    private void confirmDialog() {
        if (returnScreen != null) {
            UiUtil.screen.setScreen(returnScreen);
        } else {
            UiUtil.screen.setScreen(ChatMidlet.loginScreen);
        }
    }

    private void cancelDialog() {
        sendThread = null;
        sendThread = new Thread(this);
        sendThread.start();
    }

    /**
     * -7 repeats the error text, and -6 starts sending on a new thread via cancelDialog. Other
     * keys scroll when they map to game action 1 (up) or 6 (down).
     */
    public final void onSoftKey(int selectedKey) {
        switch (selectedKey) {
            case -7:
                showAlert(errorMessage, 10);
                return;
            case -6:
                cancelDialog();
                return;
            default:
                switch (mapGameAction(selectedKey)) {
                    case 1:
                        mainPanel.scrollUp();
                        return;
                    case 6:
                        mainPanel.scrollDown();
                        return;
                }
                return;
        }
    }
}
