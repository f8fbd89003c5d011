/*
 * Runs a line-based chat protocol over one SocketConnection. connect opens the socket, and login
 * performs the greeting, LOGIN and PASS exchange. startListening sends capabilities and starts a
 * thread whose run loop polls readPending every 100 ms, routing unsolicited lines through
 * handleLine to the listener. Request methods wrap their exchange in beginCommand and endCommand,
 * which set the volatile busy flag so the reader stops taking input while the request reads its
 * own reply. parseStatus keeps the last reply code and text in statusCode and message for callers
 * to test.
 */
package unnamed;

import chat.ChatMidlet;

import java.io.IOException;
import java.util.Vector;

public final class ChatSession implements Runnable {
	private String host;
	private int port;
	private String user;
	private String password;
	public boolean closing = false;
	/**
	 * Cleared once the greeting exchange has run and set back to true by disconnect, so the next
	 * login on a fresh socket repeats it.
	 */
	private boolean needsHandshake = true;
	
	/**
	 * Shared between the reader thread and callers of request methods; while it is true,
	 * readPending and run leave incoming data to the request in progress.
	 */
	private volatile boolean busy = false;
	public int statusCode;
	private String message;
	public String fileTag;
	/**
	 * While true, beginCommand and endCommand leave busy untouched, which keeps the reader idle
	 * between pauseReading and resumeReading.
	 */
	private boolean locked = false;
	private SocketConnection connection;
	
	/**
	 * Set when the line after the message type starts with ":Server:adv"; the next login call then
	 * goes straight to startListening.
	 */
	private boolean advertising = false;
	public ChatScreen2 listener;
	public MessageHandler messageHandler;
	private Thread thread;
	
	/**
	 * Queue of text collected when LOGIN answers 522; takePending drains it.
	 */
	public Vector pending = null;

	private String line;

	public ChatSession(String host, String portString, String user, String password) {
		this.host = host;
		this.user = user;
		this.password = password;
		// A non-numeric port makes the constructor throw NumberFormatException.
		this.port = Integer.parseInt(portString);
		this.busy = false;
		
		this.pending = new Vector();
	}
	
	public final void setStatus(String mood) throws IOException {
		this.connection.write("S \"" + mood + "\"");
	}

	public final void connect() throws IOException {
		this.connection = SocketConnection.open();
		try {
			// A failure while connecting and a socket that reports not connected afterwards both
			// surface as the same IOException.
			this.connection.connect(this.host, this.port, false);
		} catch (Exception e) {
			throw new IOException("Unable to connect");
		}
		this.busy = false;
		if (!this.connection.isConnected()) {
			throw new IOException("Unable to connect");
		}		
	}
	
	/**
	 * Drains pending from the front, so lines keep their arrival order; an empty queue gives a
	 * zero-length array.
	 */
	public final String[] takePending() {
		String[] lines = new String[this.pending.size()];
		int i = 0;
		while (!this.pending.isEmpty()) {
			lines[i] = (String) this.pending.elementAt(0);
			this.pending.removeElementAt(0);
			i++;
		}
		return lines;
	}
	
	public final boolean login() throws IOException, ChatException {
		// Logged in earlier during an advertisement: only the listener is left to start
		if (this.advertising) {
			return startListening();
		}
		
		// We must connect if we aren't already
		if (this.connection == null) {
			connect();
		}

		if (this.needsHandshake) {
			this.needsHandshake = false;
			String handshake = this.connection.readLine();
			int address = 0;
			try {
				// The handshake value is the text after the first space of the first line; if that
				// text can't be parsed, the value stays 0.
				address = Integer.parseInt(handshake.substring(handshake.indexOf(" ") + 1, handshake.length()));
			} catch (Exception e) {}
			// Example: 100000 % 47385 = 5230, and adding 60622 gives 65852; a value of 0 gives
			// 60622. Java's % keeps the sign, so a negative value yields less than 60622.
			int returnedHandshake = (address % 47385) + 60622;

			// The second greeting line is consumed here, so the reply to HELLO is the next line
			// read.
			String version = this.connection.readLine();

			String model = System.getProperty("microedition.platform");
			if (model == null) {
				model = "unknown";
			}
			// HELLO carries, each quoted, a fixed number, the platform name or "unknown", screen
			// width and height, session id, load flags, a fixed 2 and the computed handshake
			// value.
			this.connection.write("HELLO \"60622\"" + " \"" + model + "\" \"" + Utils.mainScreen.screenWidth + "\" \"" + Utils.mainScreen.screenHeight + "\" \"" + ChatSettings.sessionId + "\" \"" + LoadingScreen.loadFlags + "\" \"2\" \"" + returnedHandshake + "\"");
			// A redirect names a new host, optionally followed by a colon and a port; an
			// unparsable port falls back to 4000 and a missing one keeps the current port.
			// Example: "REDIRECT:hostB:5000" moves to host hostB, port 5000. disconnect sets
			// needsHandshake again, so the recursive login repeats the whole greeting on the new
			// socket.
			if ((version = this.connection.readLine()).startsWith("REDIRECT:")) {
				String newServer = Utils.substringAfter(version, ":");
				if (newServer.indexOf(":") != -1) {
					this.host = Utils.substringBefore(newServer, ":");
					String newPort = Utils.substringAfter(newServer, ":");
					try {
						this.port = Integer.parseInt(newPort.trim());
					} catch (Exception e) {
						this.port = 4000;
					}
				} else {
					this.host = newServer.trim();
				}
				disconnect();
				connect();
				return login();
			}

			// Without a redirect, one more line follows the HELLO reply and is skipped before
			// LOGIN.
			version = this.connection.readLine();
		}

		if (!ChatSettings.greeting.equals("")) {
			// A non-empty greeting is appended unquoted after the quoted user name.
			this.connection.write("LOGIN \"" + this.user + "\" " + ChatSettings.greeting);
		} else {
			this.connection.write("LOGIN \"" + this.user + "\"");
		}

		String response = this.connection.readLine();
		parseStatus(response);
		// On 522, six entries are queued in pending in this order: the text after the colon of one
		// line, four lists each joined into one string, and the text of one more line. The
		// ChatException then carries the status text.
		if (this.statusCode == 522) { 
			response = this.connection.readLine();
			response = Utils.substringAfter(response, ":");
			this.pending.addElement(new String(response));
			
			String[] greetings = readList(false, ":");
			response = "";
			for (int i = 0; i < greetings.length; i++) {
				response = response + greetings[i];
			}
			this.pending.addElement(new String(response));
			
			String[] promos = readList(false, ":");
			response = "";
			for (int i = 0; i < promos.length; i++) {
				response = response + promos[i];
			}
			this.pending.addElement(new String(response));
			
			String[] sysCode = readList(false, ":");
			response = "";
			for (int i = 0; i < sysCode.length; i++) {
				response = response + sysCode[i];
			}
			this.pending.addElement(new String(response));
			
			String[] notices = readList(false, ":");
			response = "";
			for (int i = 0; i < notices.length; i++) {
				response = response + notices[i];
			}
			this.pending.addElement(new String(response));
			
			response = this.connection.readLine();
			response = Utils.substringAfter(response, ":");
			this.pending.addElement(response);
			throw new ChatException(this.message);
		}
		// Any other code of 500 or more ends the login before the password is sent.
		if (this.statusCode >= 500) {
			throw new ChatException(this.message);
		}

		this.connection.write("PASS \"" + this.password + "\"");
		response = this.connection.readLine();
		parseStatus(response);
		if (this.statusCode >= 500) {
			throw new ChatException(this.message);
		}

		// Get the message type.
		response = this.connection.readLine();
		int type = 0;
		int j = 0;
		if ((j = response.indexOf("'", 0)) != -1) {
			// The type is the text between the first two single quotes. A non-numeric value is
			// passed on as 0, and a line without quotes leaves the listener untouched.
			String typeString = response.substring(j + 1, response.indexOf("'", j + 1));
			try {
				type = Integer.parseInt(typeString);
			} catch (Exception e) {}
			if (this.listener != null) {
				this.listener.setMessageType(type);
			}
		}

		response = this.connection.readLine();
		// Returning false here leaves the reader thread unstarted; calling login again later
		// starts it.
		if (response.startsWith(":Server:adv")) {
			this.advertising = true;
			return false;
		}
		return startListening();
	}

	/**
	 * Each call starts a new reader thread running run.
	 */
	public final boolean startListening() throws IOException, ChatException { 
		this.connection.write("SEND_CAPS 5");

		this.thread = new Thread(this);
		this.thread.start();
		return true;
	}

	/**
	 * Codes above 500 give null. A code of 500 or lower goes on to read the name list, which is
	 * null when its count is 0.
	 */
	public final String[] listImages(String song) throws IOException, ChatException {
		beginCommand();
		this.connection.write("LS_IMGS \"" + song + "\"");
		String infoLine;
		// Lines that don't start with a digit are events interleaved with the reply and go through
		// handleLine instead of being dropped; the first line that starts with a digit is the
		// status.
		for (infoLine = this.connection.readLine(); !Utils.startsWithDigit(infoLine); infoLine = this.connection.readLine()) {
			handleLine(infoLine);
		}
		parseStatus(infoLine);
		if (this.statusCode > 500) {
			endCommand();
			return null;
		}
		String[] imageNames = readList(false, ":");
		endCommand();
		return imageNames; 
	}

	/**
	 * Dispatches one unsolicited line. Private messages (p:) and :S: control codes go to dedicated
	 * listener calls, and ping and pong are answered with the other word. Anything else goes to
	 * onServerLine, including bye!, which first runs stopSession.
	 */
	private void handleLine(String serverLine) throws IOException, ChatException {
		if (serverLine.equals("200 - ok"))
			return;
		if (serverLine.startsWith("p:")) { 
			int i = 0;
			if ((i = serverLine.indexOf(":")) == -1)
				return;
			// The user may be quoted, and a quoted user may contain colons; the message starts
			// after the first colon following the closing quote. Example: p:"a b":hi gives user a
			// b and message hi, while p:bob:hey gives bob and hey.
			int j = i + 1;
			if (serverLine.charAt(j) == '"') {
				if ((j = serverLine.indexOf("\"", i + 2)) == -1)
					return;
			}
			if ((j = serverLine.indexOf(":", j)) == -1) { 
				return;
			}
			String usr = serverLine.substring(i + 1, j);
			String message = serverLine.substring(j + 1);

			if (usr.startsWith("\"")) {
				usr = usr.substring(1, usr.length() - 1);
			}
			this.listener.onMessage(usr, message);
			return;
		} 
		if (serverLine.startsWith(":S:")) { 
			String options = serverLine.substring(":S:".length());

			if (options.startsWith("2:")) { 

				String payload = options.substring(4, options.length() - 4);
				return;
			}
			// Codes 5 and 6 switch sound on and off and save the setting at once.
			if (options.startsWith("5")) { 
				ChatSettings.soundOn = true;
				ChatSettings.save();
				return;
			}
			if (options.startsWith("6")) { 
				ChatSettings.soundOn = false;
				ChatSettings.save();
				return;
			}
			if ((options.startsWith("1:")) && (this.listener != null)) { 
				String usr = options.substring(2);
				if (usr.startsWith("\""))
					usr = usr.substring(1, usr.length() - 1);
				this.listener.removeNick(usr);
				return;
			}
			if (options.startsWith("3:")) { 
				String url = options.substring(2);
				this.listener.openUrl(url);
				return;
			}

			if (options.startsWith("4:")) { 
				String nick = options.substring(2);
				this.listener.setNickname(nick);
				return;
			}
			String usr; int value;
			// Example: 0:bob:3 sets bob to level 3. With a quoted name such as 0:"a:b":5, the name
			// is cut between the quotes so its colon doesn't split it, giving a:b and 5.
			if ((options.startsWith("0:")) && (this.listener != null)) { 
				options = options.substring(2);
				usr = Utils.substringBefore(options, ":");
				int i = 0;
				if ((i = usr.indexOf("\"")) != -1) {
					int j = options.indexOf("\"", i + 1);
					usr = options.substring(i + 1, j);
					options = options.substring(j + 1); 
				}
				String levelNum = Utils.substringAfter(options, ":");
				value = Integer.parseInt(levelNum);
				this.listener.setNickLevel(usr, value);
				return;
			}
			return;
		} 
		// Checks ignore case and surrounding spaces, so " PING " is answered with pong.
		if (serverLine.trim().toLowerCase().equals("ping")) {
			this.connection.write("pong");
			return;
		}
		if (serverLine.trim().toLowerCase().equals("pong")) {
			this.connection.write("ping");
			return;
		}
		if ((serverLine.trim().toLowerCase().equals("bye!")) && (this.listener != null)) {
			this.listener.stopSession();
		}
		this.listener.onServerLine(serverLine); 
	}

	/**
	 * Stops as soon as no bytes are waiting or a request sets busy; it is synchronized on the
	 * session, as downloadFile is.
	 */
	private synchronized void readPending() throws NullPointerException, IOException, ChatException {
		while (this.connection.available() > 0 && !this.busy) {
			this.line = this.connection.readLine();
			handleLine(this.line);
		}
	}

	/**
	 * The count sits after the separator, or before it when isHeader is true; with ":", a line
	 * such as "x: 3" makes the next three lines the result. A count of 0 returns null rather than
	 * an empty array, and a non-numeric count throws NumberFormatException.
	 */
	private String[] readList(boolean isHeader, String separator) throws IOException, ChatException {
		String countLine = this.connection.readLine();
		String countStr;
		if (isHeader) {
			countStr = Utils.substringBefore(countLine, separator).trim();
		} else {
			countStr = Utils.substringAfter(countLine, separator).trim();
		}
		int count = Integer.parseInt(countStr);
		if (count == 0) {
			return null;
		}
		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			result[i] = this.connection.readLine();
		}
		return result;
	}

	public final void disconnect() throws IOException, ChatException {
		// A socket that has already dropped is only closed, without sending EXIT.
		if (this.connection != null && !this.connection.isConnected()) {
			this.connection.close();
			this.connection = null;
			this.needsHandshake = true;
			return;
		}
		if (this.thread != null) {
			// Only the reference is dropped. Once connection is null, the reader's next call to
			// readPending throws NullPointerException, which run takes as the signal to return.
			this.thread = null;
		}
		if (this.connection != null) {
			try {
				// The one reply to EXIT is read and discarded, and errors here are ignored, so the
				// socket is closed either way.
				this.connection.write("EXIT");
				this.connection.readLine();
			} catch (Exception e) {}
			this.connection.close();
		}
		this.needsHandshake = true;
		this.connection = null;
	}

	public final boolean changeRoom(String room) throws IOException, ChatException {
		beginCommand();
		this.connection.write("CHROOM " + room);

		String response;
		for (response = this.connection.readLine(); !Utils.startsWithDigit(response); response = this.connection.readLine()) {
			handleLine(response);
		}
		parseStatus(response);
		// Codes above 500 throw; 204 returns false and every other code returns true.
		if (this.statusCode > 500) {
			endCommand();
			throw new ChatException(this.message);
		}
		endCommand();
		if (this.statusCode == 204)
			return false;
		return true;
	}

	/**
	 * The status line itself is not parsed; the room count is read from the line after it.
	 */
	public final String[] listRooms(String room) throws IOException, ChatException {
		beginCommand();
		String[] labels = null;
		if (room != null)
			this.connection.write("lsroom " + room);
		else {
			this.connection.write("lsroom");
		}
		String lineCount;
		for (lineCount = this.connection.readLine(); !Utils.startsWithDigit(lineCount); lineCount = this.connection.readLine()) {
			handleLine(lineCount);
		}
		labels = readList(false, ":");
		// A count of 0 is reported as the ChatException "Can't get rooms".
		if (labels == null) {
			endCommand();
			throw new ChatException("Can't get rooms");
		}
		endCommand();
		return labels;
	}

	public final void listUsers() throws IOException, ChatException {
		String[] roomsString = null;

		beginCommand();
		try {
			// Nothing is sent when there is no listener to receive the list.
			if (this.listener != null) {
				this.connection.write("LSUSR");
				String lineCount;
				for (lineCount = this.connection.readLine(); !Utils.startsWithDigit(lineCount); lineCount = this.connection.readLine()) {
					handleLine(lineCount);
				}
				String result = this.connection.readLine();
				result = result.substring(result.indexOf(":") + 1).trim();
				int i = Integer.parseInt(result);

				roomsString = new String[i];
				int[] levels = new int[i];
				for (int j = 0; j < i; j++) {
					String user = "";
					String levelString = "";
					String message = this.connection.readLine();
					// Entries are name,level, and a quoted name may contain commas. Example: "a,
					// b",2 gives a, b at level 2, and bob,3 gives bob at level 3.
					if (message.startsWith("\"")) {
						int end = message.indexOf("\"", 1);
						user = message.substring(1, end);
						levelString = message.substring(end);
					} else {
						user = Utils.substringBefore(message, ",");
						levelString = message.substring(user.length());
					}
					levelString = levelString.substring(levelString.indexOf(",") + 1).trim();
					int level = Integer.parseInt(levelString);
					roomsString[j] = user;
					levels[j] = level;
				}
				this.listener.setNickList(roomsString, levels);
			}
		} catch (IOException e) {
			endCommand();
			throw new IOException(e.getMessage());
		} catch (Exception e) {
			// Parse errors and other non-I/O failures are rethrown as ChatException after busy is
			// cleared.
			endCommand();
			throw new ChatException(e.getMessage());
		}
		endCommand();
	}

	/**
	 * This method doesn't set busy, and lines before the numeric reply are discarded here rather
	 * than passed to handleLine.
	 */
	public final void sendUserCommand(String user, String option, String value) throws IOException, ChatException {
		try {
			this.connection.write("C_USER " + user + " " + option + " " + value);

			String response;
	        for (response = this.connection.readLine(); (response.charAt(0) < '0') || (response.charAt(0) > '9'); response = this.connection.readLine());
			int i;
			for (i = 0; (response.charAt(i) != '-') && (i < response.length()); i++);
			// The code is the text up to the character before '-', and the rest starts at the
			// following space. Example: "200 - done" gives code 200 and text " done" for onReply.
			String string = response.substring(0, i - 1);
			for (; (response.charAt(i) != ' ') && (i < response.length()); i++);
			int code = Integer.parseInt(string);
			if (i < response.length()) {
				response = response.substring(i);
			}
			if (this.messageHandler != null) {
				this.messageHandler.onReply(code, response);
			}
		}
		catch (IOException e) {
			throw new IOException(e.getMessage());
		} catch (Exception e) {
			throw new ChatException(e.getMessage());
		}
	}

	public final void sendPrivateMail(String user, String message) throws IOException {
		this.connection.write("PMAIL \"" + user + "\" \"" + message + "\"");
	}

	/**
	 * Null or empty input leaves the previous statusCode and message in place; a line not starting
	 * with a digit counts as 200 "Ok".
	 */
	private void parseStatus(String line) {
		if (line == null)
			return;
		if (line.length() == 0)
			return;
		if ((line.charAt(0) < '0') || (line.charAt(0) > '9')) {
			this.statusCode = 200;
			this.message = "Ok";
			return;
		}
		int i = 0;
		for (; (i < line.length()) && (line.charAt(i) != '-'); i++);
		// Without a '-', the code ends before the first space. Example: "522 - Banned" gives 522
		// and " Banned"; "204 done" gives 204, and since no later space is found, message is the
		// whole line.
		if (i == line.length())
			i = line.indexOf(' ') + 1;
		String code = line.substring(0, i - 1);
		for (; (i < line.length()) && (line.charAt(i) != ' '); i++);
		int statusCode = Integer.parseInt(code);
		if (i < line.length()) {
			line = line.substring(i);
		}
		this.statusCode = statusCode;
		this.message = line;
	}

	public final void uploadFile(byte[] bytes) throws IOException, ChatException {
		beginCommand();
		try {
			this.connection.write("FU " + bytes.length + "\n");
			String status;
			for (status = this.connection.readLine(); !Utils.startsWithDigit(status); status = this.connection.readLine()) {
				handleLine(status);
			}
			parseStatus(status);
			if (this.statusCode == 200) {
				int offset = 0;
				int sent = 0;
				// The loop runs length / 1000 + 1 times, so 2500 bytes go out as 1000, 1000 and
				// 500.
				while (sent <= bytes.length / 1000) {
					if (bytes.length - offset < 1000) {
						this.connection.writeBytes(bytes, offset, bytes.length - offset);
						offset += bytes.length - offset;
					} else {
						this.connection.writeBytes(bytes, offset, 1000);
						offset += 1000;
					}
					sent++;
				}
			}
			// The final status is read whether or not the data was sent.
			for (status = this.connection.readLine(); !Utils.startsWithDigit(status); status = this.connection.readLine()) {
				handleLine(status);
			}
			parseStatus(status);
		}
		catch (IOException e) {
			endCommand();
			throw new IOException(e.getMessage());
		} catch (Exception e) {
			endCommand();
			throw new ChatException(e.getMessage());
		}
		endCommand();
	}

	public final void setFolder(String folder) throws IOException, ChatException {
		// The folder name is quoted only when it contains a space.
		if (folder.indexOf(" ") != -1)
			this.connection.write("FS \"" + folder + "\"\n");
		else
			this.connection.write("FS " + folder + "\n");
	}

	public final void sendAudio(String user, String content) throws IOException {
		try {
			this.connection.write("PAUD \"" + user + "\" \"" + content + "\"");
		} catch (IOException e) {
			throw new IOException(e.getMessage());
		}
	}

	public final synchronized byte[] downloadFile(boolean thumbnail, String source, boolean isArchive) throws IOException, ChatException {
		beginCommand();
		byte[] buffer = null;
		try {
			readPending();

			// An unquoted source is wrapped in quotes; FDT asks for a thumbnail and FD for the
			// file.
			if (source.indexOf("\"") == -1) {
				source = "\"" + source + "\"";
			}
			if (!thumbnail)
				this.connection.write("FD " + source);
			else
				this.connection.write("FDT " + source);

			String response;
			for (response = this.connection.readLine(); !Utils.startsWithDigit(response); response = this.connection.readLine()) {
				handleLine(response);
			}
			parseStatus(response);
			// 520 throws, and any other code except 200 returns null.
			if (this.statusCode == 520) {
				endCommand();
				throw new ChatException(this.message);
			}
			if (this.statusCode != 200) {
				endCommand();
				return null;
			}
			response = this.connection.readLine();
			// The byte count is the number after the last colon, so "size:2048" gives 2048. A line
			// with no colon after index 0, a non-numeric count or a negative count returns null.
			int i = response.length() - 1;
			while ((response.charAt(i) != ':') && (i > 0)) {
				i--;
			}
			if (i == 0) {
				endCommand();
				return null;
			}
			String len = response.substring(i + 1);
			int length = 0;
			try {
				length = Integer.parseInt(len);
			} catch (Exception e) {
				endCommand();
				return null;
			}
			if (length < 0) {
				endCommand();
				return null;
			}
			// Archives send one more line, whose text after the colon is kept in fileTag.
			if (isArchive) {
				response = this.connection.readLine();
				this.fileTag = Utils.substringAfter(response, ":");
			}

			int offset = 0;
			try {
				// A size too large for memory returns null instead of failing.
				buffer = new byte[length];
			} catch (OutOfMemoryError e) {
				endCommand();
				return null;
			}
			// While nothing is available, the loop waits 100 ms, failing if the socket has closed.
			// Otherwise it reads at most the smallest of 1024, the available count and what
			// remains. Example: 3000 bytes with plenty buffered arrive as 1024, 1024 and 952. A
			// length of 0 ends after one pass.
			do {
				if (this.connection.available() == 0) {
					if (!this.connection.isConnected()) {
						throw new IOException("Connection closed");
					}
					try {
						Thread.sleep(100L);
					} catch (Exception e) {}
				} else {
					int mod = this.connection.read(buffer, offset, Math.min(length - offset, Math.min(1024, this.connection.available())));
					if (mod == -1) {
						throw new IOException("Connection closed");
					} else {
						offset += mod;
					}
				}
			} while (offset < length);
		} catch (IOException e) {
			endCommand();
			throw new IOException(e.getMessage());
		} catch (Exception e) {
			endCommand();
			throw new ChatException(e.getMessage());
		}
		endCommand();
		return buffer;
	}

	public final void sendNoAudio(String user) throws IOException {
		this.connection.write("pnoaud \"" + user + "\"");
	}

	/**
	 * busy is a single flag, not a count, so unless locked is set, the first endCommand after any
	 * beginCommand clears it.
	 */
	private synchronized void beginCommand() {
		if (this.locked) {
			return;
		}
		if (this.busy) {
			return;
		}
		this.busy = true;
	}

	private void endCommand() {
		if (this.locked) {
			return;
		}
		this.busy = false;
	}

	public final void sendImage(String user, String image) throws IOException {
		try {
			this.connection.write("PIMG \"" + user + "\" \"" + image + "\"");
		} catch (IOException e) {
			throw new IOException(e.getMessage());
		}
	}

	public final void requestServerInfo() throws IOException, ChatException {
		beginCommand();
		String status = "";
		try {
			this.connection.write("SPINFO");
			for (status = this.connection.readLine(); !Utils.startsWithDigit(status); status = this.connection.readLine()) {
				handleLine(status);
			}
			parseStatus(status);
		}
		catch (IOException e) {
			endCommand();
			throw new IOException(e.getMessage());
		} catch (Exception e) {
			endCommand();
			throw new ChatException(e.getMessage());
		}
		endCommand();
	}

	public final String[] getProfileInfo(String user) throws IOException, ChatException {
		String status = "";
		String[] result = null;
		beginCommand();
		try {
			this.connection.write("GPINFO \"" + user + "\"");
			for (status = this.connection.readLine(); !Utils.startsWithDigit(status); status = this.connection.readLine()) {
				handleLine(status);
			}
			parseStatus(status);
			if (this.statusCode != 200) {
				endCommand();
				return null;
			}
			result = readList(false, ":");
		} catch (IOException e) {
			endCommand();
			throw new IOException(e.getMessage());
		} catch (Exception e) {
			endCommand();
			throw new ChatException(e.getMessage());
		}
		endCommand();
		return result;
	}

	public final void setColor(String color) throws IOException, ChatException {
		beginCommand();
		this.connection.write("S_COLOR " + color);
		String response;
		// The reply has no status code: it ends at the first line starting with "Your", and
		// earlier lines go to handleLine.
		for (response = this.connection.readLine(); !response.startsWith("Your"); response = this.connection.readLine()) {
			handleLine(response);
		}
		endCommand();
	}

	public final void updateImages() throws IOException, ChatException {
		beginCommand();
		this.connection.write("UPD_IMGS");
		String status;
		for (status = this.connection.readLine(); !Utils.startsWithDigit(status); status = this.connection.readLine()) {
			handleLine(status);
		}
		parseStatus(status);
		// Codes of 500 or more raise a fixed message rather than the server text.
		if (this.statusCode >= 500) {
			endCommand();
			throw new ChatException("Can't update your images!");
		}
		endCommand();
	}

	public final void stopThread() throws IOException, ChatException {
		try {
			if (this.thread != null) {
				this.thread = null;
			}
		} catch (Exception e) {
		}
		finally {
			// The connection is closed even if clearing the reference fails, and the field keeps
			// pointing to it.
			this.connection.close();
		}
	}

	public final void pauseReading() {
		// busy is set before locking, so requests made until resumeReading leave it set and the
		// reader stays idle.
		beginCommand();
		this.locked = true;
	}

	public final void resumeReading() {
		// Unlocking first lets endCommand actually clear busy.
		this.locked = false;
		endCommand();
	}

	public final void run() {
		Utils.mainScreen.initDisplay(ChatMidlet.midlet);
		while (true) {
			try {
				// Polls every 100 ms and skips readPending while a request holds busy.
				if (!this.busy) {
					readPending();
				}
				Thread.sleep(100L);
			} catch (NullPointerException e) {
				// A NullPointerException, such as the one after disconnect clears connection, ends
				// the thread without a report.
				return;
			} catch (InterruptedException e) {
				return;
			} catch (ChatException ex) {
				// Protocol errors are reported as code 101, and polling continues.
				this.messageHandler.onReply(101, ex.getMessage());
			} catch (IOException e) {
				// I/O failures end the thread and are reported as code 100 unless closing is set
				// or no handler is attached; other exceptions are ignored.
				if ((this.messageHandler != null) && (!this.closing)) {
					this.messageHandler.onDisconnect(100, "Connection dropped.");
				}
				return;
			} catch (Exception e) {}
		}
	}
}
