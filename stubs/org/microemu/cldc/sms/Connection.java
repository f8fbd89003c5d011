/*
 * Stand-in for the phone's SMS sending (JSR-120 "sms://" connections), which the emulator lacks.
 * The emulator's Connector finds a scheme's connection as the class org.microemu.cldc.<scheme>.Connection
 * (a ConnectionImplementation), so Connector.open("sms://<number>[:<port>]") lands here.
 * It sends nothing anywhere and confirms no payment: each message "sent" is only recorded, as one
 * line on the console and, when the system property chat.sms.log names a file, as one line appended
 * to that file (UTF-8):  <number> TAB <text>  (backslash, tab, CR and LF in the text written as
 * \\ \t \r \n). Compiled for tests and runs only, never packed into the MIDlet jar.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    /** System property naming the file each sent message is appended to. */
    public static final String LOG_PROPERTY = "chat.sms.log";

    private static final String SCHEME = "sms://";

    private String number;
    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (!name.startsWith(SCHEME)) {
            throw new IllegalArgumentException("Not an sms URL: " + name);
        }
        String address = name.substring(SCHEME.length());
        int colon = address.indexOf(':');
        number = colon < 0 ? address : address.substring(0, colon);
        return this;
    }

    public Message newMessage(String type) {
        if (!"text".equals(type)) {
            throw new IllegalArgumentException("Only text messages: " + type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("Connection closed");
        }
        if (!(msg instanceof Text)) {
            throw new IllegalArgumentException("Not a message of this connection");
        }
        if (number == null || number.length() == 0) {
            throw new IllegalArgumentException("No destination number");
        }
        record(number, ((Text) msg).text);
    }

    public void close() throws IOException {
        closed = true;
    }

    private static synchronized void record(String number, String text) throws IOException {
        System.out.println("SMS (not sent) to " + number + ": " + text);
        String file = System.getProperty(LOG_PROPERTY);
        if (file == null || file.length() == 0) {
            return;
        }
        Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
        try {
            out.write(number + "\t" + escape(text) + "\n");
        } finally {
            out.close();
        }
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\t': sb.append("\\t"); break;
                case '\r': sb.append("\\r"); break;
                case '\n': sb.append("\\n"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
