package chat;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Messages;

/** "Send photo" takes a camera snapshot and sends it to the chosen user. */
public class PhotoTest {
    @Test
    public void photoReachesTheChosenUser() throws Exception {
        Phone.startAtLogin();
        Phone.login("cat", "catpass"); // cat's home room is the Lobby
        Phone.waitForScreen(ChatMidlet.chatScreen);
        // Alone in the room: no recipient, so shooting asks to select a user.
        openCamera();
        Phone.press(Phone.FIRE); // Photo
        Phone.waitForDialog(Messages.get(104));
        Phone.press(Phone.FIRE); // OK
        Phone.press(Phone.RIGHT_SOFT); // Back
        Phone.waitForScreen(ChatMidlet.chatScreen);

        Phone.Peer bob = new Phone.Peer("bob", "bobpass", "Lobby");
        Phone.waitForChat("bob");
        openCamera();
        Phone.press(Phone.FIRE); // Photo
        String offer = bob.expect("p:\"cat\":img:shot");
        Phone.waitForScreen(ChatMidlet.chatScreen);
        String name = offer.substring(offer.indexOf("shot"));
        assertTrue(Phone.server.log.contains("cat> PIMG \"bob\" \"" + name + "\""));
        // the photo itself, as the server stored it: a JPEG from the camera
        bob.send("FD \"cat\" \"" + name + "\"");
        int size = Integer.parseInt(bob.expect("SIZE:").substring(5));
        assertTrue(size > 0 && Phone.server.log.contains("cat> FU " + size));
    }

    private static void openCamera() throws Exception {
        Phone.press(Phone.RIGHT_SOFT); // Menu
        Phone.press('6'); // Send photo
        Phone.waitForScreen(ChatMidlet.captureScreen);
    }
}
