package chat;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import unnamed.Messages;

/** The menu on a focused message: the server's own action, and T9 with the nick. */
public class UserMenuTest {
    @Test
    public void serverActionAndT9WithNick() throws Exception {
        Phone.startAtLogin();
        Phone.login("cat", "catpass");
        Phone.waitForChat("cat");
        Phone.server.push("cat", ":S:9:Wink");
        Phone.Peer bob = new Phone.Peer("bob", "bobpass", "Lobby");
        bob.send("S \"hi\" 0");
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return ChatMidlet.chatScreen.footerLeft.equals("/\\"); // bob's line has the focus
            }
        }, "the focused line");
        Phone.press(Phone.LEFT_SOFT); // the menu titled "bob"
        Phone.press('5'); // Wink
        bob.expect("p:\"cat\":Wink");

        Phone.press(Phone.LEFT_SOFT);
        Phone.press('2'); // T9 with the nickname
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Phone.display().getCurrent() instanceof TextBox;
            }
        }, "the text box");
        assertEquals("bob:", ((TextBox) Phone.display().getCurrent()).getString());
        Phone.command(Messages.get(118)); // Back
    }
}
