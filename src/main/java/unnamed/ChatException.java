/*
 * A checked exception that carries only a message, with no cause attached.
 */
package unnamed;

public final class ChatException extends Exception {
	public ChatException(String message) {
		super(message);
	}
}
