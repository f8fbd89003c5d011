package chat;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BrowserScreen;
import unnamed.ChatInputScreen;
import unnamed.ChatListForm;
import unnamed.ChatRoomListScreen;
import unnamed.ChatScreen;
import unnamed.ChatScreen2;
import unnamed.ImageViewerScreen;
import unnamed.LoginScreen;
import unnamed.PaymentScreen;
import unnamed.ProfileForm;
import unnamed.RemoteFileScreen;
import unnamed.RoomMenu;
import unnamed.SettingsScreen;
import unnamed.SplashScreen;
import unnamed.VideoCaptureScreen;
import unnamed.VoiceComposer;
import unnamed.Utils;

public class ChatMidlet extends MIDlet {
    public static BrowserScreen chatCanvas;
    public static SplashScreen mainScreen;
    public static ChatInputScreen settingsScreen;
    public static LoginScreen contactList;
    public static ChatScreen2 messageStore;
    public static RoomMenu profileScreen;
    public static VoiceComposer conversationView;
    public static ChatScreen inputView;
    public static VideoCaptureScreen networkService;
    public static ImageViewerScreen imageHandler;
    public static ProfileForm emojiPicker;
    public static RemoteFileScreen notifier;
    public static ChatListForm loginScreen;
    public static ChatRoomListScreen historyView;
    public static PaymentScreen aboutScreen;
    public static MIDlet midlet;
    public static SettingsScreen statusView;

    public ChatMidlet() {
        // The static reference is set before Utils.start and the splash screen are created, so
        // code run from those calls already sees it.
        midlet = this;
        
        Utils.start(this);
        mainScreen = new SplashScreen(this);
        Utils.mainScreen.show(mainScreen);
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
        try {
            // Any exception from destroyApp is swallowed, so exitApp never throws.
            destroyApp(true);
        } catch (Exception e) {
        }
    }
    
    /**
     * Called on exit
     */
    protected void destroyApp(boolean arg0) {
        // The MIDlet is reported destroyed before the display is cleared.
        notifyDestroyed();
        
        Display.getDisplay(this).setCurrent(null);
    }

}
