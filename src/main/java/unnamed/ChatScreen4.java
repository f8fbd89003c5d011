/*
 * Modal wait screen showing a status text, a centered bar and one cancel button. The button's
 * command 10 blurs the button and reinitialises the midlet. Key presses reach the dialog only
 * while the button is focused, so showInput and hideInput decide whether the user can act at all.
 */
package unnamed;

import chat.ChatMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class ChatScreen4 extends DialogScreen {

    public ScrollBackground messageField = null;
    public TextItem textView = null;
    public Button sendButton = null;

    public ChatScreen4(MIDlet owner) {
        super(owner);

        mode = 1;

        rootPanel.resetScroll();
        // The panel height is set from the screen width, and the bar below is centered vertically
        // within that height.
        rootPanel.setHeight(getWidth());

        messageField = new ScrollBackground(2, rootPanel.height / 2 - 6, rootPanel.width - 4, 12);

        textView = new TextItem(2, 10, rootPanel.width - 4, 50);
        // "loading, please wait" text
        textView.setText(Texts.getString(53));
        textView.updateLayout();

        // button labelled with the cancel text, centered at the bottom of the panel
        int w = DialogScreen.headerFont.getTextWidth(Texts.getString(22)) + 5;
        // Placed one row height plus 5 pixels above the panel bottom; the final argument 10 is the
        // command id that onCommand reacts to.
        sendButton = new Button((rootPanel.width - w) / 2, rootPanel.y + rootPanel.height - Utils.rowHeight - 5, w, Utils.rowHeight,
                Texts.getString(22), 10);

        showCommand(textView);
        showCommand(messageField);
        showCommand(sendButton);
    }

    public void paintCanvas(Graphics g) {
        g.setColor(0xffffff);
        super.paintCanvas(g);
    }

    public void tick() {
        // Skips ticking while another screen is current.
        if (Utils.mainScreen.currentScreen == this) {
            super.tick();
        }
    }

    public void markDirty() {
        super.markDirty();
    }
    
    public void setText(String text) {
        textView.setText(text);
    }
    
    public void setInfo(String info) {
        textView.setText(info);
    }
    
    public void showInput() {
        sendButton.focus();
        rootPanel.setSelected(sendButton);
    }
    
    public void hideInput() {
        sendButton.blur();
        rootPanel.setSelected(null);
    }

    public void onCommand(int command, boolean options) {
        if (command == 10) {
            sendButton.blur();
            ChatMidlet.instance.init();
        }
    }
    
    public void onKeyPressed(int keyCode) {
        // Without focus every key is dropped, so after hideInput no key does anything on this
        // screen.
        if (sendButton.isFocused()) {
            super.onKeyPressed(keyCode);
        }
    }
}
