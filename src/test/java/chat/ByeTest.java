package chat;

import org.junit.Test;

import unnamed.Messages;

/**
 * The server ends a session with "bye!" when the same nick logs in elsewhere: the chat shows the
 * table's "Connection closed." and its OK returns to the login screen. A socket the server drops
 * is found at the next send, which shows the socket's "Connection closed".
 */
public class ByeTest {
    @Test
    public void serverByeOrDroppedSocketShowsConnectionClosed() throws Exception {
        Phone.startAtLogin();
        Phone.login("cat", "catpass");
        Phone.waitForScreen(ChatMidlet.chatScreen);
        new Phone.Peer("cat", "catpass", "Lobby"); // the same nick logs in elsewhere
        Phone.waitForDialog(Messages.get(29));
        Phone.press(Phone.FIRE); // OK
        Phone.waitForScreen(ChatMidlet.loginScreen);

        Phone.press(Phone.FIRE); // Connect
        Phone.waitForScreen(ChatMidlet.chatScreen);
        Phone.server.close(); // drops every socket
        Phone.type("hi");
        Phone.press(Phone.FIRE); // send
        Phone.waitForDialog("Connection closed");
    }
}
