package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import unnamed.Messages;

/**
 * A photo offer in chat, accepted, is downloaded (FD), shown and kept in the mailbox; a
 * voice offer that comes while the mailbox is open waits until the chat is back, and accepted, is
 * downloaded and played.
 */
public class OffersTest {
    @Test
    public void acceptedOffersAreShownAndPlayed() throws Exception {
        Phone.startAtLogin();
        Phone.login("cat", "catpass");
        Phone.waitForScreen(ChatMidlet.chatScreen);
        Phone.Peer bob = new Phone.Peer("bob", "bobpass", "Lobby");
        bob.upload(Files.readAllBytes(new File("stubs/chatserver/data/ann-garden.png").toPath()));
        bob.send("PIMG \"cat\" \"p.png\"");
        Phone.waitForDialog(Messages.get(99) + "bob" + Messages.get(2));
        Phone.press(Phone.LEFT_SOFT); // Ok
        Phone.waitForScreen(ChatMidlet.imageScreen);
        Phone.press(Phone.RIGHT_SOFT); // Back
        Phone.waitForScreen(ChatMidlet.chatScreen);

        Phone.press(Phone.RIGHT_SOFT); // Menu
        Phone.press('1'); // Read private mail
        Phone.waitForScreen(ChatMidlet.inboxScreen);
        Phone.press(Phone.FIRE); // Show: the photo is there already
        Phone.waitForScreen(ChatMidlet.imageScreen);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(ChatMidlet.inboxScreen);
        assertEquals(1, Phone.server.log.toString().split("FD ").length - 1);
        bob.upload(Phone.wav());
        bob.send("PAUD \"cat\" \"v.snd\"");
        Thread.sleep(1000);
        assertFalse(ChatMidlet.chatScreen.isDialogOpen()); // the offer waits
        Phone.press(Phone.RIGHT_SOFT); // Back
        Phone.waitForDialog(Messages.get(99) + "bob" + Messages.get(101));
        Phone.press(Phone.LEFT_SOFT); // Ok
        Phone.waitForPlayback();

        // A photo offer that waits, its name holding "aud", is still a photo offer.
        Phone.press(Phone.RIGHT_SOFT); // Back
        Phone.waitForScreen(ChatMidlet.chatScreen);
        Phone.press(Phone.RIGHT_SOFT); // Menu
        Phone.press('1'); // Read private mail
        Phone.waitForScreen(ChatMidlet.inboxScreen);
        bob.upload(Files.readAllBytes(new File("stubs/chatserver/data/ann-street.png").toPath()));
        bob.send("PIMG \"cat\" \"audio.png\"");
        Thread.sleep(1000);
        Phone.press(Phone.RIGHT_SOFT); // Back
        Phone.waitForDialog(Messages.get(99) + "bob" + Messages.get(2));
        Phone.press(Phone.LEFT_SOFT); // Ok
        Phone.waitForScreen(ChatMidlet.imageScreen);
        assertTrue(Phone.server.log.contains("cat> FD \"bob\" \"audio.png\""));
    }
}
