package unnamed;

import chat.ChatMidlet;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final
class SmsPaymentScreen extends BaseScreen implements Runnable {
    public static String smsText;
    public static String smsNumber;
    public static MessageConnection smsConnection;
    public BaseScreen returnScreen = null;
    public String successMessage;
    public String errorMessage;
    private Thread sendThread;
    public String pendingReply;

    public
    SmsPaymentScreen(MIDlet midlet) {
        super(midlet);
        showFooter();
        showHeader();
        headerText = "Payment screen.";
        rightSoftText = "Cancel";
        leftSoftText = "Ok";
        layoutHeader();
    }

    public final void setMessageText(String message) {
        mainPanel.clear();
        mainPanel.setText(message);
        mainPanel.resetScroll();
    }

    public static void setRecipientAndText(String to, String text) {
        smsText = text;
        smsNumber = to;
    }

    public final void run() {
        if (openConnection(smsNumber)) {
            showAlert("Sending message...");
            if (!sendText(smsText)) {
                closeConnection();
                showWarning(errorMessage, 20);
                return;
            }
            showAlert("Message is sent.");
            closeConnection();
            showAlert("Finished.");
            if (UiUtil.screen.currentScreen == this) {
                showWarning(successMessage, 10);
                if (pendingReply != null) {
                    ChatSettings.server = pendingReply;
                    ChatSettings.saveOptions();
                } else {
                    try {
                        ChatMidlet.chatClient.chatSession.send("\"" + smsNumber + "\" \""
                                + smsText + "\"");
                    } catch (Exception _ex) {
                    }
                }
            }
        } else if (UiUtil.screen.currentScreen == this) {
            showWarning(errorMessage, 20);
        }
    }

    public final void onSelect(int softKeyId, boolean isLeftSoftKey) {
        if (softKeyId == 10) {
            confirmDialog();
        }
    }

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
            UiUtil.screen.setScreen(ChatMidlet.chatScreen);
        }
    }

    private void cancelDialog() {
        sendThread = null;
        sendThread = new Thread(this);
        sendThread.start();
    }

    public final void onSoftKey(int selectedKey) {
        switch (selectedKey) {
            case -7:
                showWarning(errorMessage, 10);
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
