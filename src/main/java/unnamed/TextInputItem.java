/*
 * Shows a one-line input field with a themed or drawn frame, and edits its text in a native
 * TextBox. The field is masked with asterisks when the PASSWORD flag is set, and clipped to
 * textWidth. notifyLabelChanged remembers the current screen and shows the box. commandAction
 * copies the result back on OK, or drops it on Cancel, and returns to that screen. The commands
 * and the remembered screen are static, so they are shared by all instances.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputItem extends UiComponent
        implements CommandListener {
    private String text;
    private String displayText;
    private final int maxLength;
    private final int inputFlags;
    private Font font;
    private int textWidth;
    private TextBox textBox;
    private static Command okCommand = null;
    private static Command cancelCommand = null;
    private static Display screenDisplay = null;
    private static Displayable previousScreen = null;

    public TextInputItem(Theme theme, String _text, int _maxLength, int _flags, int width) {
        text = _text;
        textBox = null;
        font = UiComponent.defaultFont;
        // Initial text longer than maxLength is cut to maxLength characters.
        if (text.length() > _maxLength) {
            text = text.substring(0, _maxLength);
        }
        this.width = width;
        // The height is the font line plus 2, plus either the larger themed action size or 4 for
        // the drawn frame. Example without actions: width 100 gives textWidth 100 - 2 - 4 - 4 =
        // 90.
        height = font.getHeight() + 2;
        if (theme.keyAction != null && theme.backAction != null) {
            int actionWidth =
                    Math.max(theme.keyAction.getLabelWidth() + theme.keyAction.getLabelHeight(),
                    theme.backAction.getLabelWidth() + theme.backAction.getLabelHeight());
            int actionHeight =
                    Math.max(theme.keyAction.getWidth() + theme.keyAction.getHeight(),
                    theme.backAction.getWidth() + theme.backAction.getHeight());
            height += actionHeight;
            textWidth = width - actionWidth - 2;
        } else {
            textWidth = width - 2 - 4;
            height += 4;
        }
        textWidth -= 4;
        maxLength = _maxLength;
        inputFlags = _flags;
        style = theme;
        updateDisplayText();
    }

    private void updateDisplayText() {
        String tmp;
        if ((inputFlags & TextField.PASSWORD) != 0) {
            tmp = "";
            for (int i = 0; i < text.length(); i++) {
                tmp += "*";
            }
        } else {
            tmp = text;
        }
        // The (possibly masked) text is cut to fit textWidth in the current font.
        displayText = UiComponent.truncateText(tmp, font, textWidth, false);
    }

    public final void commandAction(Command c, Displayable d) {
        // Only events from this item's own TextBox are handled. Full-screen mode is re-enabled
        // after OK, Cancel or any other command from it.
        if (d == textBox) {
            if (c == okCommand) {
                text = textBox.getString();
                updateDisplayText();
                screenDisplay.setCurrent(previousScreen);
            } else if (c == cancelCommand) {
                screenDisplay.setCurrent(previousScreen);
            }
            display.setFullScreenMode(true);
        }
    }

    public final String getText() {
        return text;
    }

    public final void setText(String c) {
        text = c;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }
        updateDisplayText();
    }

    public final void paint(Graphics g, int x, int y, byte state) {
        x++;
        y++;
        int w = width - 2 - 1;
        int h = height - 2;
        // Any non-zero state counts as selected, and each colour pair switches on it. With themed
        // actions, the text is vertically centred and moved right past the wider action label.
        boolean isSelected = state != 0;
        int colorTxt = isSelected ? style.colorText : style.version;
        int colorBg = isSelected ? style.colorHighlightText : style.colorBackground;
        int color3 = isSelected ? style.colorAccent : style.colorBorder;
        int color4 = isSelected ? style.colorSelection : style.colorPanel;
        if (style.keyAction != null && style.backAction != null) {
            Action a = isSelected ? style.backAction : style.keyAction;
            a.paint(g, x, y, w, h);
            int actionWidth = Math.max(style.keyAction.getLabelWidth(),
                    style.backAction.getLabelWidth());
            y += (h - font.getHeight()) / 2;
            x += actionWidth;
        } else {
            // The drawn frame is three nested outlines on a panel fill, and the text is then inset
            // by 2 pixels.
            g.setColor(color4);
            g.fillRect(x, y, w, h);
            g.setColor(colorTxt);
            g.drawRect(x, y, w, h);
            g.setColor(colorBg);
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
            g.setColor(color3);
            g.drawRect(x + 2, y + 2, w - 4, h - 4);
            x += 2;
            y += 2;
        }
        g.setFont(font);
        g.setColor(style.colorShadow);
        g.drawString(displayText, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    public final boolean isFocusable() {
        return true;
    }

    public final int measureSize(int proposed) {
        return proposed;
    }

    public final int getMinWidth() {
        return 8;
    }

    public final void notifyLabelChanged() {
        // The TextBox is created once per item and titled from AppManager.strings[5]. The two
        // commands are created once for all items. Later calls only reload the current text.
        if (textBox == null) {
            textBox = new TextBox(AppManager.strings[5], text, maxLength, inputFlags);
            if (okCommand == null) {
                okCommand = new Command(AppManager.strings[3], Command.OK, 1);
                cancelCommand = new Command(AppManager.strings[4], Command.BACK, 1);
            }
            textBox.addCommand(okCommand);
            textBox.addCommand(cancelCommand);
            textBox.setCommandListener(this);
        } else {
            textBox.setString(text);
        }
        screenDisplay = AppManager.display;
        // The current screen is saved before the box is shown, so commandAction can return to it.
        previousScreen = screenDisplay.getCurrent();
        screenDisplay.setCurrent(textBox);
        parent.onHide();
    }

    public final int getHalfHeight() {
        return 0;
    }

    public final int getMidY() {
        return height;
    }

    public final void onKey(int width) {
        // Only shrinks, and keeps the non-text margin fixed. Example: width 100 and textWidth 90
        // give a margin of 10, so onKey(60) sets textWidth 50 and width 60. Nothing changes if the
        // text area would be zero or less.
        if (this.width <= width) {
            return;
        }
        int nonTextWidth = this.width - textWidth;
        int tempWidth = width - nonTextWidth;
        if (tempWidth <= 0) {
            return;
        }
        textWidth = tempWidth;
        this.width = width;
        updateDisplayText();
    }

    public final int getThirdWidth() {
        // The width of "..." plus the fixed margin around the text area.
        return font.stringWidth("...") + (width - textWidth);
    }

    protected final boolean isHit(int x, int y) {
        // Offset by one to match the x++ and y++ in paint. Bounds are inclusive on w and h, like
        // the drawRect outline.
        x--;
        y--;
        int w = width - 2 - 1;
        int h = height - 2;
        if (x < 0 || x > w || y < 0 || y > h) {
            return false;
        } else {
            return true;
        }
    }
}
