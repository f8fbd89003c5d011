package unnamed;

import chat.ChatMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Read-only view of another user's profile. Only fields with non-empty values are shown, and links
 * supplied by the server become extra buttons.
 */
public final class ProfileViewScreen extends BaseScreen implements Runnable {
    private SuggestBox titleLabel;
    private SuggestBox nameLabel;
    private SuggestBox verifiedLabel;
    private SuggestBox availabilityLabel;
    private SuggestBox surnameLabel;
    private SuggestBox birthdayLabel;
    private SuggestBox emailLabel;
    private SuggestBox cityLabel;
    private SuggestBox countryLabel;
    private SuggestBox phoneLabel;
    private SuggestBox genderLabel;
    private MenuItem statusItem = null;
    private MenuItem[] buttonItems = null;
    /**
     * Button titles and their actions, matched by index; button i sends command 20 + i.
     */
    private Vector buttonTitles;
    private Vector buttonActions;

    public ProfileViewScreen(MIDlet midlet) {
        super(midlet);
        setupFooter();
        setupHeader();
        createForm();
        this.refreshLabels();
        this.titleLabel = new SuggestBox();
        this.titleLabel.setCaption(UiResources.getString(127));
        add(this.titleLabel);
        this.nameLabel = new SuggestBox();
        this.nameLabel.setCaption(UiResources.getString(128));
        add(this.nameLabel);
        this.surnameLabel = new SuggestBox();
        this.surnameLabel.setCaption(UiResources.getString(129));
        add(this.surnameLabel);
        this.birthdayLabel = new SuggestBox();
        this.birthdayLabel.setCaption(UiResources.getString(131));
        add(this.birthdayLabel);
        this.cityLabel = new SuggestBox();
        this.cityLabel.setCaption(UiResources.getString(157));
        add(this.cityLabel);
        this.countryLabel = new SuggestBox();
        this.countryLabel.setCaption(UiResources.getString(158));
        add(this.countryLabel);
        this.emailLabel = new SuggestBox();
        this.emailLabel.setCaption(UiResources.getString(133));
        add(this.emailLabel);
        this.phoneLabel = new SuggestBox();
        this.phoneLabel.setCaption(UiResources.getString(134));
        add(this.phoneLabel);
        this.genderLabel = new SuggestBox();
        this.genderLabel.setCaption(UiResources.getString(146));
        add(this.genderLabel);
        this.verifiedLabel = new SuggestBox();
        this.verifiedLabel.setCaption(UiResources.getString(71));
        add(this.verifiedLabel);
        this.availabilityLabel = new SuggestBox();
        this.availabilityLabel.setCaption(UiResources.getString(77));
        add(this.availabilityLabel);
        this.display.nextY += ScreenManager.lineHeight;
        this.statusItem = new MenuItem(this.display.x, this.display.nextY, this.display.width - this.display.scrollBar.width - 4, ScreenManager.lineHeight, UiResources.getString(105), 10);
        this.statusItem.icon = UiResources.buttonIcon;
        add(this.statusItem);
        this.display.nextY += ScreenManager.lineHeight;
    }

    public final void handleCommand(int command, boolean flag) {
        // Opens the photo gallery on a new thread so the load does not block key handling.
        if (command == 10) {
            (new Thread(this)).start();
        } else {
            if (command >= 20 && command < 20 + this.buttonTitles.size()) {
                String entry;
                // An action has the form "kind\target"; "sms" sends to the target and any other
                // kind opens it in the browser.
                String kind = (entry = this.buttonActions.elementAt(command - 20).toString()).substring(0, entry.indexOf("\\"));
                String target = entry.substring(entry.indexOf("\\") + 1, entry.length());
                if (kind.equals("sms")) {
                    ChatMidlet.smsSender.send(target, this);
                } else {
                    ChatMidlet.browser.external = true;
                    ChatMidlet.browser.open(target);
                }
            }

        }
    }

    public final void refreshLabels() {
        updateSize();
        if (((FormPanel) this.display).focused instanceof MenuItem) {
            this.leftLabel = UiResources.getString(135);
        }

        this.rightLabel = UiResources.getString(118);
    }

    private void clearLabels() {
        this.titleLabel.setValue("");
        this.nameLabel.setValue("");
        this.surnameLabel.setValue("");
        this.birthdayLabel.setValue("");
        this.emailLabel.setValue("");
        this.phoneLabel.setValue("");
        this.cityLabel.setValue("");
        this.countryLabel.setValue("");
        this.verifiedLabel.setValue("");
        this.availabilityLabel.setValue("");
    }

    /**
     * Rebuilds the form for the given login. Rows are added in the order the reply lists them.
     * IOException is passed on; other errors stop parsing but the gallery status and buttons are
     * still laid out. A null reply returns after the form has been emptied.
     */
    public final void showProfile(String title) throws IOException {
        this.title = title;
        int imageCount = 0;
        this.clearLabels();
        this.titleLabel.setValue(title);
        // All rows are removed, so only fields present in this reply are shown again.
        this.display.removeAll();
        if (this.buttonItems != null) {
            for (int i = 0; i < this.buttonItems.length; ++i) {
                this.buttonItems[i].hide();
                this.buttonItems[i] = null;
            }
        }

        this.buttonTitles = null;
        this.buttonActions = null;
        this.buttonTitles = new Vector();
        this.buttonActions = new Vector();

        try {
            String[] lines;
            if ((lines = ChatMidlet.mainMenu.client.fetchProfile(title)) == null) {
                return;
            }

            for (int i = 0; i < lines.length; ++i) {
                if (lines[i].startsWith("V=")) {
                    // Verified and availability rows are shown even when their values are empty.
                    this.verifiedLabel.setValue(ScreenManager.valueAfter(lines[i], "=").trim());
                    this.add(this.verifiedLabel);
                }

                if (lines[i].startsWith("AV=")) {
                    this.availabilityLabel.setValue(ScreenManager.valueAfter(lines[i], "=").trim());
                    this.add(this.availabilityLabel);
                }

                if (lines[i].startsWith("N=")) {
                    this.nameLabel.setValue(ScreenManager.valueAfter(lines[i], "=").trim());
                    if (!this.nameLabel.value.trim().equals("")) {
                        this.add(this.nameLabel);
                    }
                }

                if (lines[i].startsWith("S=")) {
                    this.surnameLabel.setValue(ScreenManager.valueAfter(lines[i], "=").trim());
                    if (!this.surnameLabel.value.trim().equals("")) {
                        this.add(this.surnameLabel);
                    }
                }

                if (lines[i].startsWith("C=")) {
                    this.cityLabel.setValue(ScreenManager.valueAfter(lines[i], "=").trim());
                    if (!this.cityLabel.value.trim().equals("")) {
                        this.add(this.cityLabel);
                    }
                }

                if (lines[i].startsWith("CO=")) {
                    this.countryLabel.setValue(ScreenManager.valueAfter(lines[i], "=").trim());
                    if (!this.countryLabel.value.trim().equals("")) {
                        this.add(this.countryLabel);
                    }
                }

                String value;
                // a birthday made only of zeros is treated as unset
                if (lines[i].startsWith("B=")) {
                    int zeroCount = 0;
                    int digitCount = 0;
                    value = ScreenManager.valueAfter(lines[i], "=").trim();

                    for (int j = 0; j < value.length(); ++j) {
                        char ch;
                        // Every character except spaces and dashes is counted, e.g. "0000-00-00"
                        // gives 8 counted and 8 zeros and is hidden.
                        if ((ch = value.charAt(j)) != ' ' && ch != '-') {
                            ++digitCount;
                        }

                        if (ch == '0') {
                            ++zeroCount;
                        }
                    }

                    if (digitCount != zeroCount) {
                        this.birthdayLabel.setValue(value);
                        if (!this.birthdayLabel.value.trim().equals("")) {
                            this.add(this.birthdayLabel);
                        }
                    }
                }

                if (lines[i].startsWith("E=")) {
                    this.emailLabel.setValue(ScreenManager.valueAfter(lines[i], "=").trim());
                    if (!this.emailLabel.value.trim().equals("")) {
                        this.add(this.emailLabel);
                    }
                }

                // The gender row is skipped for "notset", and also for any value other than "male"
                // or "female", because the label stays empty.
                if (lines[i].startsWith("G=") && !(value = ScreenManager.valueAfter(lines[i], "=").trim()).equals("notset")) {
                    this.genderLabel.setValue("");
                    if (value.equals("male")) {
                        this.genderLabel.setValue(UiResources.getString(147));
                    }

                    if (value.equals("female")) {
                        this.genderLabel.setValue(UiResources.getString(148));
                    }

                    if (!this.genderLabel.value.trim().equals("")) {
                        this.add(this.genderLabel);
                    }
                }

                if (lines[i].startsWith("PH=")) {
                    this.phoneLabel.setValue(ScreenManager.valueAfter(lines[i], "=").trim());
                    if (!this.phoneLabel.value.trim().equals("")) {
                        this.add(this.phoneLabel);
                    }
                }

                // A missing or non-numeric count means no images, so a no-photos text is shown in
                // place of the gallery item.
                if (lines[i].startsWith("IC=")) {
                    imageCount = 0;
                    value = ScreenManager.valueAfter(lines[i], "=");

                    try {
                        imageCount = Integer.parseInt(value);
                    } catch (Exception e) {
                        imageCount = 0;
                    }
                }

                // Lines are "btn...=title\action"; a line without a backslash throws and ends
                // parsing.
                if (lines[i].startsWith("btn")) {
                    String button = ScreenManager.valueAfter(lines[i], "=");
                    String action = button.substring(button.indexOf("\\") + 1, button.length());
                    this.buttonTitles.addElement(button.substring(0, button.indexOf("\\")));
                    this.buttonActions.addElement(action);
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
        }

        if (imageCount > 0) {
            this.display.nextY += 2;
            this.statusItem.setY(this.display.nextY);
            this.add(this.statusItem);
            this.statusItem.show();
        } else {
            this.display.nextY += 2;
            this.addText(UiResources.getString(102));
            this.statusItem.hide();
        }

        this.buttonItems = null;
        if (this.buttonTitles.size() > 0) {
            this.buttonItems = new MenuItem[this.buttonTitles.size()];
        }

        for (int i = 0; i < this.buttonTitles.size(); ++i) {
            this.display.nextY += 2;
            this.buttonItems[i] = new MenuItem(this.display.x, this.display.nextY, this.display.width - this.display.scrollBar.width - 4, ScreenManager.lineHeight, this.buttonTitles.elementAt(i).toString(), 20 + i);
            this.add(this.buttonItems[i]);
            this.buttonItems[i].show();
        }

    }

    public final void handleKey(int keyCode) {
        if (keyCode == -7) {
            ScreenManager.instance.show(ChatMidlet.mainMenu);
        } else {
            int action;
            // Up and down scroll the view rather than moving focus.
            if ((action = keyToAction(keyCode)) == 1) {
                this.display.scrollUp();
            } else if (action == 6) {
                this.display.scrollDown();
            } else {
                super.handleKey(keyCode);
            }
        }

    }

    /**
     * If the gallery fails to load, returns to the profile screen without opening the gallery.
     */
    public final void run() {
        ScreenManager.instance.show(ChatMidlet.progressScreen);

        try {
            ChatMidlet.galleryScreen.setEditable(false);
            ChatMidlet.galleryScreen.load(this.titleLabel.value);
        } catch (Exception e) {
            ScreenManager.instance.show(ChatMidlet.profileScreen);
            return;
        }

        ChatMidlet.galleryScreen.backScreen = ChatMidlet.profileScreen;
        ScreenManager.instance.show(ChatMidlet.galleryScreen);
        ChatMidlet.galleryScreen.start();
    }
}
