package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * One's own album from "My photos": mark a photo deleted, add a new
 * photo from the camera (FS), and save the marks (FU + UPD_IMGS).
 */
public class AlbumTest {
    @Test
    public void deleteAndNewPhotoAreSaved() throws Exception {
        Phone.startAtLogin();
        Phone.login("ann", "annpass"); // her album: garden.png, street.png
        Phone.openOwnAlbum();
        assertTrue(Phone.server.log.contains("ann> FDT \"ann\" \"street.png\""));
        java.util.Vector rows = ChatMidlet.galleryScreen.mainPanel.children;
        unnamed.Rect first = (unnamed.Rect) rows.elementAt(0), second = (unnamed.Rect) rows.elementAt(1);
        assertTrue(first.getWidth() > 100 && second.getY() >= first.getBottom()); // one row under the other
        Phone.press(Phone.DOWN); // garden.png
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press('1'); // Delete
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press('3'); // New photo
        Phone.waitForScreen(ChatMidlet.captureScreen);
        Phone.press(Phone.FIRE); // Photo
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Phone.screen() == ChatMidlet.galleryScreen && Phone.server.log.toString().contains("ann> FS s");
            }
        }, "the new photo in the album");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press('4'); // Save
        Phone.waitForScreen(ChatMidlet.chatScreen);
        assertTrue(Phone.server.log.contains("ann> UPD_IMGS"));

        Phone.Peer bob = new Phone.Peer("bob", "bobpass", "Lobby");
        bob.send("LS_IMGS \"ann\"");
        assertEquals("IMAGES:2", bob.expect("IMAGES:"));
        String photos = bob.expect("") + " " + bob.expect("");
        assertTrue(photos, photos.startsWith("street.png,") && photos.indexOf(" s") > 0 && photos.indexOf("garden") < 0);
    }
}
