package chat;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Messages;

/** Private mail from the chat menu, to a user picked under "To:". */
public class PrivateMailTest {
    @Test
    public void mailReachesTheChosenUser() throws Exception {
        Phone.startAtLogin();
        Phone.login("cat", "catpass"); // cat's home room is the Lobby
        Phone.waitForScreen(ChatMidlet.chatScreen);
        Phone.press(Phone.RIGHT_SOFT); // Menu
        Phone.press('4'); // Send private mail
        Phone.waitForScreen(ChatMidlet.messageScreen);
        Phone.press(Phone.UP); // nothing focused yet: the last field, Message:
        assertSame(ChatMidlet.messageScreen.messageInput, ChatMidlet.messageScreen.mainPanel.focused);
        Phone.press(Phone.DOWN); // wraps to To:
        assertTrue(ChatMidlet.messageScreen.mainPanel.focused instanceof unnamed.ChoiceInput);
        Phone.press(Phone.DOWN); // Message: again
        Phone.press(Phone.RIGHT_SOFT); // Back
        Phone.waitForScreen(ChatMidlet.chatScreen);
        // Alone in the room: no one to choose, so sending asks to select a user.
        openComposerAndType("hi");
        Phone.waitForDialog(Messages.get(104));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT); // Back
        Phone.waitForScreen(ChatMidlet.chatScreen);

        Phone.Peer bob = new Phone.Peer("bob", "bobpass", "Lobby");
        Phone.waitForChat("bob");
        openComposerAndType(""); // the draft "hi" is still there
        Phone.waitForScreen(ChatMidlet.chatScreen);
        bob.expect("p:\"cat\":hi");
        assertTrue(Phone.server.log.contains("cat> PMAIL \"bob\" \"hi\" 0"));
    }

    private static void openComposerAndType(String text) throws Exception {
        Phone.press(Phone.RIGHT_SOFT); // Menu
        Phone.press('4'); // Send private mail
        Phone.waitForScreen(ChatMidlet.messageScreen);
        Phone.press(Phone.DOWN); // To:
        Phone.press(Phone.DOWN); // Message:
        Phone.type(text);
        Phone.press(Phone.FIRE); // Send
    }
}
