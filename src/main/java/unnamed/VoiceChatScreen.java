/*
 * Screen for sending either a text message (mode 0) or a recorded voice clip (mode 1) to a user
 * chosen in nameInput. Both sets of widgets share one vertical slot, and setMode enables one set
 * while disabling the other. Text is typed in a native TextBox whose commands return through
 * commandAction; FIRE then sends the text through the chat connection. In voice mode onKey(10)
 * starts MMAPI capture into recordBuffer and onKey(20) stops it, tick refreshes the elapsed-time
 * label meanwhile, and FIRE starts a thread whose run() uploads the buffer.
 */
package unnamed;

import chat.ChatMidlet;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.midlet.MIDlet;

/**
 * Shared state: recording, player, recordControl and recordBuffer belong together. recordBuffer is
 * filled while recording, read by run() on a separate thread, and set to null after upload or on
 * leaving the screen.
 */
public final class VoiceChatScreen extends BaseScreen implements CommandListener, Runnable {
    private ChoiceInput nameInput;
    public TextInput messageInput;
    private TextBox textBox = null;
    private Command cancelCommand = null;
    private Command sendCommand = null;
    /**
     * Time of the last TextBox send, used with lastEditTime to report how long typing took.
     */
    private long lastSendTime;
    private long lastEditTime;
    /**
     * Text accepted from the TextBox at lastSendTime; FIRE compares it with the current text to
     * see whether the message was edited since.
     */
    private String lastText = "";
    /**
     * 0 is text mode and 1 is voice mode; set by setMode and read by the key and footer handlers.
     */
    private int mode = 0;
    private TextArea titleLabel = null;
    private TextArea nameLabel = null;
    private Button recordButton;
    private TextArea timerLabel = null;
    // Audio
    private boolean recording = false;
    private Player player = null;
    private RecordControl recordControl = null;
    private ByteArrayOutputStream recordBuffer = null;
    private long recordStartTime = 0;
    private String elapsedText;
    public String savedName = "";
    private SymbolPopup keyHandler;

    /**
     * Builds both mode layouts. After the name chooser, nextY is saved, the text-mode label and
     * input are laid out, and then nextY is rewound. The voice-mode title, record button and timer
     * therefore start one title height below the saved position, in the same area as the text
     * widgets.
     */
    public VoiceChatScreen(MIDlet midlet) {
        super(midlet);
        this.showHeader();
        this.headerText = Messages.get(88);
        this.showFooter();
        this.footerRight = Messages.get(118);
        this.mainPanel.clear();
        this.showPanel(new TextArea(5, 5, this.getWidth() - 10, Utils.titleHeight, Messages.get(137)));
        int y = 5 + Utils.titleHeight;
        this.nameInput = new ChoiceInput(5, y, this.getWidth() - 10, Utils.titleHeight);
        this.showPanel(this.nameInput);
        y += Utils.titleHeight;
        int savedY = this.mainPanel.nextY;
        this.nameLabel = new TextArea(5, y, this.getWidth() - 10, Utils.titleHeight, Messages.get(136));
        this.showPanel(this.nameLabel);
        y += Utils.titleHeight;
        this.messageInput = new TextInput(5, y, this.getWidth() - 10, Utils.titleHeight);
        this.messageInput.setStyle(TextInput.SINGLE_LINE | TextInput.T9_ENABLED | TextInput.BORDER);
        this.messageInput.setMaxLength(200);
        this.showPanel(this.messageInput);
        this.mainPanel.nextY = savedY;
        this.mainPanel.nextY += Utils.titleHeight;
        this.titleLabel = new TextArea(Messages.get(9));
        this.showPanel(this.titleLabel);
        // The button is wide enough for the title message's text plus 10 pixels.
        this.recordButton = new Button(5, this.mainPanel.nextY, 10 + smallStyle.font.stringWidth(Messages.get(9)), Utils.titleHeight);
        this.recordButton.setLabel(Messages.get(19), 0);
        this.showPanel(this.recordButton);
        this.timerLabel = new TextArea("");
        this.showPanel(this.timerLabel);
        this.repaintPending = true;
        this.keyHandler = new SymbolPopup();
        this.keyHandler.show(this);
        this.updateLayers();
        super.mode = 1;
    }

    public final void onResume() {
        this.keyHandler.show(this);
        this.showPrompt();
    }

    /**
     * Refills the user choices from the chat screen, with the flag telling it whether this is text
     * mode, then re-selects the last recipient; in voice mode the record button label is also
     * reset.
     */
    public final void refreshInputs() {
        ChatMidlet.chatScreen.fillUserChoices(this.nameInput, this.mode != 1);
        this.nameInput.select(this.savedName);
        if (this.mode == 1) {
            this.recordButton.setLabel(Messages.get(19), 10);
        }
    }

    /**
     * Returns true only when select leaves name as the selected entry, i.e. the chooser accepted
     * that name.
     */
    public final boolean matchesName(String name) {
        this.nameInput.select(name);
        if (name.equals(this.nameInput.getSelected())) {
            return true;
        }
        return false;
    }

    /**
     * Voice mode enables the title, record button and timer (timer cleared) and disables the text
     * label and input; text mode does the reverse. The panel then relayouts so disabled widgets
     * give up their space.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        if (this.mode == 1) {
            this.titleLabel.enable();
            this.recordButton.enable();
            this.timerLabel.enable();
            this.timerLabel.replaceText("");
            this.nameLabel.disable();
            this.messageInput.disable();
        } else {
            this.titleLabel.disable();
            this.recordButton.disable();
            this.timerLabel.disable();
            this.nameLabel.enable();
            this.messageInput.enable();
        }

        this.mainPanel.refreshLayout();
    }

    /**
     * Send: timestamps the send, returns the main canvas showing this screen, filters the typed
     * text, cuts it to 200 characters and keeps a copy in lastText before placing it in
     * messageInput. Cancel only clears the box and returns.
     */
    public final void commandAction(Command command, Displayable previous) {
        if (command == this.sendCommand) {
            this.lastSendTime = System.currentTimeMillis();
            Utils.display.setCurrent(Utils.mainScreen);
            Utils.mainScreen.setScreen(this);
            String text = ChatScreen.filterMessageText(this.textBox.getString());
            this.textBox.setString("");
            if (text.length() > 200) {
                text = text.substring(0, 200);
            }

            this.lastText = text;
            this.messageInput.setText(text);
            this.refreshScreen();
        }

        if (command == this.cancelCommand) {
            this.textBox.setString("");
            Utils.display.setCurrent(Utils.mainScreen);
            Utils.mainScreen.setScreen(this);
        }

    }

    public final void onSoftKey(int key) {
        // The game action is mapped before the raw key code is checked, but key -7 is handled
        // first and never reaches the FIRE branch.
        int mapped = this.mapGameAction(key);
        switch (key) {
            case -7:
                // Back closes an open chooser. Otherwise it stops any recording, leaves for the
                // chat screen and drops the recorded audio.
                if (this.nameInput.expanded) {
                    this.nameInput.collapse();
                } else {
                    if (this.recording) {
                        this.onKey(20, true);
                    }

                    Utils.mainScreen.setScreen(ChatMidlet.chatScreen);
                    this.recordBuffer = null;
                }
                return;
        }

        switch (mapped) {
            case Canvas.FIRE:
                if (this.nameInput.expanded) {
                    this.nameInput.collapse();
                } else {
                    if (this.mode == 0) {
                        // FIRE on an empty selected input opens the TextBox, which is built on
                        // first use and then reused; lastEditTime marks when typing began.
                        if (this.messageInput.isSelected() && this.messageInput.text.equals("")) {
                            if (this.textBox == null) {
                                this.textBox = new TextBox(Messages.get(7), "", 200, TextField.ANY);
                                this.sendCommand = new Command(Messages.get(85), Command.OK, 0);
                                this.cancelCommand = new Command(Messages.get(118), Command.BACK, 0);
                                this.textBox.addCommand(this.sendCommand);
                                this.textBox.addCommand(this.cancelCommand);
                                this.textBox.setCommandListener(this);
                            }

                            Utils.display.setCurrent(this.textBox);
                            this.lastEditTime = System.currentTimeMillis();
                        } else if (!this.messageInput.text.equals("")) {
                            try {
                                if (this.nameInput.getSelected().equals("")) {
                                    this.showAlert(Messages.get(104), -10);
                                    return;
                                }

                                this.savedName = this.nameInput.getSelected();
                                // Within 15000 ms of the last TextBox send, the third argument is
                                // the typing duration. For unchanged text it is lastSendTime -
                                // lastEditTime, so an editor opened at 1000 and sent at 9000 gives
                                // 8000. For text changed since, it is measured up to now. After 15
                                // s it is 0.
                                if (System.currentTimeMillis() - this.lastSendTime < 15000L) {
                                    if (this.messageInput.text.equals(this.lastText)) {
                                        ChatMidlet.chatScreen.connection.sendMessage(this.nameInput.getSelected(),
                                                this.messageInput.text, this.lastSendTime - this.lastEditTime);
                                    } else {
                                        ChatMidlet.chatScreen.connection.sendMessage(this.nameInput.getSelected(),
                                                this.messageInput.text, System.currentTimeMillis() - this.lastEditTime);
                                    }
                                } else {
                                    ChatMidlet.chatScreen.connection.sendMessage(this.nameInput.getSelected(),
                                            this.messageInput.text, 0L);
                                }

                                // The input is cleared only after a successful send. Any exception
                                // is swallowed, and the screen switches to the chat screen either
                                // way.
                                this.messageInput.setText("");
                            } catch (Exception ignore) {
                            }

                            Utils.mainScreen.setScreen(ChatMidlet.chatScreen);
                        }
                    } else {
                        // Recording is stopped first so the RecordControl commits its data into
                        // recordBuffer before the upload checks it.
                        if (this.recording)
                            this.onKey(20, true);

                        if (this.nameInput.getSelected().equals("")) {
                            this.showAlert(Messages.get(104), -10);
                            return;
                        }

                        // The upload runs on its own thread; with an empty or null buffer nothing
                        // is sent.
                        if (this.recordBuffer != null && this.recordBuffer.size() > 0) {
                            this.savedName = this.nameInput.getSelected();
                            (new Thread(this)).start();
                        }
                    }
                }
                return;
        }

        super.onSoftKey(key);
    }

    /**
     * Shows a progress screen, sends the recorded bytes and then the file request naming the
     * recipient, with a name built from "aud", the current time in milliseconds and ".snd".
     * Failures are ignored. The buffer is always dropped and the chat screen shown again.
     */
    public final void run() {
        Utils.mainScreen.setScreen(ChatMidlet.progressScreen);
        ChatMidlet.progressScreen.setText(Messages.get(97));
        try {
            ChatMidlet.chatScreen.connection.send(this.recordBuffer.toByteArray());
            ChatMidlet.chatScreen.connection.sendFile(this.nameInput.getSelected(), "aud" + System.currentTimeMillis() + ".snd");
        } catch (Exception ignore) {
        }

        this.recordBuffer = null;
        Utils.mainScreen.setScreen(ChatMidlet.chatScreen);
    }

    /**
     * Rebuilds the footer labels for the current state: the chooser label when it is expanded; in
     * text mode a send label only when both a recipient and text exist, or "T9" when the selected
     * input is empty; in voice mode a send label once audio exists and a record or stop label on
     * the record button.
     */
    public final void refreshScreen() {
        this.clearFooter();
        this.headerText = Messages.get(88);
        if (this.nameInput.expanded) {
            this.footerLeft = Messages.get(122);
        } else {
            if (this.mode == 0) {
                this.footerCenter = !this.nameInput.getSelected().equals("") && !this.messageInput.text.equals("") ? Messages.get(85) : "";
                if (this.messageInput.isSelected()) {
                    if (this.messageInput.text.equals("")) {
                        this.footerCenter = "T9";
                    } else {
                        this.footerLeft = Messages.get(119);
                    }
                }
            } else {
                this.footerCenter = this.recordBuffer != null && this.recordBuffer.size() > 0 ? "Send" : "";
                this.footerLeft = ((Panel) this.mainPanel).focused == this.recordButton ? (this.recording ? Messages.get(23) : Messages.get(36)) : "";
            }
        }

        this.footerRight = Messages.get(118);
    }

    /**
     * Lighter footer refresh after focus moves or recording changes; unlike refreshScreen it does
     * not clear the footer first, so labels it doesn't assign keep their values.
     */
    public final void updateSoftKeys() {
        if (((Panel) this.mainPanel).focused == this.nameInput) {
            this.footerLeft = Messages.get(25);
            if (this.messageInput.text.equals("")) {
                this.footerCenter = "";
            }
        } else if (this.mode == 0) {
            if (this.messageInput.text.equals("")) {
                this.footerLeft = "";
                this.footerCenter = "T9";
            } else if (this.messageInput.isSelected()) {
                this.footerLeft = Messages.get(119);
            }
        } else {
            this.footerCenter = this.recordBuffer != null && this.recordBuffer.size() > 0 ? "Send" : "";
            this.footerLeft = ((Panel) this.mainPanel).focused == this.recordButton ? (this.recording ? Messages.get(23) : Messages.get(36)) : "";
        }

    }

    /**
     * Code 10 starts audio capture and code 20 stops it; any other code only refreshes the soft
     * keys.
     */
    public final void onKey(int key, boolean userAction) {
        switch (key) {
            case 10:
                try {
                    boolean useAmr = false;
                    // AMR is tried only when some capture content type contains "amr".
                    String[] encodings = Manager.getSupportedContentTypes("capture");

                    for (int i = 0; i < encodings.length; ++i) {
                        if (encodings[i].indexOf("amr") != -1) {
                            useAmr = true;
                        }
                    }

                    // If recording with AMR fails, the whole setup is retried once with PCM
                    while (true) {
                        try {
                            if (useAmr) {
                                this.player = Manager.createPlayer("capture://audio?encoding=amr");
                            } else {
                                this.player = Manager.createPlayer("capture://audio?rate=8000&bits=16&channels=1");
                            }

                            // The player must be realized before its RecordControl can be
                            // obtained, and the record stream must be set before startRecord.
                            // Capture begins when the player starts.
                            this.player.realize();
                            this.recordControl = (RecordControl) this.player.getControl("RecordControl");
                            this.recordBuffer = new ByteArrayOutputStream();
                            this.recordControl.setRecordStream(this.recordBuffer);
                            this.recordControl.startRecord();
                            this.player.start();
                            this.recordButton.setLabel(Messages.get(23), 20);
                            this.recording = true;
                            this.recordStartTime = System.currentTimeMillis();
                            break;
                        } catch (Exception e) {
                            this.recordControl = null;
                            if (this.player != null) {
                                this.player.close();
                                this.player = null;
                            }
                            if (useAmr) {
                                useAmr = false;
                                continue;
                            }
                            // A failure with PCM is rethrown to the outer handler, which shows it
                            // as an alert.
                            throw e;
                        }
                    }
                } catch (Exception e) {
                    this.showAlert("Error:" + e.toString(), -10);
                }
                break;
            case 20:
                try {
                    // recording is cleared and the timer updated first, so the label keeps the
                    // final duration even if stopping fails.
                    this.recording = false;
                    this.updateTimer();
                    this.recordControl.stopRecord();
                    // commit finishes the recording, so recordBuffer holds the captured data once
                    // it returns.
                    this.recordControl.commit();
                    this.recordControl = null;
                    this.player.close();
                    this.player = null;
                } catch (Exception e) {
                    // On failure the control and player are released anyway, so a later start
                    // begins from a closed state.
                    this.recordControl = null;
                    if (this.player != null) {
                        this.player.close();
                        this.player = null;
                    }
                    this.showAlert("Error:" + e.toString(), -10);
                }

                this.recordButton.setLabel(Messages.get(20), 10);
        }

        this.updateSoftKeys();
    }

    /**
     * Formats the time since recordStartTime as mm:ss with zero padding. For example, 75 s gives
     * "01:15" and 5 s gives "00:05"; from 100 minutes the minute field grows to three digits.
     */
    private void updateTimer() {
        long seconds = System.currentTimeMillis() - this.recordStartTime;
        seconds /= 1000L;
        this.elapsedText = "";
        if (seconds / 60L < 10L) {
            this.elapsedText = "0";
        }

        this.elapsedText = this.elapsedText + Long.toString(seconds / 60L) + ":";
        if (seconds % 60L < 10L) {
            this.elapsedText = this.elapsedText + "0";
        }

        this.elapsedText = this.elapsedText + Long.toString(seconds % 60L);
        this.timerLabel.replaceText(this.elapsedText);
    }

    /**
     * While recording, the elapsed-time label is refreshed on every tick before the base screen's
     * tick runs.
     */
    public final void tick() {
        if (this.recording) {
            this.updateTimer();
        }

        super.tick();
    }
}
