package chat;

import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The program starts: splash, the welcome page on a first launch, then the login screen. */
public class StartTest {
    @Test
    public void firstLaunchShowsWelcomePageThenLogin() throws Exception {
        Phone.start();
        assertSame(ChatMidlet.browserScreen, Phone.screen());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(ChatMidlet.loginScreen);
    }
}
