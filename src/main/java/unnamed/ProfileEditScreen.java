package unnamed;

import chat.ChatMidlet;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

/**
 * Form for editing the logged-in user's profile; a background thread started by the constructor
 * runs gallery and save actions so network work stays off the event thread.
 */
public final class ProfileEditScreen extends BaseScreen implements Runnable {
    private TextInput nameField;
    private TextInput surnameField;
    private AvatarSelector avatarPicker;
    private TextInput dayField;
    private ChoiceInput monthField;
    private ChoiceInput genderField;
    private TextInput yearField;
    private TextInput emailField;
    private TextInput phoneField;
    private TextInput cityField;
    private SymbolPopup updater;
    private String lastUserId = "";
    /**
     * Month choices in calendar order; index + 1 is the month number sent as the birthday, and
     * loadProfile maps month N back to monthNames[N - 1].
     */
    private String[] monthNames = {UiResources.getString(50), UiResources.getString(46), UiResources.getString(61), UiResources.getString(12), UiResources.getString(62), UiResources.getString(52), UiResources.getString(51), UiResources.getString(13), UiResources.getString(90), UiResources.getString(67), UiResources.getString(66), UiResources.getString(35)};
    /**
     * Action the run loop should perform next: -1 none, 0 open the editable gallery, 1 validate
     * and save.
     */
    private int pendingAction = -1;

    public ProfileEditScreen(MIDlet midlet) {
        super(midlet);
        this.layoutMode = 1;
        setupHeader();
        setupFooter();
        this.title = UiResources.getString(42);
        createForm();
        this.display.insetLeft = 5;
        this.display.insetRight = 5;
        this.display.insetTop = 0;
        add(new Label(UiResources.getString(128)));
        this.nameField = new TextInput();
        add(this.nameField);
        add(new Label(UiResources.getString(129)));
        this.surnameField = new TextInput();
        add(this.surnameField);
        addText(UiResources.getString(146));
        this.genderField = new ChoiceInput(this.display.x + 5, this.display.nextY, this.display.width - ScrollBar.defaultWidth - 10, ScreenManager.lineHeight);
        this.genderField.setOptions(new String[]{UiResources.getString(149), UiResources.getString(147), UiResources.getString(148)});
        add(this.genderField);
        this.display.nextY += 5;
        addText(UiResources.getString(138));
        this.avatarPicker = new AvatarSelector(5, this.display.nextY, contentWidth() - ScrollBar.defaultWidth - 12, ScreenManager.lineHeight * 2);
        this.avatarPicker.setAvatars(AvatarSelector.defaultImages, AvatarSelector.defaultIds);
        add(this.avatarPicker);
        this.display.nextY += 5;
        addText(UiResources.getString(131));
        // Three equal columns for day, month and year, after the 5-pixel insets on each side, the
        // scroll bar and 2 pixels of gaps.
        int columnWidth = (this.display.width - 10 - this.display.scrollBar.width - 2) / 3;
        // on narrow screens the month choice takes room from the day field
        if (30 + BaseScreen.textFont.stringWidth("WWW") * 6 >= contentWidth()) {
            // Narrow layout: the day column gives 10 pixels to the month column, so the year still
            // starts at 2 * columnWidth + 2.
            this.dayField = new TextInput(5 + this.display.x, this.display.nextY, columnWidth - 10, ScreenManager.lineHeight);
            this.monthField = new ChoiceInput(5 + this.display.x + (columnWidth - 10) + 1, this.display.nextY, columnWidth + 10, ScreenManager.lineHeight);
            this.yearField = new TextInput(5 + this.display.x + 2 * columnWidth + 2, this.display.nextY, columnWidth, ScreenManager.lineHeight);
        } else {
            this.dayField = new TextInput(5 + this.display.x, this.display.nextY, columnWidth, ScreenManager.lineHeight);
            this.monthField = new ChoiceInput(5 + this.display.x + columnWidth + 1, this.display.nextY, columnWidth, ScreenManager.lineHeight);
            this.yearField = new TextInput(5 + this.display.x + 2 * columnWidth + 2, this.display.nextY, columnWidth, ScreenManager.lineHeight);
        }

        this.yearField.setInputMode(1);
        this.yearField.setMaxLength(4);
        this.monthField.setOptions(this.monthNames);
        this.dayField.setInputMode(1);
        this.dayField.setMaxLength(2);
        add(this.dayField);
        add(this.monthField);
        add(this.yearField);
        // The date row was added as three controls on one line, and each add advanced nextY, so
        // two line heights are taken back to keep the next label under the single row.
        this.display.nextY -= 2 * ScreenManager.lineHeight;
        addText(UiResources.getString(133));
        this.emailField = new TextInput();
        this.emailField.setMaxLength(64);
        add(this.emailField);
        addText(UiResources.getString(134));
        this.phoneField = new TextInput();
        add(this.phoneField);
        addText(UiResources.getString(157));
        this.cityField = new TextInput();
        this.cityField.setMaxLength(32);
        add(this.cityField);
        // The gallery button below needs buttonIcon, so images are loaded here if nothing has
        // loaded them yet.
        if (UiResources.buttonIcon == null) {
            UiResources.loadImages();
        }

        this.display.nextY += ScreenManager.lineHeight;
        MenuItem galleryButton = new MenuItem(this.display.x, this.display.nextY, this.display.width - this.display.scrollBar.width - 2, ScreenManager.lineHeight, UiResources.getString(63), 40);
        galleryButton.icon = UiResources.buttonIcon;
        add(galleryButton);
        this.updater = new SymbolPopup();
        this.updater.attach(this);
        this.menu.addItem(UiResources.getString(125), 50);
        this.menu.addItem(UiResources.getString(118), 60);
        // Started last so the thread only sees a fully built form; the thread never ends.
        this.refreshLabels();
        (new Thread(this)).start();
    }

    /**
     * True when the login differs from the one whose profile was last loaded, which makes
     * loadProfile fetch again.
     */
    public final boolean isUserChanged() {
        return this.lastUserId.equals(ChatMidlet.session.getLogin()) ? false : true;
    }

    /**
     * Soft-key labels are set in order of priority: an open menu or popup overrides the label for
     * a focused field, and a focused AvatarSelector overrides everything.
     */
    public final void refreshLabels() {
        updateSize();
        this.title = UiResources.getString(42);
        this.rightLabel = UiResources.getString(121);
        if (((FormPanel) this.display).focused instanceof TextInput) {
            this.leftLabel = UiResources.getString(119);
        }

        if (((FormPanel) this.display).focused instanceof ChoiceInput) {
            if (((ChoiceInput) ((FormPanel) this.display).focused).expanded) {
                this.leftLabel = UiResources.getString(122);
            } else {
                this.leftLabel = UiResources.getString(25);
            }
        }

        if (this.isMenuOpen() || this.isPopupOpen()) {
            this.leftLabel = UiResources.getString(122);
            this.rightLabel = UiResources.getString(123);
        }

        if (((FormPanel) this.display).focused instanceof AvatarSelector) {
            this.leftLabel = UiResources.getString(122);
        }

    }

    public final void onEnter() {
        this.refreshLabels();
    }

    private static void openMainMenu() {
        ScreenManager.instance.show(ChatMidlet.mainMenu);
    }

    public final void selectAvatar(int index) {
        this.avatarPicker.setSelectedId(ScreenManager.avatarIds[index]);
    }

    public final void resetMonth(boolean flag) {
        this.monthField.collapse();
        ChatMidlet.mainMenu.mode = 3;
    }

    /**
     * Shows the progress screen while working. An invalid day or year goes back to this form with
     * a message whose command focuses the bad field (20 = day, 30 = year). Only fields that differ
     * from the stored profile are sent, as "Key=value" lines. Returns false without saving locally
     * if sending fails.
     */
    private boolean validateAndSave() {
        ScreenManager.instance.show(ChatMidlet.progressScreen);
        ChatMidlet.progressScreen.setMessage(UiResources.getString(97));
        String changes = "";

        try {
            int day;
            // The day must parse as an integer from 0 to 31; an empty or non-numeric entry also
            // fails here, and the day is not checked against the month.
            if ((day = Integer.parseInt(this.dayField.text)) > 31) {
                throw new Exception();
            }

            if (day < 0) {
                throw new Exception();
            }
        } catch (Exception e) {
            ScreenManager.instance.show(this);
            this.showMessage(UiResources.getString(14), 20);
            return false;
        }

        try {
            int year;
            // The year must be 1900 to 2100 inclusive.
            if ((year = Integer.parseInt(this.yearField.text)) > 2100) {
                throw new Exception();
            }

            if (year < 1900) {
                throw new Exception();
            }
        } catch (Exception e) {
            ScreenManager.instance.show(this);
            this.showMessage(UiResources.getString(15), 30);
            return false;
        }

        // Indexes are shared with saveToStore and loadFromStore: 0 name, 1 surname, 2 city, 3
        // phone, 5 year, 6 month name, 7 day, 8 avatar id, 9 email, 10 gender; slot 4 is unused.
        String[] saved = AppSettings.readProfile();
        if (!this.nameField.text.equals(saved[0])) {
            changes = changes + "Name=" + this.nameField.text + "\n";
        }

        if (!this.surnameField.text.equals(saved[1])) {
            changes = changes + "Surname=" + this.surnameField.text + "\n";
        }

        if (!this.cityField.text.equals(saved[2])) {
            changes = changes + "City=" + this.cityField.text + "\n";
        }

        if (!this.phoneField.text.equals(saved[3])) {
            changes = changes + "Phone=" + this.phoneField.text + "\n";
        }

        if (!this.emailField.text.equals(saved[9])) {
            changes = changes + "Email=" + this.emailField.text + "\n";
        }

        String selectedGender = this.genderField.getSelected();
        // The gender label is mapped to the stored token; any other choice is "notset".
        String gender = "notset";
        if (selectedGender.equals(UiResources.getString(147))) {
            gender = "male";
        }

        if (selectedGender.equals(UiResources.getString(148))) {
            gender = "female";
        }

        if (!gender.equals(saved[10])) {
            changes = changes + "Gender=" + gender + "\n";
        }

        // Any change in year, month or day resends the whole birthday, e.g. year "1990", the third
        // month and day "5" give "Birthday=1990-3-5".
        if (!this.yearField.text.equals(saved[5]) || !this.monthField.getSelected().equals(saved[6]) || !this.dayField.text.equals(saved[7])) {
            changes = changes + "Birthday=" + this.yearField.text.trim() + "-" + (ScreenManager.indexOf(this.monthNames, this.monthField.getSelected()) + 1) + "-" + this.dayField.text + "\n";
        }

        // The main menu's avatar is updated even if sending fails afterwards.
        ChatMidlet.mainMenu.setAvatarIndex(ScreenManager.indexOf(ScreenManager.avatarIds, this.avatarPicker.getSelectedId()));

        try {
            if (changes.length() > 0) {
                ChatMidlet.mainMenu.client.send(Encoder.encode(changes));
                ChatMidlet.mainMenu.client.commit();
            }

            // The avatar goes in its own request, and only when it differs from the stored id.
            if (!saved[8].equals(this.avatarPicker.getSelectedId())) {
                ChatMidlet.mainMenu.client.sendAvatar(this.avatarPicker.getSelectedId());
            }
        } catch (Exception e) {
            return false;
        }

        // Local storage is only written after every send has succeeded.
        this.saveToStore();
        return true;
    }

    private void clearFields() {
        this.nameField.setText("");
        this.surnameField.setText("");
        this.dayField.setText("");
        // The month is cleared with an empty selection, not one of the month names.
        this.monthField.setSelected("");
        this.yearField.setText("");
        this.emailField.setText("");
        this.cityField.setText("");
        this.phoneField.setText("");
        this.genderField.setSelected(UiResources.getString(149));
    }

    private void saveToStore() {
        // Slot 4 is left null.
        String[] values = new String[11];
        values[0] = this.nameField.text;
        values[1] = this.surnameField.text;
        values[2] = this.cityField.text;
        values[3] = this.phoneField.text;
        values[5] = this.yearField.text;
        values[6] = this.monthField.getSelected();
        values[7] = this.dayField.text;
        values[8] = this.avatarPicker.getSelectedId();
        values[9] = this.emailField.text;
        String selectedGender = this.genderField.getSelected();
        String gender = "notset";
        if (selectedGender.equals(UiResources.getString(147))) {
            gender = "male";
        }

        if (selectedGender.equals(UiResources.getString(148))) {
            gender = "female";
        }

        values[10] = gender;
        AppSettings.writeProfile(values);
    }

    /**
     * Restores the form from local storage, discarding unsaved edits.
     */
    private void loadFromStore() {
        String[] values = AppSettings.readProfile();
        this.nameField.setText(values[0]);
        this.surnameField.setText(values[1]);
        this.cityField.setText(values[2]);
        this.phoneField.setText(values[3]);
        this.yearField.setText(values[5]);
        this.monthField.setSelected(values[6]);
        this.dayField.setText(values[7]);
        this.avatarPicker.setSelectedId(values[8]);
        this.emailField.setText(values[9]);
        // Any stored gender other than "male" or "female" shows the unset option.
        this.genderField.setSelected(UiResources.getString(149));
        if (values[10].equals("male")) {
            this.genderField.setSelected(UiResources.getString(147));
        }

        if (values[10].equals("female")) {
            this.genderField.setSelected(UiResources.getString(148));
        }

    }

    /**
     * Fetches the current login's profile from the server only when the user changed since the
     * last load. A null reply keeps the cleared fields and skips storing them. IOException is
     * passed on; any other parse error stops parsing but still stores what was read.
     */
    public final void loadProfile() throws IOException {
        if (!this.isUserChanged()) {
            return;
        }

        // Recorded before the fetch, so a failed fetch is not retried for the same login.
        this.lastUserId = ChatMidlet.session.getLogin();
        this.clearFields();

        try {
            String[] lines;
            if ((lines = ChatMidlet.mainMenu.client.fetchProfile(ChatMidlet.session.getLogin())) == null) {
                return;
            }

            for (int i = 0; i < lines.length; ++i) {
                if (lines[i].startsWith("N=")) {
                    this.nameField.setText(ScreenManager.valueAfter(lines[i], "=").trim());
                }

                if (lines[i].startsWith("S=")) {
                    this.surnameField.setText(ScreenManager.valueAfter(lines[i], "=").trim());
                }

                if (lines[i].startsWith("C=")) {
                    this.cityField.setText(ScreenManager.valueAfter(lines[i], "=").trim());
                }

                if (lines[i].startsWith("G=")) {
                    // Only the gender value is passed through Formatter.decode; the other fields
                    // are used as received.
                    String gender = Formatter.decode(ScreenManager.valueAfter(lines[i], "=")).trim();
                    if (gender.equals("male")) {
                        this.genderField.setSelected(UiResources.getString(147));
                    } else if (gender.equals("female")) {
                        this.genderField.setSelected(UiResources.getString(148));
                    } else {
                        this.genderField.setSelected(UiResources.getString(149));
                    }
                }

                // birthday comes as year-month-day
                if (lines[i].startsWith("B=")) {
                    // Spaces are removed first. A value without two dashes throws here and ends
                    // parsing of the remaining lines through the outer catch.
                    String birthday = ScreenManager.removeChars(ScreenManager.valueAfter(lines[i], "=").trim(), " ");
                    int month = 0;
                    int firstDash = birthday.indexOf("-");
                    int secondDash = birthday.indexOf("-", firstDash + 1);
                    String year = birthday.substring(0, firstDash);
                    String monthText = birthday.substring(firstDash + 1, secondDash);

                    try {
                        month = Integer.parseInt(monthText);
                    } catch (Exception e) {
                    }

                    // A month that is 0 or does not parse selects the first month; a month above
                    // 12 throws and ends parsing.
                    String monthName = month > 0 ? this.monthNames[month - 1] : this.monthNames[0];
                    String day;
                    // "00" for the day and "0000" for the year stand for unset and leave the field
                    // empty.
                    if (!(day = birthday.substring(secondDash + 1).trim()).equals("00")) {
                        this.dayField.setText(day);
                    } else {
                        this.dayField.setText("");
                    }

                    this.monthField.setSelected(monthName);
                    if (!year.equals("0000")) {
                        this.yearField.setText(year);
                    } else {
                        this.yearField.setText("");
                    }
                }

                if (lines[i].startsWith("E=")) {
                    this.emailField.setText(ScreenManager.valueAfter(lines[i], "=").trim());
                }

                if (lines[i].startsWith("PH=")) {
                    this.phoneField.setText(ScreenManager.valueAfter(lines[i], "=").trim());
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
        }

        this.saveToStore();
    }

    private void saveProfile() {
        if (!this.validateAndSave()) {
            return;
        }

        openMainMenu();
    }

    private boolean isCursorAtStart() {
        // The Left key leaves a date field only when the cursor is at the start of the text or a
        // choice is focused.
        if (((FormPanel) this.display).focused instanceof TextInput && ((TextInput) ((FormPanel) this.display).focused).cursor == 0) {
            return true;
        } else {
            return ((FormPanel) this.display).focused instanceof ChoiceInput;
        }
    }

    private boolean isCursorAtEnd() {
        if (((FormPanel) this.display).focused instanceof TextInput) {
            TextInput input = (TextInput) ((FormPanel) this.display).focused;
            if (input.cursor >= input.text.length()) {
                return true;
            }
        }

        return ((FormPanel) this.display).focused instanceof ChoiceInput;
    }

    public final void handleKey(int keyCode) {
        int action = keyToAction(keyCode);
        // In the date row, Left at the start and Right at the end move focus between the day,
        // month and year fields instead of moving the cursor.
        if (((FormPanel) this.display).focused == this.dayField || ((FormPanel) this.display).focused == this.yearField) {
            if (action == 2 && this.isCursorAtStart()) {
                this.display.focusPrevious();
                return;
            }

            if (action == 5 && this.isCursorAtEnd()) {
                this.display.focusNext();
                return;
            }
        }

        switch (keyCode) {
            // Right soft key toggles the menu.
            case -7:
                if (this.isMenuOpen()) {
                    this.closeMenu();
                } else {
                    this.openMenu();
                }

                this.refreshLabels();
                break;
            default:
                super.handleKey(keyCode);
        }

    }

    public final void refreshUpdates() {
        this.updater.attach(this);
        this.redraw();
    }

    public final void handleCommand(int command, boolean flag) {
        switch (command) {
            case 10:
                // Focus is cleared only when it is on another field, so a field that is already
                // focused keeps its state.
                if (((FormPanel) this.display).focused != this.monthField) {
                    this.display.clearFocus();
                }

                this.display.setFocus(this.monthField);
                break;
            case 20:
                if (((FormPanel) this.display).focused != this.dayField) {
                    this.display.clearFocus();
                }

                this.display.setFocus(this.dayField);
                break;
            case 30:
                if (((FormPanel) this.display).focused != this.yearField) {
                    this.display.clearFocus();
                }

                this.display.setFocus(this.yearField);
                break;
            // Gallery and save only set a flag; the run loop performs them off the calling thread.
            case 40:
                this.pendingAction = 0;
                return;
            case 50:
                this.pendingAction = 1;
                return;
            // Cancel: reloads the stored values over any edits and leaves.
            case 60:
                this.loadFromStore();
                openMainMenu();
        }

    }

    // polls for actions requested by handleCommand
    public final void run() {
        // Polls every 100 ms. The action is reset before it runs, and an exception also resets it,
        // so each request runs at most once.
        while (true) {
            try {
                switch (this.pendingAction) {
                    case 0:
                        this.pendingAction = -1;
                        ChatMidlet.galleryScreen.setEditable(true);
                        ChatMidlet.galleryScreen.load(ChatMidlet.session.getLogin());
                        break;
                    case 1:
                        this.pendingAction = -1;
                        this.saveProfile();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                this.pendingAction = -1;
            }

            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
    }
}
