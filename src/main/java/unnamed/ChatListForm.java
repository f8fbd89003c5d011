/*
 * Shows one user's stored record as labeled rows plus optional action buttons. loadUser reads the
 * record's lines from ChatMidlet.messageStore.store, fills and adds only the rows that have
 * content, then adds a reload button when the IC= count is positive and one button per btn line.
 * Presses arrive in onKeyAction as the ids given to those buttons: 10 for reload, 20 upward for
 * record buttons, whose stored targets are split into a kind and a value. Reload starts run() on a
 * new thread, which hands the user id to the notifier.
 */
package unnamed;

import chat.ChatMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class ChatListForm
    extends DialogScreen
    implements Runnable {

  /**
   * Creates every row once, each with a Strings prefix, and builds the reload button with action
   * id 10. loadUser later clears the panel and re-adds only filled rows, so this first layout
   * lasts only until the first load.
   */
  public ChatListForm(MIDlet midlet)
  {
    super(midlet);

    this.showTopBar();
    this.showBottomBar();

    this.layoutPanels();
    this.onUpdate();

    this.userIdField = new LabeledField();
    this.userIdField.setPrefix(Strings.get(127));
    this.addChild(this.userIdField);

    this.nameField = new LabeledField();
    this.nameField.setPrefix(Strings.get(128));
    this.addChild(this.nameField);

    this.surnameField = new LabeledField();
    this.surnameField.setPrefix(Strings.get(129));
    this.addChild(this.surnameField);

    this.birthdayField = new LabeledField();
    this.birthdayField.setPrefix(Strings.get(131));
    this.addChild(this.birthdayField);

    this.cityField = new LabeledField();
    this.cityField.setPrefix(Strings.get(157));
    this.addChild(this.cityField);

    this.countryField = new LabeledField();
    this.countryField.setPrefix(Strings.get(158));
    this.addChild(this.countryField);


    this.emailField = new LabeledField();
    this.emailField.setPrefix(Strings.get(133));
    this.addChild(this.emailField);

    this.phoneField = new LabeledField();
    this.phoneField.setPrefix(Strings.get(134));
    this.addChild(this.phoneField);

    this.genderField = new LabeledField();
    this.genderField.setPrefix(Strings.get(146));
    this.addChild(this.genderField);

    this.verifiedField = new LabeledField();
    this.verifiedField.setPrefix(Strings.get(71));
    this.addChild(this.verifiedField);

    this.availabilityField = new LabeledField();
    this.availabilityField.setPrefix(Strings.get(77));
    this.addChild(this.availabilityField);

    // The title height added before and after the reload button reserves its row below the fields.
    this.mainPanel.contentHeight += Utils.titleHeight;

    this.reloadButton = new Button(0, this.mainPanel.contentHeight, this.mainPanel.getWidth() - this.mainPanel.style.getWidth() - 4, Utils.titleHeight, Strings.get(105), 10);
    this.reloadButton.setImage(Strings.image);
    this.addChild(this.reloadButton);

    this.mainPanel.contentHeight += Utils.titleHeight;
  }

  /**
   * Ids from 20 up to 20 plus the number of parsed labels index buttonTargets after subtracting
   * 20, so the first record button (id 20) uses target 0.
   */
  public final void onKeyAction(int action, boolean state)
  {
    if (action == 10)
    {
      new Thread(this).start();
    }
    else if ((action >= 20) && (action < 20 + this.buttonLabels.size()))
    {
      // Targets have the form "kind\value"
      String target = this.buttonTargets.elementAt(action - 20).toString();

      // Splits at the first backslash only: the target chat\room gives kind chat and value room.
      // Any kind other than sms sets the menu flag before navigating.
      String kind = target.substring(0, target.indexOf("\\"));
      String value = target.substring(target.indexOf("\\") + 1, target.length());

      if (kind.equals("sms"))
      {
        ChatMidlet.aboutScreen.open(value, this);
      }
      else
      {
        ChatMidlet.chatCanvas.menuOpen = true;
        ChatMidlet.chatCanvas.navigate(value, false);
      }
    }
  }

  /**
   * The left label appears only while a Button has focus; the right label is always set after
   * clearing.
   */
  public final void onUpdate() {
    this.clearLabels();
    if ((this.mainPanel.getActiveChild() instanceof Button)) {
      this.setLeftLabel(Strings.get(135));
    }
    this.setRightLabel(Strings.get(118));
  }

  /**
   * Texts are blanked and the panel cleared before parsing, so rows from the previous user never
   * stay visible. Old record buttons are disabled and dropped before fresh label and target
   * vectors are made.
   */
  public final void loadUser(String userId)
  {
    this.setTitle(userId);

    int reloadCount = 0;

    this.userIdField.setText("");
    this.nameField.setText("");
    this.surnameField.setText("");
    this.birthdayField.setText("");
    this.emailField.setText("");
    this.phoneField.setText("");
    this.cityField.setText("");
    this.countryField.setText("");
    this.verifiedField.setText("");
    this.availabilityField.setText("");

    this.userIdField.setText(userId);
    this.mainPanel.clearChildren();

    if (this.resultButtons != null)
    {

      for (int i = 0; i < this.resultButtons.length; i++)
      {
        this.resultButtons[i].disable();
        this.resultButtons[i] = null;
      }
      this.resultButtons = null;
    }

    this.buttonLabels = null;
    this.buttonTargets = null;
    this.buttonLabels = new Vector();
    this.buttonTargets = new Vector();

    try
    {
      String[] lines = ChatMidlet.messageStore.store.readLines(userId);

      if (lines == null)
        return;

      // Each line is tested against every prefix, so rows are added in the order their lines
      // appear. V= and AV= rows are added even when empty; the others only with non-blank text.
      for (int j = 0; j < lines.length; j++) {
        if (lines[j].startsWith("V=")) {
          this.verifiedField.setText(Utils.substringAfter(lines[j], "=").trim());
          this.addChild(this.verifiedField);
        }
        if (lines[j].startsWith("AV=")) {
          this.availabilityField.setText(Utils.substringAfter(lines[j], "=").trim());
          this.addChild(this.availabilityField);
        }
        if (lines[j].startsWith("N=")) {
          this.nameField.setText(Utils.substringAfter(lines[j], "=").trim());
          if (!this.nameField.getText().trim().equals(""))
          {
            this.addChild(this.nameField);
          }
        }
        if (lines[j].startsWith("S=")) {
          this.surnameField.setText(Utils.substringAfter(lines[j], "=").trim());
          if (!this.surnameField.getText().trim().equals(""))
          {
            this.addChild(this.surnameField);
          }
        }
        if (lines[j].startsWith("C=")) {
          this.cityField.setText(Utils.substringAfter(lines[j], "=").trim());
          if (!this.cityField.getText().trim().equals(""))
          {
            this.addChild(this.cityField);
          }
        }
        if (lines[j].startsWith("CO=")) {
          this.countryField.setText(Utils.substringAfter(lines[j], "=").trim());
          if (!this.countryField.getText().trim().equals(""))
          {
            this.addChild(this.countryField);
          }
        }
        if (lines[j].startsWith("B=")) {
          // Counts every character other than space and dash, and the zeros among them. 0000-00-00
          // gives 8 and 8, so it stays hidden. 1990-05-12 gives 8 and 3, so it is shown. An empty
          // value gives 0 and 0 and is hidden too.
          int zeroCount = 0;
          int digitCount = 0;
          int index = 0;
          String birthday = Utils.substringAfter(lines[j], "=").trim();
          // A birthday made only of zeros is treated as unset
          while (index < birthday.length()) {
            char c = birthday.charAt(index);
            if ((c != ' ') && (c != '-'))
            {
              digitCount++;
            }
            if (c == '0')
            {
              zeroCount++;
            }
            index++;
          }

          if (digitCount != zeroCount) {
            this.birthdayField.setText(birthday);
            if (!this.birthdayField.getText().trim().equals(""))
            {
              this.addChild(this.birthdayField);
            }
          }
        }

        if (lines[j].startsWith("E="))
        {
          this.emailField.setText(Utils.substringAfter(lines[j], "=").trim());
          if (!this.emailField.getText().trim().equals(""))
          {
            this.addChild(this.emailField);
          }
        }

        if (lines[j].startsWith("G="))
        {
          String gender = Utils.substringAfter(lines[j], "=").trim();

          // Any value other than male or female leaves the text empty, which keeps the row hidden.
          if (!gender.equals("notset")) {
            this.genderField.setText("");
            if (gender.equals("male")) {
              this.genderField.setText(Strings.get(147));
            }
            if (gender.equals("female")) {
              this.genderField.setText(Strings.get(148));
            }
            if (!this.genderField.getText().trim().equals("")) {
              this.addChild(this.genderField);
            }
          }
        }
        if (lines[j].startsWith("PH="))
        {
          this.phoneField.setText(Utils.substringAfter(lines[j], "=").trim());
          if (!this.phoneField.getText().trim().equals(""))
          {
            this.addChild(this.phoneField);
          }
        }

        if (lines[j].startsWith("IC="))
        {
          // A non-numeric IC= value falls back to 0, and a later IC= line overrides an earlier
          // one.
          reloadCount = 0;
          String countText = Utils.substringAfter(lines[j], "=");
          try {
            reloadCount = Integer.parseInt(countText);
          } catch (Exception e) {
            reloadCount = 0;
          }
        }
        if (lines[j].startsWith("btn"))
        {
          // The value is split at its first backslash into a label and a target, appended to both
          // vectors together so index j in each describes the same button. With no backslash,
          // substring throws and the catch below ends parsing of the remaining lines.
          String buttonSpec = Utils.substringAfter(lines[j], "=");

          String target = buttonSpec.substring(buttonSpec.indexOf("\\") + 1, buttonSpec.length());
          String label = buttonSpec.substring(0, buttonSpec.indexOf("\\"));

          this.buttonLabels.addElement(label);
          this.buttonTargets.addElement(target);
        }
      }
    }
    catch (Exception e)
    {
      // I/O failures propagate, anything else is ignored
      if (e instanceof IOException)
      {
        // rethrowUnchecked lets the IOException leave loadUser without a throws clause; its return
        // type lets this line read as a throw.
        throw rethrowUnchecked(e);
      }
    }

    // A positive count places the reload button at the current height and enables it; otherwise a
    // toast goes in its place and the button is disabled.
    if (reloadCount > 0) {
      this.mainPanel.contentHeight += 2;
      this.reloadButton.setY(this.mainPanel.contentHeight);
      this.addChild(this.reloadButton);
      this.reloadButton.enable();
    } else {
      this.mainPanel.contentHeight += 2;
      this.showToast(Strings.get(102));
      this.reloadButton.disable();
    }

    this.resultButtons = null;

    if (this.buttonLabels.size() > 0) {
      this.resultButtons = new Button[this.buttonLabels.size()];
    }

    // Each record button starts 2 units below the running height and gets id j + 20, the range
    // onKeyAction accepts. The array exists only when there is at least one label, and this loop
    // runs zero times otherwise.
    for (int j = 0; j < this.buttonLabels.size(); j++) {
      this.mainPanel.contentHeight += 2;
      this.resultButtons[j] = new Button(0, this.mainPanel.contentHeight, this.mainPanel.getWidth() - this.mainPanel.style.getWidth() - 4, Utils.titleHeight, this.buttonLabels.elementAt(j).toString(), j + 20);

      this.addChild(this.resultButtons[j]);
      this.resultButtons[j].enable();
    }
  }

  /**
   * Key code -7 returns to the message store screen, game keys 1 and 6 scroll the panel, and other
   * keys go to DialogScreen.
   */
  public final void onKeyReleased(int keyCode)
  {
    if (keyCode == -7)
    {
      Utils.mainScreen.show(ChatMidlet.messageStore);
      return;
    }
    int gameKey = this.getGameKey(keyCode);

    if (gameKey == 1) {
      this.mainPanel.scrollUp();
    }
    else if (gameKey == 6) {
      this.mainPanel.scrollDown();
    }
    else super.onKeyReleased(keyCode);
  }

  /**
   * Runs on the thread started by action 10. If preparing the notifier throws, the login screen is
   * shown instead. Otherwise returnTo is set to the login screen before the notifier is shown and
   * opened.
   */
  public final void run()
  {
    Utils.mainScreen.show(ChatMidlet.settingsScreen);
    try {
      ChatMidlet.notifier.setBusy(false);
      ChatMidlet.notifier.show(this.userIdField.getText());
    } catch (Exception e) {
      Utils.mainScreen.show(ChatMidlet.loginScreen);

      return;
    }

    ChatMidlet.notifier.returnTo = ChatMidlet.loginScreen;

    Utils.mainScreen.show(ChatMidlet.notifier);
    ChatMidlet.notifier.open();
  }

  // Throws a checked exception without declaring it
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
  {
    // At the call site T is inferred as RuntimeException, so the erased cast never fails and the
    // original exception is thrown unchanged.
    throw (T) thrown;
  }

  private LabeledField userIdField;
  private LabeledField nameField;
  private LabeledField verifiedField;
  private LabeledField availabilityField;
  private LabeledField surnameField;
  private LabeledField birthdayField;
  private LabeledField emailField;
  private LabeledField cityField;
  private LabeledField countryField;
  private LabeledField phoneField;
  private LabeledField genderField;
  private Button reloadButton = null;
  private Button[] resultButtons = null;
  private Vector buttonLabels;
  private Vector buttonTargets;
}
