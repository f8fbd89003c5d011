package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * An editable one-line text field for the phone keypad. Keys 0-9 type by multi-tap: pressing the
 * same key again within a second replaces the character just typed by the next one on that key,
 * and '#' steps to the next character set. Left and right move the cursor; the left soft key (or
 * the clear key) erases the character before it, as the screens' "erase" label says. text always
 * holds the whole value, including a character that is still being cycled.
 */
public class TextInput extends TextArea {
    /**
     * Style flags the chat screens set together on their message fields. BORDER adds a dark frame;
     * the others are kept as given.
     */
    public static final int SINGLE_LINE = 1;
    public static final int T9_ENABLED = 2;
    public static final int BORDER = 4;

    /**
     * Space between the frame and the text. CanvasController sets it for the target platform.
     */
    public static int padding = 4;

    /**
     * The character sets '#' cycles through, shown by name at the right while the field has
     * focus. Row i lists the characters of key i. The last set types digits only.
     */
    private static final String[] setNames = {"abc", "ABC", "абв", "АБВ", "123"};
    private static final String[][] keyChars = {
        {" 0", ".,?!-'@:1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"},
        {" 0", ".,?!-'@:1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"},
        {" 0", ".,?!-'@:1", "абвг2", "деёжз3", "ийкл4", "мноп5", "рсту6", "фхцч7", "шщъы8", "ьэюя9"},
        {" 0", ".,?!-'@:1", "АБВГ2", "ДЕЁЖЗ3", "ИЙКЛ4", "МНОП5", "РСТУ6", "ФХЦЧ7", "ШЩЪЫ8", "ЬЭЮЯ9"}
    };
    /**
     * The set is shared by all fields, so the choice stays when focus moves to another field.
     */
    private static int charSet = 0;

    /**
     * Caret position: the number of characters before it.
     */
    public int cursor = 0;
    private int maxLength = Integer.MAX_VALUE;
    /**
     * 0 any text, 1 digits only, 4 password (shown as asterisks).
     */
    private int inputMode = 0;
    private int style = 0;
    private int lastKey = -1;
    private int tapIndex = 0;
    private long lastTapTime = 0;
    private int scrollX = 0;

    public TextInput() {
        selectable = true;
    }

    public TextInput(int x, int y, int width, int height) {
        super(x, y, width, height);
        selectable = true;
    }

    public TextInput(int x, int y, int width, int height, String value) {
        super(x, y, width, height);
        selectable = true;
        setText(value);
    }

    /**
     * Called once while the assets load: every field starts in the first character set.
     */
    public static void reset() {
        charSet = 0;
    }

    public void setText(String value) {
        text = value;
        cursor = text.length();
        lastKey = -1;
        scrollX = 0;
        changed();
    }

    public void setMaxLength(int length) {
        maxLength = length;
    }

    public void setInputMode(int mode) {
        inputMode = mode;
    }

    public void setStyle(int flags) {
        style = flags;
    }

    /**
     * Inserts at the cursor, which moves past the inserted text. Text that would pass the maximum
     * length is not inserted.
     */
    public void insertText(String s) {
        lastKey = -1;
        insert(s);
        changed();
    }

    /**
     * Tells the screen, which sets its soft key labels from the text (for example Erase and Send).
     */
    private void changed() {
        if (parent != null) {
            notifyParent();
        }
    }

    private boolean insert(String s) {
        if (text.length() + s.length() > maxLength) {
            return false;
        }
        text = text.substring(0, cursor) + s + text.substring(cursor);
        cursor += s.length();
        return true;
    }

    private void erase() {
        lastKey = -1;
        if (cursor > 0) {
            text = text.substring(0, cursor - 1) + text.substring(cursor);
            --cursor;
        }
    }

    private void type(int keyCode) {
        if (inputMode == 1 || charSet == keyChars.length) {
            insertText(String.valueOf((char) keyCode));
            return;
        }
        String chars = keyChars[charSet][keyCode - Canvas.KEY_NUM0];
        long now = System.currentTimeMillis();
        if (keyCode == lastKey && now - lastTapTime < 1000L && cursor > 0) {
            tapIndex = (tapIndex + 1) % chars.length();
            text = text.substring(0, cursor - 1) + chars.charAt(tapIndex) + text.substring(cursor);
        } else {
            tapIndex = 0;
            lastKey = -1;
            if (!insert(chars.substring(0, 1))) {
                return;
            }
        }
        lastKey = keyCode;
        lastTapTime = now;
    }

    /**
     * Keys 0-9 type, '#' changes the character set, '*' asks the screen for its symbol grid, -6
     * and -8 erase, and LEFT and RIGHT move the cursor.
     */
    public void onKey(int keyCode, int action) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            type(keyCode);
        } else if (keyCode == Canvas.KEY_POUND) {
            lastKey = -1;
            if (inputMode != 1) {
                charSet = (charSet + 1) % setNames.length;
            }
        } else if (keyCode == -6 || keyCode == -8) {
            erase();
        } else if (keyCode == Canvas.KEY_STAR) {
            if (parent instanceof Panel && ((Panel) parent).listener != null) {
                ((Panel) parent).listener.onResume();
            }
        } else if (action == Canvas.LEFT) {
            lastKey = -1;
            if (cursor > 0) {
                --cursor;
            }
        } else if (action == Canvas.RIGHT) {
            lastKey = -1;
            if (cursor < text.length()) {
                ++cursor;
            }
        }
        changed();
    }

    /**
     * A held erase key keeps erasing.
     */
    public void onTouch(int keyCode, int action) {
        if (keyCode == -6 || keyCode == -8) {
            erase();
            changed();
        }
    }

    public void deselect() {
        super.deselect();
        lastKey = -1;
    }

    /**
     * Placed by the parent like other layout items and kept one row high; the text is not
     * wrapped into lines.
     */
    public void applyLayout() {
        layoutChildren(Utils.titleHeight);
    }

    /**
     * Draws a white box with the focus frame of the other fields, and the text scrolled so the
     * cursor stays in view.
     */
    public void paint(Painter g) {
        if (!isEnabled()) {
            return;
        }
        g.setColor(16777215);
        g.fillRect(1, 1, getWidth() - 1, getHeight() - 1);
        String shown = text;
        if (inputMode == 4) {
            StringBuffer stars = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                stars.append('*');
            }
            shown = stars.toString();
        }
        g.setFont(font);
        // While focused, the name of the character set takes the right end of the box.
        String setName = isSelected() && inputMode != 1 ? setNames[charSet] : null;
        int nameWidth = setName == null ? 0 : font.stringWidth(setName) + 4;
        int left = padding + 2;
        int room = getWidth() - 2 * left - nameWidth;
        int caretX = font.stringWidth(shown.substring(0, cursor));
        if (caretX - scrollX > room) {
            scrollX = caretX - room;
        }
        if (caretX < scrollX) {
            scrollX = caretX;
        }
        int top = (getHeight() - font.getHeight()) / 2 + 1;
        g.setColor(0);
        g.drawString(shown, left - scrollX, top, 20);
        // Text scrolled past either end is covered by the margins before the frame is drawn.
        g.setColor(16777215);
        g.fillRect(1, 1, left - 1, getHeight() - 1);
        g.fillRect(getWidth() - left, 1, left, getHeight() - 1);
        if ((style & BORDER) != 0) {
            g.setColor(0);
            g.drawRect(0, 0, getWidth(), getHeight());
        }
        g.drawPanel(0, 0, getWidth(), getHeight(), isSelected());
        if (isSelected()) {
            g.setColor(0);
            g.drawLine(left - scrollX + caretX, top, left - scrollX + caretX, top + font.getHeight() - 1);
        }
        if (setName != null) {
            g.setColor(12039590);
            g.fillRect(getWidth() - nameWidth - 2, 2, nameWidth, getHeight() - 3);
            g.setColor(16777215);
            g.drawString(setName, getWidth() - nameWidth, top, 20);
        }
    }
}
