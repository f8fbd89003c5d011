/*
 * Stand-in for JSR-120 (WMA) javax.wireless.messaging.Message, which the emulator does not carry.
 * The client calls none of its members; it is the type MessageConnection sends. Compiled for tests
 * and runs only, never packed into the MIDlet jar.
 */
package javax.wireless.messaging;

public interface Message {
}
