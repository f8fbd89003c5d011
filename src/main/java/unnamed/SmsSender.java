package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends an SMS message in a background thread.
 */
public final class SmsSender implements Runnable {
    public final String address;
    public final String text;
    public String log;
    public boolean finished;
    public boolean sent;
    public boolean started;

    /** Creates a sender for the given destination number and message text. */
    public SmsSender(final String address, final String text) {
	this.log = null;
	this.finished = false;
	this.sent = false;
	this.started = false;
	this.address = address;
	this.text = text;
    }

    /** Starts sending on a new thread and returns the current success flag. */
    public final boolean send() {
	// The thread is started before the flags are set, so the returned sent value does not reflect
	// this send; callers need to wait for finished and then read sent.
	new Thread(this).start();
	this.finished = false;
	this.started = true;
	return this.sent;
    }

    public final void run() {
	this.sent = false;
	boolean b = false;
	boolean b2 = true;
	MessageConnection messageConnection = null;
	String string = "sms://";
	string = new StringBuffer().append(string).append(this.address).toString();
	this.log = "";
	while (b2) {
	    // Markers: 1 loop start, 2 retry, 3 open failed, 4 opened, 5 and 6 send failures, 7 sent,
	    // 8 close failed.
	    this.log = new StringBuffer().append(this.log).append("1. ").toString();
	    b2 = false;
	    if (b) {
		string = new StringBuffer().append(string).append(":0").toString();
		this.log = new StringBuffer().append(this.log).append("2. ").toString();
	    }
	    boolean b3 = true;
	    try {
		messageConnection = (MessageConnection)Connector.open(string);
	    }
	    catch (Exception ex) {
		this.log = new StringBuffer().append(this.log).append("3:").append(ex).append(". ").toString();
		b3 = false;
	    }
	    if (b3) {
		this.log = new StringBuffer().append(this.log).append("4. ").toString();
		boolean b4 = false;
	    try {
		final TextMessage textMessage = (TextMessage)messageConnection.newMessage("text");
		textMessage.setPayloadText(this.text);
		messageConnection.send(textMessage);
		b4 = true;
	    }
	    catch (NumberFormatException ex2) {
		this.log = new StringBuffer().append(this.log).append("5:").append(ex2).append(". ").toString();
		// Only the first NumberFormatException causes a retry, so there are at most two attempts.
		if (!b) {
		    b = true;
		    b2 = true;
		}
	    }
	    catch (Exception ex3) {
		this.log = new StringBuffer().append(this.log).append("6:").append(ex3).append(". ").toString();
	    }
		if (b4) {
		    this.sent = true;
		    this.log = new StringBuffer().append(this.log).append("7. ").toString();
		}
		if (messageConnection == null) {
		    continue;
		}
		try {
		    // The connection is closed after each attempt whether or not the send worked.
		    messageConnection.close();
		}
		catch (Exception ex4) {
		    this.log = new StringBuffer().append(this.log).append("8:").append(ex4).append(". ").toString();
		}
	    }
	}
	// Set after every attempt has ended, whether the send succeeded or failed.
	this.finished = true;
    }
}
