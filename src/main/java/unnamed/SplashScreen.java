package unnamed;

import chat.ChatMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the logo while a background thread builds every screen, then hands over to the first
 * screen.
 */
public final class SplashScreen extends CanvasController implements Runnable{
   public static Image splashImage = null;
   public MIDlet midlet;
   public Font labelFont;
   /**
    * Bit 1 is set when the video capture screen could be built; bit 2 when supports.audio.capture
    * is "true".
    */
   public static int loadFlags = 0;

   public SplashScreen(final MIDlet midlet) {
      this.midlet = midlet;
      labelFont = Font.getFont(0, 0, 0);
      Font.getFont(0, 1, 0);
      splashImage = Utils.loadImage("/img/l.png");
      try {
  		  // Loading runs on its own thread, so the canvas can be shown and painted meanwhile.
  		  new Thread(this).start();
  		  return;
	  } catch (final Exception e) {
		  return;
	  }
   }
   
   public final void run() {
	   try {
          this.waitForReady();
          // With fewer than three recorded logins the browser opens at its start page; otherwise
          // the login screen is shown.
          if (OptionsStore.loginCount < 3) {
              ChatMidlet.browserScreen.homeRequested = true;
              ChatMidlet.browserScreen.resetToStart();
              return;
          }
          Utils.mainScreen.setScreen(ChatMidlet.loginScreen);
          return;
	   }
	   catch (Exception e) {
		   return;
	   }
   }

   public final void paintContent(final Graphics graphics) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      graphics.setColor(0);
      final Image image = SplashScreen.splashImage;
      if (image != null) {
         graphics.drawImage(image,
               this.getWidth() / 2,
               this.getHeight() / 2, 3);
      }
      graphics.setFont(this.labelFont);
      // Anchor 24 is TOP|RIGHT, pinning the version to the top-right corner.
      graphics.drawString("Version: " +
            CanvasController.versionMajor + "." +
            CanvasController.versionMinor + "." +
            CanvasController.versionPatch + " ", this.getWidth(), 0, 24);
   }

   public final void onSoftKey(final int keyCode) {
   }

   private static void loadAssets() {
      Utils.initSeparators();
      TextInput.reset();
      Smileys.loadImages();
      Container2.tileImage = Panel.tileImage = Utils.loadImage("/img/t.png");
      ChatInputScreen.loadTiles();
      ScrollBar.thumbImage = Utils.loadImage("/img/d.png");
      Painter.tileImage = Utils.loadImage("/img/st.png");
      Decoder.initBuffer();
   }

   private void waitForReady() {
      // Wait until the canvas has been laid out
      while (this.getWidth() == 0) {
         try {
            // Polls every 100 ms with no limit, ignoring exceptions.
            this.serviceRepaints2();
            this.requestRepaint();
            Thread.sleep(100L);
         }
         catch (final Exception e2) {}
      }
      try {
         this.startApp2();
         return;
      }
      catch (final Exception e3) {
         return;
      }
   }

   /**
    * Assets load before any screen is built. The one painter, shared by BaseScreen and
    * DialogScreen screens, is set before the chat screens. chatScreen and galleryScreen exist
    * before the video screen, so its failure handler can adjust them.
    */
   private void startApp2() {
      loadAssets();
      ChatMidlet.progressScreen = new ChatInputScreen(this.midlet);
      ChatMidlet.loginScreen = new LoginScreen(this.midlet);
      OptionsStore.load();
      Smileys.updateImage();
      BaseScreen.painter = DialogScreen.painter = new Painter(null);
      ChatMidlet.chatScreen = new ChatScreen(this.midlet);
      ChatMidlet.pageMenu = new PageMenu(this.midlet);
      ChatMidlet.messageScreen = new VoiceChatScreen(this.midlet);
      ChatMidlet.inboxScreen = new MediaChatScreen(this.midlet);
      ChatMidlet.imageScreen = new ImageViewScreen(this.midlet);
      ChatMidlet.galleryScreen = new FileListScreen(this.midlet);
      try {
         ChatMidlet.captureScreen = new VideoCaptureScreen(this.midlet);
         SplashScreen.loadFlags |= 1;
      }
      catch (final Exception e5) {
         // When the video screen cannot be built, the chat screen drops its send-photo item and the
         // gallery drops its new-photo command.
         ChatMidlet.chatScreen.removePhotoItem();
         ChatMidlet.galleryScreen.selectCloseCommand();
         ChatMidlet.captureScreen = null;
      }
      ChatMidlet.profileEditScreen = new ProfileEditScreen(this.midlet);
      ChatMidlet.profileViewScreen = new ProfileViewScreen(this.midlet);
      final String captureEnabled;
      if ((captureEnabled = System.getProperty("supports.audio.capture")) != null && captureEnabled.equals("true")) {
         SplashScreen.loadFlags |= 2;
      }
      else {
         // Without audio capture, the send-voice item is removed from the chat screen.
         ChatMidlet.chatScreen.removeVoiceItem();
      }
      ChatMidlet.roomListScreen = new ChatRoomListScreen(this.midlet);
      ChatMidlet.registerScreen = new ConnectForm(this.midlet);
      ChatMidlet.paymentScreen = new SmsPaymentScreen(this.midlet);
      ChatMidlet.settingsScreen = new ColorScheme(this.midlet);
      ChatMidlet.browserScreen = new BrowserScreen(this.midlet);
      ChatMidlet.loginScreen.setInitialFocus();
      splashImage = null;
   }
}
