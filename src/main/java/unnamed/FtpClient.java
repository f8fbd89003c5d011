package unnamed;

import java.io.IOException;

/**
 * Wraps a ChatClient and reports each failure to the ErrorListener before rethrowing it; server
 * rejections use code 102 and I/O failures use code 101.
 */
public final class FtpClient {
    private ChatClient client;
    private ErrorListener errorListener;
    /**
     * When true, closeConnection and getReplyCode raise no listener callbacks, and closeConnection
     * replaces the exception with one that has an empty message.
     */
    public boolean suppressErrors = false;

    /**
     * Creates a new client
     * @param serverName    The server to connect to
     * @param port          Port number
     * @param user          Desired user
     * @param password      Desired password
     * @throws  ServerException on error
     */
    public FtpClient(String serverName, int port, String user, String password) throws ServerException {
        this.client = new ChatClient (serverName, port, user, password);
    }

    public final String getRemoteDirectory() {
        return client.username;
    }



    /**
     * An IOException here is swallowed, so callers never learn the mode was not sent.
     */
    public final void setTransferMode(String format, boolean asText) {
        try {
            client.sendSmsResult(format, asText);
        } catch (IOException ioe) {
        }
    }

    public final void sendSize(String filename, long length) throws IOException {
        try {
            client.sendSize(filename, length);
        } catch (IOException ex) {
            if (this.errorListener != null) {
                this.errorListener.onError(101, ex.getMessage());
            }
            throw ex;
        }
    }

    /**
     * Despite the name, this method calls client.connect().
     */
    public final void closeConnection() throws IOException {
        try {
            client.connect();
        } catch (IOException e) {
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
    public final void connect() throws IOException, ServerException {
        try {
            client.closed = true;
            client.disconnect();
        } catch (ServerException e) {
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

    public final boolean changeDirectory(String pathname) throws IOException, ServerException {
        try {
            return client.changeRoom(pathname);
        } catch (ServerException ex) {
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

    public final String[] listFiles() {
        return client.drainPending();
    }

    public final int getReplyCode() throws IOException, ServerException {
        try {
            return client.login();
        } catch (ServerException ex) {
            // Response code 522 is not reported to the listener but is still rethrown; every other
            // server code is passed on as the warning id.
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

    public final void disconnect() {
        client.start2();
    }

    public final void setChatListener(ChatScreen listener) {
        client.chatListener = listener;
    }

    public final void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
        // The same listener also receives status callbacks directly from the client.
        client.statusListener = listener;
    }

    public final int getLastReplyCode() {
        return client.responseCode;
    }

    public final void login() throws IOException, ServerException {
        try {
            client.listUsers();
        } catch (ServerException ex) {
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

    public final String[] listRooms(String pathname) throws IOException, ServerException {
        try {
            return client.listRooms(pathname);
        } catch (ServerException ex) {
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

    public final void sendPrivateMail(String targetUser, String message, long millis) throws IOException, ServerException {
        try {
            client.sendPrivateMail(targetUser, message, millis);
        } catch (IOException ex) {
            if (errorListener != null) {
                errorListener.onError(101, ex.getMessage());
            }
            throw ex;
        }
    }

    public final void uploadFile(byte[] content) throws IOException, ServerException {
        try {
            client.uploadFile(content);
        } catch (ServerException ex) {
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

    public final void sendFileName(String fName) throws IOException, ServerException {
        try {
            client.sendFileName(fName);
        } catch (ServerException ex) {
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

    public final void sendNoAudio(String message) throws IOException {
        client.sendNoAudio(message);
    }

    public final void sendAudio(String message, String nick) throws IOException {
        client.sendAudio(message, nick);
    }

    public final byte[] downloadFile(boolean mySelf, String remotePath, boolean thirdOption) throws IOException, ServerException {
        try {
            return client.downloadFile(mySelf, remotePath, thirdOption);
        } catch (ServerException ex) {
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
     * No listener is notified here; every exception goes straight to the caller.
     */
    public final byte[] getFile(String remotePath) throws Exception {
        try {
            return client.getFile(remotePath);

        } catch (Exception ex) {
            throw ex;

        }
    }

    public final void sendImage(String nick, String filename) throws IOException, ServerException {
        // A blank or whitespace-only filename is rejected with warning 150 before anything is
        // sent; a null filename throws NullPointerException at trim().
        if (filename.trim().equals("")) {
            if (errorListener != null) {
                errorListener.onWarning(150, "Sending file needs a filename!!!");
            }
            throw new ServerException("Sending file needs a filename!!!");
        }
        try {
            client.sendImage(nick, filename);
        } catch (IOException ex) {
            if (errorListener != null) {
                errorListener.onError(101, ex.getMessage());
            }
            throw ex;
        }
    }

    public final void requestServerInfo() throws IOException, ServerException {
        try {
            client.requestServerInfo();
        } catch (ServerException ex) {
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

    public final String[] getProfile(String remotePath) throws IOException, ServerException {
        try {
            return client.getProfile(remotePath);
        } catch (ServerException ex) {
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

    public final void setColor(String remotePath) throws IOException, ServerException {
        try {
            client.setColor(remotePath);
        } catch (ServerException ex) {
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

    public final String[] listImages(String remotePath) throws IOException, ServerException {
        try {
            return client.listImages(remotePath);
        } catch (ServerException ex) {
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

    public final void updateImages() throws IOException, ServerException {
        try {
            client.updateImages();
        } catch (ServerException ex) {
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
     * Every Throwable is swallowed, so abort never fails, even when there is no open connection.
     */
    public final void abort() {
        try {
            client.closeConnection();
        } catch (Throwable ex) {
        }
    }

    public final String getServerName() {
        return client.downloadToken;
    }
}
