package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Logs in with a nick and password from the server's data file and gets the room list. With
 * "Remember password" cleared, CHAT_OPTS keeps the nick but not the password.
 */
public class LoginTest {
    @Test
    public void loginShowsRoomList() throws Exception {
        Phone.startAtLogin();
        Phone.press(Phone.FIRE); // closes the first-run hint
        Phone.type("ann");
        Phone.press(Phone.DOWN);
        Phone.type("annpass");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // clears "Remember password"
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Connect
        Phone.waitForScreen(ChatMidlet.roomListScreen);
        assertTrue(Phone.server.log.contains("ann> PASS \"annpass\""));

        final byte[][] record = new byte[1][];
        Phone.waitFor(new Phone.Check() {
            public boolean ok() throws Exception {
                try { // the login's last save may be rewriting the store
                    RecordStore store = RecordStore.openRecordStore("CHAT_OPTS", false);
                    record[0] = store.enumerateRecords(null, null, false).nextRecord();
                    store.closeRecordStore();
                    return true;
                } catch (javax.microedition.rms.RecordStoreException e) {
                    return false;
                }
            }
        }, "the record store CHAT_OPTS");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record[0]));
        in.readUTF(); // session id
        assertEquals("ann", in.readUTF());
        assertFalse(in.readBoolean()); // remember password
        assertEquals("", in.readUTF());
    }
}
