package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/**
 * Record, stop, record again and send a voice note (FU, then
 * PAUD) with the microphone stand-in; the other user gets it and decodes it as sound.
 */
public class VoiceNoteTest {
    @Test
    public void recordedNoteReachesTheOtherUser() throws Exception {
        Phone.startAtLogin();
        Phone.login("cat", "catpass");
        Phone.waitForScreen(ChatMidlet.chatScreen);
        Phone.Peer bob = new Phone.Peer("bob", "bobpass", "Lobby");
        Phone.waitForChat("bob");
        Phone.press(Phone.RIGHT_SOFT); // Menu
        Phone.press('9'); // Send voice
        Phone.waitForScreen(ChatMidlet.messageScreen);
        Phone.press(Phone.DOWN); // To: bob
        Phone.press(Phone.DOWN); // the record button
        for (int take = 0; take < 2; take++) {
            Phone.press(Phone.LEFT_SOFT); // Record voice, then Record again
            Thread.sleep(1200);
            Phone.press(Phone.LEFT_SOFT); // Stop
        }
        assertEquals("Send", ChatMidlet.messageScreen.footerCenter);
        Phone.press(Phone.FIRE); // Send
        String offer = bob.expect("p:\"cat\":aud:");
        String name = offer.substring(offer.lastIndexOf(':') + 1);
        assertTrue(Phone.server.log.toString().matches(".*cat> FU \\d+, cat> PAUD \"bob\" \"" + name + "\".*"));
        byte[] clip = bob.downloadVoice("cat", name);
        assertTrue(AudioSystem.getAudioInputStream(new ByteArrayInputStream(clip)).getFrameLength() > 0);
        Phone.waitForScreen(ChatMidlet.chatScreen);
    }
}
