/*
 * Stand-in for JSR-120 (WMA) javax.wireless.messaging.MessageConnection, which the emulator does not
 * carry. Only the members the client calls. "sms://" connections are made by
 * org.microemu.cldc.sms.Connection (stubs/). Compiled for tests and runs only, never packed into the
 * MIDlet jar.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    /** Makes a new message of the given type ("text"). */
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
