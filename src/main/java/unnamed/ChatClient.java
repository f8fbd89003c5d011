/*
 * Keeps one line-based socket session with a chat server. login() runs the greeting, any redirect,
 * and the LOGIN and PASS exchange, then reads the user's settings; the command methods write a
 * request line and parse the numeric reply. A reader thread started by startReader() runs run(),
 * which sleeps 100 ms between passes and dispatches waiting lines through handleLine to
 * chatListener while busy is false. beginOperation/endOperation set and clear busy around
 * exchanges so the reader leaves their replies alone, and pauseReading/resumeReading pin that flag
 * through locked. parseResponse leaves its result in responseCode and responseText, which callers
 * read immediately afterwards.
 */
package unnamed;

import chat.ChatMidlet;

import java.io.IOException;
import java.util.Vector;

public final class ChatClient implements Runnable {

    private String host;
    private int port;
    public String username;
    private String password;
    /**
     * When true, run() ends on an IOException without calling statusListener.onError.
     */
    public boolean closed = false;
    /**
     * Stays true until the greeting handshake has run; disconnect() sets it back, so the next
     * login() repeats the handshake.
     */
    private boolean needsHello = true;
    /**
     * True while a request/reply exchange owns the connection; run() and processPending read
     * nothing while it is set.
     */
    private boolean busy = false;
    /**
     * Code from the last parseResponse call; callers test it straight after the call, some with >=
     * 500 and some with > 500.
     */
    public int responseCode;
    private String responseText;
    public String mediaType;
    /**
     * While true, beginOperation and endOperation leave busy as it is, so busy keeps the value
     * pauseReading gave it.
     */
    private boolean locked = false;
    /**
     * Set when login saw a ":Server:adv" line; every later login() call then returns 0 at once.
     */
    private boolean advertising = false;
    private SocketClient connection;
    public ChatScreen chatListener;
    public ErrorListener statusListener;
    /**
     * Filled only by a login refused with code 522, and emptied by drainPending().
     */
    public Vector pendingLines = null;
    private String lastLine;

    /**
     * Only stores the settings; no socket exists until connect() or login() runs.
     */
    public ChatClient(String server, int port, String name, String pass) {
        this.host = server;
        this.username = name;
        this.password = pass;
        this.port = port;
        this.busy = false;
        this.pendingLines = new Vector();
    }

    /**
     * No reply is read here; whatever the server answers is picked up later by processPending or
     * readReply.
     */
    public final void sendPrivateMail(String sendTo, String subject, long filesize) throws IOException {
        this.connection.writeLine("PMAIL \"" + sendTo + "\" \"" + subject + "\" " + Long.toString(filesize));
    }

    public final void sendRoomMessage(String text, long typingMillis) throws IOException {
        this.connection.writeLine("S \"" + text + "\" " + Long.toString(typingMillis));
    }

    public final void sendSmsResult(String phoneNumber, boolean isSuccess) throws IOException {
        if (isSuccess) {
            this.connection.writeLine("SMS " + phoneNumber);
        } else {
            this.connection.writeLine("SMSFAIL " + phoneNumber);
        }
    }

    /**
     * Marks an exchange as in progress so the reader thread stops taking lines; it returns at once
     * and does nothing while locked is set.
     */
    private synchronized void beginOperation() {
        if (this.locked) {
            return;
        }
        if (this.busy) {
            return;
        }
        this.busy = true;
    }

    /**
     * Clearing busy lets run() resume dispatching lines on its next pass.
     */
    private void endOperation() {
        if (this.locked) {
            return;
        }
        this.busy = false;
    }

    /**
     * Replaces any earlier connection object; a failed connect and a socket that is not open
     * afterwards both raise the same IOException.
     */
    public final void connect() throws IOException {
        this.connection = SocketClient.create();
        try {
            this.connection.connect(this.host, this.port, false);
        } catch (Exception ex) {
            throw new IOException("Unable to connect. Check Internet GPRS settings.");
        }
        this.busy = false;
        if (!this.connection.isOpen()) {
            throw new IOException("Unable to connect. Check Internet GPRS settings.");
        }
    }

    /**
     * Checks busy before each line, so an exchange started on another thread stops the loop
     * between lines; a null connection raises NullPointerException, which run() treats as the
     * signal to end.
     */
    private synchronized void processPending() throws NullPointerException, IOException, ChatException {
        while (this.connection.available() > 0 && !this.busy) {
            this.lastLine = this.connection.readLine();
            handleLine(this.lastLine);
        }
    }

    /**
     * Returns the queued lines in arrival order and leaves the queue empty; when nothing is queued
     * the array has length 0.
     */
    public final String[] drainPending() {
        int index = 0;
        String[] copy = new String[this.pendingLines.size()];
        while (!this.pendingLines.isEmpty()) {
            copy[index] = (String) this.pendingLines.elementAt(0);
            this.pendingLines.removeElementAt(0);
            index++;
        }
        return copy;
    }

    /**
     * Every failure clears busy before it is rethrown: an IOException as an IOException, anything
     * else as a ChatException.
     */
    public final void requestServerInfo() throws IOException, ChatException {
        beginOperation();
        try {
            this.connection.writeLine("SPINFO");
            parseResponse(readReply());
        } catch (IOException ex) {
            endOperation();
            throw new IOException(ex.getMessage());
        } catch (Exception ex2) {
            endOperation();
            throw new ChatException(ex2.getMessage());
        }
        endOperation();
    }

    /**
     * Returns 1 when the PASS reply code was 203, 2 when the line after the settings starts with
     * ":Server:adv", and 0 otherwise; any refusal with a code of 500 or more throws ChatException.
     */
    public final int login() throws IOException, ChatException {
        int offset;
        int encodedLevel;
        int encodedSize;
        // Logged in earlier during an advertisement: nothing is left to send
        if (this.advertising) {
            return 0;
        }
        if (this.connection == null) {
            connect();
        }
        if (this.needsHello) {
            this.needsHello = false;
            // The server greets first; the HELLO carries a value derived from the number in that greeting
            String helloResponse = this.connection.readLine();
            int hello = 0;
            try {
                // The number is the text after the first space of the greeting; if it does not
                // parse, hello stays 0.
                hello = Integer.parseInt(helloResponse.substring(helloResponse.indexOf(" ") + 1, helloResponse.length()));
            } catch (Exception e) {
            }
            // Example: a greeting number of 100000 gives 100000 % 47385 = 5230, so hash is 95431;
            // an unparsable greeting gives 90201.
            int hash = 90201 + (hello % 47385);
            // The line after the greeting is read and ignored.
            this.connection.readLine();
            String platformName = System.getProperty("microedition.platform");
            // getProperty returns null when the platform does not define the property.
            if (platformName == null) {
                platformName = "unknown";
            }
            // Sends nine quoted fields in a fixed order, including the screen size, the derived
            // hash and the stored avatarCount, which the server compares with its icon version.
            this.connection.writeLine("HELLO \"90201\" \"" + platformName + "\" " + "\"" + Utils.mainScreen.screenWidth + "\" " + "\"" + Utils.mainScreen.screenHeight + "\" " + "\"" + OptionsStore.sessionId + "\" " + "\"" + SplashScreen.loadFlags + "\" " + "\"" + 2 + "\" " + "\"" + hash + "\" " + "\"" + OptionsStore.avatarCount + "\"");
            String redirect = this.connection.readLine();
            if (redirect.startsWith("REDIRECT:")) {
                String payload = Utils.substringAfter(redirect, ":");
                // A payload of the form host:port sets both values, and a port that does not parse
                // becomes 4000; a payload without ':' changes only the host and keeps the old
                // port.
                if (payload.indexOf(":") != -1) {
                    this.host = Utils.substringBefore(payload, ":");
                    String portText = Utils.substringAfter(payload, ":");
                    try {
                        this.port = Integer.parseInt(portText.trim());
                    } catch (Exception e2) {
                        this.port = 4000;
                    }
                } else {
                    this.host = payload.trim();
                }
                // disconnect() sets needsHello back to true, so the recursive call repeats the
                // whole handshake against the new server, and its result is returned unchanged.
                disconnect();
                connect();
                return login();
            }
            // One more line follows the HELLO reply and is discarded.
            this.connection.readLine();
        }

        // A non-empty extraA is appended unquoted after the quoted name.
        if (!OptionsStore.extraA.equals("")) {
            this.connection.writeLine("LOGIN \"" + this.username + "\" " + OptionsStore.extraA);
        } else {
            this.connection.writeLine("LOGIN \"" + this.username + "\"");
        }
        String loginResponse = this.connection.readLine();
        parseResponse(loginResponse);
        if (this.responseCode == 522) {
            // The server sends extra lines with this refusal; they are queued for drainPending()
            String roomName = Utils.substringAfter(this.connection.readLine(), ":");
            // Six entries are queued in this order: the room text, the four lists each joined with
            // no separator, and the final message, which is the order drainPending() returns them.
            this.pendingLines.addElement(new String(roomName));
            String admins = "";
            String[] adminList = readStringList();
            for (int i = 0; i < adminList.length; i++) {
                admins = admins + adminList[i];
            }
            this.pendingLines.addElement(new String(admins));
            String mods = "";
            for (String name : readStringList()) {
                mods = mods + name;
            }
            this.pendingLines.addElement(new String(mods));
            String admins2 = "";
            for (String name2 : readStringList()) {
                admins2 = admins2 + name2;
            }
            this.pendingLines.addElement(new String(admins2));

            String banned = "";
            for (String name3 : readStringList()) {
                banned = banned + name3;
            }
            this.pendingLines.addElement(new String(banned));

            String prevMessage = Utils.substringAfter(this.connection.readLine(), ":");
            this.pendingLines.addElement(prevMessage);

            throw new ChatException(this.responseText);
        }
        // Any other code of 500 or more ends the login with the reply text.
        if (this.responseCode >= 500) {
            throw new ChatException(this.responseText);
        }

        this.connection.writeLine("PASS \"" + this.password + "\"");
        parseResponse(this.connection.readLine());

        if (this.responseCode >= 500) {
            throw new ChatException(this.responseText);
        }

        // The PASS code is kept so that a 203 can make login return 1 after the settings and any
        // icons have been read.
        int authCode = this.responseCode;
        // Expected form is "a,b,c", for example "2,5,7", which gives fontSize 2, encodedColor 5
        // and iconVersion 7.
        String userLine = this.connection.readLine();
        int fontSize = 0;
        int encodedColor = 0;
        int iconVersion = -1;
        int firstComma = userLine.indexOf(",");
        // If a field fails to parse, the values parsed so far are kept and the rest stay 0, 0 and
        // -1, so both branches hand on the same variables.
        try {
            fontSize = Integer.parseInt(userLine.substring(0, firstComma));
            int secondComma = userLine.indexOf(",", firstComma + 1);
            encodedColor = Integer.parseInt(userLine.substring(firstComma + 1, secondComma));
            iconVersion = Integer.parseInt(userLine.substring(secondComma + 1, userLine.length()));
            offset = authCode;
            encodedLevel = fontSize;
            encodedSize = encodedColor;
        } catch (Exception exception) {
            offset = authCode;
            encodedLevel = fontSize;
            encodedSize = encodedColor;
        }

        // The first number goes to setNickColor and the second to colorSetting.
        this.chatListener.setNickColor(encodedLevel);
        this.chatListener.colorSetting = encodedSize;

        // Icon data follows only when the server's version is newer than the stored one: a line
        // holding the byte count, then that many raw bytes, which are saved under the new version.
        if (iconVersion > OptionsStore.avatarCount) {
            ChatMidlet.progressScreen.setText(Messages.get(79));
            int iconBytes = Integer.parseInt(this.connection.readLine());
            byte[] bytesIcon = readBytes(iconBytes);
            OptionsStore.saveAvatars(iconVersion, bytesIcon);
            Smileys.updateImage();
        }
        // This line is always read; its text only matters when the PASS code was not 203.
        String specialUser = this.connection.readLine();
        int loginCode = offset;
        if (loginCode == 203) {
            return 1;
        }
        if (specialUser.startsWith(":Server:adv")) {
            this.advertising = true;
            return 2;
        }
        return 0;
    }

    /**
     * Each call starts another thread running run().
     */
    public final void startReader() {
        new Thread(this).start();
    }

    /**
     * Chat traffic that arrives before the reply is passed to handleLine instead of being
     * discarded; the first line that starts with a digit is returned as the reply.
     */
    private String readReply() throws IOException, ChatException {
        while (true) {
            String line = this.connection.readLine();
            if (Utils.startsWithDigit(line)) {
                return line;
            }
            handleLine(line);
        }
    }

    /**
     * Returns null when the code is above 500, so exactly 500 counts as success here; otherwise
     * returns the counted list, which is null when the count is 0.
     */
    public final String[] listImages(String sender) throws IOException, ChatException {
        beginOperation();
        this.connection.writeLine("LS_IMGS \"" + sender + "\"");
        parseResponse(readReply());
        if (this.responseCode > 500) {
            endOperation();
            return null;
        }
        String[] res = readStringList();
        endOperation();
        return res;
    }

    /**
     * Routes one line that is not a reply: "p:" lines are private messages, ":S:" lines are status
     * commands keyed by a numeric subcode, and everything else goes to processLine.
     */
    private void handleLine(String incoming) throws IOException, ChatException {
        int separatorIndex;
        if (incoming.equals("200 - ok")) {
            return;
        }
        if (incoming.startsWith("p:")) {
            int firstSeparator = incoming.indexOf(":");
            if (firstSeparator == -1) {
                return;
            }
            // For a quoted name the colon search starts at the closing quote, so colons inside the
            // name are skipped: 'p:"a:b":hi' gives sender a:b and text hi, while "p:bob:hi" gives
            // bob and hi.
            if (incoming.charAt(firstSeparator + 1) != '\"') {
                separatorIndex = firstSeparator + 1;
            } else {
                separatorIndex = incoming.indexOf("\"", firstSeparator + 2);
                if (separatorIndex == -1) {
                    return;
                }
            }
            int secondSeparator = incoming.indexOf(":", separatorIndex);
            if (secondSeparator == -1) {
                return;
            }
            String senderNick = incoming.substring(firstSeparator + 1, secondSeparator);
            String afterSender = incoming.substring(secondSeparator + 1);
            if (senderNick.startsWith("\"")) {
                senderNick = senderNick.substring(1, senderNick.length() - 1);
            }
            this.chatListener.receiveMessage(senderNick, afterSender);
            return;
        }
        if (incoming.startsWith(":S:")) {
            String afterHeader = incoming.substring(":S:".length());
            // "1:" cannot match "10:" because its second character must be ':', so the order of
            // the checks below is safe.
            if (afterHeader.startsWith("7:")) {
                this.chatListener.colorSetting = Integer.parseInt(afterHeader.substring(2, afterHeader.length()));
                return;
            }
            if (afterHeader.startsWith("9:")) {
                this.chatListener.addMenuItem(afterHeader.substring(2, afterHeader.length()));
            }
            if (afterHeader.startsWith("8:")) {
                // Fields sit at fixed positions: "8:X:AAAAAA:BBBBBB:rest" calls enqueue("rest",
                // "AAAAAA", "BBBBBB", "X").
                this.chatListener.enqueue(afterHeader.substring(18, afterHeader.length()), afterHeader.substring(4, 10), afterHeader.substring(11, 17), afterHeader.substring(2, 3));
                return;
            }
            // Any subcode starting with '5' turns sound on and '6' turns it off, and the setting
            // is saved straight away.
            if (afterHeader.charAt(0) == '5' || afterHeader.charAt(0) == '6') {
                OptionsStore.soundOn = afterHeader.charAt(0) == '5';
                OptionsStore.save();
                return;
            }
            if (afterHeader.startsWith("1:") && this.chatListener != null) {
                String quoted = afterHeader.substring(2);
                if (quoted.startsWith("\"")) {
                    quoted = quoted.substring(1, quoted.length() - 1);
                }
                this.chatListener.removeUser(quoted);
                return;
            }
            if (afterHeader.startsWith("3:")) {
                String roomName = afterHeader.substring(2);
                this.chatListener.openLink(roomName);
                return;
            }
            if (afterHeader.startsWith("4:")) {
                String rest = afterHeader.substring(2);
                this.chatListener.setNickname(rest);
                return;
            }
            // The field between colour and size is skipped: '0:"ann":12:x:3' gives
            // updateUserEntry("ann", 12, 3).
            if (afterHeader.startsWith("0:") && this.chatListener != null) {
                String rest = afterHeader.substring(2);
                int index1 = rest.indexOf("\"", 1);
                String roomName2 = rest.substring(1, index1);
                String afterName = rest.substring(index1 + 2);
                int index2 = afterName.indexOf(":");
                int color = Integer.parseInt(afterName.substring(0, index2));
                String afterColor = afterName.substring(index2 + 1);
                int index3 = afterColor.indexOf(":") + 1;
                int size = Integer.parseInt(afterColor.substring(index3));
                this.chatListener.updateUserEntry(roomName2, color, size);
                return;
            }
            // Unknown subcodes end here; a "10:" line such as '10:"ann":4' calls
            // updateUserPriority("ann", 4).
            if (!afterHeader.startsWith("10:") || this.chatListener == null) {
                return;
            }
            String afterCode = afterHeader.substring(3);
            int index4 = afterCode.indexOf("\"", 1);
            String owner = afterCode.substring(1, index4);
            String code = afterCode.substring(index4 + 2);
            int roomLevel = Integer.parseInt(code);
            this.chatListener.updateUserPriority(owner, roomLevel);
            return;
        }
        // "bye!" matches in any letter case and with surrounding spaces, and the line is still
        // passed to processLine afterwards.
        if (incoming.trim().toLowerCase().equals("bye!") && this.chatListener != null) {
            this.chatListener.showStartError();
        }
        this.chatListener.processLine(incoming);
    }

    public final void sendNoAudio(String someone) throws IOException {
        this.connection.writeLine("pnoaud \"" + someone + "\"");
    }

    public final void sendAudio(String someone, String add) throws IOException {
        try {
            this.connection.writeLine("PAUD \"" + someone + "\" \"" + add + "\"");
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public final void sendImage(String someone, String data) throws IOException {
        try {
            this.connection.writeLine("PIMG \"" + someone + "\" \"" + data + "\"");
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Reads a "label:count" header and then exactly that many lines; a count of 0 returns null
     * rather than an empty array, and a count that is not a number throws NumberFormatException.
     */
    private String[] readStringList() throws IOException, ChatException {
        String back = this.connection.readLine();
        String temp = Utils.substringAfter(back, ":");
        int count = Integer.parseInt(temp.trim());
        if (count == 0) {
            return null;
        }
        String[] res = new String[count];
        for (int i = 0; i < count; i++) {
            res[i] = this.connection.readLine();
        }
        return res;
    }

    /**
     * An already closed socket is simply dropped; an open one is sent EXIT, one reply line is read
     * with any failure ignored, and then it is closed. Both paths null the connection and set
     * needsHello, so the reader thread ends and the next login() reconnects.
     */
    public final void disconnect() throws IOException, ChatException {
        if (this.connection != null && !this.connection.isOpen()) {
            this.needsHello = true;
            this.connection = null;
            return;
        }
        if (this.connection != null) {
            try {
                this.connection.writeLine("EXIT");
                this.connection.readLine();
            } catch (Exception e) {
            }
            this.connection.disconnect();
        }
        this.needsHello = true;
        this.connection = null;
    }

    /**
     * Throws for codes above 500; otherwise returns false for 204 and true for any other code.
     */
    public final boolean changeRoom(String roomName) throws IOException, ChatException {
        beginOperation();
        this.connection.writeLine("CHROOM " + roomName);
        parseResponse(readReply());
        if (this.responseCode > 500) {
            endOperation();
            throw new ChatException(this.responseText);
        }
        endOperation();
        if (this.responseCode == 204) {
            return false;
        }
        return true;
    }

    /**
     * The reply code is not parsed; the room list follows it, and an empty list (count 0) is
     * reported as a ChatException.
     */
    public final String[] listRooms(String filter) throws ChatException, IOException {
        beginOperation();
        if (filter != null) {
            this.connection.writeLine("lsroom " + filter);
        } else {
            this.connection.writeLine("lsroom");
        }
        readReply();
        String[] list = readStringList();
        if (list == null) {
            endOperation();
            throw new ChatException("Can't get rooms");
        }
        endOperation();
        return list;
    }

    /**
     * Does nothing but clear busy when no chatListener is set, because the user lines would have
     * nowhere to go.
     */
    public final void listUsers() throws IOException, ChatException {
        beginOperation();
        try {
            if (this.chatListener != null) {
                this.connection.writeLine("LSUSR");
                readReply();
                String count = this.connection.readLine();
                int usercount = Integer.parseInt(count.substring(count.indexOf(":") + 1));
                Vector names = new Vector(usercount + 10);
                Vector colors = new Vector(usercount + 10);
                Vector sizes = new Vector(usercount + 10);
                for (int i = 0; i < usercount; i++) {
                    String userListLine = this.connection.readLine();
                    // Each line holds a quoted name, one separator character and then
                    // "colour,x,size"; '"ann" 12,0,3' gives ann, 12 and 3, with the middle value
                    // ignored.
                    int firstQuote = userListLine.indexOf("\"", 1);
                    String name = userListLine.substring(1, firstQuote);
                    String details = userListLine.substring(firstQuote + 2);
                    int firstSeparator = details.indexOf(",");
                    int chatColor = Integer.parseInt(details.substring(0, firstSeparator));
                    String afterColor = details.substring(firstSeparator + 1);
                    int secondSeparator = afterColor.indexOf(",") + 1;
                    int fontSize = Integer.parseInt(afterColor.substring(secondSeparator));
                    names.addElement(name);
                    colors.addElement(new Integer(chatColor));
                    sizes.addElement(new Integer(fontSize));
                }
                this.chatListener.setUsers(names, colors, sizes);
            }
        } catch (IOException ex) {
            endOperation();
            throw new IOException(ex.getMessage());
        } catch (Exception ex2) {
            endOperation();
            throw new ChatException(ex2.getMessage());
        }
        endOperation();
    }

    /**
     * A null or empty line leaves the previous code and text in place, and a line that does not
     * start with a digit counts as 200 "Ok".
     */
    private void parseResponse(String responseLine) {
        String code;
        String description;
        if (responseLine == null) {
            return;
        }
        if (responseLine.length() == 0) {
            return;
        }
        // Example: "200 - ok" stops at the '-' (index 4), so the code is "200"; the index then
        // moves to the next space (index 5), so the text is " ok". A line of digits alone, such as
        // "204", gives that code and empty text.
        if (responseLine.charAt(0) >= '0' && responseLine.charAt(0) <= '9') {
            if (responseLine.indexOf(32) > 0) {
                int index = 0;
                while (index < responseLine.length() && responseLine.charAt(index) != '-') {
                    index++;
                }
                if (index == responseLine.length()) {
                    index = responseLine.indexOf(' ') + 1;
                }
                code = responseLine.substring(0, index - 1);
                while (index < responseLine.length() && responseLine.charAt(index) != ' ') {
                    index++;
                }
                int codeValue = Integer.parseInt(code);
                if (index < responseLine.length()) {
                    responseLine = responseLine.substring(index);
                }
                this.responseCode = codeValue;
                description = responseLine;
            } else {
                this.responseCode = Integer.parseInt(responseLine);
                description = "";
            }
        } else {
            this.responseCode = 200;
            description = "Ok";
        }
        this.responseText = description;
    }

    public final void sendFileName(String fileName) throws IOException, ChatException {
        // The name is quoted only when it contains a space.
        if (fileName.indexOf(" ") != -1) {
            this.connection.writeLine("FS \"" + fileName + "\"\n");
        } else {
            this.connection.writeLine("FS " + fileName + "\n");
        }
    }

    /**
     * The data is sent only when the FU reply is 200; a second reply, read afterwards in every
     * case, leaves the upload result in responseCode, which is not checked here.
     */
    public final void uploadFile(byte[] buffer) throws IOException, ChatException {
        beginOperation();
        try {
            int j = 0;
            this.connection.writeLine("FU " + Integer.toString(buffer.length) + "\n");
            parseResponse(readReply());
            if (this.responseCode == 200) {
                // Send the data in chunks of at most 1000 bytes
                for (int i = 0; i <= buffer.length / 1000; i++) {
                    // The loop runs length/1000 + 1 times: 2500 bytes are written as 1000, 1000
                    // and 500, and for an exact multiple of 1000 the last pass writes zero bytes.
                    if (buffer.length - j < 1000) {
                        this.connection.write(buffer, j, buffer.length - j);
                        j += buffer.length - j;
                    } else {
                        this.connection.write(buffer, j, 1000);
                        j += 1000;
                    }
                }
            }
            parseResponse(readReply());
        } catch (IOException ex) {
            endOperation();
            throw new IOException(ex.getMessage());
        } catch (Exception ex2) {
            endOperation();
            throw new ChatException(ex2.getMessage());
        }
        endOperation();
    }

    /**
     * Polls every 100 ms until size bytes have arrived, and throws once the socket is closed with
     * nothing waiting; a size of 0 returns an empty array.
     */
    private byte[] readBytes(int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid data size.");
        }
        // The buffer grows with the data actually received, up to the announced size
        byte[] result = new byte[Math.min(size, 1024)];
        int read = 0;
        while (read < size) {
            if (this.connection.available() == 0) {
                if (!this.connection.isOpen()) {
                    throw new IOException("Connection dropped.");
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            } else {
                int i = 1024;
                // Each pass reads at most 1024 bytes and never more than are still due.
                if (this.connection.available() <= 1024) {
                    i = this.connection.available();
                }
                i = Math.min(i, size - read);
                if (read + i > result.length) {
                    // Growth never passes size, so the returned array is exactly size bytes long:
                    // for 5000 bytes the buffer goes 1024, 2048, 4096, 5000.
                    int newLength = Math.max(read + i, Math.min(size, result.length * 2));
                    byte[] grown = new byte[newLength];
                    System.arraycopy(result, 0, grown, 0, read);
                    result = grown;
                }
                int n = this.connection.read(result, read, i);
                if (n < 0) {
                    throw new IOException("Connection dropped.");
                }
                read += n;
            }
        }
        return result;
    }

    /**
     * The reply line is skipped without being parsed; the next line carries the size after its
     * first ':', and any failure clears busy and is rethrown unchanged.
     */
    public final synchronized byte[] getFile(String fileID) throws Exception {
        beginOperation();
        try {
            processPending();
            this.connection.writeLine("GET " + fileID);
            readReply();
            String fileSize = this.connection.readLine();
            byte[] temp = readBytes(Integer.parseInt(fileSize.substring(fileSize.indexOf(":") + 1)));
            endOperation();
            return temp;
        } catch (Exception ex) {
            endOperation();
            throw ex;
        }
    }

    public final synchronized byte[] downloadFile(boolean toDownload, String id, boolean token) throws IOException, ChatException {
        beginOperation();
        try {
            processPending();
            // An id that already contains a quote is sent as it is.
            if (id.indexOf("\"") == -1) {
                id = "\"" + id + "\"";
            }
            if (!toDownload) {
                this.connection.writeLine("FD " + id);
            } else {
                this.connection.writeLine("FDT " + id);
            }
            parseResponse(readReply());
            // A 520 throws with the reply text; any other code that is not 200 returns null.
            if (this.responseCode == 520) {
                endOperation();
                throw new ChatException(this.responseText);
            }
            if (this.responseCode != 200) {
                endOperation();
                return null;
            }
            // The size follows the last ':' of the line
            String fileSize = this.connection.readLine();
            // The scan runs backwards from the end, so "size:2048" gives 2048; no ':' after the
            // first character returns null.
            int i = fileSize.length() - 1;
            while (fileSize.charAt(i) != ':' && i > 0) {
                i--;
            }
            if (i == 0) {
                endOperation();
                return null;
            }
            int size = 0;
            try {
                size = Integer.parseInt(fileSize.substring(i + 1));
            } catch (Exception ex) {
                endOperation();
                return null;
            }
            // With token set, a "label:type" line sits between the size and the data and fills
            // mediaType.
            if (token) {
                this.mediaType = Utils.substringAfter(this.connection.readLine(), ":");
            }
            byte[] temp = readBytes(size);
            endOperation();
            return temp;
        } catch (IOException ex2) {
            endOperation();
            throw new IOException(ex2.getMessage());
        } catch (Exception ex3) {
            endOperation();
            throw new ChatException(ex3.getMessage());
        }
    }

    /**
     * Returns null for any code that is not 200; otherwise returns the counted list, which is null
     * when the count is 0.
     */
    public final String[] getProfile(String username) throws IOException, ChatException {
        beginOperation();
        try {
            this.connection.writeLine("GPINFO \"" + username + "\"");
            parseResponse(readReply());
            if (this.responseCode != 200) {
                endOperation();
                return null;
            }
            String[] temp = readStringList();
            endOperation();
            return temp;
        } catch (IOException ex) {
            endOperation();
            throw new IOException(ex.getMessage());
        } catch (Exception ex2) {
            endOperation();
            throw new ChatException(ex2.getMessage());
        }
    }

    public final void setColor(String newColor) throws IOException, ChatException {
        // The value is sent unquoted and no reply is read.
        this.connection.writeLine("S_COLOR " + newColor);
    }

    public final void updateImages() throws IOException, ChatException {
        beginOperation();
        this.connection.writeLine("UPD_IMGS");
        parseResponse(readReply());
        // Any code of 500 or more throws with a fixed message instead of the server text.
        if (this.responseCode >= 500) {
            endOperation();
            throw new ChatException("Can't update your images!");
        }
        endOperation();
    }

    /**
     * Unlike disconnect(), this keeps the connection reference and leaves needsHello unchanged.
     */
    public final void closeConnection() throws IOException, ChatException {
        this.connection.disconnect();
    }

    /**
     * Does not set busy; the reply's code and text go to statusListener.onWarning whatever the
     * code is.
     */
    public final void sendUserCommand(String user, String password, String colour) throws IOException, ChatException {
        try {
            this.connection.writeLine("C_USER " + user + " " + password + " " + colour);
            parseResponse(readReply());
            if (this.statusListener != null) {
                this.statusListener.onWarning(this.responseCode, this.responseText);
            }
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        } catch (Exception ex2) {
            throw new ChatException(ex2.getMessage());
        }
    }

    /**
     * Sets busy first and then locks it, so the reader stays idle and begin/end calls from other
     * operations cannot clear it before resumeReading().
     */
    public final void pauseReading() {
        beginOperation();
        this.locked = true;
    }

    public final void resumeReading() {
        // The lock must be released first, or endOperation would leave busy set.
        this.locked = false;
        endOperation();
    }

    /**
     * Ends on NullPointerException (for example after disconnect() nulls the connection), on
     * interruption, or on IOException, which is reported as a dropped connection unless closed is
     * set; a ChatException goes to onWarning with code 101 and the loop continues, and other
     * exceptions are ignored.
     */
    public final void run() {
        Utils.mainScreen.setScreen(ChatMidlet.chatScreen);
        while (true) {
            try {
                if (!this.busy) {
                    processPending();
                }
                Thread.sleep(100L);
            } catch (NullPointerException ex) {
                return;
            } catch (InterruptedException ex2) {
                return;
            } catch (ChatException ex3) {
                this.statusListener.onWarning(101, ex3.getMessage());
            } catch (IOException ex4) {
                if (this.statusListener != null && !this.closed) {
                    this.statusListener.onError(100, "Connection dropped.");
                }
                return;
            } catch (Exception ex5) {
            }
        }
    }
}
