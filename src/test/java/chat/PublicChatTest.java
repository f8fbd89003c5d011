/*
 * Logs cat in, lets bob join the Lobby and checks lines both ways: a typed line reaches bob and is
 * echoed in the room. Twenty lines from bob then fill the list so that scrolling up and back down
 * can be measured. Holding Erase must empty the field, and FIRE on an empty field must open the
 * platform's TextBox, whose Send command also reaches bob. waitForLine polls the chat's
 * MessageList for a Decoder whose text matches.
 */
package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import unnamed.Decoder;
import unnamed.Messages;
import unnamed.MessageList;

/** Public lines to and from the room, scrolling back, and the phone's text box. */
public class PublicChatTest {
    @Test
    public void linesGoBothWaysAndScroll() throws Exception {
        Phone.startAtLogin();
        Phone.login("cat", "catpass"); // cat's home room is the Lobby
        Phone.waitForChat("cat");
        Phone.Peer bob = new Phone.Peer("bob", "bobpass", "Lobby");
        waitForLine("bob" + Messages.get(145)); // bob entered
        Phone.type("hello");
        assertEquals(Messages.get(119), ChatMidlet.chatScreen.footerLeft); // Erase
        Phone.press(Phone.FIRE);
        // Must arrive before the echo check below.
        bob.expect(":\"cat\":3:5:hello");
        waitForLine("cat:hello");

        for (int i = 1; i <= 20; i++) {
            bob.send("S \"line " + i + "\" 0");
        }
        waitForLine("bob:line 20");
        MessageList list = (MessageList) ChatMidlet.chatScreen.mainPanel.children.elementAt(0);
        // The scroll position once the last line shows. A single UP must leave it, and a single
        // DOWN must return to exactly this value.
        int bottom = list.getScrollY();
        Phone.press(Phone.UP);
        assertTrue(list.getScrollY() < bottom);
        Phone.press(Phone.DOWN);
        assertTrue(list.getScrollY() == bottom);

        Phone.type("ab");
        // The key is pressed and not released for 1500 ms, so the two typed letters can only go by
        // a held key. The 300 ms after release let the footer change away from Erase before the
        // checks.
        Phone.display().keyPressed(Phone.LEFT_SOFT); // Erase, held until the field is empty
        Thread.sleep(1500);
        Phone.display().keyReleased(Phone.LEFT_SOFT);
        Thread.sleep(300);
        assertEquals("", ChatMidlet.chatScreen.inputField.getText());
        assertFalse(Messages.get(119).equals(ChatMidlet.chatScreen.footerLeft));

        Phone.press(Phone.FIRE); // the field is empty: the phone's text box opens
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Phone.display().getCurrent() instanceof TextBox;
            }
        }, "the text box");
        Phone.typeNative("42");
        Phone.command(Messages.get(85)); // Send
        bob.expect(":\"cat\":3:5:42");
    }

    private static void waitForLine(final String text) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                MessageList list = (MessageList) ChatMidlet.chatScreen.mainPanel.children.elementAt(0);
                // Each poll scans every line in the list, so the match may be any line, not only
                // the newest.
                for (int i = 0; i < list.children.size(); i++) {
                    if (((Decoder) list.children.elementAt(i)).text.equals(text)) {
                        return true;
                    }
                }
                return false;
            }
        }, "the line " + text);
    }
}
