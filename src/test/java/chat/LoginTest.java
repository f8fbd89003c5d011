package chat;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Logs in with a nick and password from the server's data file and gets the room list. */
public class LoginTest {
    @Test
    public void loginShowsRoomList() throws Exception {
        Phone.startAtLogin();
        Phone.login("ann", "annpass");
        Phone.waitForScreen(ChatMidlet.roomListScreen);
        assertTrue(Phone.server.log.contains("ann> PASS \"annpass\""));
    }
}
