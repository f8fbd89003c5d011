/*
 * Shows a block of wrapped text inside a framed bubble that can take focus. The frame is either
 * the theme's two soft-key Actions or drawn rectangles. The text sits in a private Container of
 * cells, and the bubble's size is derived from that layout plus a frame margin. For the margin,
 * width adds the larger Action width plus padding plus 4, and height adds the larger Action height
 * plus margin, with 10 and 9 used when either Action is missing. setWidth can rebuild the layout
 * narrower, and onFocusChanged recomputes the height from it. paint and isHit use the same inset
 * rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BubbleItem extends UiComponent
{
	private Container textLayout;
    private String text;
    private int[] indices;
    
    /**
     * With no style, paint draws nothing, isFocusable is false, and setWidth and getThirdWidth
     * return at once.
     */
    public BubbleItem()
    {
    	super(0, 1);
        textLayout = null;
        text = null;
        indices = null;
        style = null;
    }
    
    public BubbleItem(Theme st, String content, int maxw, int minw)
    {
    	textLayout = null;
        text = null;
        indices = null;
    	style = st;
        CellElement tmp;
    	int textwidth = (tmp = new CellElement(content, st)).getTextWidth();
        int ideal = 10;
        int hor = 9;
        if(st.softKeyLeft != null && st.softKeyRight != null)
        {
        	ideal = Math.max(st.softKeyLeft.getWidth() + st.softKeyLeft.getPadding(), st.softKeyRight.getWidth() + st.softKeyRight.getPadding());
        	hor = Math.max(st.softKeyLeft.getHeight() + st.softKeyLeft.getMargin(), st.softKeyRight.getHeight() + st.softKeyRight.getMargin());
        }
        ideal += 4;
        // Text width is picked in three cases. Example with ideal 14: if maxw 200 and textwidth
        // 50, then 186 > 50, so width is 186. If maxw 60, minw 40 and textwidth 50, then 26 < 50,
        // so width is 26. If minw 80, then 66 >= 50, so width is 50.
        if(maxw - ideal > textwidth)
        {
        	width = maxw - ideal;
        }
        else
        {
        	if(minw - ideal < textwidth)
        	{
        		width = minw - ideal;
        	}
        	else
        	{
        		width = textwidth;
        	}
        }
    	textLayout = new Container(st, width, 0, 2, false);
    	textLayout.setParent(this);
    	tmp.setContainer(textLayout);
    	int inner = textLayout.getContentWidth();
    	// If the wrapped content came out narrower than the full text area, the bubble widens back
    	// to maxw minus the frame, so it never stays narrow after wrapping.
    	if(inner < maxw - ideal)
    	{
    		width = maxw - ideal;
    	}
    	height = textLayout.getHeight() + hor;
    	// The frame width is added last because the Container above had to be built with the text
    	// width alone.
    	width += ideal;
    }

    public final void setText(String txt)
    {
        text = txt;
    }

    public final String getText()
    {
        return text;
    }

    /**
     * A non-zero b means selected. The frame is shifted one pixel right and down and is width-3 by
     * height-2, the same box isHit tests.
     */
    public final void paint(Graphics g, int x, int y, byte b)
    {
    	if(style == null)
    	{
    		return;
    	}
    	boolean selected = false;
    	if(b != 0)
    	{
    		selected = true;
    	}
    	x++;
    	y++;
    	int w = width - 2 - 1;
    	int h = height - 2;
    	if(style.softKeyLeft != null && style.softKeyRight != null)
    	{
    		// When selected the right Action is the frame, otherwise the left. The text is offset
    		// right by the Action's width plus 2.
    		Action softkey = selected ? style.softKeyRight : style.softKeyLeft;
    		softkey.draw(g, x, y, w, h);
    		textLayout.paint(g, x + 2 + softkey.getWidth(), y + softkey.getHeight() - 1, (byte)0);
    	}
    	else
    	{
    		int color = selected ? style.colorText : style.version;
    		int bColor = selected ? style.colorHighlightText : style.colorBackground;
    		int dColor = selected ? style.colorAccent : style.colorBorder;
    		g.setColor(selected ? style.colorSelection : style.colorPanel);
    		g.fillRect(x, y, w, h);
    		g.setColor(color);
    		g.drawRect(x, y, w, h);
    		// A selected bubble gets a third, inner rectangle, so its border looks thicker than an
    		// unselected one.
    		g.setColor(selected ? bColor : dColor);
    		g.drawRect(x + 1, y + 1, w - 2, h - 2);
    		if(selected)
    		{
    			g.setColor(dColor);
    			g.drawRect(x + 2, y + 2, w - 4, h - 4);
    		}
    		// Centres the text horizontally within the frame width w.
    		textLayout.paint(g, x + 1 +  (w - textLayout.getWidth2()) / 2, y + 2 + 2, (byte) 0);
    	}
    }

    public final boolean isFocusable()
    {
    	if(style != null)
    	{
    		return true;
    	}
    	return false;
    }

    public final int measureSize(int value)
    {
        return value;
    }

	public final int getKind() 
	{
		return 2;
	}

	public final void notifyLabelChanged() 
	{
		// The parent is told to hide before this bubble dispatches itself as an event.
		if(parent != null)
		{
			parent.onHide();
		}
		dispatchEvent(this);
	}

	public final void setIndices(int[] indexes)
	{
		indices = indexes;
	}

	public final int[] getIndices() 
	{
		return indices;
	}

	public final void onFocusChanged(UiComponent item) 
	{
		// Only a change in this bubble's own text layout matters. The height is rebuilt with the
		// same bottom margin the constructor uses.
		if(item == textLayout)
		{
			int bottom = 9;
			if(style.softKeyLeft != null && style.softKeyRight != null)
			{
				bottom = Math.max(style.softKeyLeft.getHeight() + style.softKeyLeft.getMargin(), style.softKeyRight.getHeight() + style.softKeyRight.getMargin());
			}
			height = textLayout.getHeight() + bottom;
		}	
	}
	
	/**
	 * Only shrinks the bubble. side is the frame width around the text. Example: width 120 and
	 * text width 100 give side 20, so maxw 80 leaves 60 for a new layout. If maxw is 15, then mw
	 * is -5 and nothing changes.
	 */
	public final void setWidth(int maxw)
	{
		if(style == null)
		{
			return;
		}
		if(width <= maxw)
		{
			return;
		}
		int side = width - textLayout.getWidth2();
		int mw = maxw - side;
		if(mw <= 0)
		{
			return;
		}
		int up = height - textLayout.getHeight();
		Container nlyt = new Container(style, mw, 0, 2, false);
		nlyt.setParent(this);
		CellElement cell;
		UiComponent last;
		if((last = textLayout.getLastItem()) != null)
		{
			// Kind 3 means the last item is a TextLabel, whose listener2 is the cell. Any other
			// kind is cast to ImageItem. The cell is cleared before it moves to the new layout.
			cell = last.getKind() == 3 ? ((TextLabel) last).listener2 : ((ImageItem) last).layout;
			cell.clear();
			cell.setContainer(nlyt);
		}
		textLayout = nlyt;
		width = maxw;
		// The old vertical frame size up is kept, and only the text height is taken from the new
		// layout.
		height = nlyt.getHeight() + up;
	}

	/**
	 * Returns the frame width plus the last cell's width. With no items it falls back to
	 * getWidth2.
	 */
	public final int getThirdWidth()
	{
		if(style == null)
		{
			return 0;
		}
		int side = width - textLayout.getWidth2();
		UiComponent last;
		CellElement cell;
		if((last = textLayout.getLastItem()) != null)
		{
			cell = last.getKind() == 3 ? ((TextLabel) last).listener2 : ((ImageItem) last).layout;
			return side + cell.getWidth();
		}
		return getWidth2();
	}
	
	public final int getHalfHeight()
	{
		return 0;
	}
	
	public final int getMidY()
	{
		return height;
	}

	protected final boolean isHit(int x, int y) 
	{
		// Undoes paint's one-pixel shift, then tests inclusively against the same w and h.
		x--;
		y--;
		int w = width - 2 - 1;
		int h = height - 2;
		if((x >= 0 && x <= w) && (y >= 0 && y <= h))
		{
			return true;
		}
		return false;
	}
}
