/*
 * Sets up application-wide state and switches the display between the settings screen, a game
 * session and the contact list. The constructor publishes itself and the display in static fields,
 * loads 24 UI strings from a bundled UTF resource, reads the partner id and platform name, and
 * loads or creates a persistent session id through Storage. startSession only creates the
 * GameSession; showSession must then make it current, and endSession drops it, flushes Storage and
 * shows the contact list.
 */
package unnamed;

import chat.ChatMidlet;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AppManager {

    /**
     * Instance
     */
    public static AppManager instance;
    /**
     * Variables
     */
    public static Display display;
    /**
     * Filled by the constructor with exactly 24 entries; slots with no matching line hold an empty
     * string, never null.
     */
    public static String[] strings = null;
    /**
     * Kept in Storage record -1, so once created the same id is read back on later starts.
     */
    public static String sessionId = null;
    public static String partnerId = "";
    public static String platform = null;
    public static byte versionData[] = {0, 0, 5};
    /**
     * Link to midlet
     */
    private MIDlet midlet = ChatMidlet.midlet;
    /**
     * Components
     */
    private GameSession session = null;

    public final MIDlet getMidlet() {
        return midlet;
    }

    public AppManager() {
        instance = this;
        display = Utils.display;
        //Loading strings
        strings = new String[24];
        {
            // Yields an empty string if the resource is missing or unreadable, in which case all
            // 24 entries end up empty.
            String stringsText = readResourceUtf("/text/lang.txt");
            int textLength = stringsText.length();
            int numStart = 0;
            int stringIndex = 0;
            boolean isStopChar;
            char c;
            // Each CR or LF ends a line, and the character after it is always skipped, so breaks
            // are taken as two-character pairs. For "A\r\nB": at index 1 "A" is stored, i moves to
            // 2, numStart becomes 3, and "B" is saved after the loop. Lines past the 24th are
            // dropped.
            for (int i = 0; i < textLength; i++) {

                c = stringsText.charAt(i);
                isStopChar = (c == '\n' || c == '\r');

                if (isStopChar) {
                    //Avoid overflow
                    if (stringIndex < strings.length) {
                        strings[stringIndex++] = stringsText.substring(numStart, i);
                    }
                    //Skip the paired line break char
                    i = i + 1;
                    numStart = i + 1;
                }
            }
            //Save last line
            if (numStart < stringsText.length() && stringIndex < strings.length) {
                strings[stringIndex] = stringsText.substring(numStart);
            }
        }
        for (int i = 0; i < strings.length; i++) {
            if (strings[i] == null) {
                strings[i] = "";
            }
        }

        //Load partner ID
        if (midlet.getAppProperty("partnerID") != null) {
            // The partnerID application property replaces the default empty string only when it is
            // present.
            partnerId = midlet.getAppProperty("partnerID");
        }
        if ((platform = System.getProperty("microedition.platform")) == null) {
            platform = "";
        }
        //Check session id by record store
        if ((sessionId = Storage.getInstance().readString(-1)) == null || sessionId.length() == 0) {
            //Generate new session id
            String seed = "";
            // The id is "0." followed by year, month (as Calendar reports it, 0 for January), day,
            // hour, minute and second joined by underscores, then the absolute value of a random
            // int.
            Random rand = new Random();
            {
                Date current = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(current);
                seed = seed + "0.";
                seed = seed + Integer.toString(cal.get(Calendar.YEAR));
                seed = seed + "_";
                seed = seed + Integer.toString(cal.get(Calendar.MONTH));
                seed = seed + "_";
                seed = seed + Integer.toString(cal.get(Calendar.DATE));
                seed = seed + "_";
                seed = seed + Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
                seed = seed + "_";
                seed = seed + Integer.toString(cal.get(Calendar.MINUTE));
                seed = seed + "_";
                seed = seed + Integer.toString(cal.get(Calendar.SECOND));
                seed = seed + "_";
                seed = seed + Math.abs(rand.nextInt());
            }

            //Save it to record store
            sessionId = seed;
            Storage.getInstance().writeString(-1, sessionId);
        }
    }

    static void showMainMenu() {
        //Refresh options
        ChatMidlet.settingsScreen.setText(Texts.get(111));
        ChatMidlet.settingsScreen.rebuild();
        //Show settings
        Utils.mainScreen.setContent(ChatMidlet.settingsScreen);
        //Show main screen
        Utils.display.setCurrent(Utils.mainScreen);
    }

    /* Game Session */
    final boolean isSessionCurrent() {
        // With no session this is true only while the display has no current displayable, since
        // both sides are then null.
        if (display.getCurrent() == session) {
            return true;
        } else {
            return false;
        }
    }

    final void showSession() {
        display.setCurrent(session);
    }

    public final void startSession() {
        System.out.println("start session");
        // Only creates the session; it is not on screen until showSession makes it current.
        session = new GameSession();

    }

    public final void endSession() {
        System.out.println("end session");

        // Clearing the reference before System.gc lets the session be reclaimed before Storage is
        // flushed and the contact list is shown.
        session = null;
        System.gc();

        Storage.getInstance().flush();

        //Return to contact list
        Utils.mainScreen.setContent(ChatMidlet.contactList);
        Utils.display.setCurrent(Utils.mainScreen);
    }

    /**
     * Reads a UTF string resource, or returns an empty string on failure
     */
    private String readResourceUtf(String fileName) {
        try {
            // A missing resource gives a null stream, so readUTF fails and the method returns an
            // empty string. readUTF expects a two-byte length before the text, and the stream is
            // closed only when reading succeeds.
            InputStream is = getClass().getResourceAsStream(fileName);
            DataInputStream dis = new DataInputStream(is);
            String text = dis.readUTF();
            is.close();
            return text;
        } catch (Exception e) {
        }
        return "";
    }
}
