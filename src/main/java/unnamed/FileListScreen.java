package unnamed;

import chat.ChatMidlet;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Lists the files of a remote path, lets entries be marked for deletion or made private, and sends
 * those changes or opens an entry. Network work runs on a worker thread chosen by taskMode.
 */
public final class FileListScreen extends DialogScreen implements Runnable
{
	private boolean selectionMode = false;
	private String currentPath = "";
	private int actionCmdId;
	private int flagCmdId;
	private int markCmdId;
	private int newCmdId;
	private boolean listChanged = false;
	public ChatScreen3 returnScreen = null;
	private Thread workerThread;
	// 0 uploads the changed entries, 1 opens the selected entry
	private int taskMode = -1;

	public FileListScreen(MIDlet midlet)
	{
		super(midlet);
		this.initScreen();
		this.initPanel();
		this.initPopupMenu();
		// The ids 10 to 50 given here must match the cases in onCommand.
		this.markCmdId = this.popupMenu.addCommand(Strings.get(124), 10);
		this.flagCmdId = this.popupMenu.addCommand(Strings.get(70), 20);
		this.newCmdId = this.popupMenu.addCommand(Strings.get(60), 30);
		this.actionCmdId = this.popupMenu.addCommand(Strings.get(125), 40);
		this.popupMenu.addCommand(Strings.get(118), 50);
		this.onUpdate();
	}

	public final void addImageEntry(Image image, String name)
	{
		ListItem item = new ListItem();
		// get the current time
		Object unused = null;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		String datePart;
		// Calendar months are zero-based
		if ((datePart = Integer.toString(calendar.get(Calendar.MONTH) + 1)).length() < 2)
		{
			datePart = new StringBuffer().append("0").append(datePart).toString();
		}

		// Builds year-month-day with two-digit month and day, so March 5 ends in -03-05.
		datePart = calendar.get(Calendar.YEAR) + "-" + datePart + "-";
		String date;
		if ((date = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH))).length() < 2)
		{
			date = "0" + date;
		}

		date = datePart + date;
		this.addItem(item);
		item.setIcon(image);
		item.setContent(name, "", date);
	}

	public final void openEditor()
	{
		// The capture screen uses returnScreen to come back to this list.
		ChatMidlet.captureScreen.returnScreen = this;
		ChatMidlet.captureScreen.setMode(VideoCaptureScreen.MODE_SAVE);
		Utils.mainScreen.show(ChatMidlet.captureScreen);
		ChatMidlet.captureScreen.onUpdate();
		ChatMidlet.captureScreen.showMenu();
		this.onUpdate();
	}

	public final void setSelectionMode(boolean selectionMode)
	{
		this.selectionMode = selectionMode;
		this.onUpdate();
	}

	public final void startUpload()
	{
		this.closePopup();
		// taskMode must be set before the thread starts, because run() picks its branch from it.
		this.taskMode = 0;
		this.workerThread = null;
		this.workerThread = new Thread(this);
		this.workerThread.start();
	}

	private void refreshItems()
	{
		for (int i = 0; i < this.rootPanel.items.size(); ++i)
		{
			if (this.rootPanel.items.elementAt(i) instanceof ListItem)
			{
				ListItem listItem;
				(listItem = (ListItem) this.rootPanel.items.elementAt(i)).updateLayout();
			}
		}
	}

	public final void showMenu()
	{
		this.popupMenu.selectCommand(this.newCmdId);
	}

	public final void onCommand(int id, boolean longPress)
	{
		switch (id)
		{
			case 10:
				if (this.selectionMode)
				{
					this.toggleDeleted();
					return;
				}
				break;
			case 20:
				if (this.selectionMode)
				{
					this.togglePrivate();
					return;
				}
				break;
			case 30:
				this.openEditor();
				return;
			case 40:
				if (this.selectionMode)
				{
					this.startUpload();
					return;
				}
				break;
			case 50:
				this.goBack();
		}
	}

	public final void onUpdate()
	{
		// update the action button
		if (!this.listChanged)
		{
			this.popupMenu.disableCommand(this.actionCmdId);
		}
		else
		{
			this.popupMenu.enableCommand(this.actionCmdId);
		}

		// update the mark and flag button
		if (this.rootPanel.items.size() == 0)
		{
			this.popupMenu.disableCommand(this.markCmdId);
			this.popupMenu.disableCommand(this.flagCmdId);
		}
		else
		{
			this.popupMenu.enableCommand(this.markCmdId);
			this.popupMenu.enableCommand(this.flagCmdId);
		}

		this.relayout();
		if (this.selectionMode)
		{
			this.centerText = Strings.get(75);
		}
		else
		{
			this.centerText = Strings.get(105);
		}

		if (this.isPopupShown())
		{
			this.leftText = Strings.get(122);
			this.rightText = Strings.get(123);
		}
		else if (this.selectionMode)
		{
			this.rightText = Strings.get(121);
		}
		else
		{
			this.rightText = Strings.get(118);
		}

		// update the title text
		if (this.rootPanel.selected instanceof ListItem && !this.isPopupShown())
		{
			this.hasTitle = Strings.get(83);
		}
	}

	public final void clearList()
	{
		// clear all of the images in any listitem objects
		for (int i = 0; i < this.rootPanel.items.size(); ++i)
		{
			// Icons are dropped before the panel is cleared so their images can be collected.
			if (this.rootPanel.items.elementAt(i) instanceof ListItem)
			{
				ListItem item;
				(item = (ListItem) this.rootPanel.items.elementAt(i)).icon = null;
			}
		}

		// clear the root panel's list
		this.rootPanel.clear();
	}

	public final void loadList(String path)
	{
		this.currentPath = path;
		ChatMidlet.progressScreen.setMessage(Strings.get(53));
		Utils.mainScreen.show(ChatMidlet.progressScreen);
		String[] entries;
		try
		{
			entries = ChatMidlet.session.client.listFiles(path);
		}
		catch (Exception e)
		{
			Utils.mainScreen.show(this);
			this.showAlert("Error: " + e.toString(), -10);
			return;
		}

		this.clearList();
		if (entries != null)
		{
			ListItem item = null;
			Object unused = null;
			String info = null;

			for (int i = 0; i < entries.length; ++i)
			{
				item = new ListItem();
				String name = Utils.substringBefore(entries[i], ",");
				entries[i] = Utils.substringAfter(entries[i], ",");
				info = Utils.substringBefore(entries[i], ",");
				String date = Utils.substringAfter(entries[i], ",");
				item.setContent(name, info, date);
				this.addItem(item);

				// A failed thumbnail fetch is ignored, so one bad icon does not stop the rest of
				// the list.
				try
				{
					// Path and name are each quoted; path docs and name a.jpg give "docs" "a.jpg".
					item.setIconData(ChatMidlet.session.client.fetchFile(true, "\"" + path + "\" \"" + name + "\"", false));
				}
				catch (Exception e)
				{
				}
			}

			this.rootPanel.layoutItems();
			this.refreshItems();
			// A freshly loaded list has no pending changes.
			this.listChanged = false;
		}

		this.onUpdate();
		Utils.mainScreen.show(this);
	}

	public final void startDownload()
	{
		// Opening needs a closed popup and a selected ListItem; with the popup shown it only
		// refreshes the labels.
		if (!this.isPopupShown())
		{
			if (this.rootPanel.selected instanceof ListItem)
			{
				this.taskMode = 1;
				this.workerThread = null;
				this.workerThread = new Thread(this);
				this.workerThread.start();
				return;
			}
		}
		else
		{
			this.onUpdate();
		}
	}

	public final void toggleDeleted()
	{
		this.listChanged = true;
		// The list counts as changed even when no ListItem is selected.
		if (this.rootPanel.selected instanceof ListItem)
		{
			ListItem item;
			(item = (ListItem) this.rootPanel.selected).setSelected(!item.selected);
		}

		this.onUpdate();
	}

	public final void togglePrivate()
	{
		this.listChanged = true;
		if (this.rootPanel.selected instanceof ListItem)
		{
			ListItem item;
			(item = (ListItem) this.rootPanel.selected).setVisible(!item.visible);
		}

		this.onUpdate();
	}

	public final void goBack()
	{
		// returnScreen is used once and then cleared; without one the main menu is shown.
		if (this.returnScreen == null)
		{
			Utils.mainScreen.show(ChatMidlet.mainMenu);
		}
		else
		{
			Utils.mainScreen.show(this.returnScreen);
			this.returnScreen = null;
		}

		this.closePopup();
		this.onUpdate();
		this.clearList();
	}

	public final void onKeyPressed(int keyCode)
	{
		switch (this.getGameAction2(keyCode))
		{
			case 8:
				this.startDownload();
				break;
		}

		// Key -7 goes back only outside selection mode; -6 opens the entry when no popup is shown.
		// All other keys reach the superclass.
		switch (keyCode)
		{
			case -7:
				if (!this.selectionMode)
				{
					this.goBack();
					return;
				}
				break;
			case -6:
				if (!this.isPopupShown())
				{
					this.startDownload();
					return;
				}
		}

		super.onKeyPressed(keyCode);
	}

	public final void paintCanvas(Graphics graphics)
	{
		super.paintCanvas(graphics);
	}

	public final void run()
	{
		// Upload sends one line per dirty entry: title, a space, P if visible, D if selected. A
		// visible, selected a.jpg gives "a.jpg PD\n". If nothing is dirty, nothing is sent.
		if (this.taskMode == 0)
		{
			String changes = "";
			ChatMidlet.progressScreen.setMessage(Strings.get(82));
			Utils.mainScreen.show(ChatMidlet.progressScreen);

			for (int i = 0; i < this.rootPanel.items.size(); ++i)
			{
				ListItem item;
				if (this.rootPanel.items.elementAt(i) instanceof ListItem && (item = (ListItem) this.rootPanel.items.elementAt(i)).dirty)
				{
					String line = changes + item.title + " ";
					String withPrivate = (item.visible ? line + "P" : line);
					line = (item.selected ? withPrivate + "D" : withPrivate);
					changes = line + "\n";
				}
			}

			if (changes.equals(""))
			{
				this.goBack();
				return;
			}

			// Send errors are ignored; the screen goes back either way.
			try
			{
				ChatMidlet.session.client.send(changes.getBytes());
				ChatMidlet.session.client.flush();
			}
			catch (Exception e)
			{
			}

			this.goBack();
			return;
		}
		else if (this.taskMode == 1)
		{
			ListItem item = (ListItem) this.rootPanel.selected;
			Utils.mainScreen.show(ChatMidlet.progressScreen);
			Object unused = null;
			byte[] data;

			try
			{
				data = ChatMidlet.session.client.fetchFile(false, "\"" + this.currentPath + "\" \"" + item.title + "\"", false);
			}
			catch (ChatException e)
			{
				Utils.mainScreen.show(this);
				this.showAlert(Strings.get(21), -10);
				return;
			}
			catch (Exception e)
			{
				return;
			}

			if (data == null)
			{
				Utils.mainScreen.show(this);
				this.showAlert(Strings.get(21), -10);
			}
			else
			{
				// The viewer returns to the shared file-list instance, not necessarily this
				// object.
				ChatMidlet.imageViewer.returnScreen = ChatMidlet.fileListScreen;

				try
				{
					ChatMidlet.imageViewer.setImageData(data);
					Utils.mainScreen.show(ChatMidlet.imageViewer);
				}
				catch (Exception e)
				{
					Utils.mainScreen.show(this);
					this.showAlert(Strings.get(21), -10);
				}
			}
		}
	}
}
