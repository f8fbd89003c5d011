/*
 * Holds the user-interface strings in one static table read by index through label(), plus small
 * icons cut from a single sprite sheet by loadIcons(). The index is the only key, so every
 * caller's number depends on the order of the table. The icons stay null until loadIcons() has
 * run.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Resources {

    /**
     * Positions are the ids passed to label(), so inserting or removing an entry shifts every
     * later id. Null slots are returned as null.
     */
    private static final String[] labels = new String[]{
        "Reply", "Change Room", "' sent you a photo.\nShow it?", "Loading rooms...", "Wrong file!", "This nickname is already taken!", "Choose nickname and password, press Connect for registration!", "Type message:", "Send voice", "Record control", "\"", "Accept", "Apr", "Aug", "Wrong day of month!", "Wrong year!", "Black", "Blue", "Brown", "Record voice", "Record again", "Cannot download file...", "Cancel", "Finish", "Capturing...", "Change", "Chatters", "Photo", "Connect", "Connection closed.", "Connection lost", "Play", "Converting...", "Create", "Voice message is not downloaded.\nDownload?", "Dec", "Record", "Disconnecting...", "Properties", "Downloading...", "Chat background", "Edit profile", "Your profile", "Error #", "Font size", "Show clock", "Feb", "Green", "Grey", "Image is not downloaded\nDownload?", "Jan", "Jul", "Jun", "Loading.\nPlease wait...", "Loading photo...\nPlease wait.", "Open", "Ent/Left msg.", "Enter login!", "Exit", "Magenta", "New photo", "Mar", "May", "My Photos", "Chat Portal", "Not supported", "Nov", "Oct", "Orange", "Enter password!", "Private", "Rating:", "Purple", "OK", "Read private mail", "Your photos", "<b>SkyTalk</b><br>Welcome to SkyTalk!<br>In order to use chat internet profile with INTERNET-GPRS settings should be set up correctly. " + "Chat will not work with WAP-GPRS profile!"
                + "<br>"
                + "Please follow the chat rules. You can find chat rules in Chat Portal/Terms & conditions menu item after entering the chat room.<br>Thank you for using our product!<br>If you have any problems with SkyTalk feel free to reach us at: " + "support@skytalk.example", "AntiRating:", "Scrolling lines", "Loading avatars...", "Red", "Remember password", "Updating.\nPlease wait...", "Show", "Select the room", "Send", "Send photo", "Send private mail", "Private mail", "Private photo", "Sep", "Smilies", "Profile", "T9 with nickname", null, null, null, "Uploading.\nPlease wait...", null, "User '", "' cannot listen your voice message.", "' sent a voice message.\nPlay it?", "No photos", "No such user.\nRegister new one?", "Select user!", "Photos", null, null, null, "View profiles", "View photos", "Working.\nPlease wait...", null, "Yellow", null, "Read Priv. Mail!", "Capturing is not supported!", null, "Back", "Erase", "Send", "Options", "Select", "Close", "Delete", "Save", "View", "Login:", "Name:", "Surname:", "Middle:", "Birthday:", "ICQ:", "Email:", "Phone:", "Use", "Message:", "To:", "Your color:", "Password:", "New user", "Connection", null, null, " left", " entered", "Gender:", "Male", "Female", "Select your gender!", "Invite a friend", "Sending.", "Error", "Friend's phone number:", "Invitation:", "You need to type a phone number!", "SkyTalk - real chat fun on your mobile phone for free! Download at wap.skytalk.example from your phone directly or at www.skytalk.example from PC!", "City:", "Country:"
    };

    public static Image icon1 = null;
    public static Image icon2 = null;
    public static Image icon5 = null;
    public static Image icon4 = null;
    public static Image icon3 = null;

    /**
     * No bounds check: an id outside the table throws ArrayIndexOutOfBoundsException.
     */
    public static String label(int id) {
        return labels[id];
    }

    public static void loadIcons() {
        // Icons sit side by side in one row: icons 1 to 5 start at x = 0, 18, 36, 53 and 71, and
        // the list icon starts at x = 90.
        Image sprites = Util.loadImage("/img/ip.png");
        icon1 = Util.cropImage(sprites, 0, 0, 18, 17);
        icon2 = Util.cropImage(sprites, 18, 0, 18, 17);
        icon3 = Util.cropImage(sprites, 36, 0, 17, 17);
        icon4 = Util.cropImage(sprites, 53, 0, 18, 17);
        icon5 = Util.cropImage(sprites, 71, 0, 18, 18);
        ListItem.icon = Util.cropImage(sprites, 90, 0, 17, 16);
    }
}
