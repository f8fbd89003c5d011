package chat;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The server opens a link (:S:3) and sets the chat menu's link item (:S:4). */
public class ServerLinkTest {
    private static final List<String> requests = new Vector<String>();

    @Test
    public void linksOpenThroughThePlatform() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requests.add(text); // MicroEmulator reports each platformRequest here
            }
        });
        Phone.startAtLogin();
        Phone.login("cat", "catpass");
        Phone.waitForChat("cat");
        Phone.server.push("cat", ":S:3:http://example.org/now");
        waitForRequest("http://example.org/now");

        Phone.server.push("cat", ":S:4:News:http://example.org/news");
        Phone.server.push("cat", ":S:4:Weather:http://example.org/weather"); // renames the item
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return unnamed.OptionsStore.linkTitle.equals("Weather"); // the item's saved title
            }
        }, "the link item");
        Phone.press(Phone.RIGHT_SOFT); // Menu
        Phone.press(Phone.UP); // Exit
        Phone.press(Phone.UP); // the link item, just above Exit
        Phone.press(Phone.FIRE);
        waitForRequest("http://example.org/weather");

        Phone.press(Phone.RIGHT_SOFT); // Menu
        Phone.press(Phone.UP); // Exit
        Phone.server.push("cat", ":S:4:"); // drops the link item above Exit while the menu is open
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return unnamed.OptionsStore.linkTitle.equals("");
            }
        }, "the link item gone");
        Phone.press(Phone.FIRE); // still Exit
        Phone.waitForScreen(ChatMidlet.loginScreen);
    }

    private static void waitForRequest(final String url) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                for (String r : requests) {
                    if (r.endsWith(url)) {
                        return true;
                    }
                }
                return false;
            }
        }, "the platform request " + url);
    }
}
