/*
 * Sets up shared state when constructed: it fills a 24-entry string table from the
 * "/text/lang.txt" resource, takes the partner id from the application properties, reads the
 * platform name, and loads or creates a stored device id. All of this is kept in static fields, so
 * other code can read it only after a GameApp has been built. Its instance methods switch the
 * display between one ChatSession and the canvas screens held by ScreenManager. startSession
 * creates the session that isInSession and showSession refer to. endSession drops the session,
 * saves preferences and shows the menu screen.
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

public final class GameApp
{
    /**
     * Taken from ChatMidlet.instance, so ChatMidlet must be set up first; it is used here to read
     * application properties.
     */
    public MIDlet midlet;
    private ChatSession session;
    public static GameApp instance;
    public static Display display;
    public static String[] strings;
    public static String deviceId;
    public static String partnerId;
    public static String platform;
    public static byte[] protocolBytes;

    static
    {
	strings = null;
	deviceId = null;
	partnerId = "0";
	platform = null;
	protocolBytes = new byte[] {0, 0, 5};
    }

    public GameApp()
    {
	this.midlet = ChatMidlet.instance;
	this.session = null;
	// Publishes this object through the static instance, so a later construction replaces the
	// earlier one.
	GameApp.instance = this;
	GameApp.display = ScreenManager.display;
	// Holds at most 24 lines; lines past the 24th are dropped and missing ones become "".
	GameApp.strings = new String[24];
	// readResourceText returns "" on any failure, in which case the loop does nothing and every
	// entry ends up "".
	final String string = this.readResourceText("/text/lang.txt");
	int beginIndex = 0;
	int n = 0;
	final int length = string.length();
	// Splits the text at CR or LF. For "Yes\r\nNo" (length 7), i=3 hits '\r', so strings[0]="Yes",
	// i moves to 4 and beginIndex to 5; after the loop strings[1]="No".
	for (int i = 0; i < length; ++i)
	{
	    final char char1;
	    if ((char1 = string.charAt(i)) == '\n' || char1 == '\r')
	    {
		if (n < GameApp.strings.length)
		{
		    GameApp.strings[n++] = string.substring(beginIndex, i);
		}
		// a line break is taken to be two characters long
		++i;
		beginIndex = i + 1;
	    }
	}
	// Picks up a final line that has no line break after it.
	if (beginIndex < string.length() && n < GameApp.strings.length)
	{
	    GameApp.strings[n] = string.substring(beginIndex);
	}
	// Replaces unfilled slots with "" so callers can use any of the 24 entries without a null
	// check.
	for (int j = 0; j < GameApp.strings.length; ++j)
	{
	    if (GameApp.strings[j] == null)
	    {
		GameApp.strings[j] = "";
	    }
	}
	// A "partnerID" application property overrides the default "0".
	if (this.midlet.getAppProperty("partnerID") != null)
	{
	    GameApp.partnerId = this.midlet.getAppProperty("partnerID");
	}
	if ((GameApp.platform = System.getProperty("microedition.platform")) == null)
	{
	    GameApp.platform = "";
	}
	// Reads the stored id from preference slot -1; a new id is generated and written only when
	// none is stored or it is empty, so the id stays the same after that.
	GameApp.deviceId = Preferences.getInstance().readString(-1);
	if (GameApp.deviceId == null || GameApp.deviceId.length() == 0)
	{
	    GameApp.deviceId = generateDeviceId();
	    Preferences.getInstance().writeString(-1, GameApp.deviceId);
	}
    }

    public static void showStartScreen()
    {
	ChatMidlet.startScreen.setCaption(UiResources.getLabel(111));
	ChatMidlet.startScreen.reset();
	ScreenManager.canvas.setScreen(ChatMidlet.startScreen);
	ScreenManager.display.setCurrent(ScreenManager.canvas);
    }

    /**
     * True only while the session is the Displayable currently on screen.
     */
    public final boolean isInSession()
    {
	return GameApp.display.getCurrent() == this.session;
    }

    public final void showSession()
    {
	GameApp.display.setCurrent(this.session);
    }

    public final void startSession()
    {
	System.out.println("start session");
	// Each call replaces any earlier session.
	this.session = new ChatSession();
    }

    public final void endSession()
    {
	System.out.println("end session");
	this.session = null;
	// Requests garbage collection after the session reference is dropped, then saves preferences
	// before going back to the menu screen.
	System.gc();
	Preferences.getInstance().save();
	ScreenManager.canvas.setScreen(ChatMidlet.menuScreen);
	ScreenManager.display.setCurrent(ScreenManager.canvas);
    }

    /**
     * Builds "0." followed by year, month, day, hour, minute and second from Calendar fields 1, 2,
     * 5, 11, 12 and 13 (YEAR, zero-based MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE, SECOND), each
     * joined by "_", and ends with the absolute value of a random int.
     */
    private static String generateDeviceId()
    {
	final String string = "";
	final Random random = new Random();
	final Date time = new Date();
	final Calendar instance = Calendar.getInstance();
	instance.setTime(time);
    String str = new StringBuffer().append(string).append("0.").toString();
    str = new StringBuffer().append(str).append(Integer.toString(instance.get(1))).toString();
    str = new StringBuffer().append(str).append("_").toString();
    str = new StringBuffer().append(str).append(Integer.toString(instance.get(2))).toString();
    str = new StringBuffer().append(str).append("_").toString();
    str = new StringBuffer().append(str).append(Integer.toString(instance.get(5))).toString();
    str = new StringBuffer().append(str).append("_").toString();
    str = new StringBuffer().append(str).append(Integer.toString(instance.get(11))).toString();
    str = new StringBuffer().append(str).append("_").toString();
    str = new StringBuffer().append(str).append(Integer.toString(instance.get(12))).toString();
    str = new StringBuffer().append(str).append("_").toString();
    str = new StringBuffer().append(str).append(Integer.toString(instance.get(13))).toString();
    str = new StringBuffer().append(str).append("_").toString();
    return new StringBuffer().append(str).append(Math.abs(random.nextInt())).toString();
    }

    /**
     * The resource must begin with the two-byte length prefix written by
     * DataOutputStream.writeUTF, because readUTF reads exactly one such string. Any exception,
     * such as a missing resource, gives "".
     */
    private String readResourceText(final String s) {
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final String utf = dataInputStream.readUTF();
            resourceAsStream.close();
            return utf;
        }
        catch (Exception ex) {
            return "";
        }
    }
}
