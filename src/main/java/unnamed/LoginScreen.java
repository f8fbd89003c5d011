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
    public static boolean aborted = false;
    private TextField smsNumber = null;
    private TextField smsText = null;
    public int state3 = 0;
    private EditField userField;
    private EditField passwordField;
    private Button connectButton;
    private Button cancelButton;
    private KeyboardHandler menuHandler;
    private ToggleFrame saveLoginCheckBox;
    public Thread openThread;
    private Command cmdCancel = null;
    private Command cmdOk = null;

    public
    LoginScreen(MIDlet midlet) {
        super(midlet);
        layoutMode = 1;
        int y = 2;
        super.mainPanel.addItem(
                new WrappedText(0, y, getCanvasHeight() - ScreenComponent.gap, UiUtil.lineSpacing,
                        UiStrings.getLabel(127)));
        y += UiUtil.lineSpacing;
        userField =
                new EditField(5, y, getCanvasHeight() - ScreenComponent.gap - 10, UiUtil.lineSpacing,
                        "");
        showScreen(userField);
        y += UiUtil.lineSpacing;
        super.mainPanel.addItem(
                new WrappedText(0, y, getCanvasHeight() - ScreenComponent.gap, UiUtil.lineSpacing,
                        UiStrings.getLabel(139)));
        y += UiUtil.lineSpacing;
        passwordField =
                new EditField(5, y, getCanvasHeight() - ScreenComponent.gap - 10, UiUtil.lineSpacing, "");
        passwordField.setMode(4);
        showScreen(passwordField);
        y += UiUtil.lineSpacing;
        y += 2;
        saveLoginCheckBox = new ToggleFrame(5, y, UiUtil.lineSpacing, UiUtil.lineSpacing);
        WrappedText savePasswordLabel =
                new WrappedText(5 + UiUtil.lineSpacing + 2, y, getCanvasHeight() - (5 + UiUtil.lineSpacing),
                        UiUtil.lineSpacing, UiStrings.getLabel(81));
        showScreen(savePasswordLabel);
        savePasswordLabel.updateLayout();
        saveLoginCheckBox.checked = true;
        showScreen(saveLoginCheckBox);
        y += savePasswordLabel.height > UiUtil.lineSpacing ?
                savePasswordLabel.height + 5 : UiUtil.lineSpacing;
        y += UiUtil.lineSpacing / 2;
        connectButton = new Button(10, y, getCanvasHeight() - ScreenComponent.gap - 20,
                UiUtil.lineSpacing, UiStrings.getLabel(28), 30);
        showScreen(connectButton);
        y += UiUtil.lineSpacing;
        cancelButton = new Button(10, y, getCanvasHeight() - ScreenComponent.gap - 20,
                UiUtil.lineSpacing, UiStrings.getLabel(38), 60);
        showScreen(cancelButton);
        y += UiUtil.lineSpacing;
        showScreen(
                new Button(10, y, getCanvasHeight() - ScreenComponent.gap - 20, UiUtil.lineSpacing,
                        UiStrings.getLabel(150), 50));
        y += UiUtil.lineSpacing;
        showScreen(new Button(10, y, getCanvasHeight() - ScreenComponent.gap - 20,
                UiUtil.lineSpacing, UiStrings.getLabel(58), 20));
        showHeader();
        super.headerText = UiStrings.getLabel(141);
        menuHandler = new KeyboardHandler();
        menuHandler.show(this);
        layoutHeader();
        super.mainPanel.refresh();
    }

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

    private void connectToServer() {
        ChatMidlet.settings.reset();
        ChatMidlet.settings.setMessage(UiStrings.getLabel(111));
        UiUtil.screen.setScreen(ChatMidlet.settings);
        ChatMidlet.chatClient.resetSession();
        if (aborted) {
            return;
        }
        try {
            if (ChatMidlet.chatClient.chatSession != null) {
                ChatMidlet.chatClient.chatSession.aborted = true;
                ChatMidlet.chatClient.chatSession = null;
            }
            ChatMidlet.chatClient.chatSession =
                    new ChatConnection("s0.messaging.example", "4000", (userField.text).trim(),
                            passwordField.text);
            if (aborted) {
                return;
            }
            ChatMidlet.chatClient.chatSession.setHandler(ChatMidlet.chatScreen);
            if (aborted) {
                return;
            }
        } catch (Throwable e) {
            if (aborted) {
                return;
            }
            UiUtil.screen.setScreen(ChatMidlet.chatScreen);
            return;
        }
        try {
            ChatMidlet.chatClient.chatSession.flush();
            if (aborted) {
                return;
            }
        } catch (Exception e) {
            String message = e.getMessage();
            if (!aborted && message != null && !message.equals("")) {
                showWarning(message, -10);
                UiUtil.screen.setScreen(ChatMidlet.chatScreen);
            }
            return;
        }
        try {
            ChatMidlet.chatClient.chatSession.setHandler(ChatMidlet.chatClient);
            if (aborted) {
                return;
            }
            if (!ChatMidlet.chatClient.chatSession.hasPending()) {
                state3 = 1;
                goToMainMenu();
                if (ChatSettings.soundEnabled) {
                    ChatSettings.soundEnabled = false;
                    ChatSettings.loginCount = 1;
                    ChatSettings.saveOptions();
                    return;
                }
                if (ChatSettings.loginCount < 3) {
                    ChatSettings.loginCount++;
                    ChatSettings.saveOptions();
                }
                return;
            }
            if (ChatSettings.soundEnabled) {
                ChatSettings.soundEnabled = false;
                ChatSettings.loginCount = 1;
                ChatSettings.saveOptions();
            } else if (ChatSettings.loginCount < 3) {
                ChatSettings.loginCount++;
                ChatSettings.saveOptions();
            }
            state3 = 2;
            runSession();
        } catch (ChatException e) {
            if (ChatMidlet.chatClient.chatSession.getStatus() > 501) {
                try {
                    ChatMidlet.chatClient.chatSession.connect();
                } catch (Exception _ex) {
                }
                if (ChatMidlet.chatClient.chatSession.getStatus() == 522) {
                    String[] contacts = ChatMidlet.chatClient.chatSession.getContacts();
                    SmsPaymentScreen.setRecipientAndText(contacts[0], contacts[1]);
                    ChatMidlet.preferences.setMessageText(contacts[2]);
                    ChatMidlet.preferences.successMessage = contacts[3];
                    ChatMidlet.preferences.errorMessage = contacts[4];
                    ChatMidlet.preferences.pendingReply = contacts[5];
                    ChatMidlet.preferences.returnScreen = this;
                    UiUtil.screen.setScreen(ChatMidlet.preferences);
                }
            }
        } catch (Exception e) {
            if ((e instanceof IOException) && !aborted) {
                showWarning(e.getMessage(), -10);
            }
            UiUtil.screen.setScreen(ChatMidlet.chatScreen);
        }
    }

    public final void createHeaderImages() {
        if (ChatSettings.soundEnabled) {
            super.mainPanel.setFocus(userField);
            showWarning(UiStrings.getLabel(6), -10);
        } else {
            super.mainPanel.setFocus(connectButton);
        }
    }

    public final void cancelSession() {
        aborted = true;
        try {
            ChatMidlet.chatClient.chatSession.setErrorListener(null);
            ChatMidlet.chatClient.chatSession.closeQuietly();
            System.gc();
        } catch (Exception _ex) {
        }
        aborted = false;
        UiUtil.screen.setScreen(this);
    }

    public final void commandAction(Command command, Displayable disp) {
        if (command == cmdOk) {
            if (smsNumber.getString().equals("")) {
                Alert alert = new Alert(UiStrings.getLabel(152), UiStrings.getLabel(155),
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

    private void runSession() {
        try {
            if (state3 != 2 && !ChatMidlet.chatClient.chatSession.hasPending()) {
                state3 = 1;
                goToMainMenu();
                return;
            }
            ChatMidlet.chatClient.chatSession.pause();
            if (aborted) {
                return;
            }
            ChatMidlet.settings.prepare();
            if (aborted) {
                return;
            }
            ChatMidlet.chatClient.chatSession.setHandler(ChatMidlet.chatClient);
            ChatMidlet.chatClient.chatSession.setErrorListener(ChatMidlet.chatClient);
            if (aborted) {
                return;
            }
            ChatMidlet.chatClient.chatSession.disconnect();
            if (aborted) {
                return;
            }
            ChatMidlet.chatClient.chatSession.resume();
        } catch (ChatException e) {
            try {
                ChatMidlet.chatClient.chatSession.connect();
            } catch (Exception _ex) {
            }
            ChatMidlet.chatScreen.showWarning(e.getMessage(), -10);
            UiUtil.screen.setScreen(ChatMidlet.chatScreen);
            return;
        } catch (Exception e) {
            if (e instanceof IOException) {
                showWarning(e.getMessage(), -10);
            }
            UiUtil.screen.setScreen(ChatMidlet.chatScreen);
            return;
        }
        if (!ChatSettings.port.equals("")) {
            ChatMidlet.chatClient.setServer(ChatSettings.port + ":" + ChatSettings.password);
        }
        UiUtil.screen.setScreen(ChatMidlet.chatClient);
    }

    public final void onProtocolError(int errorCode, String errorMessage) {
        if (errorCode > 500) {
            if (errorCode == 501) {
                showDialog(UiStrings.getLabel(103), 10);
                UiUtil.screen.setScreen(this);
            } else {
                UiUtil.screen.setScreen(this);
                showWarning(UiUtil.substringAfter(errorMessage, "- "), -10);
            }
        }
    }

    public final void confirmDialog() {
        state3 = 1;
        Thread t = new Thread(this);
        t.start();
    }

    public final void onIoError(int errorType, String message) {
        if (errorType == 100) {
            ChatMidlet.contactList.selection = null;
            UiUtil.screen.setScreen(this);
            if (!aborted) {
                showWarning(message, 50);
            }
        }
    }

    public final void cancelDialog() {
        restartSession();
    }

    private void restartSession() {
        ChatSettings.saveOptions();
        closeDialog();
        ChatMidlet.chatClient.closeDialog();
        state3 = 0;
        openThread = new Thread(this);
        openThread.start();
    }

    public final void refreshScreen() {
    }

    public final String getUserName() {
        return userField.text.trim();
    }

    private static void goToMainMenu() {
        ChatMidlet.contactList.mode = 0;
        ChatMidlet.contactList.reload();
        UiUtil.screen.setScreen(ChatMidlet.contactList);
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
        userField.replaceText(s);
    }

    public final void setPassword(String s) {
        passwordField.replaceText(s);
    }

    private void buildPaymentForm() {
        Form form = new Form(UiStrings.getLabel(150) + "...");
        cmdOk = new Command(UiStrings.getLabel(85), 4, 0);
        cmdCancel = new Command(UiStrings.getLabel(118), 2, 0);
        smsNumber = new TextField(UiStrings.getLabel(153), "", 16, 3);
        smsText = new TextField(UiStrings.getLabel(154), UiStrings.getLabel(156), 160, 0);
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

    private void submitPayment() {
        UiUtil.display.setCurrent(UiUtil.screen);
        UiUtil.screen.setScreen(ChatMidlet.settings);
        ChatMidlet.settings.setMessage(UiStrings.getLabel(151));
        SmsPaymentScreen.smsNumber = smsNumber.getString();
        SmsPaymentScreen.smsText = smsText.getString();
        ChatMidlet.preferences.run();
        UiUtil.screen.setScreen(this);
        repaint();
    }

    public final void onSelect(int softKeyId, boolean isLeftSoftKey) {
        if (isLeftSoftKey) {
            if (softKeyId == 10) {
                ChatMidlet.registerScreen.setUserName(userField.text.trim());
                ChatMidlet.registerScreen.setPassword(passwordField.text);
                ChatMidlet.chatClient.chatSession.setHandler(ChatMidlet.registerScreen);
                UiUtil.screen.setScreen(ChatMidlet.registerScreen);
            }
            if (softKeyId == 20) {
                ((ChatMidlet) ChatMidlet.midlet).quit();
            }
            if (softKeyId == 30) {
                restartSession();
                return;
            }
            if (softKeyId == 60) {
                UiUtil.screen.setScreen(ChatMidlet.clock);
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
                ChatMidlet.chatClient.chatSession.connect();
            } catch (Exception _ex) {
            }
        }
    }

    public final void onStart() {
        menuHandler.show(this);
        showPanel();
    }
}
