/*
 * Shows a remote file listing as a panel of CardItems, lets the user mark entries for deletion or
 * as private, and either sends those changes or opens one entry as an image. loadList fetches the
 * entries over the chat connection, turns each entry string into a card and downloads its icon.
 * toggleDeleted and togglePrivate set listChanged, and onRefresh reads it to enable the action
 * menu item. Uploading and opening run on a worker thread through run, which picks its work from
 * taskMode; that field is set just before the thread starts. goBack returns to returnScreen, or to
 * the chat screen when none is set, and then empties the list.
 */
package unnamed;

import chat.ChatMidlet;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class FileListScreen extends BaseScreen implements Runnable
{
	private boolean selectionMode = false;
	private String currentPath = "";
	private int actionCmdId;
	private int flagCmdId;
	private int markCmdId;
	private int newCmdId;
	/**
	 * Set by the toggle methods and reset only by a loadList that got a non-null listing;
	 * onRefresh enables the action item only while it is true.
	 */
	private boolean listChanged = false;
	/**
	 * One-shot target for goBack, which clears it after use so the next goBack falls back to the
	 * chat screen.
	 */
	public CanvasController returnScreen = null;
	/**
	 * Holds only the latest worker; starting a new task drops the reference to any earlier thread.
	 */
	private Thread workerThread;
	// 0 uploads the changed entries, 1 opens the selected entry
	private int taskMode = -1;

	public FileListScreen(MIDlet midlet)
	{
		super(midlet);
		this.showHeader();
		this.showFooter();
		this.updateLayers();
		// The ids 10 to 50 given here must match the cases in onKey.
		this.markCmdId = this.popupMenu.addItem(Messages.get(124), 10);
		this.flagCmdId = this.popupMenu.addItem(Messages.get(70), 20);
		this.newCmdId = this.popupMenu.addItem(Messages.get(60), 30);
		this.actionCmdId = this.popupMenu.addItem(Messages.get(125), 40);
		this.popupMenu.addItem(Messages.get(118), 50);
		this.onRefresh();
	}

	/**
	 * Adds a card stamped with today's date as "YYYY-MM-DD", with month and day zero-padded; for
	 * example, month index 2 becomes 3 and then "03", and day 5 becomes "05". The card is shown
	 * before its icon and content are set.
	 */
	public final void addImageEntry(Image image, String name)
	{
		CardItem item = new CardItem();
		// get the current time
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		String datePart;
		// Calendar months are zero-based
		if ((datePart = Integer.toString(calendar.get(Calendar.MONTH) + 1)).length() < 2)
		{
			datePart = new StringBuffer().append("0").append(datePart).toString();
		}

		// The year is not padded, only the month and day.
		datePart = calendar.get(Calendar.YEAR) + "-" + datePart + "-";
		String date;
		if ((date = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH))).length() < 2)
		{
			date = "0" + date;
		}

		date = datePart + date;
		this.showPanel(item);
		item.setIcon(image);
		item.setContent(name, "", date);
	}

	/**
	 * Hands control to the capture screen in save mode with this screen as its return target; the
	 * preview starts only after that screen is shown and refreshed.
	 */
	public final void openEditor()
	{
		ChatMidlet.captureScreen.returnScreen = this;
		ChatMidlet.captureScreen.setMode(VideoCaptureScreen.MODE_SAVE);
		Utils.mainScreen.setScreen(ChatMidlet.captureScreen);
		ChatMidlet.captureScreen.refreshScreen();
		ChatMidlet.captureScreen.startPreview();
		this.onRefresh();
	}

	public final void setSelectionMode(boolean selectionMode)
	{
		this.selectionMode = selectionMode;
		this.onRefresh();
	}

	public final void startUpload()
	{
		this.closePopup();
		// taskMode must be set before start, because run reads it to choose between uploading and
		// opening.
		this.taskMode = 0;
		this.workerThread = null;
		this.workerThread = new Thread(this);
		this.workerThread.start();
	}

	/**
	 * Fixes every card's height at three lines of the default style, after loadList's
	 * refreshLayout; non-card children keep their height.
	 */
	private void refreshItems()
	{
		for (int i = 0; i < this.mainPanel.children.size(); ++i)
		{
			if (this.mainPanel.children.elementAt(i) instanceof CardItem)
			{
				CardItem listItem;
				(listItem = (CardItem) this.mainPanel.children.elementAt(i)).setHeight(3 * BaseScreen.defaultStyle.getHeight());
			}
		}
	}

	/**
	 * Removes the item added with id 30 from the popup, so openEditor can no longer be chosen from
	 * the menu.
	 */
	public final void selectCloseCommand()
	{
		this.popupMenu.removeItem(this.newCmdId);
	}

	/**
	 * Ids come from the popup items added in the constructor. Mark, flag and action do something
	 * only in selection mode and otherwise fall through with no effect; 30 and 50 act in either
	 * mode.
	 */
	public final void onKey(int id, boolean longPress)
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

	/**
	 * Recomputes menu enablement and the footer and header labels from listChanged, the child
	 * count, selectionMode and whether the menu is open.
	 */
	public final void onRefresh()
	{
		// update the action button
		if (!this.listChanged)
		{
			this.popupMenu.disableItem(this.actionCmdId);
		}
		else
		{
			this.popupMenu.enableItem(this.actionCmdId);
		}

		// update the mark and flag button
		if (this.mainPanel.children.size() == 0)
		{
			this.popupMenu.disableItem(this.markCmdId);
			this.popupMenu.disableItem(this.flagCmdId);
		}
		else
		{
			this.popupMenu.enableItem(this.markCmdId);
			this.popupMenu.enableItem(this.flagCmdId);
		}

		this.updateLayers();
		if (this.selectionMode)
		{
			this.footerCenter = Messages.get(75);
		}
		else
		{
			this.footerCenter = Messages.get(105);
		}

		if (this.isMenuOpen())
		{
			this.footerLeft = Messages.get(122);
			this.footerRight = Messages.get(123);
		}
		else if (this.selectionMode)
		{
			this.footerRight = Messages.get(121);
		}
		else
		{
			this.footerRight = Messages.get(118);
		}

		// update the title text
		if (this.mainPanel.focused instanceof CardItem && !this.isMenuOpen())
		{
			this.headerText = Messages.get(83);
		}
	}

	/**
	 * Drops each card's icon reference before emptying the panel.
	 */
	public final void clearList()
	{
		// clear all of the images in any listitem objects
		for (int i = 0; i < this.mainPanel.children.size(); ++i)
		{
			if (this.mainPanel.children.elementAt(i) instanceof CardItem)
			{
				CardItem item;
				(item = (CardItem) this.mainPanel.children.elementAt(i)).icon = null;
			}
		}

		// clear the root panel's list
		this.mainPanel.clear();
	}

	public final void loadList(String path)
	{
		// Remembered so that run can later build the download request for the focused entry.
		this.currentPath = path;
		ChatMidlet.progressScreen.setText(Messages.get(53));
		Utils.mainScreen.setScreen(ChatMidlet.progressScreen);
		String[] entries;
		try
		{
			entries = ChatMidlet.chatScreen.connection.listFiles(path);
		}
		catch (Exception e)
		{
			// If the listing fails, the old cards stay in place and an alert is shown on this
			// screen.
			Utils.mainScreen.setScreen(this);
			this.showAlert("Error: " + e.toString(), -10);
			return;
		}

		this.clearList();
		// With a null listing the panel stays empty and listChanged keeps its old value.
		if (entries != null)
		{
			CardItem item = null;
				String info = null;

			for (int i = 0; i < entries.length; ++i)
			{
				item = new CardItem();
				// Each entry is read as name, info and date around commas; for example, "a.jpg,12
				// KB,today" gives the name "a.jpg", the info "12 KB" and the date "today".
				String name = Utils.substringBefore(entries[i], ",");
				entries[i] = Utils.substringAfter(entries[i], ",");
				info = Utils.substringBefore(entries[i], ",");
				String date = Utils.substringAfter(entries[i], ",");
				item.setContent(name, info, date);
				this.showPanel(item);

				try
				{
					// The request quotes both the path and the name; an icon failure is swallowed
					// so the remaining entries still load.
					item.setIconData(ChatMidlet.chatScreen.connection.download(true, "\"" + path + "\" \"" + name + "\"", false));
				}
				catch (Exception e)
				{
				}
			}

			this.mainPanel.refreshLayout();
			this.refreshItems();
			this.listChanged = false;
		}

		this.onRefresh();
		Utils.mainScreen.setScreen(this);
	}

	public final void startDownload()
	{
		// Opening needs a closed popup and a selected CardItem; with the popup shown it only
		// refreshes the labels.
		if (!this.isMenuOpen())
		{
			if (this.mainPanel.focused instanceof CardItem)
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
			this.onRefresh();
		}
	}

	public final void toggleDeleted()
	{
		this.listChanged = true;
		// The list counts as changed even when no CardItem is selected.
		if (this.mainPanel.focused instanceof CardItem)
		{
			CardItem item;
			(item = (CardItem) this.mainPanel.focused).setMarkedForDeletion(!item.markedForDeletion);
		}

		this.onRefresh();
	}

	public final void togglePrivate()
	{
		// Like toggleDeleted, but flips the private flag; the list counts as changed even without
		// a focused card.
		this.listChanged = true;
		if (this.mainPanel.focused instanceof CardItem)
		{
			CardItem item;
			(item = (CardItem) this.mainPanel.focused).setPrivate(!item.isPrivate);
		}

		this.onRefresh();
	}

	/**
	 * Switches screens first and only then clears the list, releasing the icons of the list just
	 * left.
	 */
	public final void goBack()
	{
		if (this.returnScreen == null)
		{
			Utils.mainScreen.setScreen(ChatMidlet.chatScreen);
		}
		else
		{
			Utils.mainScreen.setScreen(this.returnScreen);
			this.returnScreen = null;
		}

		this.closePopup();
		this.onRefresh();
		this.clearList();
	}

	public final void onSoftKey(int keyCode)
	{
		// A FIRE action starts a download and then still goes on to the key-code switch and the
		// base handler.
		switch (this.mapGameAction(keyCode))
		{
			case Canvas.FIRE:
				this.startDownload();
				break;
		}

		switch (keyCode)
		{
			// Key code -7 outside selection mode, or -6 with the menu closed, is handled here and
			// skips the base handler.
			case -7:
				if (!this.selectionMode)
				{
					this.goBack();
					return;
				}
				break;
			case -6:
				if (!this.isMenuOpen())
				{
					this.startDownload();
					return;
				}
		}

		super.onSoftKey(keyCode);
	}

	public final void paintContent(Graphics graphics)
	{
		super.paintContent(graphics);
	}

	public final void run()
	{
		if (this.taskMode == 0)
		{
			String changes = "";
			ChatMidlet.progressScreen.setText(Messages.get(82));
			Utils.mainScreen.setScreen(ChatMidlet.progressScreen);

			for (int i = 0; i < this.mainPanel.children.size(); ++i)
			{
				CardItem item;
				if (this.mainPanel.children.elementAt(i) instanceof CardItem && (item = (CardItem) this.mainPanel.children.elementAt(i)).dirty)
				{
					String line = changes + item.title + " ";
					String withPrivate = (item.isPrivate ? line + "P" : line);
					line = (item.markedForDeletion ? withPrivate + "D" : withPrivate);
					changes = line + "\n";
				}
			}

			// With nothing dirty, the screen goes back without sending anything.
			if (changes.equals(""))
			{
				this.goBack();
				return;
			}

			// On a send error the list stays shown with an alert; otherwise the screen goes back.
			try
			{
				ChatMidlet.chatScreen.connection.send(changes.getBytes());
				ChatMidlet.chatScreen.connection.updateImages();
			}
			catch (Exception e)
			{
				Utils.mainScreen.setScreen(this);
				this.showAlert("Error: " + e.toString(), -10);
				return;
			}

			this.goBack();
			return;
		}
		else if (this.taskMode == 1)
		{
			// startDownload checked that focus was on a CardItem when it started this task.
			CardItem item = (CardItem) this.mainPanel.focused;
			Utils.mainScreen.setScreen(ChatMidlet.progressScreen);
				byte[] data;

			try
			{
				data = ChatMidlet.chatScreen.connection.download(false, "\"" + this.currentPath + "\" \"" + item.title + "\"", false);
			}
			catch (ChatException e)
			{
				Utils.mainScreen.setScreen(this);
				this.showAlert(Messages.get(21), -10);
				return;
			}
			catch (Exception e)
			{
				return;
			}

			// An empty result gets the same alert as a ChatException.
			if (data == null)
			{
				Utils.mainScreen.setScreen(this);
				this.showAlert(Messages.get(21), -10);
			}
			else
			{
				// The image screen returns to the gallery screen rather than to this list.
				ChatMidlet.imageScreen.returnScreen = ChatMidlet.galleryScreen;

				try
				{
					ChatMidlet.imageScreen.loadImageBytes(data);
					Utils.mainScreen.setScreen(ChatMidlet.imageScreen);
				}
				catch (Exception e)
				{
					Utils.mainScreen.setScreen(this);
					this.showAlert(Messages.get(21), -10);
				}
			}
		}
	}
}
