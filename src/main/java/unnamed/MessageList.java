package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Image;

public class MessageList extends ScrollableList {

        public int maxMessages = 30;

        public Contact owner;
        
        public int sequence = 0;
        
        public boolean newestFirst = false;

	public MessageList(int x, int y, int w, int h) {
		super(x, y, w, h);
                this.relayoutPending = false;
                this.relayoutDepth = 0;
	}

        public final void addMessage(String name, String message, int isMine, int sequence) {
                createTextMessage(name, message, isMine, sequence);
        }

        public final synchronized void addNotice(String text, String noticeText, int displayMode) {
                createTextMessage(text, noticeText, displayMode, 0);
        }

        public final synchronized void createTextMessage(String text, String noticeText, int displayMode, int sequence) {
                // Width leaves room for the layout gap plus 2 px; height starts at 0 and is set by
                // setContent.
                Decoder msg = new Decoder(0, 0, panelWidth - Layout.gap - 2, 0);
                msg.peer = text;
                msg.slot = sequence;
                msg.setContent(noticeText, displayMode);
                msg.sequence = this.sequence;
                // Without an owner each item gets one extra pixel of height.
                if (owner == null) msg.setHeight(msg.heightPx + 1);
                msg.relayoutPending = this.relayoutPending;
                add(msg);

                // add appends the message; in newest-first mode it is also inserted at index 0,
                // and the trailing duplicate is then removed.
                if (this.newestFirst == true) {
                        children.insertElementAt(msg, 0);
                        int last = children.size() - 1;
                        // removeAt also calls release on the removed entry, and that entry is the
                        // same object as the copy now at index 0.
                        removeAt(last);
                }
                if (owner != null) msg.owner = owner;

                // Trims to maxMessages, 30 by default, dropping the oldest: the tail in
                // newest-first mode, otherwise the head.
                while (children.size() > maxMessages) {
                        if (this.newestFirst == true) {
                                removeAt(children.size()-1);
                        } else {
                                boolean last = ((Decoder) children.elementAt(0)).isFlagged();
                                // onFlaggedRemoved is called only when the head is dropped in
                                // oldest-first mode; the tail trim and the photo and sound paths
                                // never call it.
                                if (last == true) onFlaggedRemoved();
                                removeAt(0);
                        }
                }
                layoutItems();
        }

        private synchronized void removeAt(int index) {
                // Indexes past the end are ignored; a negative index is not checked.
                if (index < children.size()) {
                        Decoder item = (Decoder) children.elementAt(index);
                        item.release();
                        item.photo = null;
                        children.removeElementAt(index);
                }
        }
        
        public final boolean isFirstFlagged() {
                // Throws on an empty list.
                Decoder item = (Decoder) children.elementAt(0);
                return item.isFlagged();
        }

        public final boolean isLastFlagged() {
                // Throws on an empty list.
                Decoder item = (Decoder) children.elementAt(children.size()-1);
                return item.isFlagged();
        }
        
        public final synchronized void addPhotoMessage(String senderId, String senderName, Image photo) {

                Calendar calendar = Calendar.getInstance();
                // Fields 11 and 12 are Calendar.HOUR_OF_DAY and Calendar.MINUTE; both are
                // zero-padded, so 9:05 gives "09:05".
                String hours = Integer.toString(calendar.get(11));
                if (hours.length() < 2) {
                        hours = "0" + hours;
                }

                hours = hours + ":";
                String minutes = Integer.toString(calendar.get(12));
                if (minutes.length() < 2) {
                        minutes = "0" + minutes;
                }

                String time = hours + minutes;
                String body = "photo\nfrom: " + Decoder.normalize(senderId) + "\ntime: " + time;
                Decoder msg = new Decoder(0, 0, panelWidth - Layout.gap - 2, 0);
                msg.kind = 1;
                msg.senderName = senderName;
                msg.sender = senderId;
                msg.photo = photo;
                msg.setBody(body);
                msg.sequence = this.sequence;
                msg.relayoutPending = this.relayoutPending;
                add(msg);

                if (this.newestFirst == true) {
                        children.insertElementAt(msg, 0);
                        removeAt(children.size() - 1);
                }

                if (owner != null) msg.owner = owner;
                while (children.size() > maxMessages) {
                        if (this.newestFirst == true) {
                                removeAt(children.size() - 1);
                        } else {
                                removeAt(0);
                        }
                }
                layoutItems();
        }

        public final synchronized void addSoundMessage(String senderId, String senderName, byte[] audioData, String mimeType) {
                Calendar calendar = Calendar.getInstance();
                // Same HH:mm formatting as the photo path.
                String hours = Integer.toString(calendar.get(11));
                if (hours.length() < 2) {
                        hours = "0" + hours;
                }

                hours = hours + ":";
                String minutes = Integer.toString(calendar.get(12));
                if (minutes.length() < 2) {
                        minutes = "0" + minutes;
                }

                String time = hours + minutes;
                String body = "sound\nfrom: " + Decoder.normalize(senderId) + "\ntime: " + time;
                Decoder msg = new Decoder(0, 0, panelWidth - Layout.gap - 2, 0);
                msg.kind = 2;
                msg.senderName = senderName;
                msg.sender = senderId;
                msg.soundData = audioData;
                msg.mimeType = mimeType;
                msg.setBody(body);
                msg.sequence = this.sequence;
                msg.relayoutPending = this.relayoutPending;
                add(msg);

                if (this.newestFirst == true) {
                        children.insertElementAt(msg, 0);
                        removeAt(children.size() - 1);
                }

                if (owner != null) msg.owner = owner;
                while (children.size() > maxMessages) {
                        if (this.newestFirst == true) {
                                removeAt(children.size() - 1);
                        } else {
                                removeAt(0);
                        }
                }
                layoutItems();
        }

        // stacks the items vertically with a 1px gap
        private void layoutItems() {
		int i;
		ChatPanel m;
                int globalPos = 1;
		for (i = 0; i < children.size(); i++) {
			m = (ChatPanel) children.elementAt(i);
                        m.setY(globalPos);
			globalPos += (m.heightPx + 1);
		}

                updateScrollRange();
		selectFirst();
                
                // After the selection is reset, newest-first lists move focus to the top item.
                if (this.newestFirst == true) {
                        focusTopmost();
                }
        }

        public final void notifyChanged() {
                super.notifyChanged();
                if (parentPanel != null && parentPanel instanceof Panel) {
                        ((Panel) parentPanel).notifyChanged();
                }
        }

        public final synchronized void updateSelectables() {
                clear();
		updateScrollRange();
        }

        public final void scrollToEnd() {
                // Moves to scrollBar.viewTop, which scrollDown also treats as the largest allowed
                // cursor.
                cursor = scrollBar.viewTop;
                scrollBar.scrollTo(cursor);
        }
        
        public final void scrollToFlagged() {
                int i;
                Decoder msg = null;
                // The loop keeps going after a match, so it ends on the last flagged message.
                for (i=0; i<children.size(); i++) {
                        msg = (Decoder) children.elementAt(i);
                        if (msg.isFlagged()) {
                                cursor = msg.yPos;
                                scrollBar.scrollTo(cursor);
                        }
                }
        }
        
        /**
         * Returns 1 if a flagged message lies in the scroll bar's view, 2 if it lies in the
         * cursor's view, and 0 if neither; the first flagged message that matches decides.
         */
        public final synchronized int visibleRegion() {
                int i;
                Decoder msg = null;
                for (i=0; i<children.size(); i++) {
                        msg = (Decoder) children.elementAt(i);
                        if (msg.isFlagged()) {
                                if (msg.yPos >= scrollBar.viewTop
                                                && msg.yPos < scrollBar.viewTop + heightPx)
                                        return 1;
                                if (msg.yPos >= cursor
                                                && msg.yPos < cursor + heightPx)
                                        return 2;
                        }
                }
                return 0;
        }
        
	public final void scrollUp() {
		int shift = 10;
                // Scales above 9 scroll 20 px per step instead of 10.
                if (Layout.scale > 9) shift = 20;
		cursor -= shift;
                if (cursor < 0) cursor = 0;
		scrollBar.scrollTo(cursor);
	}

	public final void scrollDown() {
		refreshSelection();
		if (focusedItem == null) {
			cursor = 0;
			scrollBar.scrollTo(cursor);
			return;
		}
		// The cursor advances only when the focused item reaches the bottom edge, and is clamped
		// to viewTop.
		if (focusedItem.yPos + focusedItem.heightPx >= heightPx) {
			int shift = 10;
                        if (Layout.scale > 9) shift = 20;
			cursor += shift;
			if (cursor >= scrollBar.viewTop) {
				cursor = scrollBar.viewTop;
			}
		}
		scrollBar.scrollTo(cursor);
	}

	public synchronized void paint(PaintContext gc) {
		super.paint(gc);
                for (int i = 0; i < children.size(); i++) {
                        Decoder msg = (Decoder) children.elementAt(i);
                        msg.init(); 
                }
	}
        
        public final void refreshItems() {
                int i;
                for (i=0; i<children.size(); i++) {
                        if (children.elementAt(i) instanceof Decoder)
                                ((Decoder) children.elementAt(i)).release();
                }
        }

        public final void requestRelayout() {
                relayoutPending = true;
                relayoutDepth = 1;
        }
}
