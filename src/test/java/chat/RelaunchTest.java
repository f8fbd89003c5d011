package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.OptionsStore;

/**
 * Three sessions, each left by the chat menu's Exit, then Exit on the login screen ends the MIDlet. The
 * next launch (in the same emulator, so the memory record store is kept) opens the login screen at once,
 * with the nick and password read back from CHAT_OPTS.
 */
public class RelaunchTest {
    @Test
    public void laterLaunchOpensLoginAtOnceWithRememberedLogin() throws Exception {
        Phone.startAtLogin();
        Phone.login("cat", "catpass");
        for (int session = 1; session <= 3; session++) {
            Phone.waitForScreen(ChatMidlet.chatScreen); // cat has a home room
            Phone.press(Phone.RIGHT_SOFT); // menu
            Phone.press(Phone.UP); // Exit, the last item
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(ChatMidlet.loginScreen);
            if (session < 3) {
                Phone.press(Phone.FIRE); // Connect
            }
        }
        assertEquals(3, java.util.Collections.frequency(Phone.server.log, "cat> EXIT"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Exit
        final javax.microedition.midlet.MIDlet first = ChatMidlet.midlet;
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return MIDletBridge.getMIDletContext(first) == null;
            }
        }, "the MIDlet to end");

        // A new VM would start with these defaults: the launch must read them from the record store.
        OptionsStore.loginCount = 0;
        OptionsStore.firstRun = true;
        ChatMidlet.loginScreen = null;
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return ChatMidlet.loginScreen != null && Phone.screen() != ChatMidlet.mainScreen;
            }
        }, "the first screen of the second launch");
        assertSame(ChatMidlet.loginScreen, Phone.screen());
        assertNull(Phone.dialogText()); // no first-run hint
        assertEquals("cat", ChatMidlet.loginScreen.getUserName());
        assertEquals("catpass", ChatMidlet.loginScreen.getPassword());
    }
}
