/*
 * Edits the profile of ChatMidlet.contactList's current user: name, surname, gender, status,
 * birthday, email, phone and city. layoutInput fills the inputs from that user's record lines and
 * snapshots them into OptionsStore. saveProfile writes only the entries that differ from that
 * snapshot, then refreshes it, while action 60 restores the inputs from it. Key actions only set
 * pendingAction; the thread started by the constructor polls it every 100 ms and does the save or
 * notifier work outside the key handler.
 */
package unnamed;

import chat.ChatMidlet;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public final class ProfileForm
    extends DialogScreen
    implements Runnable {

  /**
   * Builds every widget once at the running content height. The save button gets action 40 and the
   * overlay labels 50 and 60. The polling thread starts last, after all the fields that run and
   * saveProfile read exist.
   */
  public ProfileForm(MIDlet midlet)
  {
    super(midlet);

    this.screenState = 1;

    this.showBottomBar();
    this.showTopBar();
    this.setTitle(Strings.get(42));
    this.layoutPanels();

    this.mainPanel.marginLeft = 5;
    this.mainPanel.marginTop = 5;
    this.mainPanel.marginRight = 0;

    this.addChild(new TextArea(Strings.get(128)));

    this.nameField = new TextInput();
    this.addChild(this.nameField);

    this.addChild(new TextArea(Strings.get(129)));

    this.surnameField = new TextInput();
    this.addChild(this.surnameField);

    this.showToast(Strings.get(146));

    this.genderChoice = new DropDown(5, this.mainPanel.contentHeight, this.mainPanel.getWidth() - DialogScreen.defaultSpacing - 10, Utils.titleHeight);
    this.genderChoice.setItems(new String[]
                               {
                               Strings.get(149),
                               Strings.get(147),
                               Strings.get(148)});

    this.addChild(this.genderChoice);

    this.mainPanel.contentHeight += 5;


    this.showToast(Strings.get(138));

    this.statusChoice = new MenuGrid(5, this.mainPanel.contentHeight, this.getCanvasWidth() - DialogScreen.defaultSpacing - 12, Utils.titleHeight * 2);
    this.statusChoice.setCells(MenuGrid.labels, MenuGrid.colorIds);
    this.addChild(this.statusChoice);

    this.mainPanel.contentHeight += 5;

    this.showToast(Strings.get(131));


    // Example: a panel 176 wide with a style width of 4 gives (176 - 10 - 4 - 2) / 3 = 53 per
    // column.
    int columnWidth = (this.mainPanel.getWidth() - 10 - this.mainPanel.style.getWidth() - 2) / 3;

    // Narrow screens get a smaller day field and a wider month field
    if (DialogScreen.titleStyle.stringWidth("WWW") * 6 + 30 >= this.getCanvasWidth())
    {
      // With 53 per column, day takes 43 and month 63, so month spans 49 to 112 and the year still
      // starts at 5 + 106 + 2 = 113, as in the wide layout.
      this.dayField = new TextInput(5, this.mainPanel.contentHeight, columnWidth - 10, Utils.titleHeight);
      this.monthChoice = new DropDown(5 + (columnWidth - 10) + 1, this.mainPanel.contentHeight, columnWidth + 10, Utils.titleHeight);
      this.yearField = new TextInput(5 + columnWidth * 2 + 2, this.mainPanel.contentHeight, columnWidth, Utils.titleHeight);
    }
    else
    {
      this.dayField = new TextInput(5, this.mainPanel.contentHeight, columnWidth, Utils.titleHeight);
      this.monthChoice = new DropDown(5 + columnWidth + 1, this.mainPanel.contentHeight, columnWidth, Utils.titleHeight);
      this.yearField = new TextInput(5 + columnWidth * 2 + 2, this.mainPanel.contentHeight, columnWidth, Utils.titleHeight);
    }

    // Year and day are capped at 4 and 2 characters; saveProfile still range-checks them against
    // 1900 to 2100 and 0 to 31.
    this.yearField.setInputMode(1);
    this.yearField.setMaxLength(4);

    this.monthChoice.setItems(this.monthNames);

    this.dayField.setInputMode(1);
    this.dayField.setMaxLength(2);
    this.addChild(this.dayField);
    this.addChild(this.monthChoice);
    this.addChild(this.yearField);

    // Day, month and year share one y position, so two title heights are taken off the running
    // height before the next widgets are placed.
    this.mainPanel.contentHeight -= 2 * Utils.titleHeight;

    this.showToast(Strings.get(133));

    this.emailField = new TextInput();
    this.emailField.setMaxLength(64);
    this.addChild(this.emailField);

    this.showToast(Strings.get(134));
    this.phoneField = new TextInput();
    this.addChild(this.phoneField);

    this.showToast(Strings.get(157));
    this.cityField = new TextInput();
    this.cityField.setMaxLength(32);
    this.addChild(this.cityField);

    if (Strings.image == null)
    {
      Strings.load();
    }

    this.mainPanel.contentHeight += Utils.titleHeight;

    Button button = new Button(0, this.mainPanel.contentHeight,
                               this.mainPanel.getWidth() - this.mainPanel.style.getWidth() - 2, Utils.titleHeight,
                               Strings.get(63), 40);
    button.setImage(Strings.image);
    this.addChild(button);

    this.profileLoader = new SymbolPicker();
    this.profileLoader.show(this);

    this.overlay.setLabel(Strings.get(125), 50);
    this.overlay.setLabel(Strings.get(118), 60);

    this.onUpdate();
    new Thread((Runnable)this).start();
  }

  /**
   * loadedUser starts empty, so the first call reports a change for any non-empty current user.
   */
  public final boolean isUserChanged()
  {
    if (this.loadedUser.equals(ChatMidlet.contactList.getCurrentUser()))
    {
      return false;
    }
    return  true;
  }


  /**
   * Later checks override earlier ones: an open overlay or message replaces both labels, and a
   * focused MenuGrid sets the left label last.
   */
  public final void onUpdate() {
    this.clearLabels();
    this.setTitle(Strings.get(42));
    this.setRightLabel(Strings.get(121));

    if (this.mainPanel.getActiveChild() instanceof TextInput)
    {
      this.setLeftLabel(Strings.get(119));
    }

    if (this.mainPanel.getActiveChild() instanceof DropDown)
    {
      if (((DropDown)this.mainPanel.getActiveChild()).isExpanded())
      {
        this.setLeftLabel(Strings.get(122));
      }
      else
      {
        this.setLeftLabel(Strings.get(25));
      }
    }

    if (this.isOverlayOpen() || this.isMessageOpen())
    {
      this.setLeftLabel(Strings.get(122));
      this.setRightLabel(Strings.get(123));
    }

    if (this.mainPanel.getActiveChild() instanceof MenuGrid)
    {
      this.setLeftLabel(Strings.get(122));
    }
  }

  public final void updateLayout()
  {
    this.onUpdate();
  }

  private static void showMessages()
  {
    Utils.mainScreen.show(ChatMidlet.messageStore);
  }

  /**
   * saveProfile maps the chosen label back to an index with indexOfIgnoreCase.
   */
  public final void selectStatus(int index) {
    this.statusChoice.selectByLabel(Utils.colorNames[index]);
  }

  public final void onFocusChanged(boolean focused) {
    this.monthChoice.collapse();
    ChatMidlet.messageStore.mode = 3;
  }

  /**
   * Runs on the polling thread. Day and year are checked first, and a failure returns false before
   * anything is written. The form is shown again with an editor whose id (20 for day, 30 for year)
   * makes onKeyAction focus that field.
   */
  private boolean saveProfile()
  {
    Utils.mainScreen.show(ChatMidlet.settingsScreen);
    ChatMidlet.settingsScreen.setStatus(Strings.get(97));

    String changes = "";
    int i = 0;

    try
    {
      // A non-numeric or empty day fails parseInt and lands in the same catch as an out-of-range
      // one; 0 passes.
      int day = Integer.parseInt(this.dayField.getText());

      if (day > 31)
      {
        throw new Exception();
      }

      if (day < 0)
      {
        throw new Exception();
      }
    }
    catch (Exception e)
    {
      Utils.mainScreen.show(this);
      this.showEditor(Strings.get(14), 20);
      return false;
    }

    try
    {
      int year = Integer.parseInt(this.yearField.getText());

      if (year > 2100)
      {
        throw new Exception();
      }

      if (year < 1900)
      {
        throw new Exception();
      }
    }
    catch (Exception e)
    {
      Utils.mainScreen.show(this);
      this.showEditor(Strings.get(15), 30);
      return false;
    }

    // Each input is compared with its snapshot slot, and only changed ones become Key=value lines.
    // With nothing changed, no record write happens.
    String[] cached = OptionsStore.getCachedValues();

    if (!this.nameField.getText().equals(cached[0]))
    {
      changes = changes + "Name=" + this.nameField.getText() + "\n";
    }

    if (!this.surnameField.getText().equals(cached[1]))
    {
      changes = changes + "Surname=" + this.surnameField.getText() + "\n";
    }

    if (!this.cityField.getText().equals(cached[2]))
    {
      changes = changes + "City=" + this.cityField.getText() + "\n";
    }

    if (!this.phoneField.getText().equals(cached[3]))
    {
      changes = changes + "Phone=" + this.phoneField.getText() + "\n";
    }

    if (!this.emailField.getText().equals(cached[9]))
    {
      changes = changes + "Email=" + this.emailField.getText() + "\n";
    }


    // The selected label is mapped back to male, female or notset, the values G= record lines use.
    String genderLabel = this.genderChoice.getSelectedItem();
    String gender = "notset";

    if (genderLabel.equals(Strings.get(147)))
    {
      gender = "male";
    }
    if (genderLabel.equals(Strings.get(148)))
    {
      gender = "female";
    }

    if (!gender.equals(cached[10]))
    {
      changes = changes + "Gender=" + gender + "\n";
    }

    // A change in any of year, month or day rewrites the whole birthday. Example: year 1990, the
    // fifth month name and day 7 give Birthday=1990-5-7, unpadded.
    if ((!this.yearField.getText().equals(cached[5])) || (!this.monthChoice.getSelectedItem().equals(cached[6])) || (!this.dayField.getText().equals(cached[7])))
    {
      changes = changes + "Birthday=" + this.yearField.getText().trim() + "-" + (Utils.indexOfIgnoreCase(this.monthNames, this.monthChoice.getSelectedItem()) + 1) + "-" + this.dayField.getText() + "\n";
    }

    // The status index is set before the write, even if the write then fails.
    ChatMidlet.messageStore.setStatusIndex(Utils.indexOfIgnoreCase(Utils.colorNames, this.statusChoice.getSelectedLabel()));

    try
    {
      if (changes.length() > 0)
      {
        ChatMidlet.messageStore.store.append(SocketLink.toBytes(changes));
        ChatMidlet.messageStore.store.flush();
      }

      if (!cached[8].equals(this.statusChoice.getSelectedLabel()))
      {
        ChatMidlet.messageStore.store.setPresence(this.statusChoice.getSelectedLabel());
      }
    } catch (Exception e) {
      // The snapshot stays untouched on failure, so the next save diffs against the same values.
      Utils.mainScreen.show(this);
      this.showEditor(e.toString(), 0);
      return false;
    }

    // Refreshing the snapshot only after a successful write keeps the next diff relative to what
    // was saved.
    this.storeCachedValues();

    return true;
  }

  /**
   * Slots match those saveProfile compares against; slot 4 is never assigned here and stays null.
   */
  private void storeCachedValues() {
    String[] values = new String[11];
    values[0] = this.nameField.getText();
    values[1] = this.surnameField.getText();
    values[2] = this.cityField.getText();
    values[3] = this.phoneField.getText();

    values[5] = this.yearField.getText();
    values[6] = this.monthChoice.getSelectedItem();
    values[7] = this.dayField.getText();
    values[8] = this.statusChoice.getSelectedLabel();

    values[9] = this.emailField.getText();


    String genderLabel = this.genderChoice.getSelectedItem();
    String gender = "notset";

    if (genderLabel.equals(Strings.get(147)))
    {
      gender = "male";
    }

    if (genderLabel.equals(Strings.get(148)))
    {
      gender = "female";
    }

    values[10] = gender;

    OptionsStore.setCachedValues(values);
  }

  /**
   * Reloads only when the current user changed, so returning to the form keeps edits for the same
   * user. Inputs are blanked first, so keys missing from the record stay empty. A null record
   * returns before the snapshot is taken.
   */
  public final void layoutInput() {
    if (!this.isUserChanged()) return;

    this.loadedUser = ChatMidlet.contactList.getCurrentUser();

    this.nameField.setText("");
    this.surnameField.setText("");

    this.dayField.setText("");
    this.monthChoice.selectItem("");
    this.yearField.setText("");

    this.emailField.setText("");

    this.cityField.setText("");
    this.phoneField.setText("");

    this.genderChoice.selectItem(Strings.get(149));

    try
    {
      String[] lines = ChatMidlet.messageStore.store.readLines(ChatMidlet.contactList.getCurrentUser());

      if (lines == null)
        return;

      for (int j = 0; j < lines.length; j++)
      {
        String rawGender;

        String convertedGender;

        String gender;
        int month;

        String year;

        if (lines[j].startsWith("N="))
        {
          this.nameField.setText(Utils.substringAfter(lines[j], "=").trim());
        }
        if (lines[j].startsWith("S="))
        {
          this.surnameField.setText(Utils.substringAfter(lines[j], "=").trim());
        }

        if (lines[j].startsWith("C="))
        {
          this.cityField.setText(Utils.substringAfter(lines[j], "=").trim());
        }
        if (lines[j].startsWith("G="))
        {
          rawGender = Utils.substringAfter(lines[j], "=");
          convertedGender = TextConverter.convert(rawGender);
          gender = convertedGender.trim();

          if (gender.equals("male"))
          {
            this.genderChoice.selectItem(Strings.get(147));
          }
          else if (gender.equals("female"))
          {
            this.genderChoice.selectItem(Strings.get(148));
          } else {
            this.genderChoice.selectItem(Strings.get(149));
          }
        }

        if (lines[j].startsWith("B="))
        {

          // Only text before the first space is kept. Example: 1990-05-12 10:00 gives year 1990,
          // month 05 and day 12, selecting monthNames[4]. An unparsable or zero month selects
          // monthNames[0].
          String birthday = Utils.substringAfter(lines[j], "=").trim();
          birthday = Utils.substringBefore(birthday, " ");

          String monthText = null;
          String dayText = null;
          String monthName = null;
          month = 0;

          int firstDash = birthday.indexOf("-");
          int secondDash = birthday.indexOf("-", firstDash + 1);

          year = birthday.substring(0, firstDash);
          monthText = birthday.substring(firstDash + 1, secondDash);

          month = 0;
          try {
            month = Integer.parseInt(monthText);
          }
          catch (Exception ignored)
          {
          }
          if (month > 0)
            monthName = this.monthNames[(month - 1)];
          else {
            monthName = this.monthNames[0];
          }
          dayText = birthday.substring(secondDash + 1).trim();

          // "00" marks an unset day, "0000" an unset year
          if (!dayText.equals("00"))
            this.dayField.setText(dayText);
          else {
            this.dayField.setText("");
          }
          this.monthChoice.selectItem(monthName);

          if (!year.equals("0000"))
            this.yearField.setText(year);
          else {
            this.yearField.setText("");
          }
        }
        if (lines[j].startsWith("E="))
        {
          this.emailField.setText(Utils.substringAfter(lines[j], "=").trim());
        }

        if (lines[j].startsWith("PH="))
        {
          this.phoneField.setText(Utils.substringAfter(lines[j], "=").trim());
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

    this.storeCachedValues();
  }

  /**
   * On the day or year field, game key 2 with the cursor at the start moves focus up, and game key
   * 5 with the cursor at the end moves it down.
   */
  public final void onKeyReleased(int keyCode)
  {
    int gameKey = this.getGameKey(keyCode);

    if ((this.mainPanel.getActiveChild() == this.dayField) || (this.mainPanel.getActiveChild() == this.yearField))
    {
      if ((gameKey == 2) && (((this.mainPanel.getActiveChild() instanceof TextInput)) && (((TextInput)this.mainPanel.getActiveChild()).cursor == 0) || ((this.mainPanel.getActiveChild() instanceof DropDown))))
      {
        this.mainPanel.moveUp();
        return;
      }

      if ((gameKey == 5) && (((this.mainPanel.getActiveChild() instanceof TextInput)) && (((TextInput)this.mainPanel.getActiveChild()).cursor >= ((TextInput)this.mainPanel.getActiveChild()).getText().length()) || ((this.mainPanel.getActiveChild() instanceof DropDown))))
      {
        this.mainPanel.moveDown();
        return;
      }

    }

    // Key code -7 toggles the overlay holding actions 50 and 60; onUpdate then switches the soft
    // labels to match.
    switch (keyCode) {
    case -7:
      if (this.isOverlayOpen())
      {
        this.closeOverlay();
        this.onUpdate();
      }
      else
      {
        this.openOverlay();
        this.onUpdate();
      }
      return;
    default:
      break;
    }

    super.onKeyReleased(keyCode);
  }

  public final void onPaused()
  {
    this.profileLoader.show(this);
    showMessage();
  }

  /**
   * Actions 40 and 50 only queue work for run: 0 shows the notifier, 1 saves. Action 60 restores
   * every input from the snapshot, including gender, then goes to the message store screen.
   * Actions 20, 30 and 10 focus day, year and month, resuming the panel first when focus is
   * elsewhere.
   */
  public final void onKeyAction(int action, boolean state) {
    switch (action) {
    case 40:
      this.pendingAction = 0;
      break;
    case 50:
      this.pendingAction = 1;
      break;
    case 60:

    {
      String[] values = OptionsStore.getCachedValues();

      this.nameField.setText(values[0]);
      this.surnameField.setText(values[1]);
      this.cityField.setText(values[2]);
      this.phoneField.setText(values[3]);

      this.yearField.setText(values[5]);
      this.monthChoice.selectItem(values[6]);
      this.dayField.setText(values[7]);
      this.statusChoice.selectByLabel(values[8]);

      this.emailField.setText(values[9]);

      this.genderChoice.selectItem(Strings.get(149));

      if (values[10].equals("male"))
      {
        this.genderChoice.selectItem(Strings.get(147));
      }

      if (values[10].equals("female"))
      {
        this.genderChoice.selectItem(Strings.get(148));
      }

      showMessages();

    }
    break;
    case 20:
      if (this.mainPanel.getActiveChild() != this.dayField) {
        this.mainPanel.resume();
      }
      this.mainPanel.selectChild(this.dayField);

      break;
    case 30:
      if (this.mainPanel.getActiveChild() != this.yearField) {
        this.mainPanel.resume();
      }
      this.mainPanel.selectChild(this.yearField);

      break;
    case 10:
      if (this.mainPanel.getActiveChild() != this.monthChoice) {
        this.mainPanel.resume();
      }
      this.mainPanel.selectChild(this.monthChoice);
    }
  }

  public final void run()
  {
    // Loops forever. pendingAction is reset to -1 before the work so each request runs once, and
    // an exception resets it too, so a failing action is not retried.
    while (true)
    {
      try
      {
        switch (this.pendingAction)
        {
        default:
          break;
        case 0:
          this.pendingAction = -1;
          ChatMidlet.notifier.setBusy(true);
          ChatMidlet.notifier.show(ChatMidlet.contactList.getCurrentUser());


          break;
        case 1:
          this.pendingAction = -1;

          // On failure saveProfile has already shown the form again, so only success leaves it.
          if (this.saveProfile())
            showMessages();

        }
      }
      catch (Exception e)
      {
        this.pendingAction = -1;
      }
      try
      {
        Thread.sleep(100L);
      }
      catch (Exception e)
      {
      }
    }
  }

  // Throws a checked exception without declaring it
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
  {
    // The erased cast rethrows the original exception as is; the RuntimeException return type lets
    // callers write throw.
    throw (T) thrown;
  }

  private TextInput nameField;
  private TextInput surnameField;
  private MenuGrid statusChoice;
  private TextInput dayField;
  private DropDown monthChoice;
  private DropDown genderChoice;
  private TextInput yearField;
  private TextInput emailField;
  private TextInput phoneField;
  private TextInput cityField;
  private SymbolPicker profileLoader;
  private String loadedUser = "";
  /**
   * Index i holds the label for month number i + 1: saveProfile writes the index plus one, and
   * layoutInput reads month - 1.
   */
  private String[] monthNames = { Strings.get(50), Strings.get(46), Strings.get(61), Strings.get(12), Strings.get(62), Strings.get(52), Strings.get(51), Strings.get(13), Strings.get(90), Strings.get(67), Strings.get(66), Strings.get(35) };

  /**
   * -1 means idle; 0 and 1 are set by onKeyAction and consumed by run on the polling thread.
   */
  private int pendingAction = -1;
}
