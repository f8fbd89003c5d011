package chat;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Messages;
import unnamed.TextArea;

/**
 * Another user's profile from the per-user menu; its Photos button opens the album
 * read-only, and once the album is empty the page says "No photos" instead.
 */
public class ProfileViewTest {
    @Test
    public void profileShowsFieldsAndPhotos() throws Exception {
        Phone.startAtLogin();
        Phone.login("cat", "catpass"); // cat's home room is the Lobby
        Phone.waitForScreen(ChatMidlet.chatScreen);
        Phone.Peer ann = new Phone.Peer("ann", "annpass", "Lobby");
        ann.send("S \"hi cat\" 1");
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Phone.server.log.contains("ann> S \"hi cat\" 1");
            }
        }, "ann's line");
        Thread.sleep(500);
        Phone.press(Phone.UP); // ann's line
        openProfile();
        assertTrue(Phone.server.log.contains("cat> GPINFO \"ann\""));
        assertTrue(shows("Smith") && shows("London") && shows(Messages.get(148)) && !shows(Messages.get(102)));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Photos
        Phone.waitForScreen(ChatMidlet.galleryScreen);
        assertTrue(Phone.server.log.contains("cat> LS_IMGS \"ann\""));
        Phone.press(Phone.RIGHT_SOFT); // Back: read-only, no menu
        Phone.waitForScreen(ChatMidlet.profileViewScreen);
        Phone.press(Phone.RIGHT_SOFT); // Back
        Phone.waitForScreen(ChatMidlet.chatScreen);

        ann.upload("garden.png D\nstreet.png D\n".getBytes("ISO-8859-1"));
        ann.send("UPD_IMGS");
        ann.expect("200");
        openProfile();
        assertTrue(shows(Messages.get(102)));
    }

    /** Opens the menu for the focused line's user and picks Profile. */
    private static void openProfile() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Profile
        Phone.waitForScreen(ChatMidlet.profileViewScreen);
    }

    /** Whether a row of the profile page holds the text. */
    private static boolean shows(String text) {
        java.util.Vector rows = ChatMidlet.profileViewScreen.mainPanel.children;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.elementAt(i) instanceof TextArea && ((TextArea) rows.elementAt(i)).getText().equals(text)) {
                return true;
            }
        }
        return false;
    }
}
