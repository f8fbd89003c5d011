/*
 * Shows another user's profile read-only: the title plus fields such as name, birthday, city,
 * country, e-mail, phone, gender, a verified value and an availability value. showProfile clears
 * the panel, fetches the profile lines for a title and re-adds only the labels that the response
 * fills. It also builds one extra button per "btn" line. Commands from those buttons, numbered
 * from 20, are split into a kind and a target: "sms" goes to the payment screen and any other kind
 * opens the target in the browser. Command 10, from the picture button, starts run on a new thread
 * to load the gallery for the shown title.
 */
package unnamed;

import chat.ChatMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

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
    /**
     * Picture button with command 10; it is shown and enabled only when the profile reports a
     * positive IC count.
     */
    private Button statusItem = null;
    private Button[] buttonItems = null;
    /**
     * Parallel vectors filled by showProfile: index i holds the title and the "kind\target" action
     * of the button with command 20+i.
     */
    private Vector buttonTitles;
    private Vector buttonActions;

    public ProfileViewScreen(MIDlet midlet) {
        super(midlet);
        showFooter();
        showHeader();
        updateLayers();
        // Labels are set before any field exists; refreshLabels reads only the panel focus.
        this.refreshLabels();
        this.titleLabel = new SuggestBox();
        this.titleLabel.setPrefix(Messages.get(127));
        showPanel(this.titleLabel);
        this.nameLabel = new SuggestBox();
        this.nameLabel.setPrefix(Messages.get(128));
        showPanel(this.nameLabel);
        this.surnameLabel = new SuggestBox();
        this.surnameLabel.setPrefix(Messages.get(129));
        showPanel(this.surnameLabel);
        this.birthdayLabel = new SuggestBox();
        this.birthdayLabel.setPrefix(Messages.get(131));
        showPanel(this.birthdayLabel);
        this.cityLabel = new SuggestBox();
        this.cityLabel.setPrefix(Messages.get(157));
        showPanel(this.cityLabel);
        this.countryLabel = new SuggestBox();
        this.countryLabel.setPrefix(Messages.get(158));
        showPanel(this.countryLabel);
        this.emailLabel = new SuggestBox();
        this.emailLabel.setPrefix(Messages.get(133));
        showPanel(this.emailLabel);
        this.phoneLabel = new SuggestBox();
        this.phoneLabel.setPrefix(Messages.get(134));
        showPanel(this.phoneLabel);
        this.genderLabel = new SuggestBox();
        this.genderLabel.setPrefix(Messages.get(146));
        showPanel(this.genderLabel);
        this.verifiedLabel = new SuggestBox();
        this.verifiedLabel.setPrefix(Messages.get(71));
        showPanel(this.verifiedLabel);
        this.availabilityLabel = new SuggestBox();
        this.availabilityLabel.setPrefix(Messages.get(77));
        showPanel(this.availabilityLabel);
        this.mainPanel.nextY += Utils.titleHeight;
        this.statusItem = new Button(this.mainPanel.x, this.mainPanel.nextY, this.mainPanel.width - this.mainPanel.scrollBar.width - 4, Utils.titleHeight, Messages.get(105), 10);
        this.statusItem.setImage(Messages.fifthIcon);
        showPanel(this.statusItem);
        this.mainPanel.nextY += Utils.titleHeight;
    }

    public final void onKey(int command, boolean flag) {
        if (command == 10) {
            (new Thread(this)).start();
        } else {
            // Only commands that match a built button are handled; index command-20 selects the
            // stored action.
            if (command >= 20 && command < 20 + this.buttonTitles.size()) {
                String entry;
                // The Java literal "\\" is one backslash; e.g. "sms\123" gives kind "sms" and
                // target "123".
                String kind = (entry = this.buttonActions.elementAt(command - 20).toString()).substring(0, entry.indexOf("\\"));
                String target = entry.substring(entry.indexOf("\\") + 1, entry.length());
                if (kind.equals("sms")) {
                    ChatMidlet.paymentScreen.send(target, this);
                } else {
                    ChatMidlet.browserScreen.optionsOpen = true;
                    ChatMidlet.browserScreen.openPage(target);
                }
            }

        }
    }

    public final void refreshLabels() {
        updateLayers();
        // The left label changes only when a Button has focus; otherwise it keeps its last value.
        if (this.mainPanel.focused instanceof Button) {
            this.footerLeft = Messages.get(135);
        }

        this.footerRight = Messages.get(118);
    }

    private void clearLabels() {
        this.titleLabel.replaceText("");
        this.nameLabel.replaceText("");
        this.surnameLabel.replaceText("");
        this.birthdayLabel.replaceText("");
        this.emailLabel.replaceText("");
        this.phoneLabel.replaceText("");
        this.cityLabel.replaceText("");
        this.countryLabel.replaceText("");
        this.verifiedLabel.replaceText("");
        this.availabilityLabel.replaceText("");
    }

    public final void showProfile(String title) throws IOException {
        this.headerText = title;
        int imageCount = 0;
        this.clearLabels();
        this.titleLabel.replaceText(title);
        // The constructor added every label, but after this clear only the labels re-added below
        // appear, in the order their lines arrive.
        this.mainPanel.clear();
        // The previous profile's buttons are disabled and dropped before the new button vectors
        // are made.
        if (this.buttonItems != null) {
            for (int i = 0; i < this.buttonItems.length; ++i) {
                this.buttonItems[i].disable();
                this.buttonItems[i] = null;
            }
            this.buttonItems = null;
        }

        this.buttonTitles = null;
        this.buttonActions = null;
        this.buttonTitles = new Vector();
        this.buttonActions = new Vector();

        try {
            String[] lines;
            if ((lines = ChatMidlet.chatScreen.connection.fetchProfile(title)) == null) {
                // A null response leaves the panel cleared, with only the header and title text
                // set.
                return;
            }

            for (int i = 0; i < lines.length; ++i) {
                // V= and AV= labels are shown even when their value is empty.
                if (lines[i].startsWith("V=")) {
                    this.verifiedLabel.replaceText(Utils.substringAfter(lines[i], "=").trim());
                    this.showPanel(this.verifiedLabel);
                }

                if (lines[i].startsWith("AV=")) {
                    this.availabilityLabel.replaceText(Utils.substringAfter(lines[i], "=").trim());
                    this.showPanel(this.availabilityLabel);
                }

                if (lines[i].startsWith("N=")) {
                    this.nameLabel.replaceText(Utils.substringAfter(lines[i], "=").trim());
                    if (!this.nameLabel.text.trim().equals("")) {
                        this.showPanel(this.nameLabel);
                    }
                }

                if (lines[i].startsWith("S=")) {
                    this.surnameLabel.replaceText(Utils.substringAfter(lines[i], "=").trim());
                    if (!this.surnameLabel.text.trim().equals("")) {
                        this.showPanel(this.surnameLabel);
                    }
                }

                if (lines[i].startsWith("C=")) {
                    this.cityLabel.replaceText(Utils.substringAfter(lines[i], "=").trim());
                    if (!this.cityLabel.text.trim().equals("")) {
                        this.showPanel(this.cityLabel);
                    }
                }

                if (lines[i].startsWith("CO=")) {
                    this.countryLabel.replaceText(Utils.substringAfter(lines[i], "=").trim());
                    if (!this.countryLabel.text.trim().equals("")) {
                        this.showPanel(this.countryLabel);
                    }
                }

                String value;
                // a birthday made only of zeros is treated as unset
                if (lines[i].startsWith("B=")) {
                    int zeroCount = 0;
                    int digitCount = 0;
                    value = Utils.substringAfter(lines[i], "=").trim();

                    for (int j = 0; j < value.length(); ++j) {
                        char ch;
                        if ((ch = value.charAt(j)) != ' ' && ch != '-') {
                            ++digitCount;
                        }

                        if (ch == '0') {
                            ++zeroCount;
                        }
                    }

                    // Only characters other than space and dash are counted, e.g. "0000-00-00"
                    // gives 8 digits and 8 zeros and stays hidden, while "1990-03-05" gives 8 and
                    // 4 and is shown.
                    if (digitCount != zeroCount) {
                        this.birthdayLabel.replaceText(value);
                        if (!this.birthdayLabel.text.trim().equals("")) {
                            this.showPanel(this.birthdayLabel);
                        }
                    }
                }

                if (lines[i].startsWith("E=")) {
                    this.emailLabel.replaceText(Utils.substringAfter(lines[i], "=").trim());
                    if (!this.emailLabel.text.trim().equals("")) {
                        this.showPanel(this.emailLabel);
                    }
                }

                // notset is skipped; any other word besides male or female leaves the label empty
                // and hidden.
                if (lines[i].startsWith("G=") && !(value = Utils.substringAfter(lines[i], "=").trim()).equals("notset")) {
                    this.genderLabel.replaceText("");
                    if (value.equals("male")) {
                        this.genderLabel.replaceText(Messages.get(147));
                    }

                    if (value.equals("female")) {
                        this.genderLabel.replaceText(Messages.get(148));
                    }

                    if (!this.genderLabel.text.trim().equals("")) {
                        this.showPanel(this.genderLabel);
                    }
                }

                if (lines[i].startsWith("PH=")) {
                    this.phoneLabel.replaceText(Utils.substringAfter(lines[i], "=").trim());
                    if (!this.phoneLabel.text.trim().equals("")) {
                        this.showPanel(this.phoneLabel);
                    }
                }

                if (lines[i].startsWith("IC=")) {
                    // The last IC line wins; a value that does not parse counts as 0.
                    imageCount = 0;
                    value = Utils.substringAfter(lines[i], "=");

                    try {
                        imageCount = Integer.parseInt(value);
                    } catch (Exception e) {
                        imageCount = 0;
                    }
                }

                if (lines[i].startsWith("btn")) {
                    String button = Utils.substringAfter(lines[i], "=");
                    // The title is the text before the first backslash; the action keeps the rest,
                    // e.g. "Call\sms\123" gives title "Call" and action "sms\123", which onKey
                    // splits again.
                    String action = button.substring(button.indexOf("\\") + 1, button.length());
                    this.buttonTitles.addElement(button.substring(0, button.indexOf("\\")));
                    this.buttonActions.addElement(action);
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
        }

        // With pictures, the picture button is moved to the current nextY and enabled; without
        // them a text line is added and the button disabled.
        if (imageCount > 0) {
            this.mainPanel.nextY += 2;
            this.statusItem.setY(this.mainPanel.nextY);
            this.showPanel(this.statusItem);
            this.statusItem.enable();
        } else {
            this.mainPanel.nextY += 2;
            this.mainPanel.addText(Messages.get(102));
            this.statusItem.disable();
        }

        this.buttonItems = null;
        if (this.buttonTitles.size() > 0) {
            this.buttonItems = new Button[this.buttonTitles.size()];
        }

        // Buttons are stacked 2 pixels apart, each with command 20+i, matching the index onKey
        // uses.
        for (int i = 0; i < this.buttonTitles.size(); ++i) {
            this.mainPanel.nextY += 2;
            this.buttonItems[i] = new Button(this.mainPanel.x, this.mainPanel.nextY, this.mainPanel.width - this.mainPanel.scrollBar.width - 4, Utils.titleHeight, this.buttonTitles.elementAt(i).toString(), 20 + i);
            this.showPanel(this.buttonItems[i]);
            this.buttonItems[i].enable();
        }

    }

    public final void onSoftKey(int keyCode) {
        // Key -7 returns to the chat screen; UP and DOWN scroll the panel instead of moving focus.
        if (keyCode == -7) {
            Utils.mainScreen.setScreen(ChatMidlet.chatScreen);
        } else {
            int action;
            if ((action = mapGameAction(keyCode)) == Canvas.UP) {
                this.mainPanel.scrollUp();
            } else if (action == Canvas.DOWN) {
                this.mainPanel.scrollDown();
            } else {
                super.onSoftKey(keyCode);
            }
        }

    }

    /**
     * Runs on its own thread: the progress screen stays up while the gallery list for the shown
     * title loads, and a failure returns to this screen. On success the gallery is set to come
     * back here, then shown and refreshed.
     */
    public final void run() {
        Utils.mainScreen.setScreen(ChatMidlet.progressScreen);

        try {
            ChatMidlet.galleryScreen.setSelectionMode(false);
            ChatMidlet.galleryScreen.loadList(this.titleLabel.text);
        } catch (Exception e) {
            Utils.mainScreen.setScreen(ChatMidlet.profileViewScreen);
            return;
        }

        ChatMidlet.galleryScreen.returnScreen = ChatMidlet.profileViewScreen;
        Utils.mainScreen.setScreen(ChatMidlet.galleryScreen);
        ChatMidlet.galleryScreen.onRefresh();
    }
}
