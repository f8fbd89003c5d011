/*
 * Provides a compose screen that sends either a typed message or a recorded voice clip to a
 * recipient picked from a drop-down. The constructor lays out both widget sets, and setMode
 * enables the text set (mode 0) or the voice set (mode 1). In text mode the fire key opens a
 * native TextBox when the field is flagged and empty; commandAction copies the confirmed text
 * back, and a later fire queues it with a typing duration derived from the TextBox timestamps. In
 * voice mode onKeyAction starts and stops capture through a Mobile Media API Player and
 * RecordControl into an in-memory buffer, updateToast refreshes the elapsed time, and the fire key
 * sends the buffer from a background thread in run. updateLayout and onUpdate keep the soft-key
 * labels in step with the active widget, mode and buffer.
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

public final class VoiceComposer extends DialogScreen
     implements Runnable, CommandListener
{
    private long lastInputTime; // Time the text box was opened
    private long lastSendTime;  // Time the text box input was confirmed

    /**
     * Text last confirmed in the TextBox; the send path compares against it to choose which
     * duration to pass.
     */
    private String lastText = "";
    private TextBox textBox = null;
    private Command cancelCommand = null;
    private Command okCommand = null;

    private DropDown inputField4;        // Recipient selection field
    public TextInput messageField;      // Text input field
    private Button recordButton;    // Voice record button
    private boolean recording = false; // Currently recording to buffer
    private String pendingName = "";    // Pending message recipient name
    /**
     * 0 enables the text widgets, 1 the voice widgets; setMode switches them.
     */
    private int mode = 0;               // Interface mode
    private TextArea titleLabel = null; // Voice info label
    private TextArea hintLabel = null;  // Text info label
    private TextArea timerLabel = null; // Recording time label

    private Player player = null; // Audio player instance
    // Audio capture controller
    private RecordControl recordControl = null;
    // Audio data buffer
    private ByteArrayOutputStream recordBuffer = null;
    private long recordStartTime = 0; // Recording start time reference
    private SymbolPicker dispatcher;
    /**
     * Last mm:ss text written to timerLabel by scrollForward.
     */
    private String elapsedText;

    public VoiceComposer(MIDlet midlet)
    {
        super(midlet);
        showTopBar();
        setTitle(Strings.get(88));
        showBottomBar();
        setRightLabel(Strings.get(118));

        mainPanel.scrollBar.disable();
        int yPos = 5;

        setMenu(new TextArea(5, 5,
            getCanvasWidth() - 10,
            Utils.titleHeight, Strings.get(137)));
        yPos += Utils.titleHeight;
        inputField4 = new DropDown(5, yPos,
            getCanvasWidth() - 10, Utils.titleHeight);
        setMenu(inputField4);
        yPos += Utils.titleHeight;

        // Rewinds mainPanel.contentHeight to its value before the hint label plus one title row,
        // so the voice widgets added next reuse that vertical space instead of stacking below the
        // message field; only one set is enabled at a time.
        int tmpYPos = this.mainPanel.contentHeight;
        hintLabel = new TextArea(5, yPos,
            getCanvasWidth() - 10, Utils.titleHeight,
            Strings.get(136));
        setMenu(hintLabel);
        yPos += Utils.titleHeight;
        messageField = new TextInput(5, yPos,
            getCanvasWidth() - 10, Utils.titleHeight);
        messageField.setFlags(TextInput.FLAG_1 | TextInput.FLAG_2
            | TextInput.FLAG_3);
        messageField.setMaxLength(200);
        setMenu(messageField);
        this.mainPanel.contentHeight = tmpYPos;
        this.mainPanel.contentHeight += Utils.titleHeight;

        titleLabel = new TextArea(Strings.get(9));
        setMenu(titleLabel);
        // The width fits the Strings.get(9) text plus 10 pixels; later labels carry the codes 10
        // or 20, the values onKeyAction switches on.
        recordButton = new Button(5, this.mainPanel.contentHeight,
            10 + DialogScreen.titleStyle.measureText(
            Strings.get(9)), Utils.titleHeight);
        recordButton.setLabel(Strings.get(19), 0);
        setMenu(recordButton);
        timerLabel = new TextArea("");
        setMenu(timerLabel);

        dismissible = true;

        dispatcher = new SymbolPicker();

        dispatcher.show(this);
        layoutPanels();
        screenState = 1;

    }

    public final void onPaused()
    {
        dispatcher.show(this);
        showMessage();
    }

    /**
     * Refills the recipient list (the flag passed is false in voice mode), reselects the last
     * recipient sent to, and in voice mode resets the button to start recording.
     */
    public final void layoutInput()
    {
        ChatMidlet.messageStore.fillUserList(inputField4,
            (this.mode != 1));
        inputField4.selectItem(pendingName);
        if(mode == 1)
            recordButton.setLabel(Strings.get(19), 10);
    }

    /**
     * Selects contact and reports whether it is now the selection, which is false when the list
     * lacks it; contact must be non-null since equals is called on it.
     */
    public final boolean matchesInput(String contact)
    {
        inputField4.selectItem(contact);
        if(contact.equals(inputField4.getSelectedItem()))
            return true;
        return false;
    }

    /**
     * Enables one widget set and disables the other, clearing the timer text on entering voice
     * mode, then recomputes the scroll range for the new set.
     */
    public final void setMode(int index)
    {
        mode = index;
        if(this.mode == 1)
        {
            titleLabel.enable();
            recordButton.enable();
            timerLabel.enable();
            timerLabel.replaceText("");
            hintLabel.disable();
            messageField.disable();
        }
        else
        {
            titleLabel.disable();
            recordButton.disable();
            timerLabel.disable();
            hintLabel.enable();
            messageField.enable();
        }
        this.mainPanel.updateScrollRange();
    }

    /**
     * Code 10 starts a recording and code 20 stops it; other codes only refresh the labels.
     */
    public final void onKeyAction(int keyCode, boolean flag)
    {
        switch(keyCode)
        {
        case 10:
            try
            {
                boolean flag1 = false; // AMR capture supported
                // AMR is tried first only when some capture content type mentions amr.
                String contentTypes[] = Manager.getSupportedContentTypes("capture");
                for(int ii = 0; ii < contentTypes.length; ii++)
                {
                    if(contentTypes[ii].indexOf("amr") != -1)
                        flag1 = true;
                }
                // Runs at most twice: one AMR attempt, then one PCM attempt at 8000 Hz, 16 bits,
                // mono; a PCM failure is rethrown to the outer catch, which shows it in an editor.
                while(true)
                {
                    try
                    {
                        if(flag1)
                            player = Manager.createPlayer("capture://audio?encoding=amr");
                        else
                        {
                            player = Manager.createPlayer("capture://audio?rate=8000&bits=16&channels=1");
                        }
                        player.realize();
                        // The record stream is set before startRecord, and recordBuffer is
                        // replaced on every start, dropping any earlier clip.
                        recordControl = (RecordControl)player.getControl("RecordControl");
                        recordBuffer = new ByteArrayOutputStream();
                        recordControl.setRecordStream(recordBuffer);
                        recordControl.startRecord();
                        player.start();
                        // The new label carries code 20, so the next press stops the recording.
                        recordButton.setLabel(
                            Strings.get(23), 20);
                        recording = true;
                        recordStartTime = System.currentTimeMillis();
                        break;
                    }
                    catch(Exception e)
                    {
                        // Closes the half-built player before retrying or giving up.
                        if(player != null)
                            player.close();
                        player = null;
                        recordControl = null;
                        // AMR failed: retry once with plain PCM capture
                        if(flag1)
                        {
                            flag1 = false;
                            continue;
                        }
                        throw e;
                    }
                }
            }
            catch(Exception e)
            {
                showEditor("Error:" + e.toString(), -10);
            }
            break;

        case 20:
            try
            {
                // scrollForward runs before stopping so the timer shows the final duration.
                recording = false;
                scrollForward();
                recordControl.stopRecord();
                // commit finishes writing the captured data into recordBuffer; the player is
                // closed only afterwards.
                recordControl.commit();
                recordControl = null;
                player.close();
                player = null;
            }
            catch(Exception e)
            {
                if(player != null)
                    player.close();
                player = null;
                recordControl = null;
                showEditor("Error:" + e.toString(), -10);
            }
            // Runs whether or not stopping failed, so the button always offers to record again
            // (code 10).
            recordButton.setLabel(Strings.get(20), 10);
            break;
        }
        this.updateLayout();
    }

    /**
     * Adjusts soft-key labels without clearing them first: with the drop-down active only the left
     * label and, for empty text, the center label change; otherwise they follow mode, text and
     * buffer. In text mode, non-empty text in an unflagged field leaves the labels as they were.
     */
    public final void updateLayout()
    {
        if(this.mainPanel.getActiveChild() == inputField4)
        {
            this.setLeftLabel(Strings.get(25));
            if(this.messageField.getText().equals(""))
                this.setCenterLabel("");
            return;
        }
        if(this.mode == 0)
        {
            if(this.messageField.getText().equals(""))
            {
                this.setLeftLabel("");
                this.setCenterLabel("T9");
            }
            else if(this.messageField.hasFlag())
            {
                this.setLeftLabel(Strings.get(119));
            }
        }
        else
        {
            // Send appears only once a non-empty clip is buffered.
            if (recordBuffer != null && recordBuffer.size() > 0)
            {
                this.setCenterLabel("Send");
            }
            else
            {
                this.setCenterLabel("");
            }

            if (this.mainPanel.getActiveChild() == recordButton)
            {
                if(recording)
                    this.setLeftLabel(Strings.get(23));
                else
                    this.setLeftLabel(Strings.get(36));
            }
            else
            {
                this.setLeftLabel("");
            }
        }
    }

    /**
     * Rebuilds every label from scratch after clearLabels, then restores the title and the right
     * label.
     */
    public final void onUpdate()
    {
        clearLabels();
        setTitle(Strings.get(88));
        if(inputField4.isExpanded())
            setLeftLabel(Strings.get(122));
        else if(mode == 0)
        {
            // Sending is offered only when both a recipient and text exist; a flagged field shows
            // T9 when empty and gets the left label when not.
            if (!inputField4.getSelectedItem().equals("")
                    && !messageField.getText().equals(""))
            {
                setCenterLabel(Strings.get(85));
            }
            else
            {
                setCenterLabel("");
            }

            if(messageField.hasFlag())
            {
                if (messageField.getText().equals(""))
                {
                    setCenterLabel("T9");
                }
                else
                {
                    setLeftLabel(Strings.get(119));
                }
            }
        }
        else
        {
            if(recordBuffer != null && recordBuffer.size() > 0)
            {
                setCenterLabel("Send");
            }
            else
            {
                setCenterLabel("");
            }

            if (mainPanel.getActiveChild() == recordButton)
            {
                if(recording)
                    setLeftLabel(Strings.get(23));
                else
                    setLeftLabel(Strings.get(36));
            }
            else
            {
                setLeftLabel("");
            }
        }

        setRightLabel(Strings.get(118));
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == okCommand)
        {
            // This timestamp and lastInputTime bracket the time spent in the TextBox.
            lastSendTime = System.currentTimeMillis();
            Utils.display.setCurrent(Utils.mainScreen);
            Utils.mainScreen.show(this);
            // Filtered text is capped at 200 characters, matching the message field's limit.
            String s = ChatScreen2.filterText(textBox.getString());
            textBox.setString("");
            if(s.length() > 200)
                s = s.substring(0, 200);
            lastText = s;
            messageField.setText(s);
            onUpdate();
        }
        if(command == cancelCommand)
        {
            textBox.setString("");
            Utils.display.setCurrent(Utils.mainScreen);
            Utils.mainScreen.show(this);
        }
    }

    public final void onKeyReleased(int keyCode)
    {
        int jj = getGameKey(keyCode);
        switch(keyCode)
        {
        // Key code -7 first collapses an open drop-down; otherwise it stops any recording, returns
        // to the message store and discards the clip.
        case -7:
            if(inputField4.isExpanded())
            {
                inputField4.collapse();
                return;
            }
            if(recording)
                onKeyAction(20, true);
            Utils.mainScreen.show(ChatMidlet.messageStore);
            recordBuffer = null;
            return;

        default:
            switch(jj)
            {
            // Game key 8 is Canvas.FIRE; an open drop-down is only collapsed.
            case 8:
                if(inputField4.isExpanded())
                {
                    inputField4.collapse();
                    return;
                }
                if(mode == 0)
                {
                    if(messageField.hasFlag())
                    {
                        if(messageField.getText().equals(""))
                        {
                            // The TextBox and its two commands are built on first use and reused
                            // after that; its limit is 200 characters.
                            if(textBox == null)
                            {
                                textBox = new TextBox(
                                    Strings.get(7), "", 200, 0);
                                okCommand = new Command(
                                    Strings.get(85),
                                    Command.OK, 0);
                                cancelCommand = new Command(
                                    Strings.get(118),
                                    Command.BACK, 0);
                                textBox.addCommand(okCommand);
                                textBox.addCommand(cancelCommand);
                                textBox.setCommandListener(this);
                            }
                            Utils.display.setCurrent(textBox);
                            // Opening time used later for the typing duration.
                            lastInputTime = System.currentTimeMillis();
                            break;
                        }
                    }
                    else if(messageField.getText().equals(""))
                    {
                        break;
                    }
                    try
                    {
                            if(inputField4.getSelectedItem().equals(""))
                            {
                                showEditor(Strings.get(104), -10);
                                return;
                            }
                            pendingName = inputField4.getSelectedItem();
                            // Within 15 s of the last TextBox confirmation a typing duration is
                            // sent: the time spent in the box if the text is unchanged, else from
                            // opening the box until now; e.g. opened at 1000, confirmed at 6000
                            // and sent at 9000 gives 5000 or 8000. Later sends pass 0.
                            if(System.currentTimeMillis() - lastSendTime < 15000L)
                            {
                                if(messageField.getText().equals(lastText))
                                    ChatMidlet.messageStore.chatConnection.queueMessage(
                                        inputField4.getSelectedItem(),
                                        messageField.getText(),
                                        lastSendTime - lastInputTime);
                                else
                                    ChatMidlet.messageStore.chatConnection.queueMessage(inputField4.getSelectedItem(),
                                        messageField.getText(),
                                        System.currentTimeMillis() - lastInputTime);
                            }
                            else
                            {
                                ChatMidlet.messageStore.chatConnection.queueMessage(
                                    inputField4.getSelectedItem(),
                                    messageField.getText(), 0L);
                            }
                            // Cleared only after queueing succeeds; any exception is swallowed and
                            // the message store is shown either way.
                            messageField.setText("");
                    }
                    catch(Exception e) {}
                    Utils.mainScreen.show(ChatMidlet.messageStore);
                    return;
                }
                // Voice mode: an active recording is stopped first so the sent clip is complete.
                if(recording)
                    onKeyAction(20, true);
               
                if (inputField4.getSelectedItem().equals(""))
                {
                    showEditor(Strings.get(104), -10);
                    return;
                }


                // A new thread executes run, so the key handler returns before sendAudio and
                // sendFile complete.
                if(recordBuffer != null && recordBuffer.size() > 0)
                {
                    pendingName = inputField4.getSelectedItem();
                    (new Thread(this)).start();
                }
                break;
            default:
                super.onKeyReleased(keyCode);
                break;
            }
            break;
        }
    }

    /**
     * Shows the settings screen with a status text, sends the clip bytes, then calls sendFile with
     * the recipient and a name built from the current time, as in aud<millis>.snd. Failures are
     * ignored; the clip is discarded and the message store shown either way.
     */
    public final void run()
    {
        Utils.mainScreen.show(ChatMidlet.settingsScreen);
        ChatMidlet.settingsScreen.setStatus(Strings.get(97));
        try
        {
            ChatMidlet.messageStore.chatConnection.sendAudio(
                recordBuffer.toByteArray());
            ChatMidlet.messageStore.chatConnection.sendFile(
                inputField4.getSelectedItem(),
                "aud" + System.currentTimeMillis() + ".snd");
        }
        catch(Exception e) {}
        recordBuffer = null;
        Utils.mainScreen.show(ChatMidlet.messageStore);
    }

    /**
     * Formats the time since recordStartTime as zero-padded mm:ss; e.g. 125000 ms is 125 s, 2 min
     * 5 s, giving "02:05". Minutes are not capped, so 100 or more print with three digits.
     */
    private void scrollForward()
    {
        long tmp;
        long currentTime = (tmp = System.currentTimeMillis()
        - recordStartTime) / 1000;
        elapsedText = "";
        if(currentTime / 60L < 10L) elapsedText = "0";
        elapsedText = elapsedText + Long.toString(currentTime / 60L) + ":";
        if(currentTime % 60L < 10L)
                elapsedText = elapsedText + "0";
        elapsedText = elapsedText + Long.toString(currentTime % 60L);
        timerLabel.replaceText(elapsedText);
    }

    /**
     * While recording, the timer label is refreshed on each toast update before the base handling.
     */
    public final void updateToast()
    {
        if(recording)
            scrollForward();
        super.updateToast();
    }

}
