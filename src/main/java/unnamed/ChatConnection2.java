/*
 * Speaks a line-based chat protocol over a SocketClient: login does the greeting, HELLO, optional
 * redirect, LOGIN and PASS steps, then starts a worker thread that polls for unsolicited lines.
 * Request methods write one command and read lines until a reply starting with a digit; any other
 * line read meanwhile goes to handleLine, which dispatches to chatScreen. The shared busy flag,
 * set by beginCommand and cleared by endCommand, keeps the worker from reading while a command
 * waits for its reply, and lockSession holds it across several commands. Status codes and messages
 * land in errorCode and errorMessage via parseStatus.
 */
package unnamed;

import chat.ChatMidlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ChatConnection2 implements Runnable {
    private String host;
    private int port;
    private String username;
    private String password;
    /**
     * When true, the worker does not report a dropped connection to the listener.
     */
    public boolean disconnecting = false;
    private boolean needsHandshake = true;
    /**
     * Volatile because the worker thread reads it while request methods on other threads set and
     * clear it.
     */
    private volatile boolean busy = false;
    public int errorCode;
    private String errorMessage;
    /**
     * Header text read after the size line by downloadFile when fetchFileName is true.
     */
    public String lastHeader;
    /**
     * While true, beginCommand and endCommand do nothing, so busy stays set between lockSession
     * and unlockSession.
     */
    private boolean lockHeld = false;
    private SocketClient socket;
    /**
     * Set when the server's line after PASS starts with ":Server:adv"; the next login call then
     * only starts the worker.
     */
    private boolean advertising = false;
    public ChatScreen chatScreen;
    public ErrorListener listener;
    private Thread worker;
    /**
     * Filled only by the 522 branch of login with six strings, in order, before it throws;
     * drainPending hands them out.
     */
    public Vector pendingLines = null;
    private String lastLine;

    public ChatConnection2(String host, String port, String username, String password) {
        this.host = host;
        this.username = username;
        this.password = password;
        // A non-numeric port throws NumberFormatException from the constructor.
        this.port = Integer.parseInt(port);
        this.busy = false;
        pendingLines = new Vector();
    }

    public final void sendSound(String soundPath, long lengthMs) throws IOException {
        socket.writeLine("S \"" + soundPath + "\" " + Long.toString(lengthMs));
    }

    public final void sendSms(String text) throws IOException {
        socket.writeLine("SMS " + text);
    }

    public final void connect() throws IOException {
        socket = SocketClient.create();
        // Any failure while connecting is reported as the same IOException, and a socket that is
        // still not open afterwards gets that same IOException.
        try {
            socket.connect(host, port, false);
        } catch (Exception e) {
            throw new IOException("Unable to connect");
        }
        busy = false;
        if (!socket.isOpen())
            throw new IOException("Unable to connect");
    }

    /**
     * The array is sized before the loop and the queue is emptied from the front, so lines come
     * out in the order they were added.
     */
    public final String[] drainPending() {
        String[] out = new String[pendingLines.size()];
        int i = 0;
        while (!pendingLines.isEmpty()) {
            out[i] = (String) pendingLines.elementAt(0);
            pendingLines.removeElementAt(0);
            i++;
        }
        return out;
    }

    public final boolean login() throws IOException, ChatException {
        // Second call after an advertising reply: the session is already logged in, so it only
        // starts the worker.
        if (advertising) {
            return startWorker();
        }
        if (socket == null)
            connect();
        int e = 0;
        if (needsHandshake) {
            // Cleared first so the recursive login after a redirect does not skip the handshake;
            // disconnect sets it back to true.
            needsHandshake = false;
            // The greeting line carries a number from which the HELLO key is derived
            String line = socket.readLine();
            int _major = 0;
            try {
                // Takes everything after the first space; if parsing fails the number stays 0.
                _major = Integer.parseInt(line.substring(line.indexOf(" ") + 1, line.length()));
            } catch (Exception _e) {
            }
            // For example a greeting number of 100000 gives 100000 % 47385 = 5230, so the key is
            // 66454; with 0 the key is 61224.
            int key = _major % 47385 + 61224;
            socket.readLine();
            String platform = System.getProperty("microedition.platform");
            if (platform == null)
            	platform = "unknown";
            socket.writeLine("HELLO \"61224\" \"" + platform + "\" \"" + UiUtil.screen.clientName + "\" \"" + UiUtil.screen.clientVersion + "\" \"" + ChatSettings.sessionId + "\" \"" + SplashScreen.featureFlags + "\" \"" + 2 + "\" \"" + key + "\"");
            String redirect = socket.readLine();
            if (redirect.startsWith("REDIRECT:")) {
                String target = UiUtil.substringAfter(redirect, ":");
                // A target of "host:port" replaces both; a port that is not a number falls back to
                // 4000, and a bare target only replaces the host.
                if (target.indexOf(":") != -1) {
                    host = UiUtil.substringBefore(target, ":");
                    String portStr = UiUtil.substringAfter(target, ":");
                    try {
                        port = Integer.parseInt(portStr.trim());
                    } catch (Exception _e) {
                        port = 4000;
                    }
                } else {
                    host = target.trim();
                }
                // Reconnects to the new address and starts over; disconnect resets needsHandshake
                // so the new server gets its own greeting and HELLO.
                disconnect();
                connect();
                return login();
            }
            socket.readLine();
        }
        // The server value is appended unquoted only when it is non-empty.
        if (!ChatSettings.server.equals("")) {
            socket.writeLine("LOGIN \"" + username + "\" " + ChatSettings.server);
        } else {
            socket.writeLine("LOGIN \"" + username + "\"");
        }
        parseStatus(socket.readLine());
        // Code 522 is followed by a text line, four counted lists and another text line; each list
        // is joined without separators, and all six go to pendingLines before the login fails.
        if (errorCode == 522) {
            String pr = socket.readLine();
            String od = UiUtil.substringAfter(pr, ":");
            pendingLines.addElement(new String(od));
            String[] rooms = readStringList(false, ":");
            String roomStr = "";
            for (int i = 0; i < rooms.length; i++)
                roomStr = roomStr + rooms[i];
            pendingLines.addElement(new String(roomStr));
            rooms = readStringList(false, ":");
            roomStr = "";
            for (int i = 0; i < rooms.length; i++)
                roomStr = roomStr + rooms[i];
            pendingLines.addElement(new String(roomStr));
            rooms = readStringList(false, ":");
            roomStr = "";
            for (int i = 0; i < rooms.length; i++)
                roomStr = roomStr + rooms[i];
            pendingLines.addElement(new String(roomStr));
            rooms = readStringList(false, ":");
            roomStr = "";
            for (int i = 0; i < rooms.length; i++)
                roomStr = roomStr + rooms[i];
            pendingLines.addElement(new String(roomStr));
            String noo = socket.readLine();
            String not = UiUtil.substringAfter(noo, ":");
            pendingLines.addElement(not);
            throw new ChatException(errorMessage);
        }
        if (errorCode >= 500) {
            throw new ChatException(errorMessage);
        } else {
            socket.writeLine("PASS \"" + password + "\"");
            parseStatus(socket.readLine());
            if (errorCode >= 500) {
                throw new ChatException(errorMessage);
            } else {
                String send = socket.readLine();
                int send_type = 0;
                int sf = 0;
                // Expects "type,flags", e.g. "3,12" gives type 3 and flags 12; without a comma
                // substring(0, -1) throws and both stay 0.
                int ix = send.indexOf(",");
                try {
                    send_type = Integer.parseInt(send.substring(0, ix));
                    sf = Integer.parseInt(send.substring(ix + 1, send.length()));
                } catch (Exception _e) {
                }
                chatScreen.setSendType(send_type);
                chatScreen.sendFlags = sf;
                String serv = socket.readLine();
                // Advertising reply: the worker is not started and login returns false, so the
                // caller must call login again to proceed.
                if (serv.startsWith(":Server:adv")) {
                    advertising = true;
                    return false;
                } else {
                    return startWorker();
                }
            }
        }
    }

    private boolean startWorker() throws IOException, ChatException {
        // The capability line is sent before the worker starts, so the worker never reads lines
        // that arrive ahead of it.
        socket.writeLine("SEND_CAPS 5");
        worker = new Thread(this);
        worker.start();
        return true;
    }

    public final String[] listImages(String dir) throws IOException,
            ChatException {
        beginCommand();
        socket.writeLine("LS_IMGS \"" + dir + "\"");
        while (true) {
            String line = socket.readLine();
            if (UiUtil.startsWithDigit(line)) {
                parseStatus(line);
                // Only codes above 500 fail here; on success the line after the status holds the
                // count of image names.
                if (errorCode > 500) {
                    endCommand();
                    return null;
                }
                String[] return1 = readStringList(false, ":");
                endCommand();
                return return1;
            }
            handleLine(line);
        }
    }

    private void handleLine(String line) throws IOException, ChatException {
        // A plain acknowledgement reaching the dispatcher is dropped.
        if (line.equals("200 - ok")) {
            return;
        }
        if (line.startsWith("p:")) {
            // Private message "p:from:text": an unquoted sender ends at the next colon, e.g.
            // "p:alice:hi" gives alice and "hi"; a quoted sender may contain spaces, the colon
            // search starts at its closing quote, and the quotes are stripped afterwards.
            int fromStart = line.indexOf(":");
            if (fromStart == -1) {
                return;
            }
            int fromEnd;
            if (line.charAt(fromStart + 1) == '"') {
                fromEnd = line.indexOf("\"", fromStart + 2);
                if (fromEnd == -1) {
                    return;
                }
            } else {
                fromEnd = fromStart + 1;
            }
            int colon2 = line.indexOf(":", fromEnd);
            if (colon2 == -1) {
                return;
            }
            String user = line.substring(fromStart + 1, colon2);
            String message = line.substring(colon2 + 1);
            if (user.startsWith("\"")) {
                user = user.substring(1, user.length() - 1);
            }
            chatScreen.onMessageReceived(user, message);
            return;
        }
        // Server status commands
        if (line.startsWith(":S:")) {
            line = line.substring(":S:".length());
            if (line.startsWith("7:")) {
                // ":S:7:n" replaces the screen's send flags with n.
                chatScreen.sendFlags = Integer.parseInt(line.substring(2,
                        line.length()));
                return;
            } else if (line.startsWith("8:")) {
                // ":S:8:" lines use fixed columns: the text starts at index 18, and addBanner also
                // gets indices 4 to 9, 11 to 16 and the single character at 2.
                chatScreen.addBanner(line.substring(18, line.length()), line
                        .substring(4, 10), line.substring(11, 17), line
                        .substring(2, 3));
                return;
            } else if (line.startsWith("5")) {
                // Join display is switched on by ":S:5" and off by ":S:6", and is saved each time.
                ChatSettings.showJoins = true;
                ChatSettings.saveOptions();
                return;
            } else if (line.startsWith("6")) {
                ChatSettings.showJoins = false;
                ChatSettings.saveOptions();
                return;
            } else if (line.startsWith("1:") && chatScreen != null) {
                line = line.substring(2);
                // Strips surrounding quotes from the user name before removal.
                if (line.startsWith("\"")) {
                    line = line.substring(1, line.length() - 1);
                }
                chatScreen.removeUser(line);
                return;
            } else if (line.startsWith("3:")) {
                line = line.substring(2);
                chatScreen.openUrl(line);
                return;
            } else if (line.startsWith("4:")) {
                line = line.substring(2);
                chatScreen.setLinkItem(line);
                return;
            } else if (line.startsWith("0:") && chatScreen != null) {
                // Format after "0:" is "\"name\" num:flags", e.g. "\"bob\" 7:1" yields bob and 7;
                // firstspace is really the closing quote, and +2 skips it and the space.
                line = line.substring(2);
                int firstspace = line.indexOf("\"", 1);
                String user = line.substring(1, firstspace);
                int flags = 0;
                line = line.substring(firstspace + 2);
                int second = line.indexOf(":");
                int number = Integer
                        .parseInt(line.substring(0, second));
                line = line.substring(second + 1);
                flags = Integer.parseInt(line);
                chatScreen.addUser(user, number);
                return;
            }
            return;
        }
        // A "bye!" line in any case shows the connecting screen and is still passed to
        // handleIncoming below.
        if ((line.trim().toLowerCase().equals("bye!"))
                && chatScreen != null) {
            chatScreen.showConnecting();
        }
        chatScreen.handleIncoming(line);
    }

    /**
     * Synchronized and checked against busy on every line, so the worker stops consuming input as
     * soon as a command marks the connection busy.
     */
    private synchronized void readPending() throws NullPointerException,
            IOException, ChatException {
        while (socket.available() > 0 && !busy) {
            lastLine = socket.readLine();
            handleLine(lastLine);
        }
    }

    /**
     * Reads a "label:count" line, keeps the part before or after delim, then reads that many raw
     * lines; a count of zero returns null, not an empty array.
     */
    private String[] readStringList(boolean before, String delim)
            throws IOException, ChatException {
        String num = socket.readLine();
        if (before) {
            num = UiUtil.substringBefore(num, delim);
        } else {
            num = UiUtil.substringAfter(num, delim);
        }
        num = num.trim();
        int no = Integer.parseInt(num);
        if (no == 0) {
            return null;
        }
        String[] strings = new String[no];
        for (int i = 0; i < no; i++)
            strings[i] = socket.readLine();
        return strings;
    }

    public final void disconnect() throws IOException, ChatException {
        // A socket that has already closed is only dropped, with no EXIT exchange.
        if (socket != null && !socket.isOpen()) {
            needsHandshake = true;
            socket = null;
            return;
        }
        if (worker != null) {
            worker = null;
        }
        if (socket != null) {
            // Errors during the EXIT exchange are ignored so the socket is still closed below.
            try {
                socket.writeLine("EXIT");
                socket.readLine();
            } catch (Exception e) {
            }
            socket.disconnect();
        }
        needsHandshake = true;
        socket = null;
    }

    public final boolean changeRoom(String room) throws IOException,
            ChatException {
        beginCommand();
        socket.writeLine("CHROOM " + room);
        while (true) {
            String line = socket.readLine();
            if (UiUtil.startsWithDigit(line)) {
                parseStatus(line);
                if (errorCode > 500) {
                    endCommand();
                    throw new ChatException(errorMessage);
                }
                break;
            } else {
                handleLine(line);
            }
        }
        endCommand();
        // Code 204 means the change did not happen but is not an error, so the result is false
        // instead of an exception.
        if (errorCode == 204) {
            return false;
        }
        return true;
    }

    public final String[] listRooms(String srvrName) throws IOException,
            ChatException {
        beginCommand();
        String[] rooms = null;
        if (srvrName != null) {
            socket.writeLine("lsroom " + srvrName);
        } else {
            socket.writeLine("lsroom");
        }
        while (true) {
            String line = socket.readLine();
            if (UiUtil.startsWithDigit(line)) {
                // The digit line itself is not parsed; the count line follows it, and zero rooms
                // is treated as a failure.
                rooms = readStringList(false, ":");
                if (rooms == null) {
                    endCommand();
                    throw new ChatException("Can't get rooms");
                }
                break;
            } else {
                handleLine(line);
            }
        }
        endCommand();
        return rooms;
    }

    public final void listUsers() throws IOException, ChatException {
        beginCommand();
        try {
            if (chatScreen != null) {
                socket.writeLine("LSUSR");
                while (true) {
                    String line = socket.readLine();
                    if (UiUtil.startsWithDigit(line)) {
                        break;
                    } else {
                        handleLine(line);
                    }
                }
                // After the status line comes "label:N" and N lines like "\"bob\" 7,0", giving
                // name bob and number 7.
                String line = socket.readLine();
                int i = line.indexOf(":") + 1;
                int no = Integer.parseInt(line.substring(i));
                String[] names = new String[no];
                int[] nums = new int[no];
                int[] flags = new int[no];
                for (int i2 = 0; i2 < no; i2++) {
                    String thisLine = socket.readLine();
                    int spacePos = thisLine.indexOf("\"", 1);
                    names[i2] = thisLine.substring(1, spacePos);
                    thisLine = thisLine.substring(spacePos + 2);
                    spacePos = thisLine.indexOf(",");
                    nums[i2] = Integer.parseInt(thisLine.substring(
                            0, spacePos));
                    flags[i2] = Integer.parseInt(thisLine
                            .substring(spacePos + 1));
                }
                chatScreen.setUsers(names, nums);
            }
        } catch (IOException e) {
            endCommand();
            throw new IOException(e.getMessage());
        } catch (Exception e) {
            endCommand();
            throw new ChatException(e.getMessage());
        }
        endCommand();
    }

    public final void sendCUser(String fromUser, String toUser, String files)
            throws IOException, ChatException {
        try {
            socket.writeLine("C_USER " + fromUser + " " + toUser + " "
                    + files);
            String response;
            do {
                response = socket.readLine();
            } while (!(response.charAt(0) >= 48 && response.charAt(0) <= 57));
            int o;
            for (o = 0; response.charAt(o) != '-' && o < response.length(); o++) {
                ;
            }
            // Same code extraction as parseStatus: "200 - ok" gives code 200 and message " ok";
            // the listener gets the code whatever its value.
            String topStr = response.substring(0, o - 1);
            for (; response.charAt(o) != ' ' && o < response.length(); o++) {
                ;
            }
            int err = Integer.parseInt(topStr);
            if (o < response.length())
                response = response.substring(o);
            if (listener != null)
                listener.onProtocolError(err, response);
            return;
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        } catch (Exception e) {
            throw new ChatException(e.getMessage());
        }
    }

    public final void sendMail(String user, String subject, long msgSize)
            throws IOException {
        socket.writeLine("PMAIL \"" + user + "\" \"" + subject + "\" "
                + Long.toString(msgSize));
    }

    /**
     * Splits "code - message": the code is the text before the '-' minus one character, and the
     * message starts at the next space, e.g. "200 - ok" gives 200 and " ok". Without a '-' the
     * code ends before the first space and the whole line stays the message. A line not starting
     * with a digit counts as 200 "Ok"; null or empty leaves the previous values.
     */
    private void parseStatus(String line) {
        if (line == null) {
            return;
        }
        if (line.length() == 0) {
            return;
        }
        if (line.charAt(0) >= '0' && line.charAt(0) <= '9') {
            int i = 0;
            for (i = 0; i < line.length() && line.charAt(i) != '-'; i++) {
                ;
            }
            if (i == line.length())
                i = line.indexOf(' ') + 1;
            String topStr = line.substring(0, i - 1);
            for (; i < line.length() && line.charAt(i) != ' '; i++) {
                ;
            }
            errorCode = Integer.parseInt(topStr);
            if (i < line.length())
                line = line.substring(i);
            errorMessage = line;
        } else {
            errorCode = 200;
            errorMessage = "Ok";
        }
    }

    public final void uploadFile(byte[] files) throws IOException,
            ChatException {
        beginCommand();
        try {
            socket.writeLine("FU " + files.length + "\n");
            while (true) {
                String line = socket.readLine();
                if (UiUtil.startsWithDigit(line)) {
                    parseStatus(line);
                    break;
                } else {
                    handleLine(line);
                }
            }
            // Data is sent only after a 200 reply, in 1000-byte writes over length/1000 + 1
            // passes: 2500 bytes go as 1000, 1000 and 500; an exact multiple of 1000 ends with a
            // zero-length write.
            if (errorCode == 200) {
                int offset = 0;
                int i = 0;
                for (i = 0; i <= files.length / 1000; i++) {
                    if (files.length - offset < 1000) {
                        socket.write(files, offset, files.length
                                - offset);
                        offset += files.length - offset;
                    } else {
                        socket.write(files, offset, 1000);
                        offset += 1000;
                    }
                }
            }
            // The closing status after the upload is read the same way as the first one.
            while (true) {
                String line = socket.readLine();
                if (UiUtil.startsWithDigit(line)) {
                    parseStatus(line);
                    break;
                } else {
                    handleLine(line);
                }
            }
        } catch (IOException e) {
            endCommand();
            throw new IOException(e.getMessage());
        } catch (Exception e) {
            endCommand();
            throw new ChatException(e.getMessage());
        }
        endCommand();
    }

    public final void sendFileSetting(String file) throws IOException,
            ChatException {
        // Names with spaces are quoted so the server reads them as one argument.
        if (file.indexOf(" ") != -1) {
            socket.writeLine("FS \"" + file + "\"\n");
        } else {
            socket.writeLine("FS " + file + "\n");
        }
    }

    public final void sendAudio(String toFile, String fromFile)
            throws IOException {
        try {
            socket.writeLine("PAUD \"" + toFile + "\" \"" + fromFile + "\"");
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Reply is a digit status line, then "label:size", then exactly size raw bytes read straight
     * from the socket.
     */
    public final synchronized byte[] getFileBytes(String file) throws Exception {
    	beginCommand();
        try {
        	readPending();
            socket.writeLine("GET " + file);
            while (true) {
                String line = socket.readLine();
                if (UiUtil.startsWithDigit(line)) {
                    break;
                }
                handleLine(line);
            }
            String response = socket.readLine();
            int i = response.indexOf(":") + 1;
            int size = Integer.parseInt(response.substring(i));
            // A negative size is rejected; size 0 returns an empty array after one pass of the
            // loop.
            if (size < 0)
                throw new IOException("Invalid size");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int bytesRead = 0;
            while (true) {
                // With nothing buffered it checks the connection and waits 100 ms instead of
                // blocking in read.
                if (socket.available() == 0) {
                    if (!socket.isOpen())
                        throw new IOException("Connection closed");
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                } else {
                    // Each read takes the smallest of 1024, the bytes available and the bytes
                    // still owed, e.g. 2500 bytes with plenty buffered arrive as 1024, 1024 and
                    // 452, so no bytes of a following reply are consumed.
                    int len = chunk.length;
                    if (socket.available() < len)
                        len = socket.available();
                    if (size - bytesRead < len)
                        len = size - bytesRead;
                    int r = socket.read(chunk, 0, len);
                    if (r == -1) {
                        throw new IOException("Connection closed");
                    } else {
                        output.write(chunk, 0, r);
                        bytesRead += r;
                    }
                }
                if (bytesRead >= size)
                    break;
            }
            endCommand();
            return output.toByteArray();
        } catch (Exception _e) {
            endCommand();
            throw _e;
        }
    }

    public final synchronized byte[] downloadFile(boolean fixname, String file, boolean fetchFileName)
            throws IOException, ChatException {
        beginCommand();
        try {
        	readPending();
            // A name with no quote character is wrapped in quotes; FDT is sent instead of FD when
            // fixname is true.
            if (file.indexOf("\"") == -1)
                file = "\"" + file + "\"";
            if (!fixname) {
                socket.writeLine("FD " + file);
            } else {
                socket.writeLine("FDT " + file);
            }
            while (true) {
                String line = socket.readLine();
                if (UiUtil.startsWithDigit(line)) {
                    parseStatus(line);
                    break;
                } else {
                    handleLine(line);
                }
            }
            // 520 is raised as an error; any code other than 200 falls through and returns null.
            if (errorCode == 520) {
                endCommand();
                throw new ChatException(errorMessage);
            }
            if (errorCode == 200) {
                String response = socket.readLine();
                // The size is the text after the last colon; a line with no colon past index 0, or
                // a bad or negative size, yields null.
                int i = response.length() - 1;
                while (response.charAt(i) != ':' && i > 0) {
                    i--;
                }
                if (i == 0) {
                    endCommand();
                    return null;
                }
                String nummerStr = response.substring(i + 1);
                int size = 0;
                try {
                    size = Integer.parseInt(nummerStr);
                } catch (Exception e) {
                    endCommand();
                    return null;
                }
                if (size < 0) {
                    endCommand();
                    return null;
                }
                if (fetchFileName) {
                    response = socket.readLine();
                    lastHeader = UiUtil.substringAfter(response, ":");
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int bytesRead = 0;
                while (true) {
                    if (socket.available() == 0) {
                        if (!socket.isOpen())
                            throw new IOException("Connection closed");
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }
                    } else {
                        int len = chunk.length;
                        if (socket.available() < len)
                            len = socket.available();
                        if (size - bytesRead < len)
                            len = size - bytesRead;
                        int r = socket.read(chunk, 0, len);
                        // Unlike getFileBytes, end of stream here only waits 200 ms and tries
                        // again.
                        if (r == -1) {
                            try {
                                Thread.sleep(200L);
                            } catch (Exception e) {
                            }
                        } else {
                            output.write(chunk, 0, r);
                            bytesRead += r;
                        }
                    }
                    if (bytesRead >= size)
                        break;
                }
                endCommand();
                return output.toByteArray();
            }
        } catch (IOException e) {
            endCommand();
            throw new IOException(e.getMessage());
        } catch (Exception e) {
            endCommand();
            throw new ChatException(e.getMessage());
        }
        endCommand();
        return null;
    }

    public final void setNoAudio(String user) throws IOException {
        socket.writeLine("pnoaud \"" + user + "\"");
    }

    /**
     * Does nothing when busy is already set or a session lock is held, so nested calls never clear
     * each other's flag early.
     */
    private synchronized void beginCommand() {
        if (lockHeld) {
            return;
        }
        if (busy)
            return;
        busy = true;
    }

    private synchronized void endCommand() {
        if (lockHeld) {
            return;
        }
        busy = false;
    }

    public final void sendImage(String toFile, String fromFile)
            throws IOException {
        try {
            socket.writeLine("PIMG \"" + toFile + "\" \"" + fromFile + "\"");
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }
    }

    public final void getServerInfo() throws IOException, ChatException {
        beginCommand();
        try {
            socket.writeLine("SPINFO");
            while (true) {
                String line = socket.readLine();
                if (UiUtil.startsWithDigit(line)) {
                    parseStatus(line);
                    break;
                } else {
                    handleLine(line);
                }
            }
        } catch (IOException e) {
            endCommand();
            throw new IOException(e.getMessage());
        } catch (Exception e) {
            endCommand();
            throw new ChatException(e.getMessage());
        }
        endCommand();
    }

    public final String[] getGroupInfo(String group) throws IOException,
            ChatException {
        beginCommand();
        String[] strings = null;
        try {
            socket.writeLine("GPINFO \"" + group + "\"");
            while (true) {
                String line = socket.readLine();
                if (UiUtil.startsWithDigit(line)) {
                    parseStatus(line);
                    break;
                } else {
                    handleLine(line);
                }
            }
            if (errorCode != 200) {
                endCommand();
                return null;
            }
            strings = readStringList(false, ":");
        } catch (IOException e) {
            endCommand();
            throw new IOException(e.getMessage());
        } catch (Exception e) {
            endCommand();
            throw new ChatException(e.getMessage());
        }
        endCommand();
        return strings;
    }

    public final void setColor(String toColor) throws IOException, ChatException {
        beginCommand();
        socket.writeLine("S_COLOR " + toColor);
        while (true) {
            String line = socket.readLine();
            // The reply to S_COLOR is recognised by a line starting with "Your", not by a status
            // code.
            if (line.startsWith("Your")) {
                break;
            }
            handleLine(line);
        }
        endCommand();
    }

    public final void updateImages() throws IOException, ChatException {
        beginCommand();
        socket.writeLine("UPD_IMGS");
        while (true) {
            String line = socket.readLine();
            if (UiUtil.startsWithDigit(line)) {
                parseStatus(line);
                break;
            } else {
                handleLine(line);
            }
        }
        // Any code of 500 or above is an error here.
        if (errorCode >= 500) {
            endCommand();
            throw new ChatException("Can't update your images!");
        }
        endCommand();
    }

    /**
     * Closes the socket without an EXIT exchange and leaves the socket field and needsHandshake as
     * they were.
     */
    public final void closeSocket() throws IOException, ChatException {
        try {
            if (worker != null) {
                worker = null;
            }
        } catch (Exception _e) {
            return;
        } finally {
            socket.disconnect();
        }
    }

    public final void lockSession() {
        // busy is set before lockHeld, because beginCommand does nothing once the lock is held.
        beginCommand();
        lockHeld = true;
    }

    public final void unlockSession() {
        // The lock is cleared first so endCommand actually resets busy.
        lockHeld = false;
        endCommand();
    }

    public final void run() {
        // Runs on the worker thread started by startWorker, polling every 100 ms.
        UiUtil.screen.attach(ChatMidlet.chatClient);
        while (true) {
            try {
            	if (!busy) {
            		readPending();
            	}
                Thread.sleep(100L);
            } catch (NullPointerException e) {
                break;
            } catch (InterruptedException e) {
                break;
            } catch (ChatException e2) {
                // Protocol errors are reported as code 101 and polling continues.
                listener.onProtocolError(101, e2.getMessage());
            } catch (IOException e) {
                // A read or write failure ends the worker, reported as code 100 unless
                // disconnecting is set.
                if (listener != null && !disconnecting) {
                    listener.onIoError(100, "Connection dropped.");
                }
                break;
            } catch (Exception e) {
            }
        }
    }
}
