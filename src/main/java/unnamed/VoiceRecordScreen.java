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
  private long textBoxOpenedAt;
  private long lastCommandTime;
  private String pendingText = "";
  private TextBox textBox = null;
  private Command cancelCommand = null;
  private Command sendCommand = null;
  private DropDown recipientField;
  public TextInput messageField;
  private Button recordItem;
  public String recipient = "";
  private boolean recording = false;
  private int inputMode = 0;
  private WrappedText headerLabel = null;
  private WrappedText recipientLabel = null;
  private WrappedText timerLabel = null;
  private Player player = null;
  private RecordControl recordControl = null;
  private ByteArrayOutputStream recordBuffer = null;
  private long recordStartTime = 0L;
  private SymbolPopup listener;
  private String elapsedText;

  public VoiceRecordScreen(MIDlet midlet) {
    super(midlet);
    this.showHeader();
    this.headerText = UiStrings.getLabel(88);
    this.showFooter();
    this.footerRight = UiStrings.getLabel(118);
    this.mainPanel.refreshLayout();
    final WrappedText titleLabel = new WrappedText(5, 5, this.getCanvasHeight() - 10, UiUtil.lineSpacing, UiStrings.getLabel(137));
    this.showPanel(titleLabel);
    final int fieldY = 5 + UiUtil.lineSpacing;
    this.recipientField = new DropDown(5, fieldY, this.getCanvasHeight() - 10, UiUtil.lineSpacing);
    this.showPanel(this.recipientField);
    int rowY = fieldY + UiUtil.lineSpacing;
    int savedY = this.mainPanel.y;
    this.recipientLabel = new WrappedText(5, rowY, this.getCanvasHeight() - 10, UiUtil.lineSpacing, UiStrings.getLabel(136));
    this.showPanel(this.recipientLabel);
    rowY += UiUtil.lineSpacing;
    this.messageField = new TextInput(5, rowY, this.getCanvasHeight() - 10, UiUtil.lineSpacing);
    this.messageField.setMaxLength(200);
    this.showPanel(this.messageField);
    // the voice controls share the rows of the text controls
    this.mainPanel.y = savedY;
    this.mainPanel.y += UiUtil.lineSpacing;
    this.headerLabel = new WrappedText(UiStrings.getLabel(9));
    this.showPanel(this.headerLabel);
    this.recordItem = new Button(5, this.mainPanel.y, 10 + BaseScreen.smallStyle.getWidth(UiStrings.getLabel(9)), UiUtil.lineSpacing);
    this.recordItem.setLabel(UiStrings.getLabel(19), 0);
    this.showPanel(this.recordItem);
    this.timerLabel = new WrappedText("");
    this.showPanel(this.timerLabel);
    this.allowCancel = true;
    this.listener = new SymbolPopup();
    this.listener.show(this);
    this.layoutHeader();
    this.mode = 1;
  }

  public final void onStart() {
    this.listener.show(this);
    this.showPrompt();
  }

  public final void createHeaderImages() {
    this.recipientField.setItems(ChatMidlet.chatScreen.userNames);
    int[] values = new int[ChatMidlet.chatScreen.userNames.length];

    for (int index = 0; index < ChatMidlet.chatScreen.userNames.length; ++index) {
      values[index] = UiUtil.getLookupValue(ChatMidlet.chatScreen.userFlags[index]);
    }

    this.recipientField.setItemColors(values);
    this.recipientField.selectItem(this.recipient);
    if (this.inputMode == 1) {
      this.recordItem.setLabel(UiStrings.getLabel(19), 10);
    }
  }

  public final boolean checkRecipient(String name) {
    this.recipientField.selectItem(name);
    return Decoder.toLowerCase(this.recipientField.getSelectedItem().trim()).equals(Decoder.toLowerCase(name));
  }

  public final void setMode(int mode) {
    this.inputMode = mode;
    if (this.inputMode == 1) {
      this.headerLabel.enable();
      this.recordItem.enable();
      this.timerLabel.enable();
      this.timerLabel.replaceText("");
      this.recipientLabel.disable();
      this.messageField.disable();
    } else {
      this.headerLabel.disable();
      this.recordItem.disable();
      this.timerLabel.disable();
      this.recipientLabel.enable();
      this.messageField.enable();
    }

    this.mainPanel.refreshLayout();
  }

  public final void onKey(int action, boolean fromUser) {
    switch (action) {
      case 10:
        try {
          boolean useAmr = false;
          String[] contentTypes = Manager.getSupportedContentTypes("capture");

          for (int index = 0; index < contentTypes.length; ++index) {
            if (contentTypes[index].indexOf("amr") != -1) {
              useAmr = true;
            }
          }

          while (true) {
            try {
              this.player = Manager.createPlayer(useAmr ? "capture://audio?encoding=amr" : "capture://audio?rate=8000&bits=16&channels=1");
              this.player.realize();
              this.recordControl = (RecordControl) this.player.getControl("RecordControl");
              this.recordBuffer = new ByteArrayOutputStream();
              this.recordControl.setRecordStream(this.recordBuffer);
              this.recordControl.startRecord();
              this.player.start();
              this.recordItem.setLabel(UiStrings.getLabel(23), 20);
              this.recording = true;
              this.recordStartTime = System.currentTimeMillis();
              break;
            } catch (Exception e) {
              // AMR capture failed: try once more with plain PCM
              if (useAmr) {
                useAmr = false;
                continue;
              }
              throw e;
            }
          }
        } catch (Exception e) {
          this.showAlert("Error:" + e.toString(), -10);
        }
        break;
      case 20:
        try {
          this.recording = false;
          this.confirmDialog();
          this.recordControl.stopRecord();
          this.recordControl.commit();
          this.recordControl = null;
          this.player.close();
          this.player = null;
        } catch (Exception e) {
          this.showAlert("Error:" + e.toString(), -10);
        }

        this.recordItem.setLabel(UiStrings.getLabel(20), 10);
        break;
      default:
        break;
    }

    this.refreshScreen();
  }

  public final void refreshScreen() {
    if (this.mainPanel.focused == this.recipientField) {
      this.footerLeft = UiStrings.getLabel(25);
      if (this.messageField.text.equals("")) {
        this.footerCenter = "";
      }
    } else if (this.inputMode == 0) {
      if (this.messageField.text.equals("")) {
        this.footerLeft = "";
        this.footerCenter = "T9";
      } else if (this.messageField.isSelected()) {
        this.footerLeft = UiStrings.getLabel(119);
      }
    } else {
      this.footerCenter = this.recordBuffer != null && this.recordBuffer.size() > 0 ? "Send" : "";
      if (this.mainPanel.focused == this.recordItem) {
        this.footerLeft = this.recording ? UiStrings.getLabel(23) : UiStrings.getLabel(36);
      } else {
        this.footerLeft = "";
      }
    }
  }

  public final void refreshTexts() {
    this.clearTexts();
    this.headerText = UiStrings.getLabel(88);
    if (this.recipientField.isExpanded()) {
      this.footerLeft = UiStrings.getLabel(122);
    } else if (this.inputMode == 0) {
      this.footerCenter = !this.recipientField.getSelectedItem().equals("") && !this.messageField.text.equals("") ? UiStrings.getLabel(85) : "";
      if (this.messageField.isSelected()) {
        if (this.messageField.text.equals("")) {
          this.footerCenter = "T9";
        } else {
          this.footerLeft = UiStrings.getLabel(119);
        }
      }
    } else {
      this.footerCenter = this.recordBuffer != null && this.recordBuffer.size() > 0 ? "Send" : "";
      if (this.mainPanel.focused == this.recordItem) {
        this.footerLeft = this.recording ? UiStrings.getLabel(23) : UiStrings.getLabel(36);
      } else {
        this.footerLeft = "";
      }
    }

    this.footerRight = UiStrings.getLabel(118);
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == this.sendCommand) {
      this.lastCommandTime = System.currentTimeMillis();
      UiUtil.display.setCurrent(UiUtil.screen);
      UiUtil.screen.setScreen(this);
      String text = ChatScreen.sanitize(this.textBox.getString());
      this.textBox.setString("");
      if (text.length() > 200) {
        text = text.substring(0, 200);
      }

      this.pendingText = text;
      this.messageField.setText(text);
      this.refreshTexts();
    }

    if (command == this.cancelCommand) {
      this.textBox.setString("");
      UiUtil.display.setCurrent(UiUtil.screen);
      UiUtil.screen.setScreen(this);
    }
  }

  public final void onSoftKey(int keyCode) {
    int action = this.mapGameAction(keyCode);

    switch (keyCode) {
      case -7:
        if (this.recipientField.isExpanded()) {
          this.recipientField.collapse();
        } else {
          if (this.recording) {
            this.onKey(20, true);
          }

          UiUtil.screen.setScreen(ChatMidlet.chatScreen);
          this.recordBuffer = null;
        }

        return;
      default:
        switch (action) {
          case 8:
            if (this.recipientField.isExpanded()) {
              this.recipientField.collapse();
              return;
            }

            if (this.inputMode == 0) {
              if (this.messageField.isSelected() && this.messageField.text.equals("")) {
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

              if (!this.messageField.text.equals("")) {
                try {
                  if (this.recipientField.getSelectedItem().equals("")) {
                    this.showAlert(UiStrings.getLabel(104), -10);
                    return;
                  }

                  this.recipient = this.recipientField.getSelectedItem();
                  // typing time is only reported when the text was entered shortly before sending
                  if (System.currentTimeMillis() - this.lastCommandTime < 15000L) {
                    if (this.messageField.text.equals(this.pendingText)) {
                      ChatMidlet.chatScreen.connection.sendWithLatency(this.recipientField.getSelectedItem(), this.messageField.text, this.lastCommandTime - this.textBoxOpenedAt);
                    } else {
                      ChatMidlet.chatScreen.connection.sendWithLatency(this.recipientField.getSelectedItem(), this.messageField.text, System.currentTimeMillis() - this.textBoxOpenedAt);
                    }
                  } else {
                    ChatMidlet.chatScreen.connection.sendWithLatency(this.recipientField.getSelectedItem(), this.messageField.text, 0L);
                  }

                  this.messageField.setText("");
                } catch (Exception e) {
                }

                UiUtil.screen.setScreen(ChatMidlet.chatScreen);
              }
            } else {
              if (this.recording) {
                this.onKey(20, true);
              }

              if (this.recipientField.getSelectedItem().equals("")) {
                this.showAlert(UiStrings.getLabel(104), -10);
                return;
              }

              if (this.recordBuffer != null && this.recordBuffer.size() > 0) {
                this.recipient = this.recipientField.getSelectedItem();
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
    UiUtil.screen.setScreen(ChatMidlet.progressScreen);
    ChatMidlet.progressScreen.setText(UiStrings.getLabel(97));
    try {
      ChatMidlet.chatScreen.connection.sendBytes(this.recordBuffer.toByteArray());
      ChatMidlet.chatScreen.connection.rename(this.recipientField.getSelectedItem(), "aud" + System.currentTimeMillis() + ".snd");
    } catch (Exception e) {
    }

    this.recordBuffer = null;
    UiUtil.screen.setScreen(ChatMidlet.chatScreen);
  }

  private void confirmDialog() {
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

  public final void tick() {
    if (this.recording) {
      this.confirmDialog();
    }

    super.tick();
  }
}
