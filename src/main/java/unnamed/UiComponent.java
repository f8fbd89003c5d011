package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Basic abstract UI element with a size, a parent link, a listener hook, and paint
 * and input callbacks.
 */
public abstract class UiComponent {
    /**
     * Comments in this file are kept to places where the code bears out a reason or rule.
     */
    public static GameSession display = null;

    public static Settings stateManager = null;

    /** Shared font reused by text-capable components. */
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Generic per-control flag slot; meaning depends on the concrete control type. */
    private int flags = 0;

    /** Width in pixels. */
    protected int width;

    /** Height in pixels. */
    protected int height;

    /** Owning parent component. */
    protected UiComponent parent = null;

    /** Optional listener that receives dispatched events before the parent does. */
    private ItemListener listener = null;

    /** Optional theme used by components that carry their own colors. */
    protected Theme style = null;

    /**
     * Creates a sized component.
     *
     * @param width width in pixels
     * @param height height in pixels
     */
    public UiComponent(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Default constructor for subclasses that manage their own size. */
    public UiComponent() {
        this.width = 0;
        this.height = 0;
    }

    /** @return width in pixels */
    public int getWidth2() {
        return this.width;
    }

    /** @return height in pixels */
    public int getHeight() {
        return this.height;
    }

    /** @return {@code height / 2} */
    public int getHalfHeight() {
        return this.height / 2;
    }

    /** @return {@code height / 2} */
    public int getMidY() {
        return this.height / 2;
    }

    /** Returns the parent when it is a container, otherwise null. */
    public final Container getParentContainer() {
        return (this.parent instanceof Container) ? (Container)this.parent : null;
    }

    /** Assigns the parent link used by traversal and event dispatch. */
    public final void setParent(UiComponent parent) {
        this.parent = parent;
    }

    /** Registers an optional listener for this control. */
    public final void setListener(ItemListener listener) {
        this.listener = listener;
    }

    /** Stores an opaque control-specific flag value. */
    public final void setFlags(int flags) {
        this.flags = flags;
    }

    /** @return the opaque control-specific flag value */
    public final int getFlags() {
        return this.flags;
    }

    /** Sends an event to the listener, or to the parent chain when there is no listener. */
    public final void dispatchEvent(UiComponent event) {
        // A registered listener takes the event alone; the parent chain sees it only when no
        // listener is set. With neither, the event is dropped.
        if (this.listener != null) {
            this.listener.onItemEvent(event);
        } else if (this.parent != null) {
            this.parent.dispatchEvent(event);
        }
    }

    /** @return the primary label of this component, or null */
    public String getLabel() {
        return null;
    }

    /** @return the secondary label of this component, or null */
    public String getSubtitle() {
        return null;
    }

    /** Passes this component to the nearest enclosing soft-key menu when it has a label. */
    public void notifyLabelChanged() {
        String label = this.getLabel();
        String subtitle = this.getSubtitle();
        // Components with neither a label nor a subtitle never reach the menu, so with the base
        // getters this method does nothing.
        if (label != null || subtitle != null) {
            UiComponent e;
            // Walks parent links up to the first SoftKeyMenu ancestor. When there is none, e ends
            // as null and no menu is touched.
            for(e = this.parent; e != null && !(e instanceof SoftKeyMenu); e = e.parent) {
            }
            if (e != null) {
                ((SoftKeyMenu)e).refreshItem(this);
            }

        }
    }

    /** Clears the item of the nearest enclosing soft-key menu when this component has a label. */
    public void clearLabelNotification() {
        // Same ancestor search as notifyLabelChanged, but the menu receives null instead of this
        // component.
        String label = this.getLabel();
        String subtitle = this.getSubtitle();
        if (label != null || subtitle != null) {
            UiComponent e;
            for(e = this.parent; e != null && !(e instanceof SoftKeyMenu); e = e.parent) {
            }
            if (e != null) {
                ((SoftKeyMenu)e).refreshItem(null);
            }

        }
    }

    public void handleByte(byte value) {
    }

    public void onActivate() {
    }

    public void onKey(int key) {
    }

    public void onUpdate() {
    }

    protected boolean isHit(int x, int y) {
        return false;
    }

    public void onScrollBy(int delta, int left, int top) {
    }

    public synchronized void onFocusChanged(UiComponent component) {
    }

    /** @return {@code getWidth2() / 3} */
    public int getThirdWidth() {
        return this.getWidth2() / 3;
    }

    public abstract void paint(Graphics g, int x, int y, byte control);

    public abstract boolean isFocusable();

    public abstract int measureSize(int height);

    public abstract int getMinWidth();

    /**
     * Draws a vertical gradient track and, when the content is taller than the track,
     * a scroll thumb positioned by {@code scroll}.
     */
    public static void drawBevel(Graphics g, Theme theme, int x, int y, int height, int contentHeight, int scroll) {
        // Splits colorFooter (gradient start) and colorIcon (gradient end) into 8-bit red, green
        // and blue channels.
        int colorStart = (theme.colorFooter >> 16) & 255;
        int colorMid = (theme.colorFooter >> 8) & 255;
        int colorEnd = theme.colorFooter & 255;
        int colorStartEnd = (theme.colorIcon >> 16) & 255;
        int colorMidEnd = (theme.colorIcon >> 8) & 255;
        int colorEndEnd = theme.colorIcon & 255;
        // Five gradient columns share the difference, so each step is a fifth of it, truncated
        // toward zero. Example: a channel going from 0 to 200 steps by 40, giving 0, 40, 80, 120,
        // 160; the last column stops one step short of colorIcon.
        int stepStart = (colorStartEnd - colorStart) / 5;
        int stepMid = (colorMidEnd - colorMid) / 5;
        int stepEnd = (colorEndEnd - colorEnd) / 5;
        // One colorHeader border column at x, then five gradient columns at x+1 through x+5.
        g.setColor(theme.colorHeader);
        g.drawLine(x, y, x, height + y);
        int offsetX = x + 1;
        g.setColor(colorStart + stepStart * 0, colorMid + stepMid * 0, colorEnd + stepEnd * 0);
        g.drawLine(offsetX, y, offsetX, height + y);
        ++offsetX;
        g.setColor(colorStart + stepStart * 1, colorMid + stepMid * 1, colorEnd + stepEnd * 1);
        g.drawLine(offsetX, y, offsetX, height + y);
        ++offsetX;
        g.setColor(colorStart + stepStart * 2, colorMid + stepMid * 2, colorEnd + stepEnd * 2);
        g.drawLine(offsetX, y, offsetX, height + y);
        ++offsetX;
        g.setColor(colorStart + stepStart * 3, colorMid + stepMid * 3, colorEnd + stepEnd * 3);
        g.drawLine(offsetX, y, offsetX, height + y);
        ++offsetX;
        g.setColor(colorStart + stepStart * 4, colorMid + stepMid * 4, colorEnd + stepEnd * 4);
        g.drawLine(offsetX, y, offsetX, height + y);
        // The thumb is drawn only when the content is taller than the track. This also keeps
        // contentHeight - height positive for the division below.
        if (height < contentHeight) {
            x++;
            int thumbHeight;
            // Thumb length is proportional to the visible fraction, with a 6-pixel minimum.
            // Example: track 100, content 400 gives 25.
            if ((thumbHeight = height * height / contentHeight) < 6) {
                thumbHeight = 6;
            }

            int thumbY;
            // Scroll 0 puts the thumb at y; the clamp keeps thumb bottom plus one pixel inside the
            // track. Example: track 100, thumb 25, content 400, scroll 150 gives y+37; scroll 300
            // gives y+75, clamped to y+74.
            if ((thumbY = y + (height - thumbHeight) * scroll / (contentHeight - height)) + thumbHeight + 1 > y + height) {
                thumbY = y + height - thumbHeight - 1;
            }

            g.setColor(theme.colorScrollBar);
            g.drawLine(x, thumbY + 1, x, thumbY + thumbHeight - 1);
            g.drawLine(x + 4, thumbY + 1, x + 4, thumbY + thumbHeight - 1);
            g.drawLine(x + 1, thumbY, x + 3, thumbY);
            g.drawLine(x + 1, thumbY + thumbHeight, x + 3, thumbY + thumbHeight);
            g.drawLine(x + 1, thumbY + 1, x + 4, thumbY + 1);
            g.drawLine(x + 1, thumbY + thumbHeight - 1, x + 4, thumbY + thumbHeight - 1);
            g.setColor(theme.colorScrollThumb);
            g.drawLine(x + 1, thumbY + 2, x + 1, thumbY + thumbHeight - 2);
            g.setColor(theme.colorTitle);
            g.drawLine(x + 2, thumbY + 1, x + 2, thumbY + thumbHeight - 1);
            g.setColor(theme.colorMenu);
            g.drawLine(x + 3, thumbY + 2, x + 3, thumbY + thumbHeight - 2);
        }

    }

    public static final void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int drawX, int drawY) {
        // Anchor 20 is TOP | LEFT, so drawX and drawY are the top-left corner of the drawn region.
        g.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, 20);
    }

    /** Shortens text with "..." at the front or the end until it fits {@code maxWidth}. */
    public static String truncateText(String text, Font font, int maxWidth, boolean truncateFront) {
        // Text that already fits is returned unchanged.
        if (font.stringWidth(text) > maxWidth) {
            int ellipsisWidth = font.stringWidth("...");
            String content;
            if (truncateFront) {
                // Three characters are dropped up front to make room for the ellipsis, then one
                // more per pass. This needs text of at least three characters, and maxWidth no
                // smaller than the width of "...", or substring throws.
                content = text.substring(3);

                while (ellipsisWidth + font.stringWidth(content) > maxWidth) {
                    content = content.substring(1);
                }

                return "...".concat(String.valueOf(content));
            } else {
                // Same trimming from the end, keeping the first characters.
                content = text.substring(0, text.length() - 3);

                while (ellipsisWidth + font.stringWidth(content) > maxWidth) {
                    content = content.substring(0, content.length() - 1);
                }

                return content.concat("...");
            }
        } else {
            return text;
        }
    }
}
