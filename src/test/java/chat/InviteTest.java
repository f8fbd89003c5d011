/*
 * Drives the native Form the login screen opens for invitations, typing through emulated keypad
 * buttons and pressing the soft button whose command label matches, then reads the SMS log Phone
 * created.
 */
package chat;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import unnamed.Messages;

/** "Invite a friend" on the login screen: the number and text typed in its form go out as an SMS; no number, the form's error. */
public class InviteTest {
    @Test
    public void sendsTheInvitationTyped() throws Exception {
        Phone.startAtLogin();
        Phone.press(Phone.FIRE); // closes the first-run hint
        // Five DOWN presses move focus down to the Invite item.
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE); // Invite a friend
        waitForForm();
        Phone.typeNative("5550123");
        Phone.command(Messages.get(85)); // Send
        // The log is read only once it has bytes and the display is back on the canvas, so the
        // send has finished.
        Phone.waitFor(new Phone.Check() {
            public boolean ok() throws Exception {
                return Files.readAllBytes(Phone.smsLog.toPath()).length > 0 && Phone.display().getCurrent() == unnamed.Utils.mainScreen;
            }
        }, "the invitation sent");
        // The log must hold exactly one line: the number, a tab, the text Messages.get(156) and a
        // newline.
        assertEquals("5550123\t" + Messages.get(156) + "\n", new String(Files.readAllBytes(Phone.smsLog.toPath()), "UTF-8"));
        Phone.waitForScreen(ChatMidlet.loginScreen);

        // Focus is still on the Invite item, so FIRE opens the form again, and with no number
        // typed Send gets the alert.
        Phone.press(Phone.FIRE);
        waitForForm();
        Phone.command(Messages.get(85));
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Phone.display().getCurrent() instanceof Alert;
            }
        }, "the alert");
        assertEquals(Messages.get(155), ((Alert) Phone.display().getCurrent()).getString());
    }

    private static void waitForForm() throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Phone.display().getCurrent() instanceof Form;
            }
        }, "the invitation form");
    }
}
