package unnamed;

import chat.ChatMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Lists the entries under a path and lets the user open an entry or step back along the path
 * history. Opening an entry runs on a worker thread.
 */
public final class ChatRoomListScreen extends DialogScreen implements Runnable {

	private int mode = 0;
	
	public String currentPath = null;
	private String pendingPath = null;
	private Vector pathHistory = new Vector();

	public ChatRoomListScreen(MIDlet midlet) {
		super(midlet);
		super.mode = 1;
		showTopBar();
		showBottomBar();
		layoutPanels();
	}
	
	public final void show(int mode) {
		this.mode = mode;
		currentPath = null;
		// Each call starts again at the root (null path) with an empty history, so the back key
		// has nothing to return to.
		pathHistory.removeAllElements();
		Utils.mainScreen.setScreen(ChatMidlet.progressScreen);
		layoutInput();
		onUpdate();
		Utils.mainScreen.setScreen(ChatMidlet.roomListScreen);
	}
	
	/**
	 * Fills the list with the entries of the current path. Each entry is a
	 * comma separated record; its second field is the name.
	 */
	private void layoutInput() {
		String[] chatRooms = null;
		mainPanel.clearChildren();
		mainPanel.selectChild(null);
		mainPanel.setScrollY(0);
		setTitle(Messages.get(84));
		layoutPanels();
		try {
			chatRooms = ChatMidlet.chatScreen.connection.listRooms(currentPath);
		} catch (Exception e){}
		if (chatRooms == null) return;
		for (int i = 0; i < chatRooms.length; i++) {
			boolean hasNewMessages = false;
			String name = null;
			// A record such as "a,Room,0,3" gives the name "Room". A third field of "0" marks new
			// messages, so the label becomes "Room  (3)".
			chatRooms[i] = Utils.substringAfter(chatRooms[i], ",");
			name = Utils.substringBefore(chatRooms[i], ",");
			chatRooms[i] = Utils.substringAfter(chatRooms[i], ",");
			hasNewMessages = (Utils.substringBefore(chatRooms[i], ",").trim().equals("0"));
			String group = Utils.substringAfter(chatRooms[i], ",").trim();
			String label = name + ((hasNewMessages) ? ("  (" + group + ")") : "");
			setMenu(new MarqueeItem(label, name, ((hasNewMessages) ? Messages.thirdIcon : Messages.fourthIcon)));
		}
		mainPanel.notifyContentChanged();
	}

	/**
	 * Runs on a worker thread: opens the pending path and either leaves the
	 * list or shows the entries of the new path.
	 */
	public final void run() {
		boolean success = true;
		Utils.mainScreen.setScreen(ChatMidlet.progressScreen);
			try {
				// A null or blank pending path returns to the root. Success is false there, so the
				// root list is shown again.
				if (pendingPath != null && pendingPath.trim().length() != 0) {
					success = ChatMidlet.chatScreen.connection.changeRoom(pendingPath);
					currentPath = pendingPath;
				} else {
					currentPath = null;
					success = false;
				}
			} catch (ChatException e) {
				success = false;
			} catch (Exception e) {}
		if (success) {
			// Mode 0 opens the contact list on success. Any other mode loads storage and shows the
			// message store.
			if (mode == 0) {
				ChatMidlet.loginScreen.confirmDialog();
			} else {
				try {
					ChatMidlet.chatScreen.connection.listUsers();
				} catch (Exception e){}
				Utils.mainScreen.setScreen(ChatMidlet.chatScreen);
			}
		} else {
			layoutInput();
			onUpdate();
			Utils.mainScreen.setScreen(ChatMidlet.roomListScreen);
		}
	}

	/**
	 * Sets the soft key labels; the second one only when there is a
	 * previous path to go back to.
	 */
	public final void onUpdate() {
		clearLabels();
		setLeftLabel(Messages.get(11));
		if (! (pathHistory.isEmpty())) {
			setRightLabel(Messages.get(118));
		}
	}



	/**
	 * Called when user presses a button
	 * @param key the virtual key code
	 */
	public final void onSoftKey(int key) {
		int ga = mapGameAction(key);
		// Key -6 or FIRE opens the focused entry. Key -7 goes back one path.
		if (key == -6 || ga == Canvas.FIRE) {
			if (mainPanel.getActiveChild() == null) {
				return;
			}
			pendingPath = ((MarqueeItem) mainPanel.getActiveChild()).hint;
			// The path is pushed before the worker starts, so back returns here. The null root is
			// pushed too.
			pathHistory.addElement(currentPath);
			(new Thread(this)).start();
		} else if (key == -7) {
			if (! (pathHistory.isEmpty())) {
				pendingPath = (String) pathHistory.lastElement();
				pathHistory.removeElementAt(pathHistory.size() - 1);
				(new Thread(this)).start();
			}
		} else {
			super.onSoftKey(key);
		}
	}


	/**
	 * Advances the scrolling of the list items while this screen is shown.
	 */
	public final void tick() {
		if (Utils.mainScreen.currentScreen != this) {
			return;
		}
		super.tick();
		// The children lock is held so that count stays valid while the items scroll.
		synchronized(mainPanel.children) {
			MarqueeItem marq;
			int count = mainPanel.children.size();
			for (int i = 0; i < count; i++) {
				marq = (MarqueeItem) mainPanel.children.elementAt(i);
				marq.tickScroll();
			}
		}
	}
}
