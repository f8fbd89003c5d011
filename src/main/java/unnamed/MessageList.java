/*
 * A scrolling list of Decoder messages holding text, notices, photos and sounds. Each add builds a
 * Decoder from the list's settings and adds it; in newest-first mode it moves the message to the
 * head. It then trims the list to maxMessages from the oldest end and reruns layoutItems. Layout
 * stacks messages top-down with 1px gaps, then refreshes the scroll range and selection. isFlagged
 * tests whether a message lies wholly in view, which the scrolling helpers build on, and removeAt
 * releases a message's images before dropping it.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Image;

public class MessageList extends ScrollableList {

        public int maxMessages = 30;

        /**
         * When set, it becomes the listener of each new message, and text messages then skip their
         * extra pixel of height.
         */
        public TextListener owner;
        
        /**
         * Copied into each new message's lineSpacing; it is separate from the sequence argument of
         * the add methods.
         */
        public int sequence = 0;
        
        /**
         * When true, new messages go to index 0 and trimming drops entries from the end.
         */
        public boolean newestFirst = false;

        /**
         * relayoutPending is copied into each new message, and requestRelayout sets it.
         */
        public boolean relayoutPending;

        public int relayoutDepth;

	public MessageList(int x, int y, int w, int h) {
		super(x, y, w, h);
                this.relayoutPending = false;
                this.relayoutDepth = 0;
	}

        /**
         * isMine is passed on as the display mode.
         */
        public final void addMessage(String name, String message, int isMine, int sequence) {
                createTextMessage(name, message, isMine, sequence);
        }

        public final synchronized void addNotice(String text, String noticeText, int displayMode) {
                createTextMessage(text, noticeText, displayMode, 0);
        }

        public final synchronized void createTextMessage(String text, String noticeText, int displayMode, int sequence) {
                // Message width leaves room for the global gap and a 2px margin; height starts at
                // 0 and grows with the text.
                Decoder msg = new Decoder(0, 0, width - CanvasController.gap - 2, 0);
                msg.userId = text;
                msg.timeOffset = sequence;
                msg.setTextWithIndent(noticeText, displayMode);
                msg.lineSpacing = this.sequence;
                if (owner == null) msg.setHeight(msg.height + 1);
                msg.relayoutPending = this.relayoutPending;
                add(msg);

                // In newest-first mode the message is inserted at index 0 and the last entry is
                // removed, so the count grows by one overall.
                if (this.newestFirst == true) {
                        children.insertElementAt(msg, 0);
                        int last = children.size() - 1;
                        removeAt(last);
                }
                if (owner != null) msg.listener = owner;

                // With maxMessages at 30 and 31 entries, one message is removed: from the tail in
                // newest-first mode, otherwise from the head.
                while (children.size() > maxMessages) {
                        if (this.newestFirst == true) {
                                removeAt(children.size()-1);
                        } else {
                                boolean last = isFlagged((Decoder) children.elementAt(0));
                                // Selection is recomputed here only when the head is dropped in
                                // oldest-first mode; the tail trim and the photo and sound paths
                                // never call it.
                                if (last == true) selectFirst();
                                removeAt(0);
                        }
                }
                layoutItems();
        }

        private synchronized void removeAt(int index) {
                // Out-of-range indexes are ignored, and images are released before the entry is
                // removed.
                if (index < children.size()) {
                        Decoder item = (Decoder) children.elementAt(index);
                        item.releaseImages();
                        item.image = null;
                        children.removeElementAt(index);
                }
        }
        
        /**
         * A message is flagged while it lies wholly in the view, so the view is at the top when the
         * first message is flagged and at the bottom when the last one is.
         */
        private boolean isFlagged(Control item) {
                // With scrollY 100 and a height of 200, a message at y 120 with height 50 is
                // flagged, but one at y 280 with height 30 is not.
                return item.y >= scrollY && item.y + item.height <= scrollY + height;
        }

        public final boolean isFirstFlagged() {
                // Throws when the list is empty, as does isLastFlagged.
                Decoder item = (Decoder) children.elementAt(0);
                return isFlagged(item);
        }

        public final boolean isLastFlagged() {
                Decoder item = (Decoder) children.elementAt(children.size()-1);
                return isFlagged(item);
        }
        
        public final synchronized void addPhotoMessage(String senderId, String senderName, Image photo) {

                Calendar calendar = Calendar.getInstance();
                // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE, each padded to two digits,
                // giving times such as 09:05.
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
                String body = "photo\nfrom: " + Decoder.toLowerCase(senderId) + "\ntime: " + time;
                Decoder msg = new Decoder(0, 0, width - CanvasController.gap - 2, 0);
                // State 1 is used here for photos and state 2 for sounds, while text messages
                // leave it unset.
                msg.state = 1;
                msg.senderName = senderName;
                msg.sender = senderId;
                msg.image = photo;
                msg.setText(body);
                msg.lineSpacing = this.sequence;
                msg.relayoutPending = this.relayoutPending;
                add(msg);

                if (this.newestFirst == true) {
                        children.insertElementAt(msg, 0);
                        children.removeElementAt(children.size() - 1); // the same msg: removeAt would drop its photo
                }

                if (owner != null) msg.listener = owner;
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
                String body = "sound\nfrom: " + Decoder.toLowerCase(senderId) + "\ntime: " + time;
                Decoder msg = new Decoder(0, 0, width - CanvasController.gap - 2, 0);
                msg.state = 2;
                msg.senderName = senderName;
                msg.sender = senderId;
                msg.sound = audioData;
                msg.mediaType = mimeType;
                msg.setText(body);
                msg.lineSpacing = this.sequence;
                msg.relayoutPending = this.relayoutPending;
                add(msg);

                if (this.newestFirst == true) {
                        children.insertElementAt(msg, 0);
                        removeAt(children.size() - 1);
                }

                if (owner != null) msg.listener = owner;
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
		Control m;
                // Positions start at 1; heights of 20 and 30 place messages at y 1 and 22, and the
                // next one at 53.
                int globalPos = 1;
		for (i = 0; i < children.size(); i++) {
			m = (Control) children.elementAt(i);
                        m.setY(globalPos);
			globalPos += (m.height + 1);
		}

                // The scroll range is updated after positions change, then the selection is
                // recomputed; newest-first mode also selects the topmost item.
                updateScrollRange();
		selectFirst();
                
                if (this.newestFirst == true) {
                        selectTopmost();
                }
        }

        public final void notifyParent() {
                super.notifyParent();
                if (parent != null && parent instanceof Panel) {
                        ((Panel) parent).notifyParent();
                }
        }

        public final synchronized void updateSelectables() {
                clear();
		updateScrollRange();
        }

        public final void scrollToEnd() {
                // Jumps to the largest scroll offset, showing the end of the list.
                scrollY = scrollBar.range;
                scrollBar.setPosition(scrollY);
        }
        
        public final void scrollToFlagged() {
                int i;
                Decoder msg = null;
                // Every message is checked and the last wholly visible one wins, so the view
                // scrolls to that message's top.
                for (i=0; i<children.size(); i++) {
                        msg = (Decoder) children.elementAt(i);
                        if (isFlagged(msg)) {
                                scrollY = msg.y;
                                scrollBar.setPosition(scrollY);
                        }
                }
        }
        
        public final synchronized int visibleRegion() {
                int i;
                Decoder msg = null;
                for (i=0; i<children.size(); i++) {
                        msg = (Decoder) children.elementAt(i);
                        if (isFlagged(msg)) {
                                // The first wholly visible message decides the result: 1 if it
                                // starts within one view height of the maximum scroll offset,
                                // otherwise 2 if it starts in the current view; with none visible
                                // the result is 0.
                                if (msg.y >= scrollBar.range
                                                && msg.y < scrollBar.range + height)
                                        return 1;
                                if (msg.y >= scrollY
                                                && msg.y < scrollY + height)
                                        return 2;
                        }
                }
                return 0;
        }
        
	public final void scrollUp() {
		// Scrolls 10px, or 20px for font sizes above 9, and is clamped at 0.
		int shift = 10;
                if (CanvasController.fontSize > 9) shift = 20;
		scrollY -= shift;
                if (scrollY < 0) scrollY = 0;
		scrollBar.setPosition(scrollY);
	}

	public final void scrollDown() {
		// Scrolls only while the focused item reaches the bottom edge, clamped to the range; with
		// no focus the view resets to the top.
		selectFirst();
		if (focused == null) {
			scrollY = 0;
			scrollBar.setPosition(scrollY);
			return;
		}
		if (focused.y + focused.height >= height) {
			int shift = 10;
                        if (CanvasController.fontSize > 9) shift = 20;
			scrollY += shift;
			if (scrollY >= scrollBar.range) {
				scrollY = scrollBar.range;
			}
		}
		scrollBar.setPosition(scrollY);
	}

	public synchronized void paint(Painter gc) {
		super.paint(gc);
                for (int i = 0; i < children.size(); i++) {
                        Decoder msg = (Decoder) children.elementAt(i);
                        // Each message gets onIdle after the list has painted.
                        msg.onIdle(); 
                }
	}
        
        public final void refreshItems() {
                int i;
                for (i=0; i<children.size(); i++) {
                        if (children.elementAt(i) instanceof Decoder)
                                ((Decoder) children.elementAt(i)).releaseImages();
                }
        }

        public final void requestRelayout() {
                relayoutPending = true;
                relayoutDepth = 1;
        }
}
