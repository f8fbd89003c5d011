package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import unnamed.Messages;

/**
 * The mailbox holds a text, a photo and a voice entry (offers turned down in chat file a
 * link). Play downloads the clip and plays it to its end. Show downloads
 * the photo into the viewer, and Reply answers the text.
 */
public class MailboxTest {
    @Test
    public void textPhotoAndVoiceEntries() throws Exception {
        Phone.startAtLogin();
        Phone.login("cat", "catpass");
        Phone.waitForScreen(ChatMidlet.chatScreen);
        Phone.Peer bob = new Phone.Peer("bob", "bobpass", "Lobby");
        bob.send("PMAIL \"cat\" \"hello cat\" 0");
        bob.upload(Files.readAllBytes(new File("stubs/chatserver/data/ann-garden.png").toPath()));
        bob.send("PIMG \"cat\" \"p.png\"");
        Phone.waitForDialog(Messages.get(99) + "bob" + Messages.get(2));
        Phone.press(Phone.RIGHT_SOFT); // Cancel: a link goes to the mailbox
        bob.upload(Phone.wav());
        bob.send("PAUD \"cat\" \"v.snd\"");
        Phone.waitForDialog(Messages.get(99) + "bob" + Messages.get(101));
        Phone.press(Phone.RIGHT_SOFT);

        Phone.press(Phone.RIGHT_SOFT); // Menu
        Phone.press('1'); // Read private mail: the newest entry, the voice link, has focus
        Phone.waitForScreen(ChatMidlet.inboxScreen);
        Phone.press(Phone.FIRE); // Play
        Phone.waitForDialog(Messages.get(34));
        Phone.press(Phone.FIRE); // Ok: download
        Phone.waitForPlayback();

        focusEntry(Messages.get(83)); // the photo link
        Phone.press(Phone.FIRE); // Show
        Phone.waitForDialog(Messages.get(49));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(ChatMidlet.imageScreen);
        Phone.press(Phone.RIGHT_SOFT); // Back
        Phone.waitForScreen(ChatMidlet.inboxScreen);

        focusEntry(""); // the text: Reply on the left soft key
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(ChatMidlet.messageScreen);
        Phone.type("ok");
        Phone.press(Phone.FIRE); // Send
        bob.expect("p:\"cat\":ok");
        assertSame(ChatMidlet.chatScreen, Phone.screen());
    }

    /** Moves down the mailbox until the centre soft key reads the label. */
    private static void focusEntry(String center) throws Exception {
        for (int i = 0; i < 4 && !center.equals(ChatMidlet.inboxScreen.footerCenter); i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(center, ChatMidlet.inboxScreen.footerCenter);
    }
}
