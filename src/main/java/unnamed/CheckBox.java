/*
 * Draws a focusable toggle made of a small square box with a text label to its right, and flips
 * its checked state when clicked. The constructor builds a label Container from an Action and sets
 * the combined width and height. draw paints the selection highlight, then the label, then the box
 * as nested colour rings with a cross when checked. onClick notifies the parent and can forward
 * the event; setWidth rebuilds the label in a narrower Container, and setChildSync keeps the
 * height in step with label changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CheckBox extends Component {

        
        /**
         * Box side in pixels is at least 13, or one less than the small font height when that is
         * larger; a 16px font gives 15.
         */
        private static int boxSize = Math.max(13, smallFont.getHeight() - 1);
        /**
         * The label starts after the box plus a third of the font height; with a 16px font that is
         * 15 + 5 = 20.
         */
        private static int labelOffset = boxSize + (smallFont.getHeight() / 3) * 1;

	
	/**
	 * Holds the rendered label; its parent is this checkbox, so label changes reach setChildSync.
	 */
	private Container label = null;

        
        public boolean checked = false;

        
        /**
         * When true, a click also forwards an event in addition to notifying the parent.
         */
        private boolean actionOnToggle = false;

        
        public CheckBox(Theme prefs, String text, boolean initialState, boolean triggerActionOnToggle, int maxWidth, int maxHeight) {
		super();
		style = prefs;
		checked = initialState;
                actionOnToggle = triggerActionOnToggle;
		Action labelAction = new Action(text, prefs);
		// Width starts as the label's measured natural width and is widened to fill maxWidth minus
		// the padding when there is room.
		width = labelAction.measure();
		// Padding is the label offset plus 2px on each side, all outside the label's own width.
		int pad = labelOffset;
		pad += 2; 
		pad += 2; 
		// Example: maxWidth 200, a pad of 24 and a measured width of 80 give a label width of 176.
		if (maxWidth - pad > width) width = maxWidth - pad;
		else if (maxHeight - pad < width) width = maxHeight - pad;
		label = new Container(prefs, width, 0, 0, false);
		label.parent = this;
                labelAction.attach(label);
                // Height is the taller of the label and the box plus one, with a 1px margin above
                // and below; the padding is added to width only after the label is built.
                height = Math.max(label.getHeight(), boxSize + 1) + 2;
		width += pad;
	}

	public final void draw(Graphics g, int x, int y, byte selected) {
                boolean isSelected = selected != 0 ? true : false;
		
		// The outer, middle and inner rings switch colour with selection, while the fill always
		// uses the field colour.
		int clrPrefs = isSelected ? style.colorSelect : style.colorText;
		int clrBg = isSelected ? style.colorFocus : style.colorBackground;
		int clrAppearance = isSelected ? style.colorLight : style.colorPanel;
		int clrAction = style.colorField;
		
		// The highlight is inset 1px on each side; drawRect covers w+1 pixels, hence the extra
		// minus one.
		int w = width - 2 - 1;
		int h = height - 2;
		
		x++;
		y++;
		
		if (isSelected) {
			g.setColor(style.colorSelection);
			g.fillRect(x, y, w, h);
			g.drawRect(x, y, w, h);
		}
		x++;

		// The label is drawn unselected, right of the box, and centred vertically in the inner
		// height.
		label.draw(g, x + labelOffset, y + 1 + (h - label.getHeight()) / 2, (byte) 0);
				
		int boxX = x;
		int boxY = y + (h - boxSize) / 2 + 1;
		
		g.setColor(clrPrefs);
		// Each ring is one pixel further in, sized minus one because drawRect covers size+1
		// pixels; this leaves a fill of side boxSize - 6 at offset 3.
		g.drawRect(boxX + 0, boxY + 0, boxSize - 0 - 1, boxSize - 0 - 1);
		g.setColor(clrBg);
		g.drawRect(boxX + 1, boxY + 1, boxSize - 2 - 1, boxSize - 2 - 1);
		g.setColor(clrAppearance);
		g.drawRect(boxX + 2, boxY + 2, boxSize - 4 - 1, boxSize - 4 - 1);
		g.setColor(clrAction);
		g.fillRect(boxX + 3, boxY + 3, boxSize - 6, boxSize - 6);
		if (checked) {
			// The cross size is the smaller of boxSize - 7 and 60% of the box; for a 13px box that
			// is min(6, 7) = 6, reduced to 5 for the first pass.
			int markSize = Math.min(boxSize - 4 - 3, (boxSize * 6) / 10);
			
			boxX++;
			boxY++;
			markSize--;
			boxX += 2;
			boxY++;
			g.setColor(clrPrefs);
			
			// The first pass draws both diagonals in the outline colour, 3px right of and 2px
			// below the box corner.
			g.drawLine(boxX + 4, boxY + 4, boxX + markSize, boxY + markSize);
			g.drawLine(boxX + 4, boxY + markSize, boxX + markSize, boxY + 4);
			markSize++;
			
			// second colour pass, shifted, to thicken the cross
			boxY--;
			// These passes start one row above the first pass at the box's left edge and step 1px
			// right each time; the last one draws only the rising diagonal.
			boxX -= 3;
			g.setColor(clrBg);
			g.drawLine(boxX + 4, boxY + 4, boxX + markSize, boxY + markSize);
			g.drawLine(boxX + 4, boxY + markSize, boxX + markSize, boxY + 4);
			boxX++;
			g.drawLine(boxX + 4, boxY + 4, boxX + markSize, boxY + markSize);
			g.drawLine(boxX + 4, boxY + markSize, boxX + markSize, boxY + 4);
			boxX++;
			g.drawLine(boxX + 4, boxY + markSize, boxX + markSize, boxY + 4);
		}
	}

	public final boolean isFocusable() {
		return true;
	}

	public final int widthFor(int h) {
		return h;
	}

	public final int getKind() {
		// setWidth compares kind codes such as 3 to choose a cast, so each control type returns a
		// fixed value.
		return 6;
	}

	
        /**
         * The state flips only when a parent is attached, while forwarding depends only on
         * actionOnToggle.
         */
        public final void onClick() {
                if (parent != null) {
                        checked = !checked;
                        parent.childActivated();
                }
                if (actionOnToggle) forwardEvent(this);
	}

	/**
	 * Reapplies the constructor's height formula when the label reports a change.
	 */
	public final void setChildSync(Component ch) {
		if (ch == label)
                        height = Math.max(label.getHeight(), boxSize + 1) + 2;
	}

	public final void setWidth(int targetWidth) {
		// The control only shrinks: a target at or above the current width, or one too small to
		// hold the padding, leaves it unchanged.
		if (width <= targetWidth) return;
		// diff is the padding around the label; width 200 with a 176 label and a target of 150
		// gives a new label width of 126.
		int diff = width - label.getWidth();
		if (targetWidth - diff < 0) return;
		
		int tarLabelWidth = targetWidth - diff;

		// Height beyond the label is kept and added back to the new label's height.
		int tarHeight = height - label.getHeight();

		Container cnt = new Container(style, tarLabelWidth, 0, 0, false);
		
                // The focused child's Action is moved from the old label to the new Container;
                // kind 3 is cast to TextLabel2 and any other kind to ImageWidget.
                Component item = label.getFocusedChild();
		if (item != null) {
			Action a;
			if (item.getKind() == 3)
				a = ((TextLabel2) item).action;
			else
				a = ((ImageWidget) item).action;
                        a.clear();
                        a.attach(cnt);
		}
		label = cnt;

		width = targetWidth;
		height = label.getHeight() + tarHeight;
	}

	public final int getQuarterWidth() {
                // Returns the Action's text height plus the padding, or the full width when the
                // label has no focused child.
                int diff = width - label.getWidth();
                Component item = label.getFocusedChild();
                
                if (item != null) {
			Action a;
			if (item.getKind() == 3)
				a = ((TextLabel2) item).action;
			else
				a = ((ImageWidget) item).action;
			return a.getTextHeight() + diff;
		} else {
			return getWidth();
		}
	}

	public final boolean contains(int mx, int my) {
		// The hit test uses the same 1px inset and reduced width as the highlight in draw.
		mx--;
		my--;
		int w = width - 2 - 1;
		int h = height - 2;

		if (mx >= 0 && mx <= w && my >= 0 && my <= h) return true;
		return false;
	}
}
