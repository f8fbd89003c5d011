/*
 * Boots the application: the constructor stores the MIDlet in a static field, passes it to
 * Utils.start and puts a splash screen on Utils.mainScreen before the platform calls startApp. The
 * static screen fields give other code one shared slot per screen, and only mainScreen and midlet
 * are filled here. Exit goes through exitApp, which reaches destroyApp.
 */
package chat;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BrowserScreen;
import unnamed.ChatInputScreen;
import unnamed.ChatRoomListScreen;
import unnamed.ChatScreen;
import unnamed.ColorScheme;
import unnamed.ConnectForm;
import unnamed.FileListScreen;
import unnamed.ImageViewScreen;
import unnamed.LoginScreen;
import unnamed.MediaChatScreen;
import unnamed.PageMenu;
import unnamed.ProfileEditScreen;
import unnamed.ProfileViewScreen;
import unnamed.SmsPaymentScreen;
import unnamed.SplashScreen;
import unnamed.VideoCaptureScreen;
import unnamed.VoiceChatScreen;
import unnamed.Utils;

public class ChatMidlet extends MIDlet {
    public static BrowserScreen browserScreen;
    public static SplashScreen mainScreen;
    public static ChatInputScreen progressScreen;
    public static LoginScreen loginScreen;
    public static ChatScreen chatScreen;
    public static PageMenu pageMenu;
    public static VoiceChatScreen messageScreen;
    public static MediaChatScreen inboxScreen;
    public static VideoCaptureScreen captureScreen;
    public static ImageViewScreen imageScreen;
    public static ProfileEditScreen profileEditScreen;
    public static FileListScreen galleryScreen;
    public static ProfileViewScreen profileViewScreen;
    public static ChatRoomListScreen roomListScreen;
    public static ConnectForm registerScreen;
    public static SmsPaymentScreen paymentScreen;
    public static MIDlet midlet;
    public static ColorScheme settingsScreen;

    public ChatMidlet() {
        // Set first, so anything reached from Utils.start or the splash screen constructor can
        // already read ChatMidlet.midlet.
        midlet = this;
        
        Utils.start(this);
        mainScreen = new SplashScreen(this);
        Utils.mainScreen.setScreen(mainScreen);
    }

    /**
     * Stub method
     */
    public void startApp() {}
    
    /**
     * Pauses the application
     */
    public void pauseApp() {
        notifyPaused();
    }
    
    /**
     * Exits the application
     */
    public final void exitApp() {
        // Any exception from destroyApp is dropped, so callers of exitApp never see a failure.
        try {
            destroyApp(true);
        } catch (Exception e) {
        }
    }
    
    /**
     * Called on exit
     */
    protected void destroyApp(boolean arg0) {
        notifyDestroyed();
        
        // Clears the displayed screen after the platform has been told that the MIDlet is
        // destroyed.
        Display.getDisplay(this).setCurrent(null);
    }

}
