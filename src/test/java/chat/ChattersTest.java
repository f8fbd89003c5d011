package chat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The user list from the chat menu addresses a user, and "View profiles" opens one. */
public class ChattersTest {
    @Test
    public void pickANickThenAProfile() throws Exception {
        Phone.startAtLogin();
        Phone.login("cat", "catpass");
        Phone.waitForChat("cat");
        new Phone.Peer("bob", "bobpass", "Lobby");
        Phone.waitForChat("bob");
        Phone.press(Phone.RIGHT_SOFT); // Menu
        Phone.press('3'); // Chatters: cat's own nick is passed over
        Phone.press(Phone.FIRE);
        assertEquals("bob:", ChatMidlet.chatScreen.inputField.getText());

        Phone.press(Phone.RIGHT_SOFT);
        Phone.press('5'); // View profiles
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(ChatMidlet.profileViewScreen);
        assertEquals("bob", ChatMidlet.profileViewScreen.headerText);
    }
}
