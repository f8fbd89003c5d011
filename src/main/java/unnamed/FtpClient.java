/*
 * Wraps one ChatClient and forwards each operation to a single client call. On failure most
 * methods report to the error listener and then rethrow: a ChatException becomes a warning with
 * code 102 and an IOException an error with code 101. setErrorListener also makes the same
 * listener the client's status listener, so client messages and wrapper errors reach one place.
 * connect has to succeed before login, and login starts the reader thread only once it has
 * succeeded.
 */
package unnamed;

import java.io.IOException;

public final class FtpClient {
    private ChatClient client;
    private ErrorListener errorListener;
    /**
     * When true, connect and login raise no listener callbacks, and connect
     * replaces the exception with one that has an empty message.
     */
    public boolean suppressErrors = false;

    /**
     * Creates a new client
     * @param serverName    The server to connect to
     * @param port          Port number
     * @param user          Desired user
     * @param password      Desired password
     * @throws  ChatException on error
     */
    public FtpClient(String serverName, int port, String user, String password) throws ChatException {
        // All later calls go through this one client instance.
        this.client = new ChatClient (serverName, port, user, password);
    }

    public final String getUserName() {
        return client.username;
    }



    /**
     * An IOException is caught and dropped here, with no listener call and nothing thrown to the
     * caller.
     */
    public final void setTransferMode(String format, boolean asText) {
        try {
            client.sendSmsResult(format, asText);
        } catch (IOException ioe) {
        }
    }

    /**
     * Only IOException is reported, as error 101, and then rethrown.
     */
    public final void send(String filename, long length) throws IOException {
        try {
            client.sendRoomMessage(filename, length);
        } catch (IOException ex) {
            if (this.errorListener != null) {
                this.errorListener.onError(101, ex.getMessage());
            }
            throw ex;
        }
    }

    /**
     * Connects to the server.
     */
    public final void connect() throws IOException {
        try {
            client.connect();
        } catch (IOException e) {
            // The listener is called before the exception is rethrown, so it has already run when
            // the caller's catch block runs.
            if(errorListener!=null && !suppressErrors){
                errorListener.onError(101, e.getMessage());
            }

            if(suppressErrors){
                throw new IOException("");
            }else{
                throw e;
            }

            
        }
    }

    /**
     * Disconnects from the server.
     */
    public final void disconnect() throws IOException, ChatException {
        try {
            // The closed flag is set before disconnect is called, so it is already true even when
            // disconnect throws.
            client.closed = true;
            client.disconnect();
        } catch (ChatException e) {
            if (errorListener != null) {
                errorListener.onWarning(102, e.getMessage());
            }
            throw e;
        } catch (IOException ex) {
            if (errorListener != null) {
                errorListener.onError(101, ex.getMessage());
            }
            throw ex;
        }
    }

    public final boolean changeRoom(String pathname) throws IOException, ChatException {
        try {
            // Returns the client's result unchanged; failures are reported as 102 or 101 and
            // rethrown.
            return client.changeRoom(pathname);
        } catch (ChatException ex) {
            if (errorListener != null) {
                errorListener.onWarning(102, ex.getMessage());
            }
            throw ex;
        } catch (IOException ex) {
            if (errorListener != null) {
                errorListener.onError(101, ex.getMessage());
            }
            throw ex;
        }
    }

    public final String[] getContacts() {
        // Returns whatever the client's drainPending call yields.
        return client.drainPending();
    }

    /**
     * Logs in and starts the reader thread. False means the server sent an advertisement first:
     * the caller shows the room list and calls again, which then only starts the reader.
     */
    public final boolean login() throws IOException, ChatException {
        try {
            if (client.login() == 2) {
                return false;
            }
            // Reached only after a normal login, so a login that throws never starts the reader.
            client.startReader();
            return true;
        } catch (ChatException ex) {
            // Response code 522 raises no warning but is still rethrown. Other codes are reported
            // with the client's own responseCode instead of 102.
            if (this.client.responseCode != 522) {
                if (errorListener != null && !suppressErrors) {

                    errorListener.onWarning(this.client.responseCode, ex.getMessage());


                }
            }
            throw ex;
        } catch (IOException ex) {
            if (errorListener != null && !suppressErrors) {
                errorListener.onError(101, ex.getMessage());
            }

            throw ex;
        }
    }

    /**
     * Used on the second pass after an advertisement, when login has already returned false.
     */
    public final void startReader() {
        client.startReader();
    }

    public final void register(String user, String password, String colour) throws IOException, ChatException {
        try {
            client.sendUserCommand(user, password, colour);
        } catch (ChatException ex) {
            if (errorListener != null) {
                errorListener.onWarning(102, ex.getMessage());
            }
            throw ex;
        } catch (IOException ex) {
            if (errorListener != null) {
                errorListener.onError(101, ex.getMessage());
            }
            throw ex;
        }
    }

    public final void pause() {
        client.pauseReading();
    }

    public final void resume() {
        client.resumeReading();
    }

    public final void setHandler(ChatScreen listener) {
        // Incoming chat events go straight to this screen, not through the wrapper.
        client.chatListener = listener;
    }

    public final void setErrorListener(ErrorListener listener) {
        // Both references change together, so passing null turns off the wrapper's reports and the
        // client's status reports.
        this.errorListener = listener;
        client.statusListener = listener;
    }

    public final int getStatus() {
        // Holds the code left by the most recent client exchange; login uses it to decide whether
        // to warn.
        return client.responseCode;
    }

    public final void listUsers() throws IOException, ChatException {
        try {
            client.listUsers();
        } catch (ChatException ex) {
            if (errorListener != null) {
                errorListener.onWarning(102, ex.getMessage());
            }
            throw ex;
        } catch (IOException ex) {
            if (errorListener != null) {
                errorListener.onError(101, ex.getMessage());
            }
            throw ex;
        }
    }

    public final String[] listRooms(String pathname) throws IOException, ChatException {
        try {
            return client.listRooms(pathname);
        } catch (ChatException ex) {
            if (errorListener != null) {
                errorListener.onWarning(102, ex.getMessage());
            }
            throw ex;
        } catch (IOException ex) {
            if (errorListener != null) {
                errorListener.onError(101, ex.getMessage());
            }
            throw ex;
        }
    }

    /**
     * Only IOException reaches the listener; a ChatException passes to the caller without being
     * reported.
     */
    public final void sendMessage(String targetUser, String message, long millis) throws IOException, ChatException {
        try {
            client.sendPrivateMail(targetUser, message, millis);
        } catch (IOException ex) {
            if (errorListener != null) {
                errorListener.onError(101, ex.getMessage());
            }
            throw ex;
        }
    }

    public final void send(byte[] content) throws IOException, ChatException {
        try {
            client.uploadFile(content);
        } catch (ChatException ex) {
            if (errorListener != null) {
                errorListener.onWarning(102, ex.getMessage());
            }
            throw ex;

        } catch (IOException ex) {
            if (errorListener != null) {
                errorListener.onError(101, ex.getMessage());
            }
            throw ex;

        }
    }

    public final void openFile(String fName) throws IOException, ChatException {
        try {
            client.sendFileName(fName);
        } catch (ChatException ex) {
            if (errorListener != null) {
                errorListener.onWarning(102, ex.getMessage());
            }
            throw ex;
        } catch (IOException ex) {
            if (errorListener != null) {
                errorListener.onError(101, ex.getMessage());
            }
            throw ex;
        }
    }

    /**
     * Neither of the two methods below notifies the listener; their IOExceptions go straight to
     * the caller.
     */
    public final void send(String message) throws IOException {
        client.sendNoAudio(message);
    }

    public final void sendFile(String message, String nick) throws IOException {
        client.sendAudio(message, nick);
    }

    public final byte[] download(boolean mySelf, String remotePath, boolean thirdOption) throws IOException, ChatException {
        try {
            return client.downloadFile(mySelf, remotePath, thirdOption);
        } catch (ChatException ex) {
            if (errorListener != null) {
                errorListener.onWarning(102, ex.getMessage());
            }
            throw ex;
        } catch (IOException ex) {
            if (errorListener != null) {
                errorListener.onError(101, ex.getMessage());
            }
            throw ex;
        }
    }

    /**
     * Any exception is rethrown unchanged and never reported to the listener.
     */
    public final byte[] loadResource(String remotePath) throws Exception {
        try {
            return client.getFile(remotePath);

        } catch (Exception ex) {
            throw ex;

        }
    }

    public final void saveBytesAs(String nick, String filename) throws IOException, ChatException {
        // Rejected before any client call: a name of only spaces, such as "   ", trims to "" and
        // raises warning 150 plus a ChatException.
        if (filename.trim().equals("")) {
            if (errorListener != null) {
                errorListener.onWarning(150, "Sending file needs a filename!!!");
            }
            throw new ChatException("Sending file needs a filename!!!");
        }
        try {
            // Only IOException is reported here; a ChatException from sendImage reaches the caller
            // unreported.
            client.sendImage(nick, filename);
        } catch (IOException ex) {
            if (errorListener != null) {
                errorListener.onError(101, ex.getMessage());
            }
            throw ex;
        }
    }

    public final void commit() throws IOException, ChatException {
        try {
            // Asks the client for server info; failures follow the same 102 and 101 pattern as the
            // other calls.
            client.requestServerInfo();
        } catch (ChatException ex) {
            if (errorListener != null) {
                errorListener.onWarning(102, ex.getMessage());
            }
            throw ex;
        } catch (IOException ex) {
            if (errorListener != null) {
                errorListener.onError(101, ex.getMessage());
            }
            throw ex;
        }
    }

    public final String[] fetchProfile(String remotePath) throws IOException, ChatException {
        try {
            return client.getProfile(remotePath);
        } catch (ChatException ex) {
            if (errorListener != null) {
                errorListener.onWarning(102, ex.getMessage());
            }
            throw ex;
        } catch (IOException ex) {
            if (errorListener != null) {
                errorListener.onError(101, ex.getMessage());
            }
            throw ex;
        }
    }

    public final void sendColor(String colorName) throws IOException, ChatException {
        try {
            client.setColor(colorName);
        } catch (ChatException ex) {
            if (errorListener != null) {
                errorListener.onWarning(102, ex.getMessage());
            }
            throw ex;
        } catch (IOException ex) {
            if (errorListener != null) {
                errorListener.onError(101, ex.getMessage());
            }
            throw ex;
        }
    }

    public final String[] listFiles(String remotePath) throws IOException, ChatException {
        try {
            return client.listImages(remotePath);
        } catch (ChatException ex) {
            if (errorListener != null) {
                errorListener.onWarning(102, ex.getMessage());
            }
            throw ex;
        } catch (IOException ex) {
            if (errorListener != null) {
                errorListener.onError(101, ex.getMessage());
            }
            throw ex;
        }
    }

    public final void updateImages() throws IOException, ChatException {
        try {
            client.updateImages();
        } catch (ChatException ex) {
            if (errorListener != null) {
                errorListener.onWarning(102, ex.getMessage());
            }
            throw ex;
        } catch (IOException ex) {
            if (errorListener != null) {
                errorListener.onError(101, ex.getMessage());
            }
            throw ex;
        }
    }

    /**
     * Every Throwable is swallowed, so closeQuietly never fails, even when there is no open connection.
     */
    public final void closeQuietly() {
        try {
            client.closeConnection();
        } catch (Throwable ex) {
        }
    }

    public final String getMediaType() {
        return client.mediaType;
    }
}
