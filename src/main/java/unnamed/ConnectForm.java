package unnamed;

import chat.ChatMidlet;

import javax.microedition.midlet.MIDlet;

public final class ConnectForm extends BaseScreen implements ErrorListener {

    private EditField nameField; // up
    private EditField hostField; // middle
    private ItemGrid serverChoice; // down

    private KeyboardHandler commandHandler;
    private static int lastCode = 0;

    public ConnectForm(MIDlet midlet) {
        super(midlet);
        this.mode = 1;

        int y = 10;
        super.mainPanel.add(new WrappedText(0, y, this.getCanvasHeight(), UiUtil.rowHeight, UiStrings.getLabel(127)));
        y += UiUtil.rowHeight;
        nameField = new EditField(5, y,
                this.getCanvasHeight() - CanvasController.gap - 10, UiUtil.rowHeight, "");
        this.showScreen(nameField);
        y += UiUtil.rowHeight;
        super.mainPanel.add(new WrappedText(0, y,
                this.getCanvasHeight() - CanvasController.gap, UiUtil.rowHeight, UiStrings.getLabel(139)));
        y += UiUtil.rowHeight;
        hostField = new EditField(5, y,
                this.getCanvasHeight() - CanvasController.gap - 10, UiUtil.rowHeight, "");
        hostField.setConstraints(4);
        this.showScreen(hostField);
        y += UiUtil.rowHeight;
        super.mainPanel.add(new WrappedText(0, y,
                this.getCanvasHeight() - CanvasController.gap, UiUtil.rowHeight, UiStrings.getLabel(138)));
        y += UiUtil.rowHeight;

        int[][] bm = new int[2][5];
        for (int i = 0; i < 10; i++) {
            bm[i / 5][i % 5] = Painter.gridIcons[i];
        }
        serverChoice = new ItemGrid(5, y,
                this.getCanvasHeight() - CanvasController.gap - 12, UiUtil.rowHeight * 2);
        String[][] awsContry = new String[][]{
                {UiStrings.getLabel(16), UiStrings.getLabel(80), UiStrings.getLabel(47), UiStrings.getLabel(17), UiStrings.getLabel(68)},
                {UiStrings.getLabel(59), UiStrings.getLabel(72), UiStrings.getLabel(113), UiStrings.getLabel(18), UiStrings.getLabel(48)}};
        serverChoice.setItems(awsContry, bm);

        this.showScreen(serverChoice);
        showHeader();
        headerText = UiStrings.getLabel(140);
        showFooter();

        centerText = UiStrings.getLabel(33);

        rightSoftText = UiStrings.getLabel(118);
        super.mainPanel.setFocus(nameField);


        commandHandler = new KeyboardHandler();
        commandHandler.show(this);

        layoutHeader();
        super.mainPanel.refresh();
    }

    public final void onProtocolError(int code, String description) {
        lastCode = code;

        if (code > 500) {
            int str;
            BaseScreen scr;
            if (code == 501) {
                scr = this;
                str = 5;
            } else {
                UiUtil.screen.show(ChatMidlet.chatScreen);
                scr = ChatMidlet.chatScreen;
                str = 30;
            }
            scr.showWarning(UiStrings.getLabel(str), 50);
        }
    }

    public final void onIoError(int code, String description) {

        if (code == 100) {
            UiUtil.screen.show(ChatMidlet.chatScreen);
            ChatMidlet.chatScreen.showWarning(UiStrings.getLabel(30), 50);
        }
    }

    public final void refreshScreen() {
        if (super.mainPanel.focused instanceof EditField) {
            leftSoftText = UiStrings.getLabel(119);
        }
        if (super.mainPanel.focused instanceof ItemGrid) {
            leftSoftText = UiStrings.getLabel(122);
        }

        rightSoftText = UiStrings.getLabel(118);
    }

    private void createHeaderImages() {
        if (((WrappedText) nameField).text.trim().equals("")) {
            this.showWarning(UiStrings.getLabel(57), 10);
            return;
        } else if (((WrappedText) hostField).text.trim().equals("")) {
            this.showWarning(UiStrings.getLabel(69), 20);
            return;
        }

        lastCode = 0;
        try {
            String name = ((WrappedText) nameField).text;
            if (name.indexOf(" ") != -1) {
                String s1 = "\"" + name;
                name = s1 + "\"";
            }
            String password = ((WrappedText) hostField).text;
            if (password.indexOf(" ") != -1) {
                String s1 = "\"" + password;
                password = s1 + "\"";
            }
            ChatMidlet.chatClient.network.login(name, password, serverChoice.getSelected());
        } catch (Exception ioe) {
            return;
        }

        if (lastCode > 500) {
            return;
        }
        ChatMidlet.chatScreen.setUserName(((WrappedText) nameField).text);
        ChatMidlet.chatScreen.setPassword(((WrappedText) hostField).text);

        ChatMidlet.chatClient.selectServer(UiUtil.resizeArray(UiUtil.colorNames, serverChoice.getSelected()));

        ChatMidlet.chatScreen.cancelDialog();
    }

    public final void onSoftKey(int key) {
        int code = this.mapGameAction(key);
        if (key == 50 || key == 56 || key == 53 || key == -6 || key == -7) {
            code = 0;
        }
        switch (code) {
            case 8:
                this.createHeaderImages();
                return;
            default:
                if (key == -7) {
                    this.hidePanel();
                    try {
                        ChatMidlet.chatClient.network.close();
                    } catch (Exception ex) {
                    }
                    UiUtil.screen.show(ChatMidlet.chatScreen);
                }
                super.onSoftKey(key);
        }
    }

    public final void onStart() {
        commandHandler.show(this);
        this.showPanel();
    }

    public final void setName(String name) {
        nameField.replaceText(name);
    }

    public final void setHost(String password) {
        hostField.replaceText(password);
    }
}
