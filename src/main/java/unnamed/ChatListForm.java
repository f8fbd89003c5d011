package unnamed;

import chat.ChatMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Read-only profile of any user. A field is added only when its line is present, and most also
 * need a non-empty value. Extra buttons come from "btn" lines.
 */
public final class ChatListForm
    extends DialogScreen
    implements Runnable {

  public ChatListForm(MIDlet midlet)
  {
    super(midlet);

    this.showTopBar();
    this.showBottomBar();

    this.layoutPanels();
    this.onUpdate();

    this.userIdField = new AutoCompleteField();
    this.userIdField.setPrefix(Messages.get(127));
    this.addChild(this.userIdField);

    this.nameField = new AutoCompleteField();
    this.nameField.setPrefix(Messages.get(128));
    this.addChild(this.nameField);

    this.surnameField = new AutoCompleteField();
    this.surnameField.setPrefix(Messages.get(129));
    this.addChild(this.surnameField);

    this.birthdayField = new AutoCompleteField();
    this.birthdayField.setPrefix(Messages.get(131));
    this.addChild(this.birthdayField);

    this.cityField = new AutoCompleteField();
    this.cityField.setPrefix(Messages.get(157));
    this.addChild(this.cityField);

    this.countryField = new AutoCompleteField();
    this.countryField.setPrefix(Messages.get(158));
    this.addChild(this.countryField);


    this.emailField = new AutoCompleteField();
    this.emailField.setPrefix(Messages.get(133));
    this.addChild(this.emailField);

    this.phoneField = new AutoCompleteField();
    this.phoneField.setPrefix(Messages.get(134));
    this.addChild(this.phoneField);

    this.genderField = new AutoCompleteField();
    this.genderField.setPrefix(Messages.get(146));
    this.addChild(this.genderField);

    this.verifiedField = new AutoCompleteField();
    this.verifiedField.setPrefix(Messages.get(71));
    this.addChild(this.verifiedField);

    this.availabilityField = new AutoCompleteField();
    this.availabilityField.setPrefix(Messages.get(77));
    this.addChild(this.availabilityField);

    this.mainPanel.contentHeight += Utils.titleHeight;

    this.reloadButton = new Button(0, this.mainPanel.contentHeight, this.mainPanel.getWidth() - this.mainPanel.style.getWidth() - 4, Utils.titleHeight, Messages.get(105), 10);
    this.reloadButton.setImage(Messages.fifthIcon);
    this.addChild(this.reloadButton);

    this.mainPanel.contentHeight += Utils.titleHeight;
  }

  /**
   * Action 10 is the reload button. Actions from 20 up are result buttons, with index action - 20.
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

      String kind = target.substring(0, target.indexOf("\\"));
      String value = target.substring(target.indexOf("\\") + 1, target.length());

      if (kind.equals("sms"))
      {
        ChatMidlet.paymentScreen.send(value, this);
      }
      else
      {
        ChatMidlet.browserScreen.optionsOpen = true;
        ChatMidlet.browserScreen.openPage(value);
      }
    }
  }

  public final void onUpdate() {
    this.clearLabels();
    if ((this.mainPanel.getActiveChild() instanceof Button)) {
      this.setLeftLabel(Messages.get(135));
    }
    this.setRightLabel(Messages.get(118));
  }

  /**
   * Rebuilds the panel in the order the lines arrive. V and AV are added even when empty. Null
   * lines return with the panel left empty and no buttons.
   */
  public final void loadUser(String userId)
  {
    this.setTitle(userId);

    int reloadCount = 0;

    this.userIdField.replaceText("");
    this.nameField.replaceText("");
    this.surnameField.replaceText("");
    this.birthdayField.replaceText("");
    this.emailField.replaceText("");
    this.phoneField.replaceText("");
    this.cityField.replaceText("");
    this.countryField.replaceText("");
    this.verifiedField.replaceText("");
    this.availabilityField.replaceText("");

    this.userIdField.replaceText(userId);
    this.mainPanel.clearChildren();

    if (this.resultButtons != null)
    {

      for (int i = 0; i < this.resultButtons.length; i++)
      {
        // Old buttons are disabled before the arrays are dropped.
        this.resultButtons[i].disable();
        this.resultButtons[i] = null;
      }
    }

    this.buttonLabels = null;
    this.buttonTargets = null;
    this.buttonLabels = new Vector();
    this.buttonTargets = new Vector();

    try
    {
      String[] lines = ChatMidlet.chatScreen.connection.readLines(userId);

      if (lines == null)
        return;

      for (int j = 0; j < lines.length; j++) {
        if (lines[j].startsWith("V=")) {
          this.verifiedField.replaceText(Utils.substringAfter(lines[j], "=").trim());
          this.addChild(this.verifiedField);
        }
        if (lines[j].startsWith("AV=")) {
          this.availabilityField.replaceText(Utils.substringAfter(lines[j], "=").trim());
          this.addChild(this.availabilityField);
        }
        if (lines[j].startsWith("N=")) {
          this.nameField.replaceText(Utils.substringAfter(lines[j], "=").trim());
          if (!this.nameField.getText().trim().equals(""))
          {
            this.addChild(this.nameField);
          }
        }
        if (lines[j].startsWith("S=")) {
          this.surnameField.replaceText(Utils.substringAfter(lines[j], "=").trim());
          if (!this.surnameField.getText().trim().equals(""))
          {
            this.addChild(this.surnameField);
          }
        }
        if (lines[j].startsWith("C=")) {
          this.cityField.replaceText(Utils.substringAfter(lines[j], "=").trim());
          if (!this.cityField.getText().trim().equals(""))
          {
            this.addChild(this.cityField);
          }
        }
        if (lines[j].startsWith("CO=")) {
          this.countryField.replaceText(Utils.substringAfter(lines[j], "=").trim());
          if (!this.countryField.getText().trim().equals(""))
          {
            this.addChild(this.countryField);
          }
        }
        if (lines[j].startsWith("B=")) {
          // Every character except space and dash counts. "0000-00-00" gives 8 of 8 zeros and
          // stays hidden. "1990-00-00" gives 5 of 8 and is shown.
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
            this.birthdayField.replaceText(birthday);
            if (!this.birthdayField.getText().trim().equals(""))
            {
              this.addChild(this.birthdayField);
            }
          }
        }

        if (lines[j].startsWith("E="))
        {
          this.emailField.replaceText(Utils.substringAfter(lines[j], "=").trim());
          if (!this.emailField.getText().trim().equals(""))
          {
            this.addChild(this.emailField);
          }
        }

        if (lines[j].startsWith("G="))
        {
          String gender = Utils.substringAfter(lines[j], "=").trim();

          // "notset" and unknown values leave the text empty, so the field is not added.
          if (!gender.equals("notset")) {
            this.genderField.replaceText("");
            if (gender.equals("male")) {
              this.genderField.replaceText(Messages.get(147));
            }
            if (gender.equals("female")) {
              this.genderField.replaceText(Messages.get(148));
            }
            if (!this.genderField.getText().trim().equals("")) {
              this.addChild(this.genderField);
            }
          }
        }
        if (lines[j].startsWith("PH="))
        {
          this.phoneField.replaceText(Utils.substringAfter(lines[j], "=").trim());
          if (!this.phoneField.getText().trim().equals(""))
          {
            this.addChild(this.phoneField);
          }
        }

        if (lines[j].startsWith("IC="))
        {
          // A missing or malformed IC value counts as 0 and hides the reload button.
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
        throw rethrowUnchecked(e);
      }
    }

    if (reloadCount > 0) {
      this.mainPanel.contentHeight += 2;
      // contentHeight changes with each profile, so the button is moved on every load.
      this.reloadButton.setY(this.mainPanel.contentHeight);
      this.addChild(this.reloadButton);
      this.reloadButton.enable();
    } else {
      this.mainPanel.contentHeight += 2;
      this.showToast(Messages.get(102));
      this.reloadButton.disable();
    }

    // Stays null when there are no btn lines. The loop below then runs zero times.
    this.resultButtons = null;

    if (this.buttonLabels.size() > 0) {
      this.resultButtons = new Button[this.buttonLabels.size()];
    }

    for (int j = 0; j < this.buttonLabels.size(); j++) {
      this.mainPanel.contentHeight += 2;
      // Action j + 20 matches the range check in onKeyAction.
      this.resultButtons[j] = new Button(0, this.mainPanel.contentHeight, this.mainPanel.getWidth() - this.mainPanel.style.getWidth() - 4, Utils.titleHeight, this.buttonLabels.elementAt(j).toString(), j + 20);

      this.addChild(this.resultButtons[j]);
      this.resultButtons[j].enable();
    }
  }

  /**
   * Key code -7 goes straight back to the message list. Game keys 1 and 6, Canvas UP and DOWN,
   * scroll instead of moving focus.
   */
  public final void onSoftKey(int keyCode)
  {
    if (keyCode == -7)
    {
      Utils.mainScreen.setScreen(ChatMidlet.chatScreen);
      return;
    }
    int gameKey = this.mapGameAction(keyCode);

    if (gameKey == 1) {
      this.mainPanel.scrollUp();
    }
    else if (gameKey == 6) {
      this.mainPanel.scrollDown();
    }
    else super.onSoftKey(keyCode);
  }

  /**
   * Reloads the shown user, with busy set to false. On failure it goes to the login screen.
   * returnTo is set before the notifier is shown.
   */
  public final void run()
  {
    Utils.mainScreen.setScreen(ChatMidlet.progressScreen);
    try {
      ChatMidlet.galleryScreen.setSelectionMode(false);
      ChatMidlet.galleryScreen.loadList(this.userIdField.getText());
    } catch (Exception e) {
      Utils.mainScreen.setScreen(ChatMidlet.profileViewScreen);

      return;
    }

    ChatMidlet.galleryScreen.returnScreen = ChatMidlet.profileViewScreen;

    Utils.mainScreen.setScreen(ChatMidlet.galleryScreen);
    ChatMidlet.galleryScreen.onRefresh();
  }

  // Throws a checked exception without declaring it
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

  private AutoCompleteField userIdField;
  private AutoCompleteField nameField;
  private AutoCompleteField verifiedField;
  private AutoCompleteField availabilityField;
  private AutoCompleteField surnameField;
  private AutoCompleteField birthdayField;
  private AutoCompleteField emailField;
  private AutoCompleteField cityField;
  private AutoCompleteField countryField;
  private AutoCompleteField phoneField;
  private AutoCompleteField genderField;
  private Button reloadButton = null;
  private Button[] resultButtons = null;
  private Vector buttonLabels;
  private Vector buttonTargets;
}
