/*
 * Logs in on the emulated phone and types one symbol and two smileys into the chat input field,
 * using key presses only, then sends the line and waits until the server's log shows it.
 */
package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** '*' opens the symbols, '*' again the smileys, as does the "Smilies" menu item. */
public class SmileysTest {
    @Test
    public void starAndMenuInsertIntoTheField() throws Exception {
        Phone.startAtLogin();
        Phone.login("cat", "catpass");
        Phone.waitForChat("cat");
        Phone.press('*');
        assertTrue(ChatMidlet.chatScreen.isPromptOpen()); // the symbol grid
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(",", ChatMidlet.chatScreen.inputField.getText());
        Phone.press('*');
        Phone.press('*'); // the smiley grid
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT); // Menu
        Phone.press('2'); // Smilies
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // The ',' is the second cell of the symbol grid, ':-)' is the first smiley cell and ';-)'
        // is the second, appended in the order they were picked.
        assertEquals(",:-);-)", ChatMidlet.chatScreen.inputField.getText());
        Phone.press(Phone.FIRE); // Send
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Phone.server.log.contains("cat> S \",:-);-)\" 0");
            }
        }, "the line at the server");
    }
}
