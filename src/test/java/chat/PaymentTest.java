package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/**
 * An unpaid account (522) gets the payment screen with the server's text; Ok sends the server's SMS and keeps
 * the reply key, which the next LOGIN carries; the billing service keeps the account unpaid, so it is asked again.
 */
public class PaymentTest {
    @Test
    public void unpaidLoginSendsPaymentSmsAndStaysLocked() throws Exception {
        Phone.startAtLogin();
        Phone.login("dan", "danpass");
        Phone.waitForScreen(ChatMidlet.paymentScreen);
        Phone.press(Phone.LEFT_SOFT); // Ok
        Phone.waitForDialog("Thank you! The payment is being checked.");
        assertEquals("5550199\tCHAT PAY\n", new String(Files.readAllBytes(Phone.smsLog.toPath()), "UTF-8"));
        Phone.press(Phone.FIRE); // closes the dialog
        Phone.waitForScreen(ChatMidlet.loginScreen);
        Phone.press(Phone.FIRE); // Connect again
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Phone.server.log.contains("?> LOGIN \"dan\" PAYKEY1") && Phone.screen() == ChatMidlet.paymentScreen;
            }
        }, "the payment screen again after LOGIN with the key");
        assertTrue(!Phone.server.log.contains("dan> PASS \"danpass\""));
    }
}
