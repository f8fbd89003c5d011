/*
 * Holds up to capacity messages, newest first, as Action entries laid out in this block. Each
 * addMessage puts the new entry at the top, dropping the oldest when full, reattaches every entry
 * and stamps the new one with a rising sequence number. It then tries to keep the previously
 * selected item under the cursor and keep the scroll offset steady.
 */
package unnamed;

import java.util.Vector;

public final class MessageHistory extends FocusableBlock {

    private final int capacity;
    private final Vector entries;
    private int sequence = 0;

    public MessageHistory(Theme theme, int w, int h, int _capacity) {
        super(theme, w, h, 0);
        this.capacity = _capacity;
        this.entries = new Vector(_capacity);
    }

    public final void addMessage(String message) {

        Component selected = cursorItem;
        // The selected item's offset is saved before the rebuild so the scroll can be moved by the
        // change in offset afterwards.
        int oldOffset = (selected != null) ? getItemOffset(cursorItem) : 0;
        boolean isFocused = (parent != null
                && ((Container) parent).focusedItem == this);
        resetFocus();

        Action action = new Action(message, style);
        // When full, each entry shifts down one slot and the last one is dropped: with capacity 3,
        // [c, b, a] plus d becomes [d, c, b].
        if (entries.size() >= capacity) {

            // Making room for the new entry
            for (int i = capacity - 1; i > 0; i--) {
                entries.setElementAt(entries.elementAt(i - 1), i);
            }

            // Inserting the new entry
            entries.setElementAt(action, 0);

        } else {
            entries.insertElementAt(action, 0);

        }

        int count = entries.size();
        // Every entry is reattached in order. The cursor is cleared after each entry except the
        // last.
        for (int i = 0; i < count; i++) {
            ((Action) entries.elementAt(i)).attach(this);
            if (i < count - 1) {
                setCursorItem(null);
            }
        }
        // The counter starts at 0, so the first message gets sequence number 1.
        action.getParams().sequenceNumber = ++sequence;

        if (selected != null) { // Trying to keep the caret unchanged
            boolean valid = false;
            for (int i = 0, for_size = rows.size(); i < for_size; i++) {
                LayoutRow row = (LayoutRow) rows.elementAt(i);
                if (row.children.indexOf(selected) >= 0) {
                    valid = true;
                    break;
                }
            }
            // If the old selection is in no row any more, for example because its entry was
            // dropped, findItem picks a replacement.
            if (!valid) {
                selected = findItem(false);
            }

            if (isFocused) {
                setCursorTo(selected, (byte) 0);
                // Scrolling by the caret's change in offset keeps it at the same place on screen
                // after new rows are added above it.
                int diff = getItemOffset(cursorItem) - oldOffset;
                ((Container) parent).adjustScroll(diff);

            } else {
                if (parent != null) {
                    ((Container) parent).refreshLayout();

                }
            }
        }
        
        // Update the scroll position.
        if (parent != null) {
            ((Container) parent).adjustScroll(0);
        }

    }

    public final int getItemType() {
        return 13;
    }
}
