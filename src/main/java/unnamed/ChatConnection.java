/*
 * Speaks a line-based chat protocol over a SocketLink. connect opens the socket and login runs the
 * greeting, HELLO, LOGIN and PASS exchange. run, started on its own thread by start2, polls every
 * 100 ms for unsolicited server lines and routes them through handleLine to the ChatListener.
 * Request methods set the shared busy flag through markBusy so polling stops, send a command, then
 * call readResponseBlock, which still dispatches event lines until a digit-led status line
 * arrives. parseResponse stores that line in responseCode and responseText, and most requests
 * clear busy before returning or throwing.
 */
package unnamed;

import chat.ChatMidlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ChatConnection implements Runnable
{
	/**
	 * Read by run so that an IOException caused by a deliberate disconnect is not reported as a
	 * lost connection.
	 */
	public boolean disconnecting = false;
	private String host;
	private int port;
	private String username;
	private String password; 
	/**
	 * Cleared once the greeting is done and set again by disconnect, so the next login after a
	 * reconnect repeats the greeting.
	 */
	private boolean needsHandshake = true;
	/**
	 * While true, run and processPendingLines stop reading, leaving the incoming lines to the
	 * request method that is waiting for its reply.
	 */
	private boolean busy = false;
	private int responseCode;
	private String responseText;
	private String infoText;
	private boolean paused = false;
	private SocketLink link;
	private ChatListener listener;
	private ErrorListener errorListener;
	/**
	 * Filled only by login when the server answers 522, with six strings in a fixed order, and
	 * emptied by takePendingLines.
	 */
	private Vector pendingLines = null;
	private String lastLine;

	public ChatConnection(String host, int port, String username, String password)
	{
		this.host = host;
		this.username = username;
		this.password = password;
		this.port = port;
		busy = false;
		pendingLines = new Vector();
	}

	public final String getUsername()
	{
		return username;
	}

	public final void sendStatus(String status, long sentDate)
	{
		link.sendLine("S \"" + status + "\" " + Long.toString(sentDate));
	}

	public final void sendSmsResult(String username, boolean success)
	{
		if (success)
			link.sendLine("SMS " + username);
		else
			link.sendLine("SMSFAIL " + username);
	}

	public final void connect() throws IOException
	{
		link = SocketLink.create();
		try
		{
			link.connect(host, port, false);
		}
		catch (Exception e)
		{
			throw new IOException("Unable to connect. Check Internet GPRS settings.");
		}
		busy = false;
		if (!link.isOpen())
			throw new IOException("Unable to connect. Check Internet GPRS settings.");
	}

	/**
	 * Moves the queued strings out in arrival order and leaves the queue empty; with nothing
	 * queued it returns a zero-length array.
	 */
	public final String[] takePendingLines()
	{
		int i = 0;
		String[] out = new String[pendingLines.size()];
		while(!pendingLines.isEmpty())
		{
			out[i] = (String)pendingLines.elementAt(0);
			pendingLines.removeElementAt(0);
			i++;
		}
		return out;
	}


	public final int getResponseCode()
	{
		return responseCode;
	}

	/**
	 * Returns 1 when PASS was answered with 203, 2 when the line after the account data starts
	 * with ":Server:adv", and 0 otherwise. Any code of 500 or more throws ProtocolException with
	 * the server text.
	 */
	public final int login() throws IOException, ProtocolException
	{
		if (link == null)
			connect();
		int flag = 0;
		//The number in the first line is used to derive the value sent with HELLO
		if (needsHandshake)
		{
			needsHandshake = false;
			String str = link.readLine();
			int value = 0;
			try
			{
				// Takes the text after the first space; if it does not parse, value stays 0. For
				// example, 100000 gives 100000 % 47385 + 90106 = 5230 + 90106 = 95336, and a parse
				// failure gives 90106.
				value = Integer.parseInt(str.substring(str.indexOf(" ") + 1, str.length()));
			}
			catch (Exception e)
			{
			}
			value = value % 47385 + 90106;
			
			//Second line is skipped
			str = link.readLine();
			
			// The platform property may be null on some devices, so a fixed word is sent in its
			// place.
			String phoneBrand = System.getProperty("microedition.platform");
			if (phoneBrand == null)
				phoneBrand = "unknown";
			link.sendLine("HELLO " + "\"90106" + "\" \"" + phoneBrand + "\" \"" + Utils.mainScreen.getUsername()
					+ "\" \"" + Utils.mainScreen.getPassword() + "\" \"" + OptionsStore.sessionId + "\" \""
					+ AppInfo.version + "\" \"" + 2 + "\" \"" + value + "\" \"" + OptionsStore.sessionLimit + "\"");
			// A reply "REDIRECT:host:port" replaces both host and port, with 4000 used when the
			// port does not parse. A reply without a second colon replaces only the host.
			if ((str = link.readLine()).startsWith("REDIRECT:"))
			{
				str = Utils.substringAfter(str, ":");
				if (str.indexOf(":") != -1)
				{
					host = Utils.substringBefore(str, ":");
					str = Utils.substringAfter(str, ":");
					try
					{
						port = Integer.parseInt(str.trim());
					}
					catch (Exception e)
					{
						port = 4000;
					}
				}
				else
				{
					host = str.trim();
				}
				// disconnect sets needsHandshake again, so the recursive login repeats the full
				// greeting against the new address.
				disconnect();
				connect();
				return login();
			}

			//Line after the HELLO reply is skipped
			str = link.readLine();
		}
		// extraA is appended unquoted after the quoted username, and only when it is not empty.
		if (!OptionsStore.extraA.equals(""))
			link.sendLine("LOGIN \"" + username + "\" " + OptionsStore.extraA);
		else
			link.sendLine("LOGIN \"" + username + "\"");
		String line = link.readLine();
		parseResponse(line);
		//522: collect the lists the server sends before rejecting the login
		if (responseCode == 522)
		{
			line = link.readLine();
			String blackcharlist = Utils.substringAfter(line, ":");
			pendingLines.addElement(new String(blackcharlist));
			String[] list = readList();
			String blacklist = "";
			for(int i = 0; i<list.length; i++)
			{
				blacklist += list[i];
			}
			pendingLines.addElement(new String(blacklist));
			list = readList();
			String whitecharlist = "";
			for(int i = 0; i<list.length; i++)
			{
				whitecharlist += list[i];
			}
			pendingLines.addElement(new String(whitecharlist));
			list = readList();
			String whitelist = "";
			for(int i = 0; i<list.length; i++)
			{
				whitelist += list[i];
			}
			pendingLines.addElement(new String(whitelist));
			list = readList();
			String linklist = "";
			for(int i = 0; i<list.length; i++)
			{
				linklist += list[i];
			}
			pendingLines.addElement(new String(linklist));
			line = link.readLine();
			String linkchars = Utils.substringAfter(line, ":");
			pendingLines.addElement(linkchars);
			throw new ProtocolException(responseText);
		}
		if (responseCode >= 500)
			throw new ProtocolException(responseText);
		link.sendLine("PASS " + "\"" + password + "\"");
		line = link.readLine();
		parseResponse(line);
		if (responseCode >= 500)
			throw new ProtocolException(responseText);
		// The PASS code is kept because it later decides the returned flag.
		int code = responseCode;
		line = link.readLine();
		int level = 0;
		int sortKey = 0;
		int newPrefSendLimit = -1;
		// Expects "level,sortKey,limit", so "3,12,5" yields 3, 12 and 5. A parse failure keeps the
		// fields already read and leaves the rest at 0 or -1.
		int pos1 = line.indexOf(",");
		try
		{
			level = Integer.parseInt(line.substring(0, pos1));
			int pos2 = line.indexOf(",", pos1 + 1);
			sortKey = Integer.parseInt(line.substring(pos1 + 1, pos2));
			newPrefSendLimit = Integer.parseInt(line.substring(pos2 + 1, line.length()));
		}
		catch (Exception e)
		{
		}
		listener.setMyLevel(level);
		listener.setMySortKey(sortKey);
		// Only a limit above the stored sessionLimit makes the server send a byte count line
		// followed by that many bytes, which are saved together with the new limit.
		if (newPrefSendLimit > OptionsStore.sessionLimit)
		{
			ChatMidlet.settingsScreen.showMessage(StringTable.get(79));
			OptionsStore.saveAvatars(newPrefSendLimit, readBytes(Integer.parseInt(link.readLine())));
			ChatScreen.refresh();
		}
		line = link.readLine();
		if (code == 203)
			flag = 1;
		else if (line.startsWith(":Server:adv"))
			flag = 2;
		return flag;
	}

	public final void start2()
	{
		new Thread(this).start();
	}

	/**
	 * Lines not starting with a digit are events that came in before the reply; they are
	 * dispatched through handleLine, and the first digit-led line is returned as the status.
	 */
	private String readResponseBlock()
	{
		String line;
		for (line = link.readLine(); !Utils.startsWithDigit(line);)
		{
			handleLine(line);
			line = link.readLine();
		}

		return line;
	}

	public final String[] listImages(String fg)
	{
		markBusy();
		link.sendLine("LS_IMGS \"" + fg + "\"");
		parseResponse(readResponseBlock());
		String ret[];
		// Only codes above 500 return null; a code of exactly 500 still goes on to read a list.
		if (responseCode > 500) 
		{
			busy = false;
			ret = null;
			return ret;
		}
		ret = readList();
		busy = false;
		return ret;
	}

	/**
	 * Dispatches one unsolicited line: "p:" private messages, ":S:" status events by numeric
	 * subcode, and anything else to onServerLine. A reply "200 - ok" is dropped.
	 */
	private void handleLine(String line)
	{
		if (line.equals("200 - ok"))
			return;
		if (line.startsWith("p:"))
		{
			int pos1 = line.indexOf(":");
			if (pos1 == -1)
				return;

			int pos2 = 0;
			if (line.charAt(pos1 + 1) != '"')
				pos2 = pos1 + 1;
			else if ((pos2 = line.indexOf("\"", pos1 + 2)) == -1)
				return;
			int pos3 = line.indexOf(":", pos2);
			if (pos3 == -1)
				return;
			// The sender is either unquoted up to the next colon or quoted. For p:"bob smith":hi,
			// pos2 is the closing quote at 12 and pos3 is 13, so from becomes bob smith and the
			// message is hi.
			String from = line.substring(pos1 + 1, pos3);
			String mesage = line.substring(pos3 + 1);
			if (from.startsWith("\""))
				from = from.substring(1, from.length() - 1);
			listener.onMessageReceived(from, mesage);
		}
		else if (line.startsWith(":S:"))
		{
			String post = line.substring(":S:".length());
			if (post.startsWith("7:"))
			{
				listener.setMySortKey(Integer.parseInt(post.substring(2, post.length())));
				return;
			}
			// No return here, but no later branch matches a post that starts with 9.
			if (post.startsWith("9:"))
				listener.addUserAction(post.substring(2, post.length()));
			if (post.startsWith("8:"))
			{
				// Uses fixed offsets, so for "8:X:AAAAAA:BBBBBB:name" the arguments are name,
				// AAAAAA, BBBBBB and X.
				listener.updateUserEntry(post.substring(18, post.length()), post.substring(4, 10),
						post.substring(11, 17), post.substring(2, 3));
				return;
			}
			// Any post whose first character is 5 sets levelFlag true, and 6 sets it false. The
			// new value is saved at once.
			if (post.charAt(0) == '5' || post.charAt(0) == '6')
			{
				OptionsStore.levelFlag = post.charAt(0) == '5';
				OptionsStore.save();
				return;
			}
			if (post.startsWith("1:") && listener != null)
			{
				String username = post.substring(2);
				if (username.startsWith("\""))
					username = username.substring(1, username.length() - 1);
				listener.removeUser(username);
			}
			else if (post.startsWith("3:"))
			{
				String newPrefSendLimit = post.substring(2);
				listener.openLink(newPrefSendLimit);
			}
			else if (post.startsWith("4:"))
			{
				String link = post.substring(2);
				listener.setLinkUrl(link);
			}
			else if (post.startsWith("0:") && listener != null)
			{
				// For "amy":4:x:250 the name is amy, the level is 4, the field after the level is
				// skipped, and the size is 250.
				String data = post.substring(2);
				int pos1 = data.indexOf("\"", 1);
				String name = data.substring(1, pos1);
				data = data.substring(pos1 + 2);
				pos1 = data.indexOf(":");
				int level = Integer.parseInt(data.substring(0, pos1));
				data = data.substring(pos1 + 1);
				pos1 = data.indexOf(":") + 1;
				int size = Integer.parseInt(data.substring(pos1));
				listener.queueTarget(name, level, size);
			}
			else if (post.startsWith("10:") && listener != null)
			{
				// For "amy":7 the name is amy and the sort key is 7.
				String data = post.substring(3);
				int pos1 = data.indexOf("\"", 1);
				String name = data.substring(1, pos1);
				data = data.substring(pos1 + 2);
				int sortKey = Integer.parseInt(data);
				listener.updateUserSortKey(name, sortKey);
			}
		}
		else
		{
			// A "bye!" line, in any case and with surrounding spaces, triggers clockTick and is
			// still passed on to onServerLine.
			if (line.trim().toLowerCase().equals("bye!") && listener != null)
			{
				listener.clockTick();				
			}
			listener.onServerLine(line);
		}
	}

	/**
	 * Reads only while bytes are already available and no request holds busy, so it never waits on
	 * the socket. Being synchronized, it shares this object's lock with markBusy and the two
	 * download methods.
	 */
	private synchronized void processPendingLines()
	{
		do
		{
			if (link.available() <= 0 || busy)
				break;
			lastLine = link.readLine();
			handleLine(lastLine);
		}
		while (true);
	}

	/**
	 * The header's text after the colon is the count, so "count:3" returns the next three lines. A
	 * count of 0 returns null instead of an empty array.
	 */
	private String[] readList()
	{
		String line = link.readLine();
		String str = Utils.substringAfter(line, ":");
		int i;
		if ((i = Integer.parseInt(str.trim())) == 0)
			return null;
		String obj[] = new String[i];
		for (int j = 0; j < i; j++)
			obj[j] = link.readLine();

		return obj;
	}

	/**
	 * A link that is already closed is simply dropped. An open link gets EXIT, one reply line is
	 * read with any failure ignored, and the link is then closed. Both paths set needsHandshake
	 * again.
	 */
	public final void disconnect()
	{
		if (link != null && !link.isOpen())
		{
			needsHandshake = true;
			link = null;
			return;
		}
		if (link != null)
		{
			try
			{
				link.sendLine("EXIT");
				link.readLine();
			}
			catch (Exception e)
			{
			}
			link.close();
		}
		needsHandshake = true;
		link = null;
	}

	public final void setListener(ChatListener chatListener)
	{
		listener = chatListener;
	}

	public final void setErrorListener(ErrorListener errorListener)
	{
		this.errorListener = errorListener;
	}

	public final boolean changeRoom(String code) throws ProtocolException
	{
		markBusy();
		link.sendLine("CHROOM " + code);
		parseResponse(readResponseBlock());
		if (responseCode > 500)
		{
			busy = false;
			throw new ProtocolException(responseText);
		}
		busy = false;
		// 204 means the server answered without a room change, reported as false.
		if (responseCode == 204)
			return false;
		return true;
	}

	public final String[] listRooms(String lastRoom) throws ProtocolException
	{
		markBusy();
		if (lastRoom != null)
			link.sendLine("lsroom " + lastRoom);
		else
			link.sendLine("lsroom");
		// The status line is read but not parsed; only a null list from readList counts as
		// failure.
		readResponseBlock();
		String list[] = readList();
		if (list == null)
		{
			busy = false;
			throw new ProtocolException("Can't get rooms");
		}
		busy = false;
		return list;
	}

	public final void listUsers() throws IOException, ProtocolException
	{
		markBusy();
		try
		{
			// lets the IOException handler below compile
			if (false)
				throw (IOException) null;
			if (listener != null)
			{
				link.sendLine("LSUSR");
				readResponseBlock();
				Vector users = null;
				String line = link.readLine();
				int pos1 = line.indexOf(":") + 1;
				// The header's text after the colon is the user count, and each following line
				// looks like "amy",4,x,7, giving name amy, level 4 and sort key 7.
				int lastLevel = Integer.parseInt(line.substring(pos1));
				Vector names = new Vector(lastLevel + 10);
				Vector levels = new Vector(lastLevel + 10);
				Vector sortKeys = new Vector(lastLevel + 10);
				for (int i = 0; i < lastLevel; i++)
				{
					line = link.readLine();
					int pos2 = line.indexOf("\"", 1);
					String name = line.substring(1, pos2);
					line = line.substring(pos2 + 2);
					pos2 = line.indexOf(",");
					int level = Integer.parseInt(line.substring(0, pos2));
					line = line.substring(pos2 + 1);
					pos2 = line.indexOf(",") + 1;
					int sortKey = Integer.parseInt(line.substring(pos2));
					names.addElement(name);
					levels.addElement(new Integer(level));
					sortKeys.addElement(new Integer(sortKey));
				}
				listener.loadUserLists(names, levels, sortKeys);
			}
		}
		catch (IOException e)
		{
			busy = false;
			throw new IOException(e.getMessage());
		}
		catch (Exception e)
		{
			busy = false;
			throw new ProtocolException(e.getMessage());
		}
		busy = false;
	}

	public final void sendPrivateMail(String username, String text, long sentDate)
	{
		link.sendLine("PMAIL \"" + username + "\" \"" + text + "\" " + Long.toString(sentDate));
	}

	/**
	 * A line not starting with a digit counts as 200 "Ok", and a line without a space is a bare
	 * code. For "200 - ok" the dash is at 4, so the code is "200", and i then moves to the space
	 * at 5, leaving " ok" as the text.
	 */
	private void parseResponse(String line)
	{
		if (line == null)
			return;
		if (line.length() == 0)
			return;
		if (line.charAt(0) < '0' || line.charAt(0) > '9')
		{
			responseCode = 200;
			responseText = "Ok";
		}
		else
		{
			int i;
			if (line.indexOf(' ') <= 0)
			{
				responseCode = Integer.parseInt(line);
				responseText = "";
			}
			else
			{
				for (i = 0; i < line.length() && line.charAt(i) != '-'; i++);
				if (i == line.length())
					i = line.indexOf(' ') + 1;
				String code = line.substring(0, i - 1);
				for (; i < line.length() && line.charAt(i) != ' '; i++);
				int codeNum = Integer.parseInt(code);
				if (i < line.length())
					line = line.substring(i);
				responseCode = codeNum;
				responseText = line;
			}
		}
	}

	public final void uploadFile(byte[] data) throws IOException, ProtocolException
	{
		markBusy();
		try
		{
			// lets the IOException handler below compile
			if (false)
				throw (IOException) null;
			int i = 0;
			link.sendLine("FU " + data.length + "\n");
			parseResponse(readResponseBlock());
			if (responseCode == 200)
			{
				// Runs length/1000 + 1 times, so 2500 bytes are written as 1000, 1000 and 500. For
				// an exact multiple such as 2000, the last pass writes zero bytes.
				for (int j = 0; j <= data.length / 1000; j++)
				{
					if (data.length - i < 1000)
					{
						link.writeBytes(data, i, data.length - i);
						i += data.length - i;
					}
					else
					{
						link.writeBytes(data, i, 1000);
						i += 1000;
					}
				}
			}
			// A second status line follows the upload whether or not the first one was 200.
			parseResponse(readResponseBlock());
		}
		catch (IOException e)
		{
			throw new IOException(e.getMessage());
		}
		catch (Exception e)
		{
			busy = false;
			throw new ProtocolException(e.getMessage());
		}
		busy = false;
	}

	public final void sendFileSearch(String fName)
	{
		// The name is quoted only when it contains a space.
		if (fName.indexOf(" ") != -1)
			link.sendLine("FS \"" + fName + "\"\n");
		else
			link.sendLine("FS " + fName + "\n");
	}

	public final void publishAudio(String root, String song) throws IOException
	{
		try
		{
			// lets the IOException handler below compile
			if (false)
				throw (IOException) null;
			link.sendLine("PAUD \"" + root + "\" \"" + song + "\"");
		}
		catch (IOException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Loops until exactly size bytes have been read, sleeping 100 ms whenever none are available.
	 * Each read takes at most 1024 bytes and never more than remain, so bytes after the block stay
	 * on the link; size 0 returns an empty array.
	 */
	private byte[] readBytes(int size)
	{
		if (size < 0)
			throw new IllegalArgumentException("Invalid size: " + size);
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 1024));
		byte[] chunk = new byte[1024];
		int j = 0;
		while (j < size)
		{
			int available = link.available();
			if (available == 0)
				try
				{
					Thread.sleep(100L);
				}
				catch (Exception ex)
				{
				}
			else
			{
				int n = link.readBytes(chunk, 0, Math.min(Math.min(available, 1024), size - j));
				if (n > 0)
				{
					out.write(chunk, 0, n);
					j += n;
				}
			}
		}
		return out.toByteArray();
	}

	public final synchronized byte[] downloadFile(String file)
	{
		markBusy();
		byte result[];
		try
		{
			processPendingLines();
			link.sendLine("GET " + file);
			readResponseBlock();
			// The size is the text after the first colon of the line that follows the status.
			String line = link.readLine();
			int pos1 = line.indexOf(":") + 1;
			line = line.substring(pos1);
			byte data[] = readBytes(Integer.parseInt(line));
			result = data;
		}
		catch (Exception e)
		{
			busy = false;
			throw e;
		}
		busy = false;
		return result;
	}

	public final synchronized byte[] fetchFileData(boolean filename, String isThumb, boolean fname)
			throws IOException, ProtocolException
	{
		markBusy();
		try
		{
			// lets the IOException handler below compile
			if (false)
				throw (IOException) null;
			processPendingLines();
			// The name is quoted unless it already contains a quote; the first flag chooses FDT
			// over FD.
			if (isThumb.indexOf("\"") == -1)
				isThumb = "\"" + isThumb + "\"";
			if (!filename)
				link.sendLine("FD " + isThumb);
			else
				link.sendLine("FDT " + isThumb);
			parseResponse(readResponseBlock());
			// 200 continues, 520 throws with the server text, and any other code returns null.
			if (responseCode != 200 && responseCode != 520)
			{
				busy = false;
				return null;
			}
			if (responseCode == 520)
			{
				busy = false;
				throw new ProtocolException(responseText);
			}
			String line = link.readLine();
			int i;
			// The size is taken from after the last colon, so "size:4096" stops at 4 and parses
			// 4096. A line with no colon past index 0 returns null.
			for (i = line.length() - 1; line.charAt(i) != ':' && i > 0; i--);
			if (i == 0)
			{
				busy = false;
				return null;
			}
			i++;
			line = line.substring(i);
			int size = 0;
			try
			{
				size = Integer.parseInt(line);
			}
			catch (Exception e)
			{
				busy = false;
				return null;
			}
			// When the last flag is set, one extra line arrives before the data, and its text
			// after the colon becomes infoText.
			if (fname)
			{
				line = link.readLine();
				line = Utils.substringAfter(line, ":");
				infoText = line;
			}
			byte[] result = readBytes(size);
			busy = false;
			return result;
		}
		catch (IOException e)
		{
			busy = false;
			throw new IOException(e.getMessage());
		}
		catch (Exception e)
		{
			busy = false;
			throw new ProtocolException(e.getMessage());
		}
	}

	public final void sendNoAudio(String user)
	{
		link.sendLine("pnoaud \"" + user + "\"");
	}

	/**
	 * Being synchronized, this waits until a running processPendingLines has stopped before busy
	 * is set, so a request's reply is not consumed by the polling loop.
	 */
	private synchronized void markBusy()
	{
		if (busy)
			return;
		busy = true;
	}

	public final void sendImage(String imgName, String param)
			throws IOException
	{
		try
		{
			// lets the IOException handler below compile
			if (false)
				throw (IOException) null;
			link.sendLine("PIMG \"" + imgName + "\" \"" + param + "\"");
		}
		catch (IOException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	public final void getServerInfo() throws IOException, ProtocolException
	{
		markBusy();
		try
		{
			// lets the IOException handler below compile
			if (false)
				throw (IOException) null;
			link.sendLine("SPINFO");
			parseResponse(readResponseBlock());
		}
		catch (IOException e)
		{
			throw new IOException(e.getMessage());
		}
		catch (Exception e)
		{
			busy = false;
			throw new ProtocolException(e.getMessage());
		}
		busy = false;
	}

	/**
	 * Checked failures are wrapped as IOException or ProtocolException and then passed through
	 * rethrowUnchecked. Callers can therefore receive them even though none is declared; a non-200
	 * code returns null.
	 */
	public final String[] getUserInfo(String info)
	{
		try
		{
			String ret[];
			markBusy();
			try
			{
				// lets the IOException handler below compile
				if (false)
					throw (IOException) null;
				link.sendLine("GPINFO \"" + info + "\"");
				parseResponse(readResponseBlock());
				if (responseCode != 200)
				{
					busy = false;
					ret = null;
					return ret;
				}
				String[] result = readList();
				busy = false;
				return result;
			}
			catch (IOException e)
			{
				busy = false;
				throw new IOException(e.getMessage());
			}
			catch (Exception e)
			{
				busy = false;
				throw new ProtocolException(e.getMessage());
			}
		}
		catch (Throwable t)
		{
			throw rethrowUnchecked(t);
		}
	}

	public final void setColor(String col)
	{
		link.sendLine("S_COLOR " + col);
	}


	public final void updateImages() throws ProtocolException
	{
		markBusy();
		link.sendLine("UPD_IMGS");
		parseResponse(readResponseBlock());
		if (responseCode >= 500)
		{
			busy = false;
			throw new ProtocolException("Can't update your images!");
		}
		busy = false;
	}

	public final void close()
	{
		link.close();
	}

	public final String getInfoText()
	{
		return infoText;
	}

	/**
	 * Once the link is set to null or fails, processPendingLines throws and the loop ends on
	 * NullPointerException or IOException. ProtocolException is reported and polling continues,
	 * while other exceptions are ignored.
	 */
	public final void run()
	{
		Utils.mainScreen.start(ChatMidlet.messageStore);

		while (true)
		{
			try
			{
				// lets the ProtocolException and IOException handlers below compile
				if (false)
					throw (ProtocolException) null;
				if (false)
					throw (IOException) null;
				if (!busy)
					processPendingLines();
				Thread.sleep(100);
			}
			catch (NullPointerException nullpointerexception)
			{
				break;
			}
			catch (InterruptedException interruptedexception)
			{
				break;
			}
			catch (ProtocolException e)
			{
				errorListener.onError(101, e.getMessage());
			}
			catch (IOException e)
			{
				if (errorListener != null && !disconnecting)
					errorListener.onConnectionLost(100, "Connection dropped.");
				break;
			}
			catch (Exception e)
			{
			}
		}
	}

	// throws any Throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at the call site, so the cast goes unchecked and the
		// original Throwable is thrown unchanged. The return type lets callers write "throw
		// rethrowUnchecked(t)".
		throw (T) thrown;
	}
}
