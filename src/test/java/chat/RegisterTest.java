package chat;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Messages;

/** An unknown nick (501) offers registration; a taken nick shows its message; a new one registers and logs in. */
public class RegisterTest {
    @Test
    public void unknownNickRegistersAndLogsIn() throws Exception {
        Phone.startAtLogin();
        Phone.login("eve", "evepass");
        Phone.waitForDialog(Messages.get(103)); // No such user. Register?
        Phone.press(Phone.LEFT_SOFT); // OK
        Phone.waitForScreen(ChatMidlet.registerScreen); // nick and password filled in
        Phone.press(Phone.LEFT_SOFT); // erase the nick "eve"
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.type("ann");
        Phone.press(Phone.FIRE); // Create
        Phone.waitForDialog(Messages.get(5)); // This nickname is already taken
        Phone.press(Phone.FIRE); // OK
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.type("eve");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT); // colour: red
        Phone.press(Phone.LEFT_SOFT); // select
        Phone.press(Phone.FIRE); // Create
        Phone.waitForScreen(ChatMidlet.roomListScreen);
        assertTrue(Phone.server.log.toString(), Phone.server.log.contains("?> C_USER eve evepass Red"));
        assertTrue(Phone.server.log.contains("eve> PASS \"evepass\""));
    }
}
