/*
 * Builds a profile form with name, surname, gender, colour, birth date, email, phone and city
 * fields. loadProfile fills the form from the record that the chat connection returns for the
 * session user, then snapshots it into ChatSettings. validateAndSave compares the form against
 * that snapshot and sends only the changed lines before snapshotting again. The popup and the
 * button only set pendingAction; the thread started in the constructor polls it and does the slow
 * work, so saving and loading run outside the command handler.
 */
package unnamed;

import chat.ChatMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

// Screen for entering profile details
final public class ProfileScreen extends DialogScreen implements Runnable {
	private MessageInput nameField, surnameField;
	private GridMenu colorChoice;
	private MessageInput dayField;

	private ScrollList3 monthChoice;
	private ScrollList3 genderChoice;
	private MessageInput yearField;
	private MessageInput emailField, phoneField, cityField;
	private MultiTapInput connection;

	/**
	 * User whose record was last loaded. It starts empty, so hasUserChanged reports a change and
	 * the first loadProfile call reads the record.
	 */
	private String loadedUser = "";

	// list of month names
	private String[] monthNames = { UiResources.getString(50), UiResources.getString(46), UiResources.getString(61),
			UiResources.getString(12), UiResources.getString(62), UiResources.getString(52),
			UiResources.getString(51), UiResources.getString(13), UiResources.getString(90),
			UiResources.getString(67), UiResources.getString(66), UiResources.getString(35) };

	private Thread worker;
	/**
	 * Work requested by onCommand for the polling thread: -1 none, 0 load the chat, 1 submit the
	 * profile.
	 */
	private int pendingAction = -1;

	public ProfileScreen(MIDlet midlet) {
		super(midlet);

		mode = 1;

		showTitle();
		showOverlay();

		messageText = UiResources.getString(42);
		layoutMessage();

		rootPanel.padding = 5;
		rootPanel.itemIndex = 5;
		rootPanel.itemSpacing = 0;

		showCommand(new TextItem(UiResources.getString(128)));
		nameField = new MessageInput();
		showCommand(nameField);

		showCommand(new TextItem(UiResources.getString(129)));
		surnameField = new MessageInput();
		showCommand(surnameField);

		showText(UiResources.getString(146));
		genderChoice = new ScrollList3(rootPanel.totalWidth + 5, rootPanel.totalHeight, rootPanel.width - ChatScreen3.padding - 10,
				Utils.rowHeight);
		genderChoice.setItems(new String[] { UiResources.getString(149), UiResources.getString(147),
				UiResources.getString(148) });
		showCommand(genderChoice);
		rootPanel.totalHeight += 5;
		showText(UiResources.getString(138));
		// Lays the first ten palette entries out row by row into a 2×5 grid, with i/5 as the row
		// and i%5 as the column; for example i=7 goes to [1][2].
		int[][] colorValues = new int[2][5];
		for (int i = 0; i < 10; i++)
			colorValues[i / 5][i % 5] = BitmapGraphics.colorPalette[i];

		colorChoice = new GridMenu(5, rootPanel.totalHeight,
				getHeight() - ChatScreen3.padding - 12, Utils.rowHeight * 2);
		colorChoice.setGrid(new String[][] {
				new String[] { UiResources.getString(16), UiResources.getString(80), UiResources.getString(47),
						UiResources.getString(17), UiResources.getString(68) },
				new String[] { UiResources.getString(59), UiResources.getString(72), UiResources.getString(113),
						UiResources.getString(18), UiResources.getString(48) } }, colorValues);
		showCommand(colorChoice);
		rootPanel.totalHeight += 5;
		showText(UiResources.getString(131));

		// compute widths for the birth date fields
		int w = (rootPanel.width - 10 - ((ScrollList)rootPanel).scrollBar.width - 2) / 3;

		// on a narrow screen the month choice takes some of the day field's width
		if (30 + DialogScreen.messageFont.getTextWidth("WWW") * 6 >= getHeight()) {
			// The day field is 10 pixels narrower and the month choice 10 wider, so the month
			// starts at w-10+1. The year still starts at 2w+2, so the row's total width is
			// unchanged.
			dayField = new MessageInput(5 + rootPanel.totalWidth, rootPanel.totalHeight, w - 10,
					Utils.rowHeight);
			monthChoice = new ScrollList3(5 + rootPanel.totalWidth + (w - 10) + 1, rootPanel.totalHeight,
					w + 10, Utils.rowHeight);
			yearField = new MessageInput(5 + rootPanel.totalWidth + 2 * w + 2, rootPanel.totalHeight, w,
					Utils.rowHeight);
		} else {
			dayField = new MessageInput(5 + rootPanel.totalWidth, rootPanel.totalHeight, w, Utils.rowHeight);
			monthChoice = new ScrollList3(5 + rootPanel.totalWidth + w + 1, rootPanel.totalHeight, w,
					Utils.rowHeight);
			yearField = new MessageInput(5 + rootPanel.totalWidth + 2 * w + 2, rootPanel.totalHeight, w,
					Utils.rowHeight);
		}

		// Day and year fields are limited to 2 and 4 characters so that validateAndSave can parse
		// them as integers.
		yearField.setInputType(1);
		yearField.setMaxLength(4);

		monthChoice.setItems(monthNames);

		dayField.setInputType(1);
		dayField.setMaxLength(2);
		showCommand(dayField);
		showCommand(monthChoice);
		showCommand(yearField);
		rootPanel.totalHeight -= 2 * Utils.rowHeight;

		showText(UiResources.getString(133));
		emailField = new MessageInput();
		emailField.setMaxLength(64);
		showCommand(emailField);

		showText(UiResources.getString(134));
		phoneField = new MessageInput();
		showCommand(phoneField);

		showText(UiResources.getString(157));
		cityField = new MessageInput();
		cityField.setMaxLength(32);
		showCommand(cityField);

		if (UiResources.icon3 == null)
			UiResources.initImages();

		rootPanel.totalHeight += Utils.rowHeight;
		Button btn = new Button(rootPanel.totalWidth, rootPanel.totalHeight,
				rootPanel.width - ((ScrollList)rootPanel).scrollBar.width - 2, Utils.rowHeight,
				UiResources.getString(63), 40);
		btn.icon = UiResources.icon3;
		showCommand(btn);

		connection = new MultiTapInput(midlet);
		connection.showOn(this);

		// Popup commands 50 (submit) and 60 (restore and leave) are handled in onCommand, like the
		// button's command 40.
		popupMenu.addItem(UiResources.getString(125), 50);
		popupMenu.addItem(UiResources.getString(118), 60);
		
		onUpdate();

		// The worker thread never stops; it polls pendingAction for the life of this screen.
		worker = new Thread(this);
		worker.start();
	}

	public boolean hasUserChanged() {
		if (loadedUser.equals(ChatMidlet.session.getUsername()))
			return false;

		return true;
	}

	public void onUpdate() {
		clearTexts();
		messageText = UiResources.getString(42);
		rightText = UiResources.getString(121);

		// Picks the left label from the focused item. The later checks deliberately override
		// earlier ones: an open popup or panel, and then a focused GridMenu, win.
		if (rootPanel.selected instanceof MessageInput)
			leftText = UiResources.getString(119);
		if (rootPanel.selected instanceof ScrollList3) {
			if (((ScrollList3)rootPanel.selected).active)
				leftText = UiResources.getString(122);
			else
				leftText = UiResources.getString(25);
		}

		if (isPopupShown() || isPanelShown()) {
			leftText = UiResources.getString(122);
			rightText = UiResources.getString(123);
		}
		if (rootPanel.selected instanceof GridMenu)
			leftText = UiResources.getString(122);
	}

	public void relayout() {
		onUpdate();
	}

	private void showMenu() {
		Utils.mainScreen.setScreen(ChatMidlet.chatScreen);
	}

	public void setColor2(int colorValue) {
		// Selects the grid cell whose label is the colour name at colorValue in Utils.colorNames.
		colorChoice.selectLabel(Utils.colorNames[colorValue]);
	}

	public void onRefresh(boolean first) {
		monthChoice.deactivate();
		ChatMidlet.chatScreen.mode = 3;
	}

	/**
	 * Shows the wait screen first, so every failure path switches back to this screen before
	 * showing its alert.
	 */
	private boolean validateAndSave() {
		Utils.mainScreen.setScreen(ChatMidlet.waitScreen);
		ChatMidlet.waitScreen.setMessage(UiResources.getString(97));

		String data = "";
		int sendCount = 0, updateCount = 0;

		try {
			// Empty or non-numeric text makes parseInt throw and lands in the same alert as an
			// out-of-range value. Values 0 through 31 pass. Alert command 20 later refocuses the
			// day field through onCommand.
			int day = Integer.parseInt(((TextItem)dayField).text);
			if (day > 31)
				throw new Exception();
			if (day < 0)
				throw new Exception();
		} catch (Exception e) {
			Utils.mainScreen.setScreen(this);
			showAlert(UiResources.getString(14), 20);
			return false;
		}
		try {
			// Only years from 1900 to 2100 pass. Command 30 refocuses the year field.
			int yearValue = Integer.parseInt(((TextItem)yearField).text);
			if (yearValue > 2100)
				throw new Exception();
			if (yearValue < 1900)
				throw new Exception();
		} catch (Exception e) {
			Utils.mainScreen.setScreen(this);
			showAlert(UiResources.getString(15), 30);
			return false;
		}

		// The snapshot written by storeFields. Its indexes are 0 name, 1 surname, 2 city, 3 phone,
		// 5 year, 6 month name, 7 day, 8 colour label, 9 email and 10 gender word.
		String[] values = ChatSettings.getValues();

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

		// Maps the chosen entry to the word used in the snapshot. Any entry other than resources
		// 147 and 148 becomes "notset".
		String genderValue = genderChoice.getSelectedItem();
		String gender = "notset";
		if (genderValue.equals(UiResources.getString(147)))
			gender = "male";
		if (genderValue.equals(UiResources.getString(148)))
			gender = "female";

		if (!gender.equals(values[10])) {
			data = data + "Gender=" + gender + "\n";
		}

		// A change in any one date part resends the whole date, with the month as a 1-based number
		// taken from its position in monthNames. For example, year "1985", the third month name
		// and day "07" give "Birthday=1985-3-07".
		if (!((TextItem)yearField).text.equals(values[5]) || !monthChoice.getSelectedItem().equals(values[6])
				|| !((TextItem)dayField).text.equals(values[7])) {
			data = data + "Birthday=" + ((TextItem)yearField).text.trim() + "-"
					+ (Utils.indexOfIgnoreCase(monthNames, monthChoice.getSelectedItem()) + 1) + "-"
					+ ((TextItem)dayField).text + "\n";
		}

		// Applies the chosen colour locally by its index in Utils.colorNames, whether or not the
		// network steps below succeed.
		ChatMidlet.chatScreen.setMode(Utils.indexOfIgnoreCase(Utils.colorNames, colorChoice.getSelectedLabel()));

		// used when a fatal error occurs in connection
		boolean connectErrorOccured = false;

		try {
			// send updated data
			if (data.length() > 0) {
				// The changed lines are joined by newlines and sent as a single encoded block.
				ChatMidlet.chatScreen.connection.send(TextEncoder.encode(data));
				ChatMidlet.chatScreen.connection.connect();
			}

			//send message color change to server, if required
			if(!values[8].equals(colorChoice.getSelectedLabel()))
				ChatMidlet.chatScreen.connection.sendColor(colorChoice.getSelectedLabel());

		} catch (Exception e) {
			// On failure the snapshot is left alone, so the next save compares against the old
			// values and resends the same changes.
			connectErrorOccured = true;
			Utils.mainScreen.setScreen(this);
			showAlert(e.toString(), 0);
		}

		if (connectErrorOccured)
			return false;

		storeFields();

		return true;
	}

	private void clearFields() {
		nameField.setText("");
		surnameField.setText("");

		dayField.setText("");
		// Selecting an empty string clears the month choice; no month is named "".
		monthChoice.selectItem("");
		yearField.setText("");

		emailField.setText("");
		cityField.setText("");
		phoneField.setText("");
		genderChoice.selectItem(UiResources.getString(149));
	}

	public void storeFields() {
		// values[4] is not filled here, and the same array replaces the stored values in
		// ChatSettings.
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
		if (genderValue.equals(UiResources.getString(147)))
			gender = "male";
		if (genderValue.equals(UiResources.getString(148)))
			gender = "female";
		values[10] = gender;

		ChatSettings.setValues(values);
	}

	public void restoreFields() {
		// Puts the last snapshot back into the form. The command-60 path in onCommand uses it to
		// discard edits before leaving.
		String[] values = ChatSettings.getValues();

		nameField.setText(values[0]);
		surnameField.setText(values[1]);
		cityField.setText(values[2]);
		phoneField.setText(values[3]);

		yearField.setText(values[5]);
		monthChoice.selectItem(values[6]);
		dayField.setText(values[7]);
		colorChoice.selectLabel(values[8]);
		emailField.setText(values[9]);

		// Selects the default entry first, so a gender word other than "male" or "female" leaves
		// the default selected.
		genderChoice.selectItem(UiResources.getString(149));
		if (values[10].equals("male"))
			genderChoice.selectItem(UiResources.getString(147));
		if (values[10].equals("female"))
			genderChoice.selectItem(UiResources.getString(148));
	}

	public void loadProfile() throws IOException {
		// A repeated call for the same user is skipped, so edits are not overwritten by a reload.
		if (!hasUserChanged())
			return;

		// clear the fields before completion
		clearFields();

		try {
			String[] lines = ChatMidlet.chatScreen.connection.readRecord(ChatMidlet.session.getUsername());
			// With no record, loadedUser is not set and nothing is stored, so the form stays
			// cleared and the next call tries again.
			if (lines == null)
				return;

			loadedUser = ChatMidlet.session.getUsername();

			for (int i = 0; i < lines.length; i++) {
				if (lines[i].startsWith("N="))
					nameField.setText(Utils.substringAfter(lines[i], "=").trim());

				if (lines[i].startsWith("S="))
					surnameField.setText(Utils.substringAfter(lines[i], "=").trim());

				if (lines[i].startsWith("C="))
					cityField.setText(Utils.substringAfter(lines[i], "=").trim());

				// Any gender other than male or female falls back to the default entry. The
				// continue statements only skip the remaining prefix checks for this line.
				if (lines[i].startsWith("G=")) {
					String genderValue = Utils.substringAfter(lines[i], "=");
					genderValue = WrappedText.normalize(genderValue);
					genderValue = genderValue.trim();
					if (genderValue.equals("male")) {
						genderChoice.selectItem(UiResources.getString(147));
						continue;
					}

					if (genderValue.equals("female")) {
						genderChoice.selectItem(UiResources.getString(148));
						continue;
					}
					genderChoice.selectItem(UiResources.getString(149));
				}

				if (lines[i].startsWith("B=")) {
					// Keeps the text between "=" and the first space, then splits it on the first
					// two dashes. For example, "B=1990-04-12 00:00" gives year "1990", month 4
					// (monthNames[3]) and day "12".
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
					// A month of 0, or one that does not parse, selects the first month name.
					if (month > 0)
						monthStr = monthNames[month - 1];
					else
						monthStr = monthNames[0];

					dayStr = date.substring(secondPart + 1).trim();
					// "00" and "0000" stand for an unset day or year and leave the field empty.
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
			// Only I/O errors reach the caller. Any other error stops parsing at that line, and
			// the fields filled so far are still stored.
			throw e;
		} catch (Exception e) {
		}

		// store loaded fields
		storeFields();
	}

	public void submitProfile() {
		// Leaves the form only when validation and sending succeeded. Otherwise validateAndSave
		// has already returned to this screen with an alert.
		if (!validateAndSave())
			return;

		showMenu();
	}

	/**
	 * Lets the left key leave a text field only when the cursor is at its start, so the key still
	 * moves the cursor inside the text.
	 */
	private boolean canGoBack() {

		if (rootPanel.selected instanceof MessageInput) {
			if (((MessageInput)rootPanel.selected).cursorPosition == 0)
				return true;
		}

		if (rootPanel.selected instanceof ScrollList3)
			return true;
		return false;
	}

	private boolean canGoForward() {
		if (rootPanel.selected instanceof MessageInput) {
			MessageInput i = (MessageInput)rootPanel.selected;
			// The right key leaves a text field only once the cursor is at or past the end of its
			// text.
			if (i.cursorPosition >= ((TextItem)i).text.length())
				return true;
		}

		if (rootPanel.selected instanceof ScrollList3)
			return true;

		return false;
	}

	public void onKeyPressed(int key) {
		int action = getGameAction(key);

		// Left and right move focus between the date fields only when the cursor is at an edge.
		// Otherwise the key falls through to the normal handling.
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
			// Key -7 toggles the popup, and the soft-key labels are then recomputed to match.
			case -7 :
				if (isPopupShown())
					hidePopup();
				else
					showPopup();
				onUpdate();
				break;
			default:
				super.onKeyPressed(key);
		}
	}
	
	public void onHide() {
		connection.showOn(this);
		openPanel();
	}

	public void onCommand(int command, boolean fromPopup) {
		switch (command) {
			// Commands 10, 20 and 30 focus the month, day or year field. They are the commands
			// given to the date validation alerts, and resume runs only when focus actually moves.
			case 10 :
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
				// Network work is only queued here. The worker thread in run picks it up within
				// about 100 ms.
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
	
	public void run() {
		while (true) {
			try {
				// pendingAction is cleared before the work starts, so a command issued during a
				// long load or submit is kept for the next pass rather than lost.
				switch (pendingAction) {
					case 0:
						pendingAction = -1;
						ChatMidlet.loader.setLoading(true);
						ChatMidlet.loader.loadChat(ChatMidlet.session.getUsername());
						break;
					case 1:
						pendingAction = -1;
						submitProfile();
						break;
				}
			} catch (Exception e) {
				// A failed action is dropped and not retried.
				pendingAction = -1;
			}

			try {
				Thread.sleep(100);
			} catch (Exception e) {}
		}
	}
}
