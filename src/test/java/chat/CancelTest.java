package chat;

import java.net.ServerSocket;

import org.junit.Test;

/** The progress screen shows while a login waits on a server that never answers; Cancel returns to login. */
public class CancelTest {
    @Test
    public void cancelStopsTheConnectAndReturnsToLogin() throws Exception {
        ServerSocket silent = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Phone.startAtLogin();
        Phone.server.setRedirect("127.0.0.1:" + silent.getLocalPort());
        Phone.login("ann", "annpass");
        Phone.waitForScreen(ChatMidlet.progressScreen);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Phone.server.log.contains("?> EXIT"); // left for the silent server
            }
        }, "the redirect");
        Phone.press(Phone.FIRE); // Cancel
        Phone.waitForScreen(ChatMidlet.loginScreen);
        silent.close();
    }
}
