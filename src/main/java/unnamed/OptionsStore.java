/*
 * Persists login details and chat preferences as one record in a record store, and avatar image
 * bytes as one record in a second store. save pulls the credentials from the login screen and
 * serializes every field. load reads them back and pushes the credentials into the login screen.
 * The first load that finds no record creates a session id and saves it. All record-store calls
 * share the static recordStore field and close it before returning, including on failure. The
 * avatar count itself is written only by save.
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

public final class OptionsStore {
    private static String userName = "";
    private static String password = "";
    public static String extraA = "";
    public static String linkTitle = "";
    public static String linkUrl = "";
    public static String sessionId = "";
    private static boolean rememberPassword = true;
    public static boolean soundOn = false;
    public static boolean firstRun = true;
    public static boolean showClock = false;
    public static boolean showJoinLeave = true;
    public static boolean showBanners = true;
    public static int fontSize = 0;
    public static int colorIndex = 0;
    public static int loginCount = 0;
    public static int avatarCount = 0;
    /** Forces the video capture screen even when the platform does not report video capture. Not saved. */
    public static boolean videoSupported = false;
    private static String optionsStoreName = "CHAT_OPTS";
    private static String avatarStoreName = "chat_avatars";
    /**
     * Shared handle used by every store operation. Each operation sets it to null or closes it
     * through closeQuietly before finishing.
     */
    private static RecordStore recordStore = null;
    /**
     * Eleven slots. setCachedValues throws ArrayIndexOutOfBoundsException for a longer array.
     */
    private static String[] cachedValues = new String[11];

    /**
     * Serializes every option in a fixed order that load() reads back field by field, so any
     * change to order or types here must be mirrored there. The user name, password and remember flag are
     * first pulled from the login screen.
     */
    public static void save() {
        OptionsStore.userName = ChatMidlet.loginScreen.getUserName();
        password = ChatMidlet.loginScreen.getPassword();
        rememberPassword = ChatMidlet.loginScreen.isRememberChecked();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeUTF(sessionId);
            out.writeUTF(OptionsStore.userName);
            out.writeBoolean(rememberPassword);
            // When remember is off, an empty string takes the password's place, so the field order
            // load expects still holds.
            if (rememberPassword) {
                out.writeUTF(password);
            } else {
                out.writeUTF("");
            }
            out.writeUTF(extraA);
            out.writeUTF(linkTitle);
            out.writeUTF(linkUrl);
            out.writeBoolean(soundOn);
            out.writeBoolean(firstRun);
            out.writeInt(colorIndex);
            out.writeInt(loginCount);
            out.writeBoolean(showClock);
            out.writeBoolean(showJoinLeave);
            out.writeInt(fontSize);
            out.writeBoolean(showBanners);
            out.writeInt(avatarCount);
        } catch (IOException e) {
        }
        try {
            // The whole store is deleted first, so it always holds at most this one record and
            // load can simply take the first record. Failures are ignored, for example when the
            // store does not exist yet.
            RecordStore.deleteRecordStore(optionsStoreName);
        } catch (Exception e) {
        }
        try {
            recordStore = RecordStore.openRecordStore(optionsStoreName, true);
            byte[] bytes = buffer.toByteArray();
            recordStore.addRecord(bytes, 0, bytes.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            closeQuietly();
        }
         recordStore = null;
    }

    public static void load() {
        boolean found = false;
        try {
            recordStore = RecordStore.openRecordStore(optionsStoreName, false);
            RecordEnumeration enumeration =
                    recordStore.enumerateRecords(null, null, false);
            ByteArrayInputStream stream =
                    new ByteArrayInputStream(enumeration.nextRecord());
            DataInputStream in = new DataInputStream(stream);
            // Nulled just before reading, so that a record ending before these fields leaves the
            // login screen's name and password untouched.
            userName = null;
            password = null;
            sessionId = "";

            try {
                sessionId = in.readUTF();
                // A record counts as found once the session id alone is read. If the record ends
                // early, the exception is swallowed and later fields keep their previous values.
                found = true;
                userName = in.readUTF();
                rememberPassword = in.readBoolean();
                password = in.readUTF();
                extraA = in.readUTF();
                linkTitle = in.readUTF();
                linkUrl = in.readUTF();
                soundOn = in.readBoolean();
                firstRun = in.readBoolean();
                colorIndex = in.readInt();
                loginCount = in.readInt();
                showClock = in.readBoolean();
                showJoinLeave = in.readBoolean();
                fontSize = in.readInt();
                showBanners = in.readBoolean();
                avatarCount = in.readInt();
            } catch (Exception ignore) {
            }
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception ignore) {
            closeQuietly();
        }
        if (userName != null) {
            ChatMidlet.loginScreen.setUserName(userName);
        }
        // With remember off, the login password is cleared even if a stored value was read.
        if (rememberPassword) {
            if (password != null) ChatMidlet.loginScreen.setPassword(password);
        } else {
            ChatMidlet.loginScreen.setPassword("");
        }
        ChatMidlet.loginScreen.setRememberChecked(rememberPassword);
        if (!found) {
            // no stored options yet: build a session id from the current time and a random number
            String tmp = "";
            Calendar cal = Calendar.getInstance();
            Date date = new Date();
            Random rand = new Random();

            cal.setTime(date);
            tmp += "0.";
            tmp += Integer.toString(cal.get(Calendar.YEAR));
            tmp += "_";
            tmp += Integer.toString(cal.get(Calendar.MONTH));
            tmp += "_";
            tmp += Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
            tmp += "_";
            tmp += Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
            tmp += "_";
            tmp += Integer.toString(cal.get(Calendar.MINUTE));
            tmp += "_";
            tmp += Integer.toString(cal.get(Calendar.SECOND));
            tmp += "_";
            tmp += Math.abs(rand.nextInt());
            sessionId = tmp;
            save();
        }

    }

    /**
     * Copies element by element into the existing array, so slots past values.length keep their
     * old contents.
     */
    public static void setCachedValues(String[] values) {
        for (int i = 0; i < values.length; i++) {
            cachedValues[i] = values[i];
        }
    }

    public static String[] getCachedValues() {
        // Returns the internal array itself, so writes by callers change the cache.
        return cachedValues;
    }

    public static void saveAvatars(int count, byte[] data) {
        try {
            RecordStore.deleteRecordStore(avatarStoreName);
        } catch (Exception ignore) {
        }
        try {
            recordStore = RecordStore.openRecordStore(avatarStoreName, true);
            recordStore.addRecord(data, 0, data.length);
            // The count is updated only after the record is added. It reaches the options record
            // only when save runs next.
            avatarCount = count;
            recordStore.closeRecordStore();
        } catch (Exception ignore) {
            closeQuietly();
        }
        recordStore = null;
    }

    private static void closeQuietly() {
        try {
            if (recordStore != null) recordStore.closeRecordStore();
        } catch (Exception ignore) {
        }
    }

    public static byte[] loadAvatars() {
        // With a zero count the store is not opened at all. Any failure to open or read resets the
        // count to 0, so later calls skip the store.
        if (avatarCount != 0) {
            byte[] result = null;
            try {
                recordStore = RecordStore.openRecordStore(avatarStoreName, false);
                RecordEnumeration enumeration =
                        recordStore.enumerateRecords(null, null, false);
                result = enumeration.nextRecord();
                try {
                    recordStore.closeRecordStore();
                    recordStore = null;
                } catch (Exception ignore) {
                }
            } catch (Exception e) {
                closeQuietly();
                avatarCount = 0;
                result = null;
            }
            return result;
        }
        return null;
    }

}
