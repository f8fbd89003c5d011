package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Messages;

/**
 * Editing one's profile uploads only the changed fields (FU + SPINFO, S_COLOR for a new
 * colour) once the birthday passes its checks; Back drops unsaved edits.
 */
public class ProfileEditTest {
    @Test
    public void saveSendsChangedFieldsAndBackRestores() throws Exception {
        Phone.startAtLogin();
        Phone.login("cat", "catpass"); // cat's home room is the Lobby; her profile holds only N=Cat
        Phone.waitForScreen(ChatMidlet.chatScreen);
        openProfile();
        java.util.Vector rows = ChatMidlet.profileEditScreen.mainPanel.children;
        for (int i = 1; i < rows.size(); i++) { // laid out top to bottom
            assertTrue("row " + i, ((unnamed.Rect) rows.elementAt(i)).getY() >= ((unnamed.Rect) rows.elementAt(i - 1)).getY());
        }
        Phone.press(Phone.DOWN); // Name
        Phone.press(Phone.DOWN); // Surname
        Phone.type("lee");
        Phone.press(Phone.DOWN); // Gender
        Phone.press(Phone.DOWN); // Colour grid
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE); // the second colour
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN); // Day
        Phone.press('5');
        save();
        Phone.waitForDialog(Messages.get(15)); // Wrong year! (it is empty)
        Phone.press(Phone.FIRE); // OK: to the year
        Phone.press('1');
        Phone.press('9');
        Phone.press('9');
        Phone.press('1');
        save();
        Phone.waitForScreen(ChatMidlet.chatScreen);
        assertTrue(Phone.server.log.toString(), Phone.server.log.contains("cat> FU 30")); // Surname=lee, Birthday=1991-1-5
        assertTrue(Phone.server.log.contains("cat> SPINFO") && Phone.server.log.contains("cat> S_COLOR " + Messages.get(80)));
        Phone.Peer bob = new Phone.Peer("bob", "bobpass", "Lobby");
        bob.send("GPINFO \"cat\"");
        bob.expect("S=lee");
        bob.expect("B=1991-01-05");

        openProfile();
        Phone.press(Phone.DOWN); // Surname (the form opens on Name)
        Phone.type("x");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press('2'); // Back
        Phone.waitForScreen(ChatMidlet.chatScreen);
        openProfile();
        save(); // nothing differs from the saved values, so nothing is sent
        Phone.waitForScreen(ChatMidlet.chatScreen);
        int uploads = 0;
        for (Object line : Phone.server.log.toArray()) {
            uploads += line.toString().startsWith("cat> FU ") ? 1 : 0;
        }
        assertEquals(1, uploads);
    }

    private static void openProfile() throws Exception {
        Phone.press(Phone.RIGHT_SOFT); // Menu
        Phone.press('8'); // My profile
        Phone.waitForScreen(ChatMidlet.profileEditScreen);
    }

    private static void save() throws Exception {
        Phone.press(Phone.RIGHT_SOFT); // Menu
        Phone.press('1'); // Save
    }
}
