package chat;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The room list after login and from "Change room": a category, back, and a room. A soft key with no
 *  room chosen yet does nothing, and the keys after it still work. */
public class RoomListTest {
    @Test
    public void categoryBackAndJoin() throws Exception {
        Phone.startAtLogin();
        Phone.login("ann", "annpass");
        waitForList("ann> lsroom", 1);
        Phone.press(Phone.LEFT_SOFT); // no row has the focus yet
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN); // Lobby, Music, Cities
        Phone.press(Phone.FIRE);
        waitForList("ann> lsroom Cities", 1);
        Phone.press(Phone.RIGHT_SOFT); // Back to the top level
        waitForList("ann> lsroom", 2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Lobby
        Phone.waitForChat("ann"); // with the room's users (LSUSR)
        assertTrue(Phone.server.log.contains("ann> CHROOM Lobby"));

        Phone.press(Phone.RIGHT_SOFT); // Menu
        Phone.press('7'); // Change room
        waitForList("ann> lsroom", 3);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Music
        Phone.waitForScreen(ChatMidlet.chatScreen);
        assertTrue(Phone.server.log.contains("ann> CHROOM Music"));
    }

    /** Waits until the server got the list request the given number of times and the list shows. */
    private static void waitForList(final String line, final int times) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return java.util.Collections.frequency(Phone.server.log, line) == times
                        && Phone.screen() == ChatMidlet.roomListScreen;
            }
        }, line + " (" + times + ")");
    }
}
