/*
 * Stand-in for JSR-120 (WMA) javax.wireless.messaging.TextMessage, which the emulator does not carry.
 * Only the members the client calls. Compiled for tests and runs only, never packed into the MIDlet jar.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
