/*
 * Lets the user walk the device file system through FileConnection and pick a file, or in
 * directory mode a directory, then open it for reading or writing. Choosing a directory entry
 * stores it in pendingDir and starts run on a new thread, which rebuilds entries for the new path
 * and refills the list. While that runs, ready is false, so onSelect ignores the list. The listing
 * is drawn as an overlay only while titleVisible is set, the chosen path is shown in the footer,
 * and one connection at a time is held in openFile until closeFile.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FileBrowser extends UiComponent implements ItemListener, Runnable {
	private static final Font labelFont = Font.getFont(UiComponent.defaultFont.getFace(), Font.STYLE_BOLD, UiComponent.defaultFont.getSize());
	private String title = null;
	private ScrollableList list = null;
	private Vector entries = new Vector();
	private String currentPath = "/";
	private String lastDirName = "";
	private FileConnection openFile = null;
	private long fileSize = 0L;
	private boolean dirMode = false;
	private String selectedPath = null;
	private boolean titleVisible = false;
	private BubbleItem header = null;
	private Container footer = null;
	private String[] extensions;
	private String pendingDir = null;
	private boolean ready = false;

	public FileBrowser(Theme theme, Theme headerTheme, int componentWidth, boolean dirMode, String filter, String headerText, String footerText) {
		super(componentWidth, 0);
		this.dirMode = dirMode;
		this.style = theme;
		this.list = new ScrollableList(theme, true, SocketLink.decodeTable * 7 / 10, SocketLink.readPos * 7 / 10 - labelFont.getHeight());
		this.list.notifyLabelChanged();
		this.list.setListener(this);
		this.header = new BubbleItem(headerTheme, headerText, 0, componentWidth);
		this.footer = new Container(theme, componentWidth, 0, 0, false);
		this.title = UiComponent.truncateText(this.currentPath, labelFont, this.list.getWidth2(), true);
		new CellElement(footerText, theme, this.footer);
		// the filter is a ';'-separated list of file name endings
		int count = 1;
		int length = filter.length();

		int i;
		for (i = 0; i < length; ++i) {
			if (filter.charAt(i) == 59) {
				++count;
			}
		}

		// With "jpg;png" the count is 2: at position 3 the piece "jpg" is stored, and since only
		// the last slot is left the rest, "png", is taken whole and the loop stops. An empty
		// filter gives an empty array.
		if (length != 0) {
			this.extensions = new String[count];
			int index;
			if (count == 1) {
				this.extensions[0] = filter;
			} else {
				index = 0;
				int start = 0;

				for (int pos = 0; pos < length; ++pos) {
					if (filter.charAt(pos) == 59) {
						this.extensions[index++] = filter.substring(start, pos);
						start = pos + 1;
						if (index + 1 == count) {
							this.extensions[index] = filter.substring(start);
							break;
						}
					}
				}
			}
		} else {
			this.extensions = new String[0];
		}

	}

	/**
	 * Runs under the list's lock, which paint and measureSize also take. Names ending in '/' get a
	 * font-colour markup prefix for display only, while entries keeps the plain names and list ids
	 * are their indices. The entry equal to lastDirName is selected, so after going up the folder
	 * just left is highlighted, and after going down "../" is.
	 */
	private void refreshList() {
		synchronized (this.list) {
			this.list.clear();
			int count = this.entries.size();

			for (int i = 0; i < count; ++i) {
				String entry;
				boolean isLast = (entry = (String) this.entries.elementAt(i)).equals(this.lastDirName);
				if (entry.charAt(entry.length() - 1) == 47) {
					entry = "<font color = \"0000FF\">" + entry;
				}

				this.list.addItem(entry, i);
				if (isLast) {
					this.list.setSelectedIndex(i);
				}
			}
		}

	}

	public final void paint(Graphics g, int x, int y, byte mode) {
		this.footer.paint(g, x, y, (byte) 0);
		y += this.footer.getHeight();
		// The header is centred in the component width below the footer; isHit applies the same
		// offsets.
		x += (this.width - this.header.getWidth2()) / 2;
		this.header.paint(g, x, y, mode);
		if (this.titleVisible) {
			synchronized (this.list) {
				int boxWidth = this.list.getWidth2() - 2 - 1;
				int boxHeight = labelFont.getHeight();
				// The overlay box is centred against SocketLink.decodeTable and
				// SocketLink.readPos, the same extents the constructor scaled by 7/10 to size the
				// list. The list is drawn just under the title row, overlapping its border by one
				// pixel.
				int boxX = (SocketLink.decodeTable - this.list.getWidth2()) / 2;
				int boxY = (SocketLink.readPos - this.list.getHeight() - boxHeight) / 2;
				++boxX;
				g.setColor(this.style.colorPanel);
				g.fillRect(boxX, boxY, boxWidth, boxHeight);
				g.setColor(this.style.version);
				g.drawRect(boxX, boxY, boxWidth, boxHeight);
				g.setFont(labelFont);
				g.setColor(this.style.colorShadow);
				g.drawString(this.title, boxX + 2, boxY, 20);
				this.list.paint(g, boxX - 1, boxY + boxHeight - 1, (byte) 0);
			}
		}

	}

	public final boolean isFocusable() {
		return true;
	}

	private void hideTitle() {
		this.titleVisible = false;
		if (this.parent != null) {
			this.parent.onHide();
		}

	}

	/**
	 * Does nothing while run is loading. A name ending in "/" starts a load on a new thread and
	 * returns. In directory mode a plain file does nothing; otherwise its path becomes the
	 * selection, the overlay is hidden and the footer shows the path.
	 */
	public final void onSelect(UiComponent source) {
		if (source == this.list) {
			if (this.ready) {
				int index;
				if ((index = this.list.getSelectedIndex()) >= 0) {
					String entry;
					if ((entry = (String) this.entries.elementAt(index)).endsWith("/") || entry.equals("../")) {
						this.ready = false;
						this.pendingDir = entry;
						(new Thread(this)).start();
						return;
					}

					if (!this.dirMode) {
						this.selectedPath = this.currentPath + entry;
						this.hideTitle();
						this.footer.clear();
						new CellElement("<b>file:</b> " + this.selectedPath, this.style, this.footer);
					}
				}

			}
		}
	}

	/**
	 * Action 2 hides the overlay. Action 1 in directory mode takes the current directory as the
	 * selection unless it is the root "/", then hides the overlay. Any other action goes to the
	 * list under its lock, and the action is returned as given.
	 */
	public final int measureSize(int action) {
		if (action == 2) {
			this.titleVisible = false;
			this.hideTitle();
		} else
		if (action == 1) {
			if (this.dirMode) {
				if (!this.currentPath.equals("/")) {
					this.selectedPath = this.currentPath;
					this.footer.clear();
					new CellElement("<b>dir:</b> " + this.selectedPath, this.style, this.footer);
				}

				this.hideTitle();
			}
		} else
		{
			synchronized (this.list) {
				this.list.measureSize(action);
			}
		}

		return action;
	}

	public final String getSubtitle() {
		return AppManager.strings[2];
	}

	public final String getLabel() {
		return this.dirMode ? AppManager.strings[23] : null;
	}

	/**
	 * Shows the overlay. Only the first call, while pendingDir is still null, starts loading the
	 * root; later calls reuse the last listing.
	 */
	public final void notifyLabelChanged() {
		super.notifyLabelChanged();
		this.titleVisible = true;
		if (this.pendingDir == null) {
			this.pendingDir = "/";
			(new Thread(this)).start();
		}

	}

	public final int getMinWidth() {
		return 11;
	}

	public final String getSelectedName() {
		int index;
		if ((index = this.list.getSelectedIndex()) >= 0) {
			String entry;
			return !(entry = (String) this.entries.elementAt(index)).endsWith("/") && !entry.equals("../") ? entry : null;
		} else {
			return null;
		}
	}

	public final long getFileSize() {
		return this.fileSize;
	}

	/**
	 * Returns null, after closing the connection, if a file is already open, the path is missing
	 * or is a directory, or opening fails. On success the size is recorded and the connection
	 * stays in openFile until closeFile.
	 */
	public final InputStream openInputStream() {
		if (this.openFile != null) {
			return null;
		} else {
			FileConnection connection = null;
			try {
				if (!(connection = (FileConnection) Connector.open("file://localhost/" + this.selectedPath)).exists()) {
					closeQuietly(connection);
					return null;
				} else if (connection.isDirectory()) {
					closeQuietly(connection);
					return null;
				} else {
					this.fileSize = connection.fileSize();
					InputStream in = connection.openInputStream();
					this.openFile = connection;
					return in;
				}
			} catch (Exception e) {
				closeQuietly(connection);
				return null;
			}
		}
	}

	public final OutputStream openOutputStream(String name) {
		if (this.openFile != null) {
			return null;
		} else {
			// The name is appended to selectedPath, which in directory mode ends with '/'; a
			// missing file is created before it is opened.
			name = this.selectedPath + name;

			FileConnection connection = null;
			try {
				if (!(connection = (FileConnection) Connector.open("file://localhost/" + name)).exists()) {
					connection.create();
				}

				OutputStream out = connection.openOutputStream();
				this.openFile = connection;
				return out;
			} catch (Exception e) {
				closeQuietly(connection);
				return null;
			}
		}
	}

	public final void closeFile() {
		if (this.openFile != null) {
			try {
				this.openFile.close();
			} catch (IOException e) {
			}

			this.openFile = null;
		}
	}

	private static void closeQuietly(FileConnection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Only the header and footer count toward the height; the overlay is drawn outside it.
	 */
	public final int getHeight() {
		return this.header.getHeight() + this.footer.getHeight();
	}

	public final int getHalfHeight() {
		return 0;
	}

	public final int getMidY() {
		return this.header.getHeight();
	}

	public final void run() {
		this.ready = false;
		synchronized (this.list) {
			this.list.clear();
			this.list.addItem(AppManager.strings[19], 0);
		}

		String dir = this.pendingDir;
		int slash;
		listing: {
			// From "/", choosing "E:/" sets the path to "E:/". From "E:/photos/", going up
			// searches for '/' from before the trailing slash, finds index 2, and gives the path
			// "E:/" with lastDirName "photos/". From "E:/" the search finds none and returns to
			// "/". Going up at the root skips the listing and keeps the old entries.
			if (this.currentPath.equals("/")) {
				if (dir.equals("../")) {
					break listing;
				}

				this.currentPath = dir;
				this.lastDirName = "";
			} else if (dir.equals("../")) {
				if ((slash = this.currentPath.lastIndexOf(47, this.currentPath.length() - 2)) != -1) {
					this.lastDirName = this.currentPath.substring(slash + 1);
					this.currentPath = this.currentPath.substring(0, slash + 1);
				} else {
					this.lastDirName = this.currentPath;
					this.currentPath = "/";
				}
			} else {
				this.lastDirName = "../";
				this.currentPath += dir;
			}

			FileConnection connection = null;
			this.entries.removeAllElements();

			try {
				Enumeration names;
				// At the root the registry's roots are listed; below it "../" is put first so the
				// user can go up.
				if (this.currentPath.equals("/")) {
					names = FileSystemRegistry.listRoots();
				} else {
					this.entries.addElement("../");
					connection = (FileConnection) Connector.open("file://localhost/" + this.currentPath);
					names = connection.list();
				}

				// directories come first, matching files are appended after them
				Vector files = new Vector();
				while (names.hasMoreElements()) {
					String name;
					if ((name = (String) names.nextElement()).charAt(name.length() - 1) == 47) {
						this.entries.addElement(name);
						continue;
					}

					// An empty filter matches every file; otherwise the file's ending, lowercased,
					// must equal one of the extensions.
					boolean matches = this.extensions.length == 0;

					for (int i = 0; i < this.extensions.length; ++i) {
						if (name.length() < this.extensions[i].length()) {
							continue;
						}

						String ending = name.substring(name.length() - this.extensions[i].length()).toLowerCase();
						if (ending.equals(this.extensions[i])) {
							matches = true;
							break;
						}
					}

					if (matches) {
						files.addElement(name);
					}
				}

				int count = files.size();

				for (int i = 0; i < count; ++i) {
					this.entries.addElement(files.elementAt(i));
				}

				files.removeAllElements();
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				closeQuietly(connection);
			}

			// An empty result still gets "../", so the list has at least one row.
			if (this.entries.size() == 0) {
				this.entries.addElement("../");
			}
		}

		this.refreshList();
		this.title = UiComponent.truncateText(this.currentPath, labelFont, this.list.getWidth2(), true);
		// ready is set only after the list and title are rebuilt, which lets onSelect act again.
		this.ready = true;
		SocketLink.close();
	}

	protected final boolean isHit(int x, int y) {
		y -= this.footer.getHeight();
		x -= (this.width - this.header.getWidth2()) / 2;
		return this.header.isHit(x, y);
	}

	public final void onScrollBy(int action, int x, int y) {
		int pointerX = UiComponent.display.pointerX;
		int pointerY = UiComponent.display.pointerY;
		int labelHeight = labelFont.getHeight();
		int listWidth = this.list.getWidth2();
		int listHeight = this.list.getHeight();
		int listX = (SocketLink.decodeTable - listWidth) / 2;
		int listY = (SocketLink.readPos - listHeight - labelHeight) / 2 + labelHeight - 1;
		// For a pointer outside the list, action 1 hides the overlay and is still forwarded, and
		// other actions are dropped; action 2 is always forwarded. Coordinates are made relative
		// to the list origin, which is computed as in paint.
		if (action != 2 && (pointerX < listX || pointerX > listX + listWidth || pointerY < listY || pointerY > listY + listHeight)) {
			if (action != 1) {
				return;
			}

			this.hideTitle();
		}

		this.list.onScrollBy(action, pointerX - listX, pointerY - listY);
	}
}
