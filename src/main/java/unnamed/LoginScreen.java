/*
 * Builds the login form and drives sign-in on background threads. run() dispatches on state3, so
 * callers set state3 and then start a new Thread on this object: 0 connects and logs in, 10 shows
 * the SMS form, 11 sends it, and any other value finishes session setup. The connection lives in
 * ChatMidlet.chatScreen and is shared with the chat, room list, register and payment screens,
 * which this code switches between through UiUtil.screen. The static aborted flag is checked
 * between blocking steps so a cancelled attempt stops without changing screens, and restartSession
 * clears it before a new attempt. Server status 522 during login hands six strings to the payment
 * screen.
 */
package unnamed;

import chat.ChatMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final
class LoginScreen extends BaseScreen
        implements ErrorListener, Runnable, CommandListener {
    /**
     * Set by cancelSession and cleared by restartSession; volatile because the UI thread writes it
     * while a worker thread started on this object reads it between network steps.
     */
    public static volatile boolean aborted = false;
    private TextField smsNumber = null;
    private TextField smsText = null;
    /**
     * Selects what run() does. connectToServer sets 2 after a successful login so runSession skips
     * logging in again, and sets 1 when login returns false.
     */
    public int state3 = 0;
    private TextInput userField;
    private TextInput passwordField;
    private Button connectButton;
    private Button settingsButton;
    private SymbolPopup symbolPopup;
    private CheckBox2 saveLoginCheckBox;
    /**
     * Only the thread started by restartSession is kept here; the other worker threads are started
     * without keeping a reference.
     */
    public Thread openThread;
    private Command cmdCancel = null;
    private Command cmdOk = null;

    public
    LoginScreen(MIDlet midlet) {
        // Widgets are placed top to bottom, with y advancing by one line spacing per row. The four
        // buttons carry ids 30, 60, 50 and 20, the same values onKey handles for connect,
        // settings, payment form and exit.
        super(midlet);
        mode = 1;
        int y = 2;
        super.mainPanel.add(
                new WrappedText(0, y, getCanvasWidth() - CanvasController.gap, UiUtil.lineSpacing,
                        Messages.get(127)));
        y += UiUtil.lineSpacing;
        userField =
                new TextInput(5, y, getCanvasWidth() - CanvasController.gap - 10, UiUtil.lineSpacing,
                        "");
        showPanel(userField);
        y += UiUtil.lineSpacing;
        super.mainPanel.add(
                new WrappedText(0, y, getCanvasWidth() - CanvasController.gap, UiUtil.lineSpacing,
                        Messages.get(139)));
        y += UiUtil.lineSpacing;
        passwordField =
                new TextInput(5, y, getCanvasWidth() - CanvasController.gap - 10, UiUtil.lineSpacing, "");
        passwordField.setInputMode(4);
        showPanel(passwordField);
        y += UiUtil.lineSpacing;
        y += 2;
        saveLoginCheckBox = new CheckBox2(5, y, UiUtil.lineSpacing, UiUtil.lineSpacing);
        WrappedText savePasswordLabel =
                new WrappedText(5 + UiUtil.lineSpacing + 2, y, getCanvasWidth() - (5 + UiUtil.lineSpacing),
                        UiUtil.lineSpacing, Messages.get(81));
        showPanel(savePasswordLabel);
        // The label is laid out before y advances, so its real wrapped height is known below.
        savePasswordLabel.applyLayout();
        // Saving the login is on by default; isRememberChecked and setRememberChecked read and
        // write this flag.
        saveLoginCheckBox.checked = true;
        showPanel(saveLoginCheckBox);
        // A label that wraps onto several lines pushes the buttons down by its height plus 5. For
        // example, with lineSpacing 16 and a label 32 high, y grows by 37; a one-line label grows
        // it by 16.
        y += savePasswordLabel.height > UiUtil.lineSpacing ?
                savePasswordLabel.height + 5 : UiUtil.lineSpacing;
        y += UiUtil.lineSpacing / 2;
        connectButton = new Button(10, y, getCanvasWidth() - CanvasController.gap - 20,
                UiUtil.lineSpacing, Messages.get(28), 30);
        showPanel(connectButton);
        y += UiUtil.lineSpacing;
        settingsButton = new Button(10, y, getCanvasWidth() - CanvasController.gap - 20,
                UiUtil.lineSpacing, Messages.get(38), 60);
        showPanel(settingsButton);
        y += UiUtil.lineSpacing;
        showPanel(
                new Button(10, y, getCanvasWidth() - CanvasController.gap - 20, UiUtil.lineSpacing,
                        Messages.get(150), 50));
        y += UiUtil.lineSpacing;
        showPanel(new Button(10, y, getCanvasWidth() - CanvasController.gap - 20,
                UiUtil.lineSpacing, Messages.get(58), 20));
        showHeader();
        super.headerText = Messages.get(141);
        symbolPopup = new SymbolPopup();
        symbolPopup.show(this);
        updateLayers();
        super.mainPanel.refresh();
    }

    /**
     * state3 is read once here, so it must be set before start() is called.
     */
    public final void run() {
        switch (this.state3) {
            case 0:
                connectToServer();
                break;
            case 10:
                buildPaymentForm();
                break;
            case 11:
                submitPayment();
                break;
            default:
                runSession();
                break;
        }
    }

    /**
     * Shows the progress screen and replaces any previous connection with a new FtpClient. The
     * client is built from the Chat-Host and Chat-Port application properties and the entered
     * credentials, then it connects and logs in. A true login continues straight into runSession
     * with state3 set to 2, and a false login shows the room list.
     */
    private void connectToServer() {
        ChatMidlet.progressScreen.layoutInput();
        ChatMidlet.progressScreen.setText(Messages.get(111));
        UiUtil.screen.setScreen(ChatMidlet.progressScreen);
        ChatMidlet.chatScreen.clearChatView();
        ChatMidlet.chatScreen.buildChatMenu();
        if (aborted) {
            return;
        }
        try {
            if (ChatMidlet.chatScreen.connection != null) {
                // The old connection is told to suppress errors before it is dropped, so its late
                // failures do not raise alerts over the new attempt.
                ChatMidlet.chatScreen.connection.suppressErrors = true;
                ChatMidlet.chatScreen.connection = null;
            }
            ChatMidlet.chatScreen.connection =
                    new FtpClient(appProperty("Chat-Host", "s0.messaging.example"),
                            Integer.parseInt(appProperty("Chat-Port", "4000")), (userField.text).trim(),
                            passwordField.text);
            if (aborted) {
                return;
            }
            // The login screen receives connection errors until runSession hands them to the chat
            // screen.
            ChatMidlet.chatScreen.connection.setErrorListener(ChatMidlet.loginScreen);
            if (aborted) {
                return;
            }
        } catch (Throwable e) {
            if (aborted) {
                return;
            }
            UiUtil.screen.setScreen(ChatMidlet.loginScreen);
            return;
        }
        try {
            ChatMidlet.chatScreen.connection.connect();
            if (aborted) {
                return;
            }
        } catch (Exception e) {
            String message = e.getMessage();
            // Only a non-empty message triggers the alert and the switch back to the login screen.
            if (!aborted && message != null && !message.equals("")) {
                showAlert(message, -10);
                UiUtil.screen.setScreen(ChatMidlet.loginScreen);
            }
            return;
        }
        try {
            ChatMidlet.chatScreen.connection.setHandler(ChatMidlet.chatScreen);
            if (aborted) {
                return;
            }
            if (!ChatMidlet.chatScreen.connection.login()) {
                state3 = 1;
                goToMainMenu();
                // On first run the counter starts at 1. After that it grows by one per login up to
                // 3, for example 1, 2, 3, 3. The same bookkeeping is repeated below for a true
                // login.
                if (OptionsStore.firstRun) {
                    OptionsStore.firstRun = false;
                    OptionsStore.loginCount = 1;
                    OptionsStore.save();
                    return;
                }
                if (OptionsStore.loginCount < 3) {
                    OptionsStore.loginCount++;
                    OptionsStore.save();
                }
                return;
            }
            if (OptionsStore.firstRun) {
                OptionsStore.firstRun = false;
                OptionsStore.loginCount = 1;
                OptionsStore.save();
            } else if (OptionsStore.loginCount < 3) {
                OptionsStore.loginCount++;
                OptionsStore.save();
            }
            state3 = 2;
            runSession();
        } catch (ChatException e) {
            // Statuses above 501 end the connection, and only 522 then opens the payment screen.
            // It is filled from six strings in getContacts order: recipient, SMS text, displayed
            // message, success text, error text, and the reply stored after a successful send.
            if (ChatMidlet.chatScreen.connection.getStatus() > 501) {
                try {
                    ChatMidlet.chatScreen.connection.disconnect();
                } catch (Exception _ex) {
                }
                if (ChatMidlet.chatScreen.connection.getStatus() == 522) {
                    String[] contacts = ChatMidlet.chatScreen.connection.getContacts();
                    SmsPaymentScreen.setRecipientAndText(contacts[0], contacts[1]);
                    ChatMidlet.paymentScreen.setMessageText(contacts[2]);
                    ChatMidlet.paymentScreen.successMessage = contacts[3];
                    ChatMidlet.paymentScreen.errorMessage = contacts[4];
                    ChatMidlet.paymentScreen.pendingReply = contacts[5];
                    // Leaving the payment screen with its confirm key comes back to this screen.
                    ChatMidlet.paymentScreen.returnScreen = this;
                    UiUtil.screen.setScreen(ChatMidlet.paymentScreen);
                }
            }
        } catch (Exception e) {
            // Only an IOException shows its message; every other failure returns to the login form
            // silently.
            if ((e instanceof IOException) && !aborted) {
                showAlert(e.getMessage(), -10);
            }
            UiUtil.screen.setScreen(ChatMidlet.loginScreen);
        }
    }

    /**
     * On first run the user name field gets focus and a message alert is shown; later runs focus
     * the connect button.
     */
    public final void setInitialFocus() {
        if (OptionsStore.firstRun) {
            super.mainPanel.focusItem(userField);
            showAlert(Messages.get(6), -10);
        } else {
            super.mainPanel.focusItem(connectButton);
        }
    }

    /**
     * Marks the attempt aborted so the worker thread stops at its next check, then detaches and
     * closes the connection and returns to this screen. Any exception, including one from a null
     * connection, is ignored.
     */
    public final void cancelSession() {
        aborted = true;
        try {
            ChatMidlet.chatScreen.connection.setErrorListener(null);
            ChatMidlet.chatScreen.connection.closeQuietly();
            System.gc();
        } catch (Exception _ex) {
        }
        UiUtil.screen.setScreen(this);
    }

    /**
     * Handles the native SMS form from buildPaymentForm. Ok with an empty number shows an error
     * Alert and keeps the form; otherwise state3 11 makes a new thread run submitPayment. Cancel
     * goes back to the canvas and this screen.
     */
    public final void commandAction(Command command, Displayable disp) {
        if (command == cmdOk) {
            if (smsNumber.getString().equals("")) {
                Alert alert = new Alert(Messages.get(152), Messages.get(155),
                        null, AlertType.ERROR);
                UiUtil.display.setCurrent(alert);
                return;
            }
            state3 = 11;
            Thread t = new Thread(this);
            t.start();
        }
        if (command == cmdCancel) {
            UiUtil.display.setCurrent(UiUtil.screen);
            UiUtil.screen.setScreen(this);
            return;
        }
    }

    /**
     * Logs in unless state3 is already 2, then pauses the connection while the progress screen
     * advances. It hands the handler and error callbacks to the chat screen, requests the user
     * list and resumes. A ChatException disconnects and shows its message on the login screen.
     */
    private void runSession() {
        try {
            if (state3 != 2 && !ChatMidlet.chatScreen.connection.login()) {
                state3 = 1;
                goToMainMenu();
                return;
            }
            ChatMidlet.chatScreen.connection.pause();
            if (aborted) {
                return;
            }
            ChatMidlet.progressScreen.scrollForward();
            if (aborted) {
                return;
            }
            ChatMidlet.chatScreen.connection.setHandler(ChatMidlet.chatScreen);
            ChatMidlet.chatScreen.connection.setErrorListener(ChatMidlet.chatScreen);
            if (aborted) {
                return;
            }
            ChatMidlet.chatScreen.connection.listUsers();
            if (aborted) {
                return;
            }
            ChatMidlet.chatScreen.connection.resume();
        } catch (ChatException e) {
            try {
                ChatMidlet.chatScreen.connection.disconnect();
            } catch (Exception _ex) {
            }
            ChatMidlet.loginScreen.showAlert(e.getMessage(), -10);
            UiUtil.screen.setScreen(ChatMidlet.loginScreen);
            return;
        } catch (Exception e) {
            if (e instanceof IOException) {
                showAlert(e.getMessage(), -10);
            }
            UiUtil.screen.setScreen(ChatMidlet.loginScreen);
            return;
        }
        // A stored link title is passed to setNickname as title:url; an empty title skips this
        // step.
        if (!OptionsStore.linkTitle.equals("")) {
            ChatMidlet.chatScreen.setNickname(OptionsStore.linkTitle + ":" + OptionsStore.linkUrl);
        }
        UiUtil.screen.setScreen(ChatMidlet.chatScreen);
    }

    /**
     * Only codes above 500 react. 501 asks for confirmation: confirmDialog retries the login and
     * cancelDialog restarts from connect. Other codes show the message text after "- ".
     */
    public final void onWarning(int errorCode, String errorMessage) {
        if (errorCode > 500) {
            if (errorCode == 501) {
                showConfirm(Messages.get(103), 10);
                UiUtil.screen.setScreen(this);
            } else {
                UiUtil.screen.setScreen(this);
                showAlert(UiUtil.substringAfter(errorMessage, "- "), -10);
            }
        }
    }

    /**
     * state3 1 makes run() call runSession, which tries login() again on the existing connection.
     */
    public final void confirmDialog() {
        state3 = 1;
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Only error type 100 is handled: it clears the room list path, returns here, and shows the
     * message unless the attempt was aborted.
     */
    public final void onError(int errorType, String message) {
        if (errorType == 100) {
            ChatMidlet.roomListScreen.currentPath = null;
            UiUtil.screen.setScreen(this);
            if (!aborted) {
                showAlert(message, 50);
            }
        }
    }

    public final void cancelDialog() {
        restartSession();
    }

    /**
     * Saves options, hides the dialogs on both screens and starts a fresh connect attempt. aborted
     * is cleared before the thread starts so the new attempt's checks pass.
     */
    private void restartSession() {
        OptionsStore.save();
        hideDialog();
        ChatMidlet.chatScreen.hideDialog();
        state3 = 0;
        aborted = false;
        openThread = new Thread(this);
        openThread.start();
    }

    public final void refreshScreen() {
    }

    public final String getUserName() {
        return userField.text.trim();
    }

    /**
     * Reads an application property from the descriptor or manifest, falling back when it is
     * absent.
     */
    private static String appProperty(String name, String fallback) {
        String value = ChatMidlet.midlet.getAppProperty(name);
        return value != null ? value : fallback;
    }

    private static void goToMainMenu() {
        ChatMidlet.roomListScreen.show(0);
    }

    public final String getPassword() {
        return passwordField.text;
    }

    public final boolean isRememberChecked() {
        return saveLoginCheckBox.checked;
    }

    public final void setRememberChecked(boolean flag) {
        saveLoginCheckBox.checked = flag;
    }

    public final void setUserName(String s) {
        userField.setText(s);
    }

    public final void setPassword(String s) {
        passwordField.setText(s);
    }

    /**
     * Shows a native MIDP Form with two fields. One is a PHONENUMBER field of up to 16 characters;
     * the other is a free text field of up to 160 characters, prefilled with a message. Its OK and
     * BACK commands are routed to commandAction.
     */
    private void buildPaymentForm() {
        Form form = new Form(Messages.get(150) + "...");
        cmdOk = new Command(Messages.get(85), 4, 0);
        cmdCancel = new Command(Messages.get(118), 2, 0);
        smsNumber = new TextField(Messages.get(153), "", 16, 3);
        smsText = new TextField(Messages.get(154), Messages.get(156), 160, 0);
        form.append(smsNumber);
        form.append("\n");
        form.append(new Spacer(20, 20));
        form.append("\n");
        form.addCommand(cmdOk);
        form.addCommand(cmdCancel);
        form.append(smsText);
        form.setCommandListener(this);
        UiUtil.display.setCurrent(form);
    }

    /**
     * Copies the form values into SmsPaymentScreen's static fields and runs its send synchronously
     * on this worker thread. It then returns here whatever the result.
     */
    private void submitPayment() {
        UiUtil.display.setCurrent(UiUtil.screen);
        UiUtil.screen.setScreen(ChatMidlet.progressScreen);
        ChatMidlet.progressScreen.setText(Messages.get(151));
        SmsPaymentScreen.smsNumber = smsNumber.getString();
        SmsPaymentScreen.smsText = smsText.getString();
        ChatMidlet.paymentScreen.run();
        UiUtil.screen.setScreen(this);
        requestRepaint();
    }

    /**
     * Left soft key ids: 10 opens registration with the trimmed user name and the password text,
     * 20 exits, 30 connects, 60 opens settings, and 50 builds the payment form on a new thread.
     * The right key with id 10 only disconnects, ignoring errors.
     */
    public final void onKey(int softKeyId, boolean isLeftSoftKey) {
        if (isLeftSoftKey) {
            if (softKeyId == 10) {
                ChatMidlet.registerScreen.setName(userField.text.trim());
                ChatMidlet.registerScreen.setHost(passwordField.text);
                ChatMidlet.chatScreen.connection.setErrorListener(ChatMidlet.registerScreen);
                UiUtil.screen.setScreen(ChatMidlet.registerScreen);
            }
            if (softKeyId == 20) {
                ((ChatMidlet) ChatMidlet.midlet).exitApp();
            }
            if (softKeyId == 30) {
                restartSession();
                return;
            }
            if (softKeyId == 60) {
                UiUtil.screen.setScreen(ChatMidlet.settingsScreen);
                return;
            }
            if (softKeyId == 50) {
                state3 = 10;
                Thread t = new Thread(this);
                t.start();
                return;
            }
        } else if (softKeyId == 10) {
            try {
                ChatMidlet.chatScreen.connection.disconnect();
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * The symbol popup and prompt are shown again each time the screen starts.
     */
    public final void onStart() {
        symbolPopup.show(this);
        showPrompt();
    }
}
