/*
 * Forwards chat operations to one ChatSession and, when one fails, reports the failure to an
 * optional MessageHandler before rethrowing it, so the caller still receives the exception. Most
 * methods report an IOException with code 101 and a ChatException with code 102. login instead
 * reports the session's own statusCode. setMessageHandler gives the wrapper and the session the
 * same handler, and the public aborting flag silences the reports from connect and login.
 */
package unnamed;

import java.io.IOException;

public final class ConnectionWrapper {
	/**
	 * Built once in the constructor and never replaced; every method delegates to it.
	 */
	private ChatSession connection;

	/**
	 * Null until setMessageHandler is called, and every report is skipped while it is null.
	 */
	private MessageHandler listener;

	/**
	 * Set from outside; while true, connect and login stop reporting errors to the handler.
	 */
	public boolean aborting = false;

	public ConnectionWrapper(String host, String port, String username,
			String password) throws ChatException {
		this.connection = new ChatSession(host, port, username, password);
	}

	public final void setStatus(String inStatus) throws IOException,
			ChatException {
		// Only IO failures are reported here; a ChatException from the session propagates without
		// reaching the handler.
		try {
			this.connection.setStatus(inStatus);
		} catch (IOException e) {
			if (this.listener != null) {
				this.listener.onIoError(101, e.getMessage());
			}
			throw e;
		}
	}

	public final void connect() throws IOException {
		try {
			this.connection.connect();
		} catch (IOException e) {
			// No report is made during an abort, since the broken connection is expected then.
			if ((this.listener != null) && (!this.aborting)) {
				this.listener.onIoError(101, e.getMessage());
			}
			// During an abort the original exception is dropped and the caller receives a new
			// IOException with an empty message.
			if (this.aborting) {
				throw new IOException("");
			}
			throw e;
		}
	}

	public final void disconnect() throws IOException, ChatException {
		try {
			// The flag is raised before the session disconnects, so it is already set if
			// disconnect then fails.
			this.connection.closing = true;
			this.connection.disconnect();
		} catch (ChatException e) {
			if (this.listener != null) {
				this.listener.onProtocolError(102, e.getMessage());
			}
			throw e;
		} catch (IOException e) {
			if (this.listener != null) {
				this.listener.onIoError(101, e.getMessage());
			}
			throw e;
		}
	}

	public final boolean changeRoom(String inRoomName) throws IOException,
			ChatException {
		boolean result = false;
		try {
			result = this.connection.changeRoom(inRoomName);
		} catch (ChatException e) {
			if (this.listener != null) {
				this.listener.onProtocolError(102, e.getMessage());
			}
			throw e;
		} catch (IOException e) {
			if (this.listener != null) {
				this.listener.onIoError(101, e.getMessage());
			}
			throw e;
		}
		return result;
	}

	/**
	 * Passes straight through with no error reporting.
	 */
	public final String[] takePending() {
		return this.connection.takePending();
	}

	public final boolean login() throws IOException, ChatException {
		boolean result = false;
		try {
			result = this.connection.login();
		} catch (ChatException e) {
			// The reported code is the session's statusCode as left by the failed login rather
			// than 102, and a status of 522 is not reported at all; the exception is rethrown in
			// every case.
			if ((this.connection.statusCode != 522)
					&& (this.listener != null)
					&& (!this.aborting)) {
				this.listener.onProtocolError(this.connection.statusCode, e
						.getMessage());
			}
			throw e;
		} catch (IOException e) {
			if ((this.listener != null) && (!this.aborting)) {
				this.listener.onIoError(101, e.getMessage());
			}
			throw e;
		}
		return result;
	}

	/**
	 * The screen is stored on the session only; the wrapper keeps no copy.
	 */
	public final void setScreen(ChatScreen2 inListener) {
		this.connection.listener = inListener;
	}

	/**
	 * Stored in both places so wrapper-level error reports and session-level messages reach the
	 * same object.
	 */
	public final void setMessageHandler(MessageHandler h) {
		this.listener = h;
		this.connection.messageHandler = h;
	}

	public final int getStatusCode() {
		return this.connection.statusCode;
	}

	public final void sendUserCommand(String sender, String recipient,
			String text) throws IOException, ChatException {
		try {
			this.connection.sendUserCommand(sender, recipient, text);
		} catch (ChatException e) {
			if (this.listener != null) {
				this.listener.onProtocolError(102, e.getMessage());
			}
			throw e;
		} catch (IOException e) {
			if (this.listener != null) {
				this.listener.onIoError(101, e.getMessage());
			}
			throw e;
		}
	}

	public final void listUsers() throws IOException, ChatException {
		try {
			this.connection.listUsers();
		} catch (ChatException e) {
			if (this.listener != null) {
				this.listener.onProtocolError(102, e.getMessage());
			}
			throw e;
		} catch (IOException e) {
			if (this.listener != null) {
				this.listener.onIoError(101, e.getMessage());
			}
			throw e;
		}
	}

	public final String[] listRooms(String inCategory) throws IOException,
			ChatException {
		String[] result = null;
		try {
			result = this.connection.listRooms(inCategory);
		} catch (ChatException e) {
			if (this.listener != null) {
				this.listener.onProtocolError(102, e.getMessage());
			}
			throw e;
		} catch (IOException e) {
			if (this.listener != null) {
				this.listener.onIoError(101, e.getMessage());
			}
			throw e;
		}
		return result;
	}

	public final void sendPrivateMail(String username, String text)
			throws IOException, ChatException {
		// As with setStatus, only an IOException is reported.
		try {
			this.connection.sendPrivateMail(username, text);
		} catch (IOException e) {
			if (this.listener != null) {
				this.listener.onIoError(101, e.getMessage());
			}
			throw e;
		}
	}

	public final void uploadFile(byte[] inData) throws IOException,
			ChatException {
		try {
			this.connection.uploadFile(inData);
		} catch (ChatException e) {
			if (this.listener != null) {
				this.listener.onProtocolError(102, e.getMessage());
			}
			throw e;
		} catch (IOException e) {
			if (this.listener != null) {
				this.listener.onIoError(101, e.getMessage());
			}
			throw e;
		}
	}

	public final void setFolder(String inFolder) throws IOException,
			ChatException {
		try {
			this.connection.setFolder(inFolder);
		} catch (ChatException e) {
			if (this.listener != null) {
				this.listener.onProtocolError(102, e.getMessage());
			}
			throw e;
		} catch (IOException e) {
			if (this.listener != null) {
				this.listener.onIoError(101, e.getMessage());
			}
			throw e;
		}
	}

	/**
	 * The audio calls forward without catching anything, so their failures never reach the
	 * handler.
	 */
	public final void sendNoAudio(String inTarget) throws IOException {
		this.connection.sendNoAudio(inTarget);
	}

	public final void sendAudio(String inTarget, String inAudioFile)
			throws IOException {
		this.connection.sendAudio(inTarget, inAudioFile);
	}

	public final byte[] downloadFile(boolean wait, String inFilename, boolean inUseMsn)
			throws IOException, ChatException {
		byte[] result = null;
		try {
			result = this.connection.downloadFile(wait, inFilename, inUseMsn);
		} catch (ChatException e) {
			if (this.listener != null) {
				this.listener.onProtocolError(102, e.getMessage());
			}
			throw e;
		} catch (IOException e) {
			if (this.listener != null) {
				this.listener.onIoError(101, e.getMessage());
			}
			throw e;
		}
		return result;
	}

	public final void sendImage(String inTarget, String inFilename)
			throws IOException, ChatException {
		// A blank or whitespace-only filename is rejected before any session call: it is reported
		// with code 150 and raised as a ChatException. A null filename throws NullPointerException
		// from trim.
		if (inFilename.trim().equals("")) {
			String errorMessage = "Sending file needs a filename!!!";
			if (this.listener != null) {
				this.listener.onProtocolError(150, errorMessage);
			}
			throw new ChatException(errorMessage);
		} 
			try {
				this.connection.sendImage(inTarget, inFilename);
			} catch (IOException e) {
				if (this.listener != null) {
					this.listener.onIoError(101, e.getMessage());
				}
				throw e;
			}
		
	}

	public final void requestServerInfo() throws IOException, ChatException {
		try {
			this.connection.requestServerInfo();
		} catch (ChatException e) {
			if (this.listener != null) {
				this.listener.onProtocolError(102, e.getMessage());
			}
			throw e;
		} catch (IOException e) {
			if (this.listener != null) {
				this.listener.onIoError(101, e.getMessage());
			}
			throw e;
		}
	}

	public final String[] getProfileInfo(String inUsername)
			throws IOException, ChatException {
		String[] result = null;
		try {
			result = this.connection.getProfileInfo(inUsername);
		} catch (ChatException e) {
			if (this.listener != null) {
				this.listener.onProtocolError(102, e.getMessage());
			}
			throw e;
		} catch (IOException e) {
			if (this.listener != null) {
				this.listener.onIoError(101, e.getMessage());
			}
			throw e;
		}
		return result;
	}

	public final void setColor(String inColor) throws IOException,
			ChatException {
		try {
			this.connection.setColor(inColor);
		} catch (ChatException e) {
			if (this.listener != null) {
				this.listener.onProtocolError(102, e.getMessage());
			}
			throw e;
		} catch (IOException e) {
			if (this.listener != null) {
				this.listener.onIoError(101, e.getMessage());
			}
			throw e;
		}
	}

	public final String[] listImages(String inRoomName) throws IOException,
			ChatException {
		String[] result = null;
		try {
			result = this.connection.listImages(inRoomName);
		} catch (ChatException e) {
			if (this.listener != null) {
				this.listener.onProtocolError(102, e.getMessage());
			}
			throw e;
		} catch (IOException e) {
			if (this.listener != null) {
				this.listener.onIoError(101, e.getMessage());
			}
			throw e;
		}
		return result;
	}

	public final void updateImages() throws IOException, ChatException {
		try {
			this.connection.updateImages();
		} catch (ChatException e) {
			if (this.listener != null) {
				this.listener.onProtocolError(102, e.getMessage());
			}
			throw e;
		} catch (IOException e) {
			if (this.listener != null) {
				this.listener.onIoError(101, e.getMessage());
			}
			throw e;
		}
	}

	public final void stopThread() {
		// Any Throwable from stopping the session thread is swallowed, so this never throws.
		try {
			this.connection.stopThread();
		} catch (Throwable localThrowable) {
		}
	}

	public final String getStatus() {
		return this.connection.fileTag;
	}

	/**
	 * Pausing and resuming forward directly to the session, with no reporting.
	 */
	public final void pauseReading() {
		this.connection.pauseReading();
	}

	public final void resumeReading() {
		this.connection.resumeReading();
	}
}
