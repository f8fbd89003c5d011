/*
 * Base class for drawable elements that have a size, a parent link and an optional event listener.
 * Subclasses supply painting, type, focusability and translate, and override the empty hooks for
 * ticks, keys, pointer input and showing. Events climb the parent chain through forwardEvent until
 * they reach a component with a listener. openTitleFor and closeTitleFor climb the same chain to
 * the nearest TitleHolder. Static helpers draw a shaded scroll bar, draw image regions anchored
 * top-left, and shorten text with an ellipsis to fit a pixel width.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Component {
    public static ChatSession display = null;

    public static Preferences currentDisplay = null;
    /**
     * System face, plain style, small size in the MIDP Font constants.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);

    public int width;
    public int height;
    public int focusState = 0;

    public Component parent = null;
    public EventHandler listener = null;
    public Theme style = null;

    public abstract int translate(final int value);

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getHalfHeight() {
        return this.height / 2;
    }

    public int getCenterY() {
        return this.height / 2;
    }

    public final Container getParentContainer() {
        return this.parent instanceof Container ? (Container)this.parent : null;
    }

    public void onTick(int value) {
    }

    public void onKey(byte key) {
    }

    public void onShow() {
    }

    /**
     * Only a component that reports a title or subtitle climbs the chain; the first TitleHolder
     * ancestor records it as title owner and the search stops there; with no such ancestor nothing
     * happens.
     */
    public void openTitleFor() {
        final String title = this.getTitle();
        final String subtitle = this.getSubtitle();
        if (title != null || subtitle != null) {
            Component component = this;
            Component parent;
            while ((parent = component.parent) != null) {
                if (parent instanceof TitleHolder) {
                    ((TitleHolder)parent).setTitleOwner(this);
                    return;
                }
                component = parent;
            }
        }
    }

    /**
     * Clears the owner on the nearest TitleHolder by passing null, whichever component currently
     * holds it.
     */
    public void closeTitleFor() {
        final String title = this.getTitle();
        final String subtitle = this.getSubtitle();
        if (title != null || subtitle != null) {
            Component component = this;
            Component parent;
            while ((parent = component.parent) != null) {
                if (parent instanceof TitleHolder) {
                    ((TitleHolder)parent).setTitleOwner(null);
                    return;
                }
                component = parent;
            }
        }
    }

    public abstract void paint(final Graphics graphics, final int x, final int y, final byte flags);

    public void onDismiss() {
    }

    public abstract int getType();

    public abstract boolean isFocusable();

    /**
     * Returns one third of the width, for example 80 for a width of 240.
     */
    public int getQuarterWidth() {
        return this.getWidth() / 3;
    }

    public synchronized void setChildSync(final Component child) {
    }

    public String getTitle() {
        return null;
    }

    public String getSubtitle() {
        return null;
    }

    public void onPointer(final int x, final int y, final int event) {
    }

    public boolean handleKey(final int code, final int action) {
        return false;
    }

    /**
     * The listener receives the original component, not the one forwarding it; when no component
     * in the chain has a listener, the event is dropped.
     */
    public final void forwardEvent(final Component component) {
        if (this.listener != null) {
            this.listener.handleEvent(component);
            return;
        }
        if (this.parent != null) {
            this.parent.forwardEvent(component);
        }
    }

    public Component(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public Component() {
        width = 0;
        height = 0;
    }

    /**
     * Draws a six-column track: one column in the header color, then five columns that step from
     * the shadow color toward the border color in fifths. Example: shadow red 0 and border red 100
     * give a step of 20 and reds 0, 20, 40, 60, 80, so integer steps never quite reach the border
     * color.
     */
    public static void drawScrollBar(final Graphics graphics, final Theme theme, int x, final int y, final int height, final int total, final int offset) {
        final int shadowR = (theme.colorShadow & 0xFF0000) >> 16;
        final int shadowG = (theme.colorShadow & 0xFF00) >> 8;
        final int shadowB = theme.colorShadow & 0xFF;
        final int borderR = (theme.colorBorder & 0xFF0000) >> 16;
        final int borderG = (theme.colorBorder & 0xFF00) >> 8;
        final int borderB = theme.colorBorder & 0xFF;
        final int stepR = (borderR - shadowR) / 5;
        final int stepG = (borderG - shadowG) / 5;
        final int stepB = (borderB - shadowB) / 5;
        graphics.setColor(theme.colorHeader);
        graphics.drawLine(x, y, x, y + height);
        graphics.setColor(shadowR + stepR * 0, shadowG + stepG * 0, shadowB + stepB * 0);
        graphics.drawLine(x + 1, y, x + 1, y + height);
        graphics.setColor(shadowR + stepR * 1, shadowG + stepG * 1, shadowB + stepB * 1);
        graphics.drawLine(x + 2, y, x + 2, y + height);
        graphics.setColor(shadowR + stepR * 2, shadowG + stepG * 2, shadowB + stepB * 2);
        graphics.drawLine(x + 3, y, x + 3, y + height);
        graphics.setColor(shadowR + stepR * 3, shadowG + stepG * 3, shadowB + stepB * 3);
        graphics.drawLine(x + 4, y, x + 4, y + height);
        graphics.setColor(shadowR + stepR * 4, shadowG + stepG * 4, shadowB + stepB * 4);
        graphics.drawLine(x + 5, y, x + 5, y + height);
        // No thumb is drawn when the content fits in the track.
        if (total <= height) {
            return;
        }
        // Thumb size is proportional to the visible part, but never below 6 pixels
        int thumbSize = height * height / total;
        if (thumbSize < 6) {
            thumbSize = 6;
        }
        // Example: height 100 and total 400 give a 25-pixel thumb; offset 150 places it at y + 150
        // * 75 / 300 = y + 37.
        int thumbY = y + offset * (height - thumbSize) / (total - height);
        // Keeps the thumb one pixel above the bottom: offset 300 gives y + 75, and 75 + 25 + 1
        // exceeds 100, so it moves to y + 74.
        if (thumbY + thumbSize + 1 > y + height) {
            thumbY = y + height - thumbSize - 1;
        }
        // The thumb fills columns x+1 to x+5 of the track, with a rounded outline in the disabled
        // color and three inner shading columns.
        x += 1;
        graphics.setColor(theme.colorDisabled);
        graphics.drawLine(x, thumbY + 1, x, thumbY + thumbSize - 1);
        graphics.drawLine(x + 4, thumbY + 1, x + 4, thumbY + thumbSize - 1);
        graphics.drawLine(x + 1, thumbY, x + 3, thumbY);
        graphics.drawLine(x + 1, thumbY + thumbSize, x + 3, thumbY + thumbSize);
        graphics.drawLine(x + 1, thumbY + 1, x + 4, thumbY + 1);
        graphics.drawLine(x + 1, thumbY + thumbSize - 1, x + 4, thumbY + thumbSize - 1);
        graphics.setColor(theme.colorHover);
        graphics.drawLine(x + 1, thumbY + 2, x + 1, thumbY + thumbSize - 2);
        graphics.setColor(theme.colorTitle);
        graphics.drawLine(x + 2, thumbY + 1, x + 2, thumbY + thumbSize - 1);
        graphics.setColor(theme.colorIcon);
        graphics.drawLine(x + 3, thumbY + 2, x + 3, thumbY + thumbSize - 2);
    }

    public static final void drawImageRegion(final Graphics graphics, final Image image, final int srcX, final int srcY, final int srcWidth, final int srcHeight, final int transform, final int destX, final int destY) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the destination point is the top-left
        // corner of the region.
        graphics.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, destX, destY, 20);
    }

    /**
     * Text that is too wide loses three characters first and then one per pass, from the front
     * when fromStart is set and otherwise from the end, until "..." plus the rest fits. Example
     * trimming from the end: "Hello world" becomes "Hello wo", then "Hello w", "Hello ", "Hello",
     * and the result is "Hello...".
     */
    public static String truncateText(String string, final Font font, final int maxWidth, final boolean fromStart) {
        if (font.stringWidth(string) > maxWidth) {
            final int ellipsisWidth = font.stringWidth("...");
            if (fromStart) {
                int cut = 3;
                String substring = string;
                while (true) {
                    substring = substring.substring(cut);
                    if (ellipsisWidth + font.stringWidth(substring) <= maxWidth) {
                        break;
                    }
                    cut = 1;
                }
                string = new StringBuffer().append("...").append(substring).toString();
            }
            else {
                int end = string.length();
                int cut = 3;
                String substring2 = string;
                while (true) {
                    substring2 = substring2.substring(0, end - cut);
                    if (ellipsisWidth + font.stringWidth(substring2) <= maxWidth) {
                        break;
                    }
                    end = substring2.length();
                    cut = 1;
                }
                string = new StringBuffer().append(substring2).append("...").toString();
            }
        }
        return string;
    }
}
