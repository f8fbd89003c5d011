/*
 * Builds a form with a name field, a second text field used as the password, and a two-row grid of
 * color labels, then registers an account from them. Pressing FIRE validates the fields and calls
 * register on the chat connection with the selected label. Connection warnings and errors arrive
 * through onWarning and onError, which can switch to the login screen. The static lastCode carries
 * the latest warning code back to the submit path, so credentials are saved only when no code
 * above 500 arrived.
 */
package unnamed;

import chat.ChatMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class ConnectForm extends BaseScreen implements ErrorListener {

    private TextInput nameField; // up
    private TextInput hostField; // middle
    private MenuGrid serverChoice; // down

    private SymbolPopup commandHandler;
    /**
     * Static, so all instances share it; it is reset to 0 before each register call.
     */
    private static int lastCode = 0;

    public ConnectForm(MIDlet midlet) {
        super(midlet);
        this.mode = 1;

        int y = 10;
        super.mainPanel.add(new WrappedText(0, y, this.getCanvasWidth(), UiUtil.lineSpacing, Messages.get(127)));
        y += UiUtil.lineSpacing;
        nameField = new TextInput(5, y,
                this.getCanvasWidth() - CanvasController.gap - 10, UiUtil.lineSpacing, "");
        this.showPanel(nameField);
        y += UiUtil.lineSpacing;
        super.mainPanel.add(new WrappedText(0, y,
                this.getCanvasWidth() - CanvasController.gap, UiUtil.lineSpacing, Messages.get(139)));
        y += UiUtil.lineSpacing;
        hostField = new TextInput(5, y,
                this.getCanvasWidth() - CanvasController.gap - 10, UiUtil.lineSpacing, "");
        hostField.setInputMode(4);
        this.showPanel(hostField);
        y += UiUtil.lineSpacing;
        super.mainPanel.add(new WrappedText(0, y,
                this.getCanvasWidth() - CanvasController.gap, UiUtil.lineSpacing, Messages.get(138)));
        y += UiUtil.lineSpacing;

        // Cell colors, filled row-major from the first ten palette entries so cell [i/5][i%5] gets
        // palette i (i=7 goes to row 1, column 2), matching the label array's 2x5 shape.
        int[][] bm = new int[2][5];
        for (int i = 0; i < 10; i++) {
            bm[i / 5][i % 5] = Painter.colorPalette[i];
        }
        serverChoice = new MenuGrid(5, y,
                this.getCanvasWidth() - CanvasController.gap - 12, UiUtil.lineSpacing * 2);
        String[][] awsContry = new String[][]{
                {Messages.get(16), Messages.get(80), Messages.get(47), Messages.get(17), Messages.get(68)},
                {Messages.get(59), Messages.get(72), Messages.get(113), Messages.get(18), Messages.get(48)}};
        serverChoice.setCells(awsContry, bm);

        this.showPanel(serverChoice);
        showHeader();
        headerText = Messages.get(140);
        showFooter();

        footerCenter = Messages.get(33);

        footerRight = Messages.get(118);
        super.mainPanel.focusItem(nameField);


        commandHandler = new SymbolPopup();
        commandHandler.show(this);

        updateLayers();
        super.mainPanel.refresh();
    }

    public final void onWarning(int code, String description) {
        lastCode = code;

        // Only codes above 500 react: 501 shows message 5 on this form and keeps it open, and any
        // higher code switches to the login screen and shows message 30 there.
        if (code > 500) {
            int str;
            BaseScreen scr;
            if (code == 501) {
                scr = this;
                str = 5;
            } else {
                UiUtil.screen.setScreen(ChatMidlet.loginScreen);
                scr = ChatMidlet.loginScreen;
                str = 30;
            }
            scr.showAlert(Messages.get(str), 50);
        }
    }

    public final void onError(int code, String description) {

        // Only code 100 is handled, with the same screen switch and alert that onWarning uses for
        // codes above 501.
        if (code == 100) {
            UiUtil.screen.setScreen(ChatMidlet.loginScreen);
            ChatMidlet.loginScreen.showAlert(Messages.get(30), 50);
        }
    }

    public final void refreshScreen() {
        // The left label follows the focused item's type; if the focused item is neither a
        // TextInput nor a MenuGrid, the previous label stays.
        if (super.mainPanel.focused instanceof TextInput) {
            footerLeft = Messages.get(119);
        }
        if (super.mainPanel.focused instanceof MenuGrid) {
            footerLeft = Messages.get(122);
        }

        footerRight = Messages.get(118);
    }

    /**
     * Validates and submits the form; a blank field stops with an alert before any network call.
     */
    private void createHeaderImages() {
        if (nameField.text.trim().equals("")) {
            this.showAlert(Messages.get(57), 10);
            return;
        } else if (hostField.text.trim().equals("")) {
            this.showAlert(Messages.get(69), 20);
            return;
        }

        lastCode = 0;
        try {
            String name = nameField.text;
            // A value containing a space is wrapped in double quotes for register, so a b becomes
            // "a b"; the login screen later gets the unquoted text.
            if (name.indexOf(" ") != -1) {
                String s1 = "\"" + name;
                name = s1 + "\"";
            }
            String password = hostField.text;
            if (password.indexOf(" ") != -1) {
                String s1 = "\"" + password;
                password = s1 + "\"";
            }
            ChatMidlet.chatScreen.connection.register(name, password, serverChoice.getSelectedLabel());
        } catch (Exception ioe) {
            return;
        }

        // A code above 500 recorded by onWarning since the reset means the attempt failed, so
        // nothing is stored.
        if (lastCode > 500) {
            return;
        }
        ChatMidlet.loginScreen.setUserName(nameField.text);
        ChatMidlet.loginScreen.setPassword(hostField.text);

        // The selected label is looked up case-insensitively in UiUtil.colorNames, and its index
        // becomes the chat nick color.
        ChatMidlet.chatScreen.setNickColor(UiUtil.indexOfIgnoreCase(UiUtil.colorNames, serverChoice.getSelectedLabel()));

        ChatMidlet.loginScreen.cancelDialog();
    }

    public final void onSoftKey(int key) {
        int code = this.mapGameAction(key);
        // These raw keys are forced to 0 so they can never take the FIRE branch, whatever
        // mapGameAction returns for them.
        if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8 || key == Canvas.KEY_NUM5 || key == -6 || key == -7) {
            code = 0;
        }
        switch (code) {
            case Canvas.FIRE:
                this.createHeaderImages();
                return;
            default:
                // Key -7 leaves the form: it hides the panel, tries to disconnect while ignoring
                // any failure, and shows the login screen; the base handler still runs for every
                // key that is not FIRE.
                if (key == -7) {
                    this.hidePanel();
                    try {
                        ChatMidlet.chatScreen.connection.disconnect();
                    } catch (Exception ex) {
                    }
                    UiUtil.screen.setScreen(ChatMidlet.loginScreen);
                }
                super.onSoftKey(key);
        }
    }

    public final void onStart() {
        // Shows the popup again each time the screen starts, as the constructor does once.
        commandHandler.show(this);
        this.showPrompt();
    }

    public final void setName(String name) {
        nameField.setText(name);
    }

    public final void setHost(String password) {
        hostField.setText(password);
    }
}
