/*
 * Keeps the chat options as static fields and persists them as one record in an RMS record store.
 * initOptions runs first: it loads the record when the store exists, and otherwise makes a new
 * session id and saves the defaults. saveOptions copies the name, the password-field value and the
 * remember flag from ChatMidlet.loginScreen, then serializes every field. loadOptions reads the
 * fields back in the same order and pushes them to the login screen. Stream and RMS errors are
 * swallowed throughout.
 */
package unnamed;

import chat.ChatMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ChatSettings {
    public static String nickname = "";
    public static String channel = "";
    public static String server = "";
    public static String port = "";
    public static String password = "";
    public static String sessionId = "";
    public static boolean rememberChannel = true;
    public static boolean showJoins = false;
    public static boolean soundEnabled = true;
    public static boolean autoReconnect = false;
    public static boolean showTimestamps = true;
    public static boolean notifications = true;
    public static int fontSize = 0;
    public static int maxMessages = 0;
    public static int lastTab = 0;

    private static String recordStoreName = "CHAT_OPTS";
    private static RecordStore store = null;
    private static String[] args = new String[11];

    public static void saveOptions() {

        nickname = ChatMidlet.loginScreen.getUserName();
        // channel is taken from the login screen's password field, and loadOptions writes it back
        // to that same field.
        channel = ChatMidlet.loginScreen.getPassword();

        rememberChannel = ChatMidlet.loginScreen.isRememberChecked();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {

            // This write order is the record format. loadOptions reads in exactly this order, so
            // adding or moving a field means changing both methods, or every later value is read
            // from the wrong bytes.
            dos.writeUTF(sessionId);
            dos.writeUTF(nickname);
            dos.writeBoolean(rememberChannel);
            // When remembering is off, an empty string still fills the slot so the fields after it
            // stay aligned.
            dos.writeUTF(rememberChannel ? channel : "");
            dos.writeUTF(server);
            dos.writeUTF(port);
            dos.writeUTF(password);
            dos.writeBoolean(showJoins);
            dos.writeBoolean(soundEnabled);
            dos.writeInt(maxMessages);
            dos.writeInt(lastTab);
            dos.writeBoolean(autoReconnect);
            dos.writeBoolean(showTimestamps);
            dos.writeInt(fontSize);
            dos.writeBoolean(notifications);
        } // Catched IOExceptions are suppressed, this do not care
        catch (IOException excIO) {
        }

        try {
            // Delete the old record store and create a new one
            String[] allStores = RecordStore.listRecordStores();
            if (allStores != null) {
                for (int i = 0; i < allStores.length; ++i) {
                    // Store names are matched ignoring case, but deleteRecordStore is given the
                    // exact stored name.
                    if (allStores[i].toLowerCase().equals(recordStoreName.toLowerCase())) {
                        RecordStore.deleteRecordStore(recordStoreName);
                    }
                }
            }
            store = RecordStore.openRecordStore(recordStoreName, true);
            byte[] output = baos.toByteArray();
            // Save data into RMS
            store.addRecord(output, 0, output.length);
            // Close record store

            try {
                store.closeRecordStore();

            } catch (Exception e) {
            }
            // Cleared so the catch block below does not close the store a second time.
            store = null;
        } // Catched RMS exceptions are suppressed, this do not care
        catch (Exception excIO) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
                store = null;
            }
        }
    }

    public static void initOptions() {
        // Loads settings from RMS if there is any
        String[] allStores = RecordStore.listRecordStores();
        // RecordStore.listRecordStores returns null when the MIDlet suite has no stores yet. That
        // counts as a first run, so a session id is created and the defaults are saved.
        if (allStores == null) {
            sessionId = generateSessionId();

            saveOptions();
            return;
        }
        boolean found = false;
        for (int i = 0; i < allStores.length; ++i) {
            if (allStores[i].toLowerCase().equals(recordStoreName.toLowerCase())) {
                found = true;
                break;
            }
        }
        if (found) {
            loadOptions();
        } else {
            sessionId = generateSessionId();

            saveOptions();
        }
    }

    /**
     * Joins the fixed prefix "5.", then year, month, day, hour, minute and second separated by
     * underscores, then a random number. Calendar.MONTH counts from 0, so March gives 2.
     */
    private static String generateSessionId() {
        String phoneId = "";
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        Random rand = new Random();
        calendar.setTime(date);
        phoneId = phoneId + "5.";
        phoneId = phoneId + Integer.toString(calendar.get(Calendar.YEAR));
        phoneId = phoneId + "_";
        phoneId = phoneId + Integer.toString(calendar.get(Calendar.MONTH));
        phoneId = phoneId + "_";
        phoneId = phoneId + Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        phoneId = phoneId + "_";
        phoneId = phoneId + Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
        phoneId = phoneId + "_";
        phoneId = phoneId + Integer.toString(calendar.get(Calendar.MINUTE));
        phoneId = phoneId + "_";
        phoneId = phoneId + Integer.toString(calendar.get(Calendar.SECOND));
        phoneId = phoneId + "_";
        phoneId = phoneId + Math.abs(rand.nextInt());

        return phoneId;
    }

    private static void loadOptions() {
        try {
            // Open existing record store
            store = RecordStore.openRecordStore(recordStoreName, false);
            // Retrieve data from RMS
            RecordEnumeration enumeration = store.enumerateRecords(null, null,
                                                                   false);
            // Takes the first record, the single one that saveOptions writes.
            byte[] data = enumeration.nextRecord();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // nickname and channel start as null so that a read failing before them leaves the
            // login fields untouched below. Fields read before a failure keep their new values,
            // and the rest keep their previous ones.
            nickname = null;
            channel = null;
            sessionId = "";
            try {
                sessionId = dis.readUTF();
                nickname = dis.readUTF();
                rememberChannel = dis.readBoolean();
                channel = dis.readUTF();
                server = dis.readUTF();
                port = dis.readUTF();
                password = dis.readUTF();

                showJoins = dis.readBoolean();
                soundEnabled = dis.readBoolean();
                maxMessages = dis.readInt();
                lastTab = dis.readInt();
                autoReconnect = dis.readBoolean();
                showTimestamps = dis.readBoolean();
                fontSize = dis.readInt();
                notifications = dis.readBoolean();
            } catch (Exception e) {
            }
            store.closeRecordStore();
            store = null;
        } // Catched RMS exeptions are suppressed, this do not care
        catch (Exception exc) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
                store = null;
            }
        }
        if (nickname != null) {
            ChatMidlet.loginScreen.setUserName(nickname);

        }
        // With remembering off, the password field is cleared even if a channel was stored.
        if (rememberChannel) {
            if (channel != null) {

                ChatMidlet.loginScreen.setPassword(channel);
            }
        } else {

            ChatMidlet.loginScreen.setPassword("");
        }
        ChatMidlet.loginScreen.setRememberChecked(rememberChannel);
    }

    /**
     * Copies into the fixed 11-slot array by index. Slots past dargs.length keep earlier values,
     * and getArgs returns the shared array itself.
     */
    public static void setArgs(String[] dargs) {
        for (int i = 0; i < dargs.length; ++i) {
            args[i] = dargs[i];
        }
    }

    public static String[] getArgs() {
        return args;
    }
}
