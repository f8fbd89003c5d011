package unnamed;

import chat.ChatMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

// Screen for entering profile details
final public class ProfileScreen extends DialogScreen implements Runnable {
	/**
	 * The name and surname entry fields come first on the scrolling form, and validateAndSave
	 * compares their text against stored values 0 and 1.
	 */
	private TextInput nameField, surnameField;
	private GridMenu colorChoice;
	private TextInput dayField;

	private DropDown monthChoice;
	private DropDown genderChoice;
	private TextInput yearField;
	private TextInput emailField, phoneField, cityField;
	private MultiTapInput connection;

	/**
	 * Username whose profile was last loaded; loadProfile skips the server read while this still
	 * matches the session username.
	 */
	private String loadedUser = "";

	// list of month names
	private String[] monthNames = { Messages.get(50), Messages.get(46), Messages.get(61),
			Messages.get(12), Messages.get(62), Messages.get(52),
			Messages.get(51), Messages.get(13), Messages.get(90),
			Messages.get(67), Messages.get(66), Messages.get(35) };

	private Thread worker;
	/**
	 * Work handed from onCommand to the worker thread: -1 none, 0 load the chat, 1 submit the
	 * profile.
	 */
	private int pendingAction = -1;

	public ProfileScreen(MIDlet midlet) {
		super(midlet);

		mode = 1;

		showTitle();
		showOverlay();

		messageText = Messages.get(42);
		layoutMessage();

		rootPanel.padding = 5;
		rootPanel.itemIndex = 5;
		rootPanel.itemSpacing = 0;

		showCommand(new TextItem(Messages.get(128)));
		nameField = new TextInput();
		showCommand(nameField);

		showCommand(new TextItem(Messages.get(129)));
		surnameField = new TextInput();
		showCommand(surnameField);

		showText(Messages.get(146));
		genderChoice = new DropDown(rootPanel.totalWidth + 5, rootPanel.totalHeight, rootPanel.width - CanvasController.gap - 10,
				Utils.titleHeight);
		genderChoice.setItems(new String[] { Messages.get(149), Messages.get(147),
				Messages.get(148) });
		showCommand(genderChoice);
		rootPanel.totalHeight += 5;
		showText(Messages.get(138));
		// Split the first ten palette entries into two rows of five to match the label grid: entry
		// i goes to row i/5, column i%5, so entry 7 lands at [1][2].
		int[][] colorValues = new int[2][5];
		for (int i = 0; i < 10; i++)
			colorValues[i / 5][i % 5] = BitmapGraphics.colorPalette[i];

		colorChoice = new GridMenu(5, rootPanel.totalHeight,
				getWidth() - CanvasController.gap - 12, Utils.titleHeight * 2);
		colorChoice.setGrid(new String[][] {
				new String[] { Messages.get(16), Messages.get(80), Messages.get(47),
						Messages.get(17), Messages.get(68) },
				new String[] { Messages.get(59), Messages.get(72), Messages.get(113),
						Messages.get(18), Messages.get(48) } }, colorValues);
		showCommand(colorChoice);
		rootPanel.totalHeight += 5;
		showText(Messages.get(131));

		// compute widths for the birth date fields
		int w = (rootPanel.width - 10 - ((ScrollList)rootPanel).scrollBar.width - 2) / 3;

		// on a narrow screen the month choice takes some of the day field's width
		if (30 + DialogScreen.titleStyle.getWidth("WWW") * 6 >= getWidth()) {
			dayField = new TextInput(5 + rootPanel.totalWidth, rootPanel.totalHeight, w - 10,
					Utils.titleHeight);
			monthChoice = new DropDown(5 + rootPanel.totalWidth + (w - 10) + 1, rootPanel.totalHeight,
					w + 10, Utils.titleHeight);
			yearField = new TextInput(5 + rootPanel.totalWidth + 2 * w + 2, rootPanel.totalHeight, w,
					Utils.titleHeight);
		} else {
			dayField = new TextInput(5 + rootPanel.totalWidth, rootPanel.totalHeight, w, Utils.titleHeight);
			monthChoice = new DropDown(5 + rootPanel.totalWidth + w + 1, rootPanel.totalHeight, w,
					Utils.titleHeight);
			yearField = new TextInput(5 + rootPanel.totalWidth + 2 * w + 2, rootPanel.totalHeight, w,
					Utils.titleHeight);
		}

		yearField.setInputMode(1);
		// These length limits match the range checks in validateAndSave: a year of 1900 to 2100
		// and a day of at most 31.
		yearField.setMaxLength(4);

		monthChoice.setItems(monthNames);

		dayField.setInputMode(1);
		dayField.setMaxLength(2);
		showCommand(dayField);
		showCommand(monthChoice);
		showCommand(yearField);
		// The three date fields share one row, so this takes back the height of the two extra
		// rows.
		rootPanel.totalHeight -= 2 * Utils.titleHeight;

		showText(Messages.get(133));
		emailField = new TextInput();
		emailField.setMaxLength(64);
		showCommand(emailField);

		showText(Messages.get(134));
		phoneField = new TextInput();
		showCommand(phoneField);

		showText(Messages.get(157));
		cityField = new TextInput();
		cityField.setMaxLength(32);
		showCommand(cityField);

		// The button below needs Messages.fifthIcon, so the images are loaded on first use.
		if (Messages.fifthIcon == null)
			Messages.loadIcons();

		rootPanel.totalHeight += Utils.titleHeight;
		Button btn = new Button(rootPanel.totalWidth, rootPanel.totalHeight,
				rootPanel.width - ((ScrollList)rootPanel).scrollBar.width - 2, Utils.titleHeight,
				Messages.get(63), 40);
		btn.setImage(Messages.fifthIcon);
		showCommand(btn);

		connection = new MultiTapInput(midlet);
		connection.showOn(this);

		popupMenu.addItem(Messages.get(125), 50);
		popupMenu.addItem(Messages.get(118), 60);
		
		// Set the soft key labels for the initial focus before the worker starts.
		onUpdate();

		worker = new Thread(this);
		worker.start();
	}

	public boolean hasUserChanged() {
		if (loadedUser.equals(ChatMidlet.loginScreen.getUserName()))
			return false;

		return true;
	}

	/**
	 * Order matters: the popup and panel labels override the focus labels, and a focused GridMenu
	 * always shows the same left label.
	 */
	public void onUpdate() {
		clearTexts();
		messageText = Messages.get(42);
		rightText = Messages.get(121);

		if (rootPanel.selected instanceof TextInput)
			leftText = Messages.get(119);
		if (rootPanel.selected instanceof DropDown) {
			if (((DropDown)rootPanel.selected).isExpanded())
				leftText = Messages.get(122);
			else
				leftText = Messages.get(25);
		}

		if (isPopupShown() || isPanelShown()) {
			leftText = Messages.get(122);
			rightText = Messages.get(123);
		}
		if (rootPanel.selected instanceof GridMenu)
			leftText = Messages.get(122);
	}

	public void relayout() {
		onUpdate();
	}

	private void showMenu() {
		Utils.mainScreen.setScreen(ChatMidlet.chatScreen);
	}

	public void setColor2(int colorValue) {
		colorChoice.selectLabel(Utils.colorNames[colorValue]);
	}

	public void onRefresh(boolean first) {
		monthChoice.deselect();
		ChatMidlet.chatScreen.mode = 3;
	}

	/**
	 * The wait screen is shown first; a failed check switches back to this screen with an alert
	 * whose command (20 or 30) focuses the bad field in onCommand.
	 */
	private boolean validateAndSave() {
		Utils.mainScreen.setScreen(ChatMidlet.progressScreen);
		ChatMidlet.progressScreen.setText(Messages.get(97));

		String data = "";
		int sendCount = 0, updateCount = 0;

		try {
			// An empty or non-numeric day fails to parse and takes the same path as an
			// out-of-range day; the day is not checked against the month.
			int day = Integer.parseInt(((TextItem)dayField).text);
			if (day > 31)
				throw new Exception();
			if (day < 0)
				throw new Exception();
		} catch (Exception e) {
			Utils.mainScreen.setScreen(this);
			showEditor(Messages.get(14), 20);
			return false;
		}
		try {
			int yearValue = Integer.parseInt(((TextItem)yearField).text);
			if (yearValue > 2100)
				throw new Exception();
			if (yearValue < 1900)
				throw new Exception();
		} catch (Exception e) {
			Utils.mainScreen.setScreen(this);
			showEditor(Messages.get(15), 30);
			return false;
		}

		// Stored value slots: 0 name, 1 surname, 2 city, 3 phone, 5 year, 6 month name, 7 day, 8
		// color label, 9 email, 10 gender.
		String[] values = OptionsStore.getCachedValues();

		// Only fields that differ from the stored values are sent, one "Key=value" line each.
		if (!((TextItem)nameField).text.equals(values[0])) {
			data = data + "Name=" + ((TextItem)nameField).text + "\n";
		}
		if (!((TextItem)surnameField).text.equals(values[1])) {
			data = data + "Surname=" + ((TextItem)surnameField).text + "\n";
		}
		if (!((TextItem)cityField).text.equals(values[2])) {
			data = data + "City=" + ((TextItem)cityField).text + "\n";
		}
		if (!((TextItem)phoneField).text.equals(values[3])) {
			data = data + "Phone=" + ((TextItem)phoneField).text + "\n";
		}

		if (!((TextItem)emailField).text.equals(values[9])) {
			data = data + "Email=" + ((TextItem)emailField).text + "\n";
		}

		String genderValue = genderChoice.getSelectedItem();
		String gender = "notset";
		if (genderValue.equals(Messages.get(147)))
			gender = "male";
		if (genderValue.equals(Messages.get(148)))
			gender = "female";

		if (!gender.equals(values[10])) {
			data = data + "Gender=" + gender + "\n";
		}

		if (!((TextItem)yearField).text.equals(values[5]) || !monthChoice.getSelectedItem().equals(values[6])
				|| !((TextItem)dayField).text.equals(values[7])) {
			// The month is sent as a 1-based number without zero padding, so the third month name
			// with year 1990 and day 07 gives "Birthday=1990-3-07".
			data = data + "Birthday=" + ((TextItem)yearField).text.trim() + "-"
					+ (Utils.indexOfIgnoreCase(monthNames, monthChoice.getSelectedItem()) + 1) + "-"
					+ ((TextItem)dayField).text + "\n";
		}

		// indexOfIgnoreCase returns 0 when nothing matches, so an unknown label selects mode 0.
		ChatMidlet.chatScreen.setFontSize(Utils.indexOfIgnoreCase(Utils.colorNames, colorChoice.getSelectedLabel()));

		// used when a fatal error occurs in connection
		boolean connectErrorOccured = false;

		try {
			// send updated data
			if (data.length() > 0) {
				ChatMidlet.chatScreen.connection.send(TextEncoder.normalizeCase(data));
				ChatMidlet.chatScreen.connection.flush();
			}

			//send message color change to server, if required
			if(!values[8].equals(colorChoice.getSelectedLabel()))
				ChatMidlet.chatScreen.connection.sendColor(colorChoice.getSelectedLabel());

		} catch (Exception e) {
			connectErrorOccured = true;
		}

		if (connectErrorOccured)
			return false;

		// The stored values are updated only after sending succeeds, so they stay the baseline for
		// the next comparison and a failed send is retried in full.
		storeFields();

		return true;
	}

	private void clearFields() {
		nameField.setText("");
		surnameField.setText("");

		dayField.setText("");
		monthChoice.selectItem("");
		yearField.setText("");

		emailField.setText("");
		cityField.setText("");
		phoneField.setText("");
		genderChoice.selectItem(Messages.get(149));
	}

	public void storeFields() {
		String[] values = new String[11];
		values[0] = ((TextItem)nameField).text;
		values[1] = ((TextItem)surnameField).text;
		values[2] = ((TextItem)cityField).text;
		values[3] = ((TextItem)phoneField).text;
		values[5] = ((TextItem)yearField).text;
		values[6] = monthChoice.getSelectedItem();
		values[7] = ((TextItem)dayField).text;
		values[8] = colorChoice.getSelectedLabel();
		values[9] = ((TextItem)emailField).text;

		String genderValue = genderChoice.getSelectedItem();
		String gender = "notset";
		if (genderValue.equals(Messages.get(147)))
			gender = "male";
		if (genderValue.equals(Messages.get(148)))
			gender = "female";
		values[10] = gender;

		OptionsStore.setCachedValues(values);
	}

	/**
	 * Puts back the last stored values, so command 60 throws away unsaved edits; gender falls back
	 * to the first choice unless "male" or "female" is stored.
	 */
	public void restoreFields() {
		String[] values = OptionsStore.getCachedValues();

		nameField.setText(values[0]);
		surnameField.setText(values[1]);
		cityField.setText(values[2]);
		phoneField.setText(values[3]);

		yearField.setText(values[5]);
		monthChoice.selectItem(values[6]);
		dayField.setText(values[7]);
		colorChoice.selectLabel(values[8]);
		emailField.setText(values[9]);

		genderChoice.selectItem(Messages.get(149));
		if (values[10].equals("male"))
			genderChoice.selectItem(Messages.get(147));
		if (values[10].equals("female"))
			genderChoice.selectItem(Messages.get(148));
	}

	/**
	 * The fields are cleared before the read; a null record returns without storeFields. An
	 * IOException reaches the caller, but any other parse error keeps what was read so far and is
	 * still stored.
	 */
	public void loadProfile() throws IOException {
		if (!hasUserChanged())
			return;

		loadedUser = ChatMidlet.loginScreen.getUserName();

		// clear the fields before completion
		clearFields();

		try {
			String[] lines = ChatMidlet.chatScreen.connection.readRecord(ChatMidlet.loginScreen.getUserName());
			if (lines == null)
				return;

			for (int i = 0; i < lines.length; i++) {
				if (lines[i].startsWith("N="))
					nameField.setText(Utils.substringAfter(lines[i], "=").trim());

				if (lines[i].startsWith("S="))
					surnameField.setText(Utils.substringAfter(lines[i], "=").trim());

				if (lines[i].startsWith("C="))
					cityField.setText(Utils.substringAfter(lines[i], "=").trim());

				if (lines[i].startsWith("G=")) {
					String genderValue = Utils.substringAfter(lines[i], "=");
					genderValue = Decoder.toLowerCase(genderValue);
					genderValue = genderValue.trim();
					if (genderValue.equals("male")) {
						genderChoice.selectItem(Messages.get(147));
						// The remaining prefix checks cannot match a "G=" line, so they are
						// skipped.
						continue;
					}

					if (genderValue.equals("female")) {
						genderChoice.selectItem(Messages.get(148));
						continue;
					}
					genderChoice.selectItem(Messages.get(149));
				}

				if (lines[i].startsWith("B=")) {
					// Only the part before the first space is used, e.g. "1990-03-07 00:00" gives
					// year "1990", month 3 and so monthNames[2], and day "07". A value without two
					// dashes throws, and the rest of the record is skipped.
					String date = Utils.substringBefore(Utils.substringAfter(lines[i], "=").trim(), " ");

					String yearStr = null, monthStr = null, dayStr = null;
					int month = 0;

					// split date
					int firstPart = date.indexOf("-");
					int secondPart = date.indexOf("-", firstPart + 1);

					yearStr = date.substring(0, firstPart);
					monthStr = date.substring(firstPart + 1, secondPart);
					try {
						month = Integer.parseInt(monthStr);
					} catch (Exception e) { }
					// A month of 0 or a month that does not parse selects the first month name.
					if (month > 0)
						monthStr = monthNames[month - 1];
					else
						monthStr = monthNames[0];

					dayStr = date.substring(secondPart + 1).trim();
					// Zero placeholders ("00" day, "0000" year) are shown as empty fields.
					if (!dayStr.equals("00"))
						dayField.setText(dayStr);
					else
						dayField.setText("");

					monthChoice.selectItem(monthStr);
					
					if (!yearStr.equals("0000"))
						yearField.setText(yearStr);
					else
						yearField.setText("");
				}

				if (lines[i].startsWith("E="))
					emailField.setText(Utils.substringAfter(lines[i], "=").trim());

				if (lines[i].startsWith("PH="))
					phoneField.setText(Utils.substringAfter(lines[i], "=").trim());
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
		}

		// store loaded fields
		storeFields();
	}

	public void submitProfile() {
		if (!validateAndSave())
			return;

		showMenu();
	}

	/**
	 * Leaving a date field with LEFT is allowed only when the cursor is at the start; canGoForward
	 * needs it at the end.
	 */
	private boolean canGoBack() {

		if (rootPanel.selected instanceof TextInput) {
			if (((TextInput)rootPanel.selected).cursor == 0)
				return true;
		}

		if (rootPanel.selected instanceof DropDown)
			return true;
		return false;
	}

	private boolean canGoForward() {
		if (rootPanel.selected instanceof TextInput) {
			TextInput i = (TextInput)rootPanel.selected;
			if (i.cursor >= ((TextItem)i).text.length())
				return true;
		}

		if (rootPanel.selected instanceof DropDown)
			return true;

		return false;
	}

	public void onSoftKey(int key) {
		int action = mapGameAction(key);

		// LEFT and RIGHT move between fields only from the day and year fields; elsewhere they go
		// to the default handling.
		if (rootPanel.selected == dayField || rootPanel.selected == yearField) {
			if (action == Canvas.LEFT && canGoBack()) {
				rootPanel.focusPrevious();
				return;
			}
			if (action == Canvas.RIGHT && canGoForward()) {
				rootPanel.focusNext();
				return;
			}
		}
		
		switch (key) {
			case -7 :
				if (isPopupShown())
					hidePopup();
				else
					showPopup();
				onUpdate();
				break;
			default:
				super.onSoftKey(key);
		}
	}
	
	public void onHide() {
		connection.showOn(this);
		openPanel();
	}

	public void onKeyAction(int command, boolean fromPopup) {
		switch (command) {
			case 10 :
				// resume is called only when focus really moves.
				if (rootPanel.selected != monthChoice)
					rootPanel.resume();
				rootPanel.setSelected(monthChoice);
				break;
			case 20 :
				if (rootPanel.selected != dayField)
					rootPanel.resume();
				rootPanel.setSelected(dayField);
				break;
			case 30 :
				if (rootPanel.selected != yearField)
					rootPanel.resume();
				rootPanel.setSelected(yearField);
				break;
			case 40:
				// Loading and submitting use the network, so they are left to the worker thread
				// rather than run here.
				pendingAction = 0;
				break;
			case 50:
				pendingAction = 1;
				break;
			case 60:
				restoreFields();
				showMenu();
				break;
			default :
				break;
		}
	}
	
	/**
	 * Polls every 100 ms and never ends. The action is cleared before the work starts, so a
	 * command given during the work is kept for the next pass; an exception drops the action.
	 */
	public void run() {
		while (true) {
			try {
				switch (pendingAction) {
					case 0:
						pendingAction = -1;
						ChatMidlet.galleryScreen.setSelectionMode(true);
						ChatMidlet.galleryScreen.loadList(ChatMidlet.loginScreen.getUserName());
						break;
					case 1:
						pendingAction = -1;
						submitProfile();
						break;
				}
			} catch (Exception e) {
				pendingAction = -1;
			}

			try {
				Thread.sleep(100);
			} catch (Exception e) {}
		}
	}
}
