/*
 * Builds a scrolling form for the logged-in user's own profile: name, surname, gender, nick
 * colour, birthday split into day, month and year, e-mail, phone and city. loadProfile fills the
 * form from the connection's profile lines for a new login and caches the values in OptionsStore.
 * validateAndSave compares the form with that cache, sends only the changed fields as "Key=value"
 * lines, and sends the colour separately. Key and menu commands 40 and 50 only set pendingAction.
 * The thread started in the constructor polls that field every 100 ms and runs the gallery load or
 * the save off the key-handling path. Command 60 restores the cached values and leaves without
 * sending.
 */
package unnamed;

import chat.ChatMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class ProfileEditScreen extends BaseScreen implements Runnable {
    private TextInput nameField;
    private TextInput surnameField;
    private MenuGrid colorPicker;
    private TextInput dayField;
    private ChoiceInput monthField;
    private ChoiceInput genderField;
    private TextInput yearField;
    private TextInput emailField;
    private TextInput phoneField;
    private TextInput cityField;
    private SymbolPopup updater;
    /**
     * Login name whose profile was last fetched successfully; isUserChanged compares it with the
     * current login so loadProfile refetches only after a user switch.
     */
    private String lastUserId = "";
    /**
     * Twelve localized month names in calendar order; a name's index plus one is the month number
     * sent in Birthday and read from B= lines.
     */
    private String[] monthNames = {Messages.get(50), Messages.get(46), Messages.get(61), Messages.get(12), Messages.get(62), Messages.get(52), Messages.get(51), Messages.get(13), Messages.get(90), Messages.get(67), Messages.get(66), Messages.get(35)};
    /**
     * -1 idle, 0 open the gallery, 1 save; written by onKey, read and reset by the run thread.
     */
    private int pendingAction = -1;

    public ProfileEditScreen(MIDlet midlet) {
        super(midlet);
        this.mode = 1;
        showHeader();
        showFooter();
        this.headerText = Messages.get(42);
        updateLayers();
        this.mainPanel.marginLeft = 5;
        this.mainPanel.marginRight = 5;
        this.mainPanel.marginTop = 0;
        showPanel(new TextArea(Messages.get(128)));
        this.nameField = new TextInput();
        showPanel(this.nameField);
        showPanel(new TextArea(Messages.get(129)));
        this.surnameField = new TextInput();
        showPanel(this.surnameField);
        mainPanel.addText(Messages.get(146));
        // The control starts 5 pixels inside the panel and is 10 narrower than the panel less the
        // gap, leaving a 5-pixel margin on each side.
        this.genderField = new ChoiceInput(this.mainPanel.x + 5, this.mainPanel.nextY, this.mainPanel.width - CanvasController.gap - 10, Utils.titleHeight);
        this.genderField.setItems(new String[]{Messages.get(149), Messages.get(147), Messages.get(148)});
        showPanel(this.genderField);
        this.mainPanel.nextY += 5;
        mainPanel.addText(Messages.get(138));
        this.colorPicker = new MenuGrid(5, this.mainPanel.nextY, getWidth() - CanvasController.gap - 12, Utils.titleHeight * 2);
        this.colorPicker.setCells(MenuGrid.labels, MenuGrid.colorIds);
        showPanel(this.colorPicker);
        this.mainPanel.nextY += 5;
        mainPanel.addText(Messages.get(131));
        // Usable width (panel less 10 margin, scroll bar and 2) split into three date columns,
        // e.g. panel 200 with a 6-pixel scroll bar gives (200-10-6-2)/3 = 60.
        int columnWidth = (this.mainPanel.width - 10 - this.mainPanel.scrollBar.width - 2) / 3;
        // on narrow screens the month choice takes room from the day field
        if (30 + BaseScreen.smallStyle.getWidth("WWW") * 6 >= getWidth()) {
            // With columnWidth 60, day is 50 wide, month starts 51 pixels in and is 70 wide, and
            // year keeps its usual start at 122, so the three still do not overlap.
            this.dayField = new TextInput(5 + this.mainPanel.x, this.mainPanel.nextY, columnWidth - 10, Utils.titleHeight);
            this.monthField = new ChoiceInput(5 + this.mainPanel.x + (columnWidth - 10) + 1, this.mainPanel.nextY, columnWidth + 10, Utils.titleHeight);
            this.yearField = new TextInput(5 + this.mainPanel.x + 2 * columnWidth + 2, this.mainPanel.nextY, columnWidth, Utils.titleHeight);
        } else {
            this.dayField = new TextInput(5 + this.mainPanel.x, this.mainPanel.nextY, columnWidth, Utils.titleHeight);
            this.monthField = new ChoiceInput(5 + this.mainPanel.x + columnWidth + 1, this.mainPanel.nextY, columnWidth, Utils.titleHeight);
            this.yearField = new TextInput(5 + this.mainPanel.x + 2 * columnWidth + 2, this.mainPanel.nextY, columnWidth, Utils.titleHeight);
        }

        // A four-character limit fits the years 1900 to 2100 accepted by validateAndSave.
        this.yearField.setInputMode(1);
        this.yearField.setMaxLength(4);
        this.monthField.setItems(this.monthNames);
        this.dayField.setInputMode(1);
        // Two characters fit any day up to 31.
        this.dayField.setMaxLength(2);
        showPanel(this.dayField);
        showPanel(this.monthField);
        showPanel(this.yearField);
        // The date row was added as three controls on one line, and each add advanced contentHeight, so
        // two line heights are taken back to keep the next label under the single row.
        this.mainPanel.contentHeight -= 2 * Utils.titleHeight;
        mainPanel.addText(Messages.get(133));
        this.emailField = new TextInput();
        this.emailField.setMaxLength(64);
        showPanel(this.emailField);
        mainPanel.addText(Messages.get(134));
        this.phoneField = new TextInput();
        showPanel(this.phoneField);
        mainPanel.addText(Messages.get(157));
        this.cityField = new TextInput();
        this.cityField.setMaxLength(32);
        showPanel(this.cityField);
        // The gallery button below needs Messages.fifthIcon, so images are loaded here if nothing has
        // loaded them yet.
        if (Messages.fifthIcon == null) {
            Messages.loadIcons();
        }

        this.mainPanel.nextY += Utils.titleHeight;
        // Command 40 makes onKey queue pendingAction 0, so the gallery opens on the polling
        // thread.
        Button galleryButton = new Button(this.mainPanel.x, this.mainPanel.nextY, this.mainPanel.width - this.mainPanel.scrollBar.width - 2, Utils.titleHeight, Messages.get(63), 40);
        galleryButton.setImage(Messages.fifthIcon);
        showPanel(galleryButton);
        this.updater = new SymbolPopup();
        this.updater.show(this);
        // Command 50 queues a save on the polling thread; command 60 restores the cached values
        // and returns to the chat screen.
        this.popupMenu.addItem(Messages.get(125), 50);
        this.popupMenu.addItem(Messages.get(118), 60);
        this.refreshLabels();
        (new Thread(this)).start();
    }

    public final boolean isUserChanged() {
        // True whenever the current login differs from the last one fetched.
        return this.lastUserId.equals(ChatMidlet.loginScreen.getUserName()) ? false : true;
    }

    /**
     * Soft-key labels are set in order of priority: an open menu or popup overrides the label for
     * a focused field, and a focused MenuGrid overrides everything.
     */
    public final void refreshLabels() {
        updateLayers();
        this.headerText = Messages.get(42);
        this.footerRight = Messages.get(121);
        // A text field gets its own left label; the checks below may replace it, and the later
        // checks win.
        if (this.mainPanel.focused instanceof TextInput) {
            this.footerLeft = Messages.get(119);
        }

        if (this.mainPanel.focused instanceof ChoiceInput) {
            if (((ChoiceInput) this.mainPanel.focused).expanded) {
                this.footerLeft = Messages.get(122);
            } else {
                this.footerLeft = Messages.get(25);
            }
        }

        if (this.isMenuOpen() || this.isPromptOpen()) {
            this.footerLeft = Messages.get(122);
            this.footerRight = Messages.get(123);
        }

        if (this.mainPanel.focused instanceof MenuGrid) {
            this.footerLeft = Messages.get(122);
        }

    }

    public final void refreshScreen() {
        this.refreshLabels();
    }

    static void openMainMenu() {
        Utils.mainScreen.setScreen(ChatMidlet.chatScreen);
    }

    /**
     * The index is into Utils.colorNames, and the picker is matched by that label.
     */
    public final void selectColor(int index) {
        this.colorPicker.selectByLabel(Utils.colorNames[index]);
    }

    /**
     * The flag is not used; the month choice is collapsed and the chat screen's state is set to 3.
     */
    public final void resetMonth(boolean flag) {
        this.monthField.collapse();
        ChatMidlet.chatScreen.state = 3;
    }

    private boolean validateAndSave() {
        // The progress screen goes up first, so every failure below must put this screen back
        // before showing its alert.
        Utils.mainScreen.setScreen(ChatMidlet.progressScreen);
        ChatMidlet.progressScreen.setText(Messages.get(97));
        String changes = "";

        try {
            int day;
            // Empty or non-numeric text throws NumberFormatException and ends up in the same catch
            // as an out-of-range day, so any day outside 0..31 is rejected.
            if ((day = Integer.parseInt(this.dayField.text)) > 31) {
                throw new Exception();
            }

            if (day < 0) {
                throw new Exception();
            }
        } catch (Exception e) {
            Utils.mainScreen.setScreen(this);
            // 20 is the command number that onKey handles by focusing the day field; 30 below does
            // the same for the year.
            this.showAlert(Messages.get(14), 20);
            return false;
        }

        try {
            int year;
            // Accepted years are 1900 through 2100 inclusive.
            if ((year = Integer.parseInt(this.yearField.text)) > 2100) {
                throw new Exception();
            }

            if (year < 1900) {
                throw new Exception();
            }
        } catch (Exception e) {
            Utils.mainScreen.setScreen(this);
            this.showAlert(Messages.get(15), 30);
            return false;
        }

        // Indexes are shared with saveToStore and loadFromStore: 0 name, 1 surname, 2 city, 3
        // phone, 5 year, 6 month name, 7 day, 8 colour name, 9 email, 10 gender; slot 4 is unused.
        String[] saved = OptionsStore.getCachedValues();
        // Each changed field adds one "Key=value" line, e.g. name changed to Ann adds
        // "Name=Ann\n"; unchanged fields add nothing.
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
        // The localized choice maps to the protocol words male, female or notset, the same mapping
        // saveToStore and loadFromStore use.
        String gender = "notset";
        if (selectedGender.equals(Messages.get(147))) {
            gender = "male";
        }

        if (selectedGender.equals(Messages.get(148))) {
            gender = "female";
        }

        if (!gender.equals(saved[10])) {
            changes = changes + "Gender=" + gender + "\n";
        }

        // The whole date is sent if any part differs, e.g. year "1990", third month name and day
        // "5" give "Birthday=1990-3-5".
        if (!this.yearField.text.equals(saved[5]) || !this.monthField.getSelected().equals(saved[6]) || !this.dayField.text.equals(saved[7])) {
            changes = changes + "Birthday=" + this.yearField.text.trim() + "-" + (Utils.indexOfIgnoreCase(this.monthNames, this.monthField.getSelected()) + 1) + "-" + this.dayField.text + "\n";
        }

        // The chosen colour is applied even if sending fails afterwards.
        ChatMidlet.chatScreen.setNickColor(Utils.indexOfIgnoreCase(Utils.colorNames, this.colorPicker.getSelectedLabel()));

        try {
            // An unchanged form sends no profile request; when something was sent, commit follows
            // the send.
            if (changes.length() > 0) {
                ChatMidlet.chatScreen.connection.send(SocketClient.encode(changes));
                ChatMidlet.chatScreen.connection.commit();
            }

            // The colour goes in its own request, and only when it differs from the stored one.
            if (!saved[8].equals(this.colorPicker.getSelectedLabel())) {
                ChatMidlet.chatScreen.connection.sendColor(this.colorPicker.getSelectedLabel());
            }
        } catch (Exception e) {
            // An I/O error was already reported by the error listener, which left this screen.
            if (Utils.mainScreen.currentScreen == ChatMidlet.progressScreen) {
                Utils.mainScreen.setScreen(this);
                this.showAlert(e.toString(), 0);
            }
            // Returning false keeps saveProfile from leaving this screen.
            return false;
        }

        // The cache is updated only after the sends succeed, so the next comparison is made
        // against what was sent.
        this.saveToStore();
        return true;
    }

    private void clearFields() {
        this.nameField.setText("");
        this.surnameField.setText("");
        this.dayField.setText("");
        // The month choice is given an empty string, and gender is reset to the unset choice,
        // Messages.get(149).
        this.monthField.select("");
        this.yearField.setText("");
        this.emailField.setText("");
        this.cityField.setText("");
        this.phoneField.setText("");
        this.genderField.select(Messages.get(149));
    }

    private void saveToStore() {
        // Eleven slots to match the indexes shared with validateAndSave; slot 4 stays null.
        String[] values = new String[11];
        values[0] = this.nameField.text;
        values[1] = this.surnameField.text;
        values[2] = this.cityField.text;
        values[3] = this.phoneField.text;
        values[5] = this.yearField.text;
        values[6] = this.monthField.getSelected();
        values[7] = this.dayField.text;
        values[8] = this.colorPicker.getSelectedLabel();
        values[9] = this.emailField.text;
        String selectedGender = this.genderField.getSelected();
        String gender = "notset";
        if (selectedGender.equals(Messages.get(147))) {
            gender = "male";
        }

        if (selectedGender.equals(Messages.get(148))) {
            gender = "female";
        }

        values[10] = gender;
        OptionsStore.setCachedValues(values);
    }

    private void loadFromStore() {
        String[] values = OptionsStore.getCachedValues();
        this.nameField.setText(values[0]);
        this.surnameField.setText(values[1]);
        this.cityField.setText(values[2]);
        this.phoneField.setText(values[3]);
        this.yearField.setText(values[5]);
        this.monthField.select(values[6]);
        this.dayField.setText(values[7]);
        this.colorPicker.selectByLabel(values[8]);
        this.emailField.setText(values[9]);
        // Gender starts unset and is overridden only by the exact words male or female.
        this.genderField.select(Messages.get(149));
        if (values[10].equals("male")) {
            this.genderField.select(Messages.get(147));
        }

        if (values[10].equals("female")) {
            this.genderField.select(Messages.get(148));
        }

    }

    public final void loadProfile() throws IOException {
        // Same login as last time: the form and cache are left as they are.
        if (!this.isUserChanged()) {
            return;
        }

        // Fields are cleared before the fetch, so a null result leaves an empty form, skips the
        // cache save and leaves lastUserId unchanged.
        this.clearFields();

        try {
            String[] lines;
            if ((lines = ChatMidlet.chatScreen.connection.fetchProfile(ChatMidlet.loginScreen.getUserName())) == null) {
                return;
            }
            // Recorded once the fetch succeeded, so a failed fetch is retried for the same login.
            this.lastUserId = ChatMidlet.loginScreen.getUserName();

            // Every line is tested against every prefix; a line matching none is ignored.
            for (int i = 0; i < lines.length; ++i) {
                if (lines[i].startsWith("N=")) {
                    this.nameField.setText(Utils.substringAfter(lines[i], "=").trim());
                }

                if (lines[i].startsWith("S=")) {
                    this.surnameField.setText(Utils.substringAfter(lines[i], "=").trim());
                }

                if (lines[i].startsWith("C=")) {
                    this.cityField.setText(Utils.substringAfter(lines[i], "=").trim());
                }

                if (lines[i].startsWith("G=")) {
                    // Only the gender value is passed through Decoder.toLowerCase; the other fields
                    // are used as received.
                    String gender = Decoder.toLowerCase(Utils.substringAfter(lines[i], "=")).trim();
                    if (gender.equals("male")) {
                        this.genderField.select(Messages.get(147));
                    } else if (gender.equals("female")) {
                        this.genderField.select(Messages.get(148));
                    } else {
                        this.genderField.select(Messages.get(149));
                    }
                }

                // birthday comes as year-month-day
                if (lines[i].startsWith("B=")) {
                    // Text after the first space is dropped; e.g. "B=1990-03-05 12:00" gives
                    // "1990-03-05", dashes at 4 and 7, year "1990", month text "03" and day "05".
                    String birthday = Utils.substringBefore(Utils.substringAfter(lines[i], "=").trim(), " ");
                    int month = 0;
                    int firstDash = birthday.indexOf("-");
                    // A value without two dashes makes substring throw; the generic catch below
                    // swallows it and ends parsing, keeping the fields set so far.
                    int secondDash = birthday.indexOf("-", firstDash + 1);
                    String year = birthday.substring(0, firstDash);
                    String monthText = birthday.substring(firstDash + 1, secondDash);

                    try {
                        month = Integer.parseInt(monthText);
                    } catch (Exception e) {
                    }

                    // Month 0 or an unparsable month falls back to the first name; a month above
                    // 12 throws into the same generic catch.
                    String monthName = month > 0 ? this.monthNames[month - 1] : this.monthNames[0];
                    String day;
                    // "00" for the day and "0000" for the year mean unset and leave the field
                    // empty.
                    if (!(day = birthday.substring(secondDash + 1).trim()).equals("00")) {
                        this.dayField.setText(day);
                    } else {
                        this.dayField.setText("");
                    }

                    this.monthField.select(monthName);
                    if (!year.equals("0000")) {
                        this.yearField.setText(year);
                    } else {
                        this.yearField.setText("");
                    }
                }

                if (lines[i].startsWith("E=")) {
                    this.emailField.setText(Utils.substringAfter(lines[i], "=").trim());
                }

                if (lines[i].startsWith("PH=")) {
                    this.phoneField.setText(Utils.substringAfter(lines[i], "=").trim());
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
        }

        // The fetched values become the baseline that validateAndSave compares against.
        this.saveToStore();
    }

    private void saveProfile() {
        if (!this.validateAndSave()) {
            return;
        }

        // Leaves the screen only when validation and every send succeeded.
        openMainMenu();
    }

    private boolean isCursorAtStart() {
        if (this.mainPanel.focused instanceof TextInput && ((TextInput) this.mainPanel.focused).cursor == 0) {
            return true;
        } else {
            // A focused choice counts as being at both ends, so horizontal keys always move focus
            // off it.
            return this.mainPanel.focused instanceof ChoiceInput;
        }
    }

    private boolean isCursorAtEnd() {
        if (this.mainPanel.focused instanceof TextInput) {
            TextInput input = (TextInput) this.mainPanel.focused;
            if (input.cursor >= input.text.length()) {
                return true;
            }
        }

        return this.mainPanel.focused instanceof ChoiceInput;
    }

    public final void onSoftKey(int keyCode) {
        int action = mapGameAction(keyCode);
        // On the day and year fields, LEFT at the first cursor position and RIGHT past the last
        // character go to mainPanel.moveUp and moveDown instead of moving the cursor.
        if (this.mainPanel.focused == this.dayField || this.mainPanel.focused == this.yearField) {
            if (action == Canvas.LEFT && this.isCursorAtStart()) {
                this.mainPanel.moveUp();
                return;
            }

            if (action == Canvas.RIGHT && this.isCursorAtEnd()) {
                this.mainPanel.moveDown();
                return;
            }
        }

        switch (keyCode) {
            // Key -7 toggles the popup menu, and the labels are refreshed to match its new state.
            case -7:
                if (this.isMenuOpen()) {
                    this.closePopup();
                } else {
                    this.showMenu();
                }

                this.refreshLabels();
                break;
            default:
                super.onSoftKey(keyCode);
        }

    }

    public final void refreshUpdates() {
        // Shows the updater popup again, then asks for a repaint.
        this.updater.show(this);
        this.requestRepaint();
    }

    public final void onKey(int command, boolean flag) {
        switch (command) {
            case 10:
                // Focus is first cleared when another item holds it, then set on the target; an
                // already focused target is just focused again.
                if (this.mainPanel.focused != this.monthField) {
                    this.mainPanel.focusItem(null);
                }

                this.mainPanel.focusItem(this.monthField);
                break;
            case 20:
                if (this.mainPanel.focused != this.dayField) {
                    this.mainPanel.focusItem(null);
                }

                this.mainPanel.focusItem(this.dayField);
                break;
            case 30:
                if (this.mainPanel.focused != this.yearField) {
                    this.mainPanel.focusItem(null);
                }

                this.mainPanel.focusItem(this.yearField);
                break;
            case 40:
                // Commands 40 and 50 only record the request and return, leaving the work to the
                // polling thread.
                this.pendingAction = 0;
                return;
            case 50:
                this.pendingAction = 1;
                return;
            case 60:
                // Discards edits by restoring the cached values, then returns to the chat screen.
                this.loadFromStore();
                openMainMenu();
        }

    }

    // polls for actions requested by handleCommand
    public final void run() {
        while (true) {
            try {
                switch (this.pendingAction) {
                    case 0:
                        // The request is cleared before running it, so a new request made while it
                        // runs stays queued for the next pass.
                        this.pendingAction = -1;
                        ChatMidlet.galleryScreen.setSelectionMode(true);
                        ChatMidlet.galleryScreen.loadList(ChatMidlet.loginScreen.getUserName());
                        break;
                    case 1:
                        this.pendingAction = -1;
                        this.saveProfile();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any failure drops the pending request instead of retrying it on every pass.
                this.pendingAction = -1;
            }

            try {
                // Polls every 100 ms; the loop has no exit.
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
    }
}
