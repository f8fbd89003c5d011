/*
 * Shows the chat's message list and acts on the focused entry: it opens an already loaded image,
 * plays an already loaded sound, or opens the message screen for a user still in the chat. Key
 * actions 10 and 20 store a code in the static pendingAction and start a thread whose run method
 * downloads the focused entry's image or sound behind a progress screen. Sound playback goes
 * through one Player at a time: playMedia creates it and sets mediaPlaying, and playerUpdate frees
 * it on end or error. awaitingResult is set when the image view is opened and is cleared on the
 * next visibility change.
 */
package unnamed;

import chat.ChatMidlet;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class MediaChatScreen extends BaseScreen
  implements TextListener, Runnable, PlayerListener
{
  /**
   * The screen's only panel; every handler that reads its focused item casts it to Decoder.
   */
  private MessageList messageList;
  private Player mediaPlayer = null;
  /**
   * Backs the current Player and is closed and nulled together with it.
   */
  public ByteArrayInputStream mediaStream = null;
  private boolean mediaPlaying = false;
  /**
   * Static, so it is shared by all instances; onKey writes it before starting a thread, and run
   * reads it when the thread starts.
   */
  private static int pendingAction = 0;
  private boolean awaitingResult = false;

  public MediaChatScreen(MIDlet midlet) {
    super(midlet);
    showHeader();
    headerText = Messages.get(88);
    showFooter();
    footerRight = Messages.get(118);
    updateLayers();
    mainPanel.clear();
    messageList = new MessageList(0, 0, getWidth() - 2, 
      mainPanel.height - 2);
    messageList.sequence = 16777215;
    messageList.requestRelayout();
    messageList.newestFirst = true;
    showPanel(messageList);
    updateLayers();
    // Bounds are copied after the second updateLayers, so the list takes the panel's final size
    // rather than the provisional one passed to the constructor.
    messageList.x = mainPanel.x;
    messageList.setY(mainPanel.y);
    messageList.setWidth(mainPanel.width);
    messageList.setHeight(mainPanel.height);
    mainPanel.focusItem(messageList);
    messageList.owner = this;
  }

  /**
   * Rebuilds the list from its own Decoder children; any other child is dropped.
   */
  public final void refreshMessages() {
    // Four entries per message (sender, userId, timeOffset, alignment); two Decoder children give
    // eight entries, read back at i = 0 and i = 4.
    Vector messageData = new Vector();
    int count = messageList.children.size();
    for (int i = 0; i < count; i++) {
      if ((messageList.children.elementAt(i) instanceof Decoder)) {
        Decoder item = (Decoder)messageList.children
          .elementAt(i);
        messageData.addElement(item.sender);
        messageData.addElement(item.userId);
        messageData.addElement(new Integer(item.timeOffset));
        messageData.addElement(new Integer(item.alignment));
      }
    }
    // The data must be copied out first, because clearing removes the children it was read from.
    messageList.clear();
    for (int i = 0; i < messageData.size(); i += 4) {
      String senderName = (String)messageData.elementAt(i);
      String messageText = (String)messageData.elementAt(i + 1);
      int timeInfo = ((Integer)messageData.elementAt(i + 2)).intValue();
      int attachInfo = ((Integer)messageData.elementAt(i + 3)).intValue();
      // userId is passed as the text and sender as the sender name, with alignment and timeOffset
      // in the last two slots.
      messageList.createTextMessage(messageText, senderName, attachInfo, 
        timeInfo);
    }
  }

  public final void addSystemMessage(String text, String timestamp, int colorIndex)
  {
    // The second argument joins both values with a colon, so text "x" and timestamp "y" give
    // "x:y".
    messageList.addNotice(text, new StringBuffer().append(text).append(":").append(timestamp).toString(), colorIndex);
  }

  public final void addImageMessage(String from, String messageId, Image image) {
    messageList.addPhotoMessage(from, messageId, image);
  }

  public final void addSoundMessage(String from, String messageId, byte[] soundData, String mediaType) {
    messageList.addSoundMessage(from, messageId, soundData, mediaType);
  }

  public final void addTextMessage(String textId, String timeStamp) {
    // Adds a photo entry with no image, using the two strings as its first two arguments.
    messageList.addPhotoMessage(textId, timeStamp, null);
  }

  public final void addNoticeMessage(String textId, String timeStamp) {
    // Adds a sound entry with no data and an empty media type.
    messageList.addSoundMessage(textId, timeStamp, null, "");
  }

  /**
   * Only presses with flag set count: 10 queues an image download and 20 a sound download, each on
   * a new thread.
   */
  public final void onKey(int actionId, boolean flag) {
    if ((actionId == 10) && (flag)) {
      pendingAction = 1;
      new Thread(this).start();
    }
    if ((actionId == 20) && (flag)) {
      pendingAction = 2;
      new Thread(this).start();
    }
  }

  public final void onSoftKey(int commandId) {
    // mapGameAction runs for every code before the switch.
    mapGameAction(commandId);
    switch (commandId) {
    // -7 goes back to the chat screen; any other code is handled by the base class.
    case -7:
      Utils.mainScreen.setScreen(ChatMidlet.chatScreen);
      messageList.refreshItems();
      break;
    default:
      super.onSoftKey(commandId);
    }
  }

  public final void onVisibilityChanged(boolean isShowing) {
    // The list is refocused only when returning from the image view opened here.
    if ((isShowing) && (awaitingResult)) {
      mainPanel.focusItem(messageList);
      mainPanel.enable();
    }
    // Cleared on every visibility change, so only the first return after opening the image view
    // refocuses the list.
    awaitingResult = false;
  }

  public final void refreshScreen() {
    // Footer labels follow the focused item's state (0, 1 or 2); any other state or no focus
    // leaves them unchanged.
    Panel panel = messageList;
    Control focusedItem = panel.focused;
    if (focusedItem != null) {
      // Precondition: the focused item must be a Decoder.
      Decoder item = (Decoder)focusedItem;
      if (item.state == 0) {
        footerLeft = Messages.get(0);
        footerCenter = "";
      }
      if (item.state == 1) {
        footerLeft = "";
        footerCenter = Messages.get(83);
      }
      if (item.state == 2) {
        footerLeft = "";
        footerCenter = Messages.get(31);
      }
    }
  }

  public final void onInput(String selection) {
    if (messageList.focused != null) {
      Decoder item = (Decoder)messageList.focused;
      // State 1 is a photo entry; its image is shown only once it has been loaded.
      if (item.state == 1) {
        if (item.image == null) {
          // The alert id 10 equals the onKey action that queues an image download.
          showAlert(Messages.get(49), 10);
          return;
        }
        // A null selection makes the image view return to the chat screen.
        if (selection == null) {
          ChatMidlet.imageScreen.returnScreen = ChatMidlet.chatScreen;
        }
        ChatMidlet.imageScreen.setImage(item.image);
        Utils.mainScreen.setScreen(ChatMidlet.imageScreen);
        awaitingResult = true;
        return;
      }
      // State 2 is a sound entry; the alert id 20 equals the onKey action that queues a sound
      // download.
      if (item.state == 2) {
        if (item.sound == null) {
          showAlert(Messages.get(34), 20);
          return;
        }
        try {
          playMedia(item.sound, item.mediaType);
        } catch (Exception e) {
          showAlert(
            new StringBuffer().append("Error:").append(e.toString()).toString(), 
            -10);
          // On a playback failure the entry's sender string is passed to sendMessage.
          sendMessage(item.sender);
        }
        return;
      }if (item.userId != null) {
        ChatMidlet.messageScreen.setMode(0);
        ChatMidlet.messageScreen.refreshInputs();
        if (ChatMidlet.messageScreen.matchesName(item.userId)) {
          ChatMidlet.messageScreen.messageInput.setText("");
          ChatMidlet.messageScreen.mainPanel.focusItem(ChatMidlet.messageScreen.messageInput);
          Utils.mainScreen.setScreen(ChatMidlet.messageScreen);
          messageList.refreshItems();
          ChatMidlet.messageScreen.refreshScreen();
          return;
        }
      }
      showAlert("This user left the chat.", 0);
    }
  }

  public final void playerUpdate(Player player, String event, Object eventData) {
    // Player and stream are freed at end of media or on a player error; until then mediaPlaying
    // blocks any new playback.
    if (event.equals("endOfMedia") || event.equals(PlayerListener.ERROR)) {
      mediaPlaying = false;
      // Each close may fail on its own; failures are ignored so the stream is still closed and
      // both fields are still nulled.
      try {
        mediaPlayer.close();
      }
      catch (Exception localException) {
      }
      mediaPlayer = null;
      try {
        mediaStream.close();
      } catch (Exception localException1) {
      }
      mediaStream = null;
    }
  }

  /**
   * Does nothing while a sound plays; a second call returns without an exception and the new data
   * is not played.
   */
  public final void playMedia(byte[] soundData, String contentType) throws Exception {
    if (mediaPlaying) {
      return;
    }
    mediaStream = new ByteArrayInputStream(soundData);
    try {
      mediaPlayer = Manager.createPlayer(mediaStream, contentType);
      // The listener is added before start, so endOfMedia and error events reach playerUpdate.
      mediaPlayer.addPlayerListener(this);
      mediaPlayer.realize();
      mediaPlayer.start();
    } catch (Exception e) {
      // On failure the player and stream are released and the exception is rethrown, with
      // mediaPlaying still false.
      if (mediaPlayer != null) {
        mediaPlayer.close();
      }
      mediaPlayer = null;
      mediaStream.close();
      mediaStream = null;
      throw e;
    }
    mediaPlaying = true;
  }

  /**
   * Errors from the connection are swallowed, so callers get no sign of failure.
   */
  public static void sendMessage(String message) {
    try {
      ChatMidlet.chatScreen.connection.send(message);
    }
    catch (Exception localException) {
    }
  }

  /**
   * The focused item is read when this thread runs, not when the key was pressed, and must be a
   * Decoder.
   */
  public final void run() {
    ChatMidlet.progressScreen.setText(Messages.get(54));
    Utils.mainScreen.setScreen(ChatMidlet.progressScreen);
    byte[] fileData;
    switch (pendingAction) {
    case 1:
      // download the image of the focused message
      try {
        // The request string quotes sender and senderName, so sender a and senderName b give "a"
        // "b" with quotes; the second false asks for the image rather than the sound.
        Image img = Image.createImage(fileData = 
          ChatMidlet.chatScreen.connection.download(false, 
          new StringBuffer().append("\"").append(((Decoder)messageList.focused).sender).append("\" \"")
          .append(((Decoder)messageList.focused).senderName).append("\"").toString(), false), 0, fileData.length);
        ((Decoder)messageList.focused).image = img;
        ChatMidlet.imageScreen.setImage(img);

        Utils.mainScreen.setScreen(ChatMidlet.imageScreen);
        
      }
      catch (Exception e) {
        Utils.mainScreen.setScreen(ChatMidlet.inboxScreen);
        showAlert(e.toString(), -10);
      }
      break;
    case 2:
      // download and play the sound of the focused message
      try {
        // Arguments are evaluated left to right, so getMediaType is called after the download has
        // returned.
        playMedia(ChatMidlet.chatScreen.connection.download(false, 
          new StringBuffer().append("\"").append(((Decoder)messageList.focused).sender).append("\" \"")
          .append(((Decoder)messageList.focused).senderName).append("\"").toString(), true), 
          ChatMidlet.chatScreen.connection.getMediaType());
        Utils.mainScreen.setScreen(ChatMidlet.inboxScreen);
      }
      catch (Exception e) {
        Utils.mainScreen.setScreen(ChatMidlet.inboxScreen);
        showAlert(e.toString(), -10);
        sendMessage(((Decoder)messageList.focused).sender);
      }
    }
  }
}
