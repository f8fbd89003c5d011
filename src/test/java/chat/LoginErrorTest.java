package chat;

import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Login's own error paths: a wrong password, then a server that cannot be reached. */
public class LoginErrorTest {
    @Test
    public void wrongPasswordAndUnreachableServerShowTheirMessages() throws Exception {
        Phone.startAtLogin();
        Phone.login("ann", "wrong");
        Phone.waitForDialog("Wrong password");
        assertSame(ChatMidlet.loginScreen, Phone.screen());
        Phone.press(Phone.FIRE); // OK
        Phone.server.setRedirect("127.0.0.1:1"); // nothing listens there
        Phone.press(Phone.FIRE); // Connect again
        Phone.waitForDialog("Unable to connect. Check Internet GPRS settings.");
        assertSame(ChatMidlet.loginScreen, Phone.screen());
    }
}
