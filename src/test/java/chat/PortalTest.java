/*
 * Logs in, opens the portal and takes the last child of the browser's main panel as the page view.
 * It checks the server log for the GET of the start page and that the logo image was cached. It
 * then walks the page's links with DOWN, follows one link, returns by the page's back link, and
 * returns again with Back, which must restore the saved line and scroll. The exit link leads back
 * to the chat. The portal is then opened once more with the server closed, and the browser's error
 * must appear on the login screen.
 */
package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.CachedImage;
import unnamed.HtmlTextView;
import unnamed.Slice;
import unnamed.TextLabel;

/** Chat Portal: pages and images by GET, moving between links, the back link, Back with the saved place, exit, a failed load. */
public class PortalTest {
    @Test
    public void browsesPortalPages() throws Exception {
        Phone.startAtLogin();
        Phone.login("cat", "catpass");
        Phone.waitForScreen(ChatMidlet.chatScreen);
        Phone.openPortal();
        // Read only once: the later waits check this same object, so they pass only if each new
        // page loads into it.
        final HtmlTextView page = (HtmlTextView) ChatMidlet.browserScreen.mainPanel.children.lastElement();
        assertTrue(Phone.server.log.contains("cat> GET /"));
        assertNotNull(((CachedImage) page.imageCache.get("/logo.png")).image);
        assertEquals("/rooms.html", link(page));
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN); // the sms link, then down the text to "Rooms again"
        }
        assertEquals("/rooms.html", link(page));
        // Saved before following the link, so that Back can later be checked against both values.
        final int line = page.selectedLine, scroll = page.scrollOffset;
        assertTrue(scroll > 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Phone.screen() == ChatMidlet.browserScreen && link(page).equals("t=0/");
            }
        }, "the rooms page");
        Phone.press(Phone.FIRE); // its back link, "t=0/": the start page again, at its top
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Phone.screen() == ChatMidlet.browserScreen && page.scrollOffset == 0 && link(page).equals("/rooms.html");
            }
        }, "the start page by the back link");
        Phone.press(Phone.RIGHT_SOFT); // Back
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return page.selectedLine == line && page.scrollOffset == scroll;
            }
        }, "the start page at the same link and scroll");
        Phone.press(Phone.DOWN);
        assertEquals("exit", link(page));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(ChatMidlet.chatScreen);

        Phone.openPortal();
        // Closing the server before FIRE makes the next page load fail.
        Phone.server.close();
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Phone.screen() == ChatMidlet.loginScreen && Phone.dialogText().startsWith("Browser ");
            }
        }, "the browser's error on the login screen");
    }

    /**
     * selectedLine indexes the page's lines, and selectedFragment indexes the items of that line's
     * Slice; the item must be a TextLabel, whose key is the link target.
     */
    static String link(HtmlTextView page) {
        return ((TextLabel) ((Slice) page.lines.elementAt(page.selectedLine)).items.elementAt(page.selectedFragment)).key;
    }
}
