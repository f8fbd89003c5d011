/*
 * Keeps a newest-first list of text entries, holding at most capacity of them. Each addEntry puts
 * a new cell at the front, dropping the oldest when full, and re-adds every cell to this group. It
 * stamps the new cell's item with an increasing counter. It then restores focus and scroll so the
 * view does not jump.
 */
package unnamed;

import java.util.Vector;

public final class HistoryList
    extends SelectableGroup
{

    private final int capacity;
    private final Vector items;
    /**
     * Only increases, so each entry's flag is one more than the previous one's. The first entry
     * gets 1.
     */
    private int counter = 0;

    public HistoryList(Theme theme, int width, int height, int capacity)
    {
        super(theme, width, 0, 0);
        this.capacity = capacity;
        items = new Vector(capacity);
    }

    public final void addEntry(String content)
    {
        UiComponent tmp;
        // The focused item and its offset are recorded before clearState, so focus can be restored
        // and the scroll corrected afterwards.
        int oldY = (tmp = focusItem) != null ? getItemOffset(focusItem) : 0;
        boolean focused = parent != null && ((Container) parent).focusItem == this;
        boolean old = focused;
        clearState();
        CellElement cell = new CellElement(content, style);
        // When full, every element shifts one place toward the end and the new cell overwrites
        // index 0. Example with capacity 3: [A,B,C] plus D gives [D,A,B].
        if(items.size() >= capacity)
        {
            for(int i = capacity - 1; i > 0; i--)
            {
                items.setElementAt(items.elementAt(i - 1), i);
            }
            items.setElementAt(cell, 0);
        }
        else
        {
            items.insertElementAt(cell, 0);
        }
        int size2 = items.size();
        for(int i = 0; i < size2;)
        {
            ((CellElement)items.elementAt(i)).setContainer(this);
            // Focus is cleared after each cell except the last.
            if(i < size2 - 1)
            {
            	setFocusItem(null);
            }
            i++;
        }

        int c = ++counter;
        Item item = cell.getItem();
        item.setFlags(c);
        if(tmp != null)
        {
            boolean exact = false;
            int cnt = groups.size();
            for(int i = 0; i < cnt; i++)
            {
                LayoutGroup g;
                if((g = (LayoutGroup)groups.elementAt(i)).items.indexOf(tmp) >= 0)
                {
                    exact = true;
                    break;
                }
            }

            // If the old focused item is in none of the rebuilt groups, the next selectable item
            // is focused instead.
            if(!exact)
            {
            	tmp = findSelectable(false);
            }
            // If the list had focus, the parent scrolls by the change in the focused item's
            // offset, so it stays in place on screen. Otherwise the parent only relays out.
            if(old)
            {
            	focusOn(tmp, (byte) 0);
                int newY = getItemOffset(focusItem);
                ((Container)parent).scrollTo(newY - oldY);
            }
            else
	        if(parent != null)
	        {
	        	((Container)parent).relayout();
	        }
        }
        // Runs whenever there is a parent, after any scroll correction above.
        if(parent != null)
        {
        	((Container)parent).scrollTo(0);
        }
    }

    public final int getKind()
    {
        return 13;
    }

}
