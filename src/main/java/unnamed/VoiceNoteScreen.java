/*
 * Builds a compose dialog where the user picks a recipient and either types a message or records
 * audio, which is then sent over the chat screen's connection. The constructor lays out a
 * recipient list followed by two widget sets that share the same rows. setMode shows one set and
 * hides the other, with state 0 meaning text. In voice mode, onCommand id 10 starts capture into
 * an in-memory buffer, id 20 stops it, and tick refreshes the elapsed time. The fire key either
 * sends text with sendPrivateMail or starts run on a new thread to upload the recording, while
 * relayout and onUpdate keep the soft-key labels in step with focus, mode and content.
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

/**
 * Private message compose dialog: a recipient picker plus either a
 * T9 text input (mode 0) or a voice recorder (mode 1).
 */
public final class VoiceNoteScreen extends DialogScreen
        implements CommandListener, Runnable {

    /**
     * A native text editor built the first time the fire key is pressed while predictive input is
     * on and the message is empty. Its two commands come back through commandAction.
     */
    private TextBox inputBox = null;
    private Command cancelCommand = null;
    private Command sendCommand = null;

    private ScrollList3 recipientList;
    public MessageInput messageInput;
    private Button modeButton;

    /**
     * The recipient of the last send, reselected by refreshContacts; it stays empty until
     * something is sent.
     */
    public String lastRecipient = "";

    /**
     * True from a successful startRecord until onCommand 20 runs. It drives the clock in tick and
     * the stop-before-leaving steps in onKeyPressed.
     */
    private boolean recording = false;
    private int state = 0;
    private TextItem recordingLabel = null;
    private TextItem modeHint = null;
    private TextItem durationLabel = null;
    private Player player = null;
    private RecordControl recordControl = null;
    /**
     * Replaced by a new buffer each time a recording starts, so a new take drops the old one. It
     * is set to null on back and after run, and its size decides whether Send is offered.
     */
    private ByteArrayOutputStream recordingBytes = null;
    private long recordStartMillis = 0;
    private String durationText;

    public VoiceNoteScreen(MIDlet midlet) {
        super(midlet);

        prepareDialog();
        super.messageText = UiResources.getString(88);
        showMessage();

        super.rightText = UiResources.getString(118);
        super.rootPanel.markDirty();

        TextItem recipientHeader = new TextItem(5, 5, getHeight() - 10,
                Utils.rowHeight, UiResources.getString(137));
        showCommand(recipientHeader);
        int y = 5 + Utils.rowHeight;

        recipientList = new ScrollList3(5, y, getHeight() - 10,
                Utils.rowHeight);
        showCommand(recipientList);
        y += Utils.rowHeight;

        // Holds panelY as it stands after the recipient list is added. The voice widgets are added
        // after rewinding to this value plus one row, and setMode keeps only one of the two sets
        // visible.
        int savedY = super.rootPanel.panelY;

        modeHint = new TextItem(5, y, getHeight() - 10,
                Utils.rowHeight, UiResources.getString(136));
        showCommand(modeHint);
        y += Utils.rowHeight;

        messageInput = new MessageInput(5, y, getHeight() - 10,
                Utils.rowHeight);
        messageInput.setMaxLength(200);
        showCommand(messageInput);

        // Voice-mode widgets reuse the rows of the text-mode widgets.
        super.rootPanel.panelY = savedY;
        super.rootPanel.panelY += Utils.rowHeight;

        recordingLabel = new TextItem(UiResources.getString(9));
        showCommand(recordingLabel);

        modeButton = new Button(5, super.rootPanel.panelY,
                10 + DialogScreen.messageFont.getTextWidth(UiResources.getString(9)),
                Utils.rowHeight);
        modeButton.setLabel(UiResources.getString(19), 0);
        showCommand(modeButton);

        durationLabel = new TextItem("");
        showCommand(durationLabel);

        layoutChildren();
        super.scrollY = 1;
    }

    // ---------- Refresh contacts from ChatScreen ----------

    public final void refreshContacts() {
        recipientList.setItems(ChatMidlet.chatScreen.nicknames);
        // Holds one colour per nickname, looked up from the matching nickLevels entry, so
        // nickLevels must be at least as long as nicknames.
        int[] colors = new int[ChatMidlet.chatScreen.nicknames.length];
        for (int i = 0; i < ChatMidlet.chatScreen.nicknames.length; i++) {
            colors[i] = Utils.getLookupValue(ChatMidlet.chatScreen.nickLevels[i]);
        }
        recipientList.setColors(colors);
        recipientList.selectItem(lastRecipient);

        // In voice mode the button goes back to string 19 paired with 10, the id onCommand treats
        // as start recording.
        if (state == 1) {
            modeButton.setLabel(UiResources.getString(19), 10);
        }
    }

    /**
     * Selects name in the list, then reports whether the trimmed, normalised selection equals the
     * normalised name, so spellings that NickUtil maps to the same form still match.
     */
    public final boolean matchesRecipient(String name) {
        recipientList.selectItem(name);
        String selected = NickUtil.normalize(recipientList.getSelectedItem().trim());
        String target   = NickUtil.normalize(name);
        return selected.equals(target);
    }

    // ---------- Mode (text / voice) ----------

    public final void setMode(int newState) {
        state = newState;
        // State 0 shows the hint and message input and hides the recording label, mode button and
        // duration label. Any other value does the reverse.
        if (state == 0) {
            recordingLabel.hide();
            modeButton.hide();
            durationLabel.hide();
            durationLabel.setText("");
            modeHint.show();
            messageInput.show();
        } else {
            recordingLabel.show();
            modeButton.show();
            durationLabel.show();
            modeHint.hide();
            messageInput.hide();
        }
        super.rootPanel.flushRepaints();
    }

    // ---------- Record commands ----------

    public final void onCommand(int commandId, boolean push) {
        // Id 20 stops a recording and id 10 starts one; any other id only refreshes the soft keys.
        switch (commandId) {
            case 20:
                try {
                    // recording is cleared first so tick stops the clock, and the label is updated
                    // once more to show the final length. commit completes the take into
                    // recordingBytes before the player is closed.
                    recording = false;
                    updateTimeLabel();
                    recordControl.stopRecord();
                    recordControl.commit();
                    recordControl = null;
                    player.close();
                    player = null;
                } catch (Exception e) {
                    recordControl = null;
                    if (player != null) {
                        player.close();
                        player = null;
                    }
                    showAlert("Error:" + e.toString(), -10);
                }
                // Reached on both success and failure; pairing the label with 10 makes the next
                // press start a new take.
                modeButton.setLabel(UiResources.getString(20), 10);
                break;

            case 10:
                try {
                    boolean amrAvailable = false;
                    // AMR is tried only if some capture content type contains amr.
                    String[] formats = Manager.getSupportedContentTypes("capture");
                    for (int i = 0; i < formats.length; i++) {
                        if (formats[i].indexOf("amr") != -1) {
                            amrAvailable = true;
                        }
                    }
                    // Try AMR first and fall back to raw PCM capture if it fails.
                    boolean ok = false;
                    // Makes at most two passes: AMR first when it is available, then 8 kHz 16-bit
                    // mono PCM. An AMR failure releases the player and loops again with usingAmr
                    // false, while a PCM failure is rethrown to the outer catch and shown as an
                    // alert; for example, if amr is listed but realize fails, the second pass uses
                    // PCM.
                    for (boolean usingAmr = amrAvailable; !ok; usingAmr = false) {
                        try {
                            if (usingAmr) {
                                player = Manager.createPlayer("capture://audio?encoding=amr");
                            } else {
                                player = Manager.createPlayer("capture://audio?rate=8000&bits=16&channels=1");
                            }
                            // The player must be realized before getControl can return
                            // RecordControl, and the stream must be set before startRecord;
                            // capture begins once the player starts.
                            player.realize();
                            recordControl = (RecordControl) player.getControl("RecordControl");
                            recordingBytes = new ByteArrayOutputStream();
                            recordControl.setRecordStream(recordingBytes);
                            recordControl.startRecord();
                            player.start();
                            // Pairing the label with 20 makes the next button press stop this
                            // take.
                            modeButton.setLabel(UiResources.getString(23), 20);
                            recording = true;
                            recordStartMillis = System.currentTimeMillis();
                            ok = true;
                        } catch (Exception e) {
                            if (player != null) {
                                player.close();
                                player = null;
                            }
                            recordControl = null;
                            if (usingAmr) {
                                usingAmr = false;
                            } else {
                                throw e;
                            }
                        }
                    }
                } catch (Exception e) {
                    showAlert("Error:" + e.toString(), -10);
                }
                break;
        }
        // Runs after both ids so the soft keys follow the new recording state.
        relayout();
    }

    /**
     * A lighter refresh than onUpdate: only the labels named by the matching branch are rewritten,
     * and the rest keep their previous values.
     */
    public final void relayout() {
        Widget focus = super.rootPanel.focused;
        if (focus == recipientList) {
            super.leftText = UiResources.getString(25);
            // The centre key is cleared only when the input is empty; otherwise it keeps what it
            // showed.
            if (messageInput.text.equals("")) {
                super.centerText = "";
            }
        } else if (state == 0) {
            // Text mode — soft keys depend on whether the input has text.
            if (messageInput.text.equals("")) {
                super.leftText = "";
                super.centerText = "T9";
            } else if (messageInput.isPredictive()) {
                // A non-empty input without predictive mode leaves both labels as they were.
                super.leftText = UiResources.getString(119);
            }
        } else {
            // Voice mode — the centre soft key flips to "Send" once
            // there's something to send; the left soft key only
            // means something when the focus is on the mode toggle.
            if (recordingBytes != null && recordingBytes.size() > 0) {
                super.centerText = "Send";
            } else {
                super.centerText = "";
            }
            if (super.rootPanel.focused == modeButton) {
                if (recording) {
                    super.leftText = UiResources.getString(23);
                } else {
                    super.leftText = UiResources.getString(36);
                }
            } else {
                super.leftText = "";
            }
        }
    }

    /**
     * A full refresh that clears all labels and rebuilds them. Unlike relayout, it checks whether
     * the list is open and requires both a recipient and text before offering string 85 as send.
     */
    public final void onUpdate() {
        clearTexts();
        super.messageText = UiResources.getString(88);

        if (recipientList.active) {
            super.leftText = UiResources.getString(122);
        } else if (state == 0) {
            if (recipientList.getSelectedItem().equals("")
             || messageInput.text.equals("")) {
                super.centerText = "";
            } else {
                super.centerText = UiResources.getString(85);
            }
            if (messageInput.isPredictive()) {
                if (messageInput.text.equals("")) {
                    // Predictive mode with an empty input sets the centre key to T9, matching the
                    // fire key, which opens the native TextBox in that case.
                    super.centerText = "T9";
                } else {
                    super.leftText = UiResources.getString(119);
                }
            }
        } else {
            if (recordingBytes != null && recordingBytes.size() > 0) {
                super.centerText = "Send";
            } else {
                super.centerText = "";
            }
            if (super.rootPanel.focused == modeButton) {
                if (recording) {
                    super.leftText = UiResources.getString(23);
                } else {
                    super.leftText = UiResources.getString(36);
                }
            } else {
                super.leftText = "";
            }
        }
        super.rightText = UiResources.getString(118);
    }

    // ---------- TextBox callbacks ----------

    public final void commandAction(Command command, Displayable displayable) {
        // Send returns to the dialog, filters the typed text through ChatScreen2.filterText and
        // cuts it to the 200-character limit of the message input, so 250 characters keep the
        // first 200.
        if (command == sendCommand) {
            Utils.display.setCurrent(Utils.mainScreen);
            Utils.mainScreen.show(this);

            // The text typed in the native TextBox is filtered and
            // copied into the message input.
            String text = ChatScreen2.filterText(inputBox.getString());
            // Cleared so the box starts empty the next time it opens.
            inputBox.setString("");
            if (text.length() > 200) {
                text = text.substring(0, 200);
            }
            messageInput.setText(text);
            onUpdate();
        }

        // Cancel drops the typed text and returns to the dialog with the message input unchanged.
        if (command == cancelCommand) {
            inputBox.setString("");
            Utils.display.setCurrent(Utils.mainScreen);
            Utils.mainScreen.show(this);
        }
    }

    // ---------- Key handlers ----------

    public final void onKeyPressed(int code) {
        int gameAction = getGameAction2(code);

        // Key code -7 is checked before game actions. It closes an open recipient list; otherwise
        // it stops any recording, returns to the chat screen and discards the recorded bytes.
        switch (code) {
            case -7:
                if (recipientList.active) {
                    recipientList.deactivate();
                    return;
                }
                if (recording) {
                    onCommand(20, true);
                }
                Utils.mainScreen.show(ChatMidlet.chatScreen);
                recordingBytes = null;
                return;
        }

        switch (gameAction) {
            // Action 8 first closes an open list; after that, text mode and voice mode each finish
            // with their own return.
            case 8:
                if (recipientList.active) {
                    recipientList.deactivate();
                    return;
                }
                if (state == 0) {
                    // An empty predictive input opens the native TextBox instead of sending; its
                    // result comes back through commandAction.
                    if (messageInput.isPredictive() && messageInput.text.equals("")) {
                        if (inputBox == null) {
                            inputBox = new TextBox(UiResources.getString(7), "", 100, 0);
                            sendCommand   = new Command(UiResources.getString(85),   Command.OK,   0);
                            cancelCommand = new Command(UiResources.getString(118), Command.BACK, 0);
                            inputBox.addCommand(sendCommand);
                            inputBox.addCommand(cancelCommand);
                            inputBox.setCommandListener(this);
                        }
                        Utils.display.setCurrent(inputBox);
                        return;
                    }
                    if (messageInput.text.equals("")) {
                        return;
                    }
                    try {
                        if (recipientList.getSelectedItem().equals("")) {
                            showAlert(UiResources.getString(104), -10);
                            return;
                        }
                        // Stored before the send so refreshContacts can reselect it, even if the
                        // send then throws.
                        lastRecipient = recipientList.getSelectedItem();
                        ChatMidlet.chatScreen.connection.sendPrivateMail(
                                recipientList.getSelectedItem(), messageInput.text);
                        // Cleared only when sendPrivateMail returns normally; after an exception
                        // the text stays, but the screen still switches to the chat.
                        messageInput.setText("");
                    } catch (Exception e) {
                    }
                    Utils.mainScreen.show(ChatMidlet.chatScreen);
                    return;
                }

                // Voice mode — stop the active recording, then hand
                // the bytes off to a background thread for upload.
                if (recording) {
                    // Stopping first commits the take, so recordingBytes holds the data checked
                    // below.
                    onCommand(20, true);
                }
                if (recipientList.getSelectedItem().equals("")) {
                    showAlert(UiResources.getString(104), -10);
                    return;
                }
                if (recordingBytes == null || recordingBytes.size() <= 0) {
                    return;
                }
                lastRecipient = recipientList.getSelectedItem();
                (new Thread(this)).start();
                return;
        }

        // All other keys go to the base dialog.
        super.onKeyPressed(code);
    }

    // ---------- Upload + send (runs on background Thread) ----------

    public final void run() {
        // Shows the wait screen with status string 97 while the upload runs.
        Utils.mainScreen.show(ChatMidlet.waitScreen);
        ChatMidlet.waitScreen.showStatus(UiResources.getString(97));

        try {
            // The upload must finish before sendAudio, which names the file aud plus the current
            // milliseconds plus .snd. Any failure is swallowed, and either way the buffer is
            // dropped and the chat screen shown.
            byte[] bytes = recordingBytes.toByteArray();
            ChatMidlet.chatScreen.connection.uploadFile(bytes);
            ChatMidlet.chatScreen.connection.sendAudio(recipientList.getSelectedItem(),
                    "aud" + System.currentTimeMillis() + ".snd");
        } catch (Exception e) {
        }

        recordingBytes = null;
        Utils.mainScreen.show(ChatMidlet.chatScreen);
    }

    // ---------- Recording timer ----------

    public final void updateTimeLabel() {
        // Formats the elapsed time as mm:ss with two-digit padding. For example, 125,400 ms gives
        // 125 s, 2 minutes padded to 02 and 5 seconds padded to 05, so 02:05; from 100 minutes on,
        // the minute part grows to three digits.
        long elapsed = System.currentTimeMillis() - recordStartMillis;
        long totalSeconds = elapsed / 1000L;
        durationText = "";
        if (totalSeconds / 60L < 10L) {
            durationText = "0" + durationText;
        }
        durationText = durationText + Long.toString(totalSeconds / 60L) + ":";
        if (totalSeconds % 60L < 10L) {
            durationText = durationText + "0";
        }
        durationText = durationText + Long.toString(totalSeconds % 60L);
        durationLabel.setText(durationText);
    }

    public final void tick() {
        // The clock advances only while recording, so after a stop it keeps the final value
        // written by onCommand 20.
        if (recording) {
            updateTimeLabel();
        }
        super.tick();
    }
}
