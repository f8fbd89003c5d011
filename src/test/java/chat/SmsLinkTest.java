package chat;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

/** An sms link of the portal ("sms:" number "\" text) opens the SMS screen, which sends it and reports it to the server. */
public class SmsLinkTest {
    @Test
    public void portalSmsLinkSendsTheSms() throws Exception {
        Phone.startAtLogin();
        Phone.login("cat", "catpass");
        Phone.waitForScreen(ChatMidlet.chatScreen);
        Phone.openPortal();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(ChatMidlet.paymentScreen);
        Phone.press(Phone.LEFT_SOFT); // Ok
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Phone.server.log.contains("cat> SMS \"5550100\" \"Join me in the chat!\"");
            }
        }, "the SMS report");
        assertEquals("5550100\tJoin me in the chat!\n", new String(Files.readAllBytes(Phone.smsLog.toPath()), "UTF-8"));
    }
}
