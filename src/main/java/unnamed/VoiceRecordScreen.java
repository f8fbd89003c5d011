/*
 * Composes a chat message to a user chosen from a list, either as typed text (inputMode 0) or as a
 * recorded voice clip (inputMode 1). The text rows and the voice rows are laid out at the same
 * height, and setMode shows one set while hiding the other. Text is typed in a native TextBox
 * whose commands copy it into messageField, and the select key then sends it with a typing-time
 * figure. Voice is captured through MMAPI: onSelect starts and stops recording into recordBuffer,
 * and the select key hands the bytes to a background thread that uploads and renames them. While
 * recording, tickToast keeps an mm:ss timer current.
 */
package unnamed;

import chat.ChatMidlet;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.midlet.MIDlet;

public final class VoiceRecordScreen extends BaseScreen implements CommandListener, Runnable {
  /**
   * Time the native TextBox was last shown; the reported typing time is measured from here.
   */
  private long textBoxOpenedAt;
  /**
   * Time the TextBox send command was last chosen; a send more than 15 seconds after it reports 0.
   */
  private long lastCommandTime;
  /**
   * Text last accepted from the TextBox, compared at send time to tell whether the field was
   * changed after that.
   */
  private String pendingText = "";
  private TextBox textBox = null;
  private Command cancelCommand = null;
  private Command sendCommand = null;
  private ChoiceField recipientField;
  public EditField messageField;
  private Button recordItem;
  public String recipient = "";
  private boolean recording = false;
  /**
   * 0 shows the text rows, 1 shows the voice rows; it is set only through setMode.
   */
  private int inputMode = 0;
  private WrappedText headerLabel = null;
  private WrappedText recipientLabel = null;
  private WrappedText timerLabel = null;
  private Player player = null;
  private RecordControl recordControl = null;
  /**
   * Receives the captured audio. Non-null and non-empty means a clip is ready to send; it is set
   * to null after upload or when leaving the screen.
   */
  private ByteArrayOutputStream recordBuffer = null;
  private long recordStartTime = 0L;
  private KeyboardHandler listener;
  private String elapsedText;

  public VoiceRecordScreen(MIDlet midlet) {
    super(midlet);
    this.showHeader();
    this.headerText = UiStrings.getLabel(88);
    this.showFooter();
    this.rightSoftText = UiStrings.getLabel(118);
    this.mainPanel.resetLayout();
    final WrappedText titleLabel = new WrappedText(5, 5, this.getCanvasWidth() - 10, UiUtil.lineSpacing, UiStrings.getLabel(137));
    this.showScreen(titleLabel);
    final int fieldY = 5 + UiUtil.lineSpacing;
    this.recipientField = new ChoiceField(5, fieldY, this.getCanvasWidth() - 10, UiUtil.lineSpacing);
    this.showScreen(this.recipientField);
    int rowY = fieldY + UiUtil.lineSpacing;
    // Taken after the recipient chooser is added, so restoring it below starts the voice rows from
    // the same point as the text rows.
    int savedY = this.mainPanel.y;
    this.recipientLabel = new WrappedText(5, rowY, this.getCanvasWidth() - 10, UiUtil.lineSpacing, UiStrings.getLabel(136));
    this.showScreen(this.recipientLabel);
    rowY += UiUtil.lineSpacing;
    this.messageField = new EditField(5, rowY, this.getCanvasWidth() - 10, UiUtil.lineSpacing);
    this.messageField.setMaxLength(200);
    this.showScreen(this.messageField);
    // the voice controls share the rows of the text controls
    this.mainPanel.y = savedY;
    this.mainPanel.y += UiUtil.lineSpacing;
    this.headerLabel = new WrappedText(UiStrings.getLabel(9));
    this.showScreen(this.headerLabel);
    // Width is the large-font width of label 9 plus 10 pixels.
    this.recordItem = new Button(5, this.mainPanel.y, 10 + BaseScreen.largeFont.textWidth(UiStrings.getLabel(9)), UiUtil.lineSpacing);
    // The second argument matches the codes handled in onSelect: 0 here does nothing there, 10
    // starts recording and 20 stops it.
    this.recordItem.setCaption(UiStrings.getLabel(19), 0);
    this.showScreen(this.recordItem);
    this.timerLabel = new WrappedText("");
    this.showScreen(this.timerLabel);
    this.allowCancel = true;
    this.listener = new KeyboardHandler();
    this.listener.show(this);
    this.layoutHeader();
    this.mode = 1;
  }

  public final void onStart() {
    this.listener.show(this);
    this.showPanel();
  }

  public final void createHeaderImages() {
    // userStates is read with the same index as userNames, so it must be at least as long.
    this.recipientField.setItems(ChatMidlet.chatClient.userNames);
    int[] values = new int[ChatMidlet.chatClient.userNames.length];

    for (int index = 0; index < ChatMidlet.chatClient.userNames.length; ++index) {
      values[index] = UiUtil.getLookupValue(ChatMidlet.chatClient.userStates[index]);
    }

    this.recipientField.setItemValues(values);
    // Reselects the remembered recipient after the item list is replaced.
    this.recipientField.select(this.recipient);
    // In voice mode the button gets code 10, so pressing it starts a recording.
    if (this.inputMode == 1) {
      this.recordItem.setCaption(UiStrings.getLabel(19), 10);
    }
  }

  public final boolean checkRecipient(String name) {
    this.recipientField.select(name);
    // True only when the selected entry, trimmed and normalized, equals the normalized name, so a
    // name absent from the list fails unless the current selection happens to match it.
    return ListEntry.normalizeName(this.recipientField.getSelectedText().trim()).equals(ListEntry.normalizeName(name));
  }

  public final void setMode(int mode) {
    this.inputMode = mode;
    if (this.inputMode == 1) {
      this.headerLabel.show();
      this.recordItem.show();
      this.timerLabel.show();
      this.timerLabel.replaceText("");
      this.recipientLabel.hide();
      this.messageField.hide();
    } else {
      this.headerLabel.hide();
      this.recordItem.hide();
      this.timerLabel.hide();
      this.recipientLabel.show();
      this.messageField.show();
    }

    // Relayout runs after every show or hide so positions reflect the items now visible.
    this.mainPanel.relayout();
  }

  public final void onSelect(int action, boolean fromUser) {
    switch (action) {
      case 10:
        try {
          boolean useAmr = false;
          // AMR is tried first when any capture content type contains "amr"; otherwise only 8 kHz
          // 16-bit mono PCM is used.
          String[] contentTypes = Manager.getSupportedContentTypes("capture");

          for (int index = 0; index < contentTypes.length; ++index) {
            if (contentTypes[index].indexOf("amr") != -1) {
              useAmr = true;
            }
          }

          // The loop runs at most twice: an AMR failure retries with PCM, and a PCM failure is
          // rethrown to the outer catch.
          while (true) {
            try {
              this.player = Manager.createPlayer(useAmr ? "capture://audio?encoding=amr" : "capture://audio?rate=8000&bits=16&channels=1");
              this.player.realize();
              this.recordControl = (RecordControl) this.player.getControl("RecordControl");
              this.recordBuffer = new ByteArrayOutputStream();
              // The record stream must be set before startRecord, and capture only flows once the
              // player is started.
              this.recordControl.setRecordStream(this.recordBuffer);
              this.recordControl.startRecord();
              this.player.start();
              // Code 20 makes the next press stop the recording.
              this.recordItem.setCaption(UiStrings.getLabel(23), 20);
              this.recording = true;
              this.recordStartTime = System.currentTimeMillis();
              break;
            } catch (Exception e) {
              if (this.player != null) {
                this.player.close();
                this.player = null;
              }
              // AMR capture failed: try once more with plain PCM
              if (useAmr) {
                useAmr = false;
                continue;
              }
              throw e;
            }
          }
        } catch (Exception e) {
          this.showWarning("Error:" + e.toString(), -10);
        }
        break;
      case 20:
        try {
          // Clearing the flag first stops tickToast from updating the timer, and confirmDialog
          // writes the final duration.
          this.recording = false;
          this.confirmDialog();
          this.recordControl.stopRecord();
          // commit finishes writing the captured audio into recordBuffer, which is kept for
          // sending.
          this.recordControl.commit();
          this.recordControl = null;
          this.player.close();
          this.player = null;
        } catch (Exception e) {
          if (this.player != null) {
            this.player.close();
            this.player = null;
          }
          this.showWarning("Error:" + e.toString(), -10);
        }

        // The button returns to code 10 whether or not stopping succeeded.
        this.recordItem.setCaption(UiStrings.getLabel(20), 10);
        break;
      default:
        break;
    }

    this.refreshScreen();
  }

  public final void refreshScreen() {
    if (this.mainPanel.focusedItem == this.recipientField) {
      this.leftSoftText = UiStrings.getLabel(25);
      if (((WrappedText) this.messageField).text.equals("")) {
        this.centerText = "";
      }
    } else if (this.inputMode == 0) {
      if (((WrappedText) this.messageField).text.equals("")) {
        this.leftSoftText = "";
        this.centerText = "T9";
      } else if (this.messageField.isFocused()) {
        this.leftSoftText = UiStrings.getLabel(119);
      }
    } else {
      // "Send" is offered only when the buffer holds at least one byte.
      this.centerText = this.recordBuffer != null && this.recordBuffer.size() > 0 ? "Send" : "";
      if (this.mainPanel.focusedItem == this.recordItem) {
        this.leftSoftText = this.recording ? UiStrings.getLabel(23) : UiStrings.getLabel(36);
      } else {
        this.leftSoftText = "";
      }
    }
  }

  public final void refreshTexts() {
    this.clearTexts();
    this.headerText = UiStrings.getLabel(88);
    if (this.recipientField.popupOpen) {
      this.leftSoftText = UiStrings.getLabel(122);
    } else if (this.inputMode == 0) {
      // The send label appears only when both a recipient and a message text are present.
      this.centerText = !this.recipientField.getSelectedText().equals("") && !((WrappedText) this.messageField).text.equals("") ? UiStrings.getLabel(85) : "";
      if (this.messageField.isFocused()) {
        if (((WrappedText) this.messageField).text.equals("")) {
          this.centerText = "T9";
        } else {
          this.leftSoftText = UiStrings.getLabel(119);
        }
      }
    } else {
      this.centerText = this.recordBuffer != null && this.recordBuffer.size() > 0 ? "Send" : "";
      if (this.mainPanel.focusedItem == this.recordItem) {
        this.leftSoftText = this.recording ? UiStrings.getLabel(23) : UiStrings.getLabel(36);
      } else {
        this.leftSoftText = "";
      }
    }

    this.rightSoftText = UiStrings.getLabel(118);
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == this.sendCommand) {
      this.lastCommandTime = System.currentTimeMillis();
      UiUtil.display.setCurrent(UiUtil.screen);
      UiUtil.screen.setActiveScreen(this);
      // The text is sanitized and cut to 200 characters, the same limit as messageField.
      String text = ChatScreen.sanitize(this.textBox.getString());
      this.textBox.setString("");
      if (text.length() > 200) {
        text = text.substring(0, 200);
      }

      // Remembered so a later send can tell whether the text was edited in the field afterwards.
      this.pendingText = text;
      this.messageField.replaceText(text);
      this.refreshTexts();
    }

    if (command == this.cancelCommand) {
      // Cancel discards the typed text and returns to the canvas without changing messageField.
      this.textBox.setString("");
      UiUtil.display.setCurrent(UiUtil.screen);
      UiUtil.screen.setActiveScreen(this);
    }
  }

  public final void onSoftKey(int keyCode) {
    // The game action is computed up front, but key code -7 is checked before it.
    int action = this.mapGameAction(keyCode);

    switch (keyCode) {
      case -7:
        // Key -7 closes an open popup; otherwise it stops any recording, returns to the chat
        // client and drops the clip.
        if (this.recipientField.popupOpen) {
          this.recipientField.closePopup();
        } else {
          if (this.recording) {
            this.onSelect(20, true);
          }

          UiUtil.screen.setActiveScreen(ChatMidlet.chatClient);
          this.recordBuffer = null;
        }

        return;
      default:
        switch (action) {
          case 8:
            if (this.recipientField.popupOpen) {
              this.recipientField.closePopup();
              return;
            }

            if (this.inputMode == 0) {
              if (this.messageField.isFocused() && ((WrappedText) this.messageField).text.equals("")) {
                // The TextBox and its two commands are created on first use and reused. Size 200
                // with constraint 0 (ANY), and command types 4 (OK) and 2 (BACK).
                if (this.textBox == null) {
                  this.textBox = new TextBox(UiStrings.getLabel(7), "", 200, 0);
                  this.sendCommand = new Command(UiStrings.getLabel(85), 4, 0);
                  this.cancelCommand = new Command(UiStrings.getLabel(118), 2, 0);
                  this.textBox.addCommand(this.sendCommand);
                  this.textBox.addCommand(this.cancelCommand);
                  this.textBox.setCommandListener(this);
                }

                UiUtil.display.setCurrent(this.textBox);
                this.textBoxOpenedAt = System.currentTimeMillis();
                return;
              }

              if (!((WrappedText) this.messageField).text.equals("")) {
                try {
                  if (this.recipientField.getSelectedText().equals("")) {
                    this.showWarning(UiStrings.getLabel(104), -10);
                    return;
                  }

                  this.recipient = this.recipientField.getSelectedText();
                  // typing time is only reported when the text was entered shortly before sending
                  if (System.currentTimeMillis() - this.lastCommandTime < 15000L) {
                    // Example: TextBox opened at 0 ms, send command at 20000 ms, select pressed at
                    // 25000 ms. Unchanged text reports 20000 and edited text reports 25000;
                    // pressing select at 40000 reports 0.
                    if (((WrappedText) this.messageField).text.equals(this.pendingText)) {
                      ChatMidlet.chatClient.network.sendWithLatency(this.recipientField.getSelectedText(), ((WrappedText) this.messageField).text, this.lastCommandTime - this.textBoxOpenedAt);
                    } else {
                      ChatMidlet.chatClient.network.sendWithLatency(this.recipientField.getSelectedText(), ((WrappedText) this.messageField).text, System.currentTimeMillis() - this.textBoxOpenedAt);
                    }
                  } else {
                    ChatMidlet.chatClient.network.sendWithLatency(this.recipientField.getSelectedText(), ((WrappedText) this.messageField).text, 0L);
                  }

                  this.messageField.replaceText("");
                } catch (Exception e) {
                }

                UiUtil.screen.setActiveScreen(ChatMidlet.chatClient);
              }
            } else {
              // Recording is stopped first so the audio is committed before the buffer size is
              // checked.
              if (this.recording) {
                this.onSelect(20, true);
              }

              if (this.recipientField.getSelectedText().equals("")) {
                this.showWarning(UiStrings.getLabel(104), -10);
                return;
              }

              if (this.recordBuffer != null && this.recordBuffer.size() > 0) {
                // The upload runs on its own thread through run; the recipient is stored before it
                // starts.
                this.recipient = this.recipientField.getSelectedText();
                (new Thread(this)).start();
              }
            }

            return;
          default:
            super.onSoftKey(keyCode);
        }
    }
  }

  public final void run() {
    // A status screen is shown during the upload. The bytes are sent, then renamed for the
    // selected recipient as "aud" plus the current millis plus ".snd".
    UiUtil.screen.setActiveScreen(ChatMidlet.settings);
    ChatMidlet.settings.setStatusText(UiStrings.getLabel(97));
    try {
      ChatMidlet.chatClient.network.sendBytes(this.recordBuffer.toByteArray());
      ChatMidlet.chatClient.network.rename(this.recipientField.getSelectedText(), "aud" + System.currentTimeMillis() + ".snd");
    } catch (Exception e) {
    }

    // The clip is dropped afterwards whether or not the upload threw, and the chat client is shown
    // again.
    this.recordBuffer = null;
    UiUtil.screen.setActiveScreen(ChatMidlet.chatClient);
  }

  private void confirmDialog() {
    // Formats the elapsed time as minutes:seconds, each padded to two digits. Example: 125000 ms
    // gives 125 s, 2 minutes and 5 seconds, "02:05"; 100 minutes gives "100:00".
    long elapsedMillis = System.currentTimeMillis() - this.recordStartTime;
    long seconds = elapsedMillis / 1000L;
    this.elapsedText = "";
    if (seconds / 60L < 10L) {
      this.elapsedText = "0";
    }

    this.elapsedText += Long.toString(seconds / 60L) + ":";
    if (seconds % 60L < 10L) {
      this.elapsedText += "0";
    }

    this.elapsedText += Long.toString(seconds % 60L);
    this.timerLabel.replaceText(this.elapsedText);
  }

  public final void tickToast() {
    // While recording, each tick refreshes the timer before the base behaviour runs.
    if (this.recording) {
      this.confirmDialog();
    }

    super.tickToast();
  }
}
