/*
 * Draws a list entry as a bordered card with an icon on the left and, to its right, a clipped line
 * of text followed by optional status labels. setContent and the two flag setters change what
 * paint shows and raise dirty, which stays set until clearDirty. setIcon and setIconData scale the
 * icon to fit the card's height.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class CardItem extends LayoutItem {
    public boolean isPrivate = true;
    public boolean markedForDeletion = false;
    public String title = "Not set";
    private String text = "Can't remember ...";
    public Image icon = null;
    /**
     * Raised by setContent and by a flag setter that actually changes a flag; only clearDirty
     * lowers it.
     */
    public boolean dirty = false;
    /**
     * Used whenever icon is null, so it must be set before such an item is painted.
     */
    public static Image defaultIcon = null;

    public CardItem() {
        selectable = true;
    }

    public final void paint(Painter c) {
        int bw = 0;
        bw = 2;
        int tx = 0;
        // Text starts past the icon plus a 3 px gap, the 2 px border and an 8 px margin; a 24 px
        // wide icon gives tx = 24 + 3 + 2 + 8 = 37.
        tx = ((icon != null) ? (icon.getWidth() + 3 + bw) : (defaultIcon.getWidth() + 3 + bw)) + 8;

        Font titleFont = Font.getFont(64, 0, Font.SIZE_SMALL);
        Font boldFont = Font.getFont(64, Font.STYLE_BOLD, Font.SIZE_SMALL);

        if (isSelected()) {
            c.setColor(16777215);
            c.fillRect(5, 1, width - 7, height - 2);
        }

        c.setColor(12171177);
        c.drawRect(5, 1, width - 7, height - 2);

        if (icon != null) {
            c.setColor(0);
            c.drawImage(icon, 8, 4, 20);
            c.drawRect(8, 4, icon.getWidth(), icon.getHeight());
        } else {
            c.setColor(0);
            c.drawImage(defaultIcon, 8, 4, 20);
            c.drawRect(8, 4, defaultIcon.getWidth(), defaultIcon.getHeight());
        }

        c.setColor(0);
        c.setFont(titleFont);
        // The text field is drawn here, not title, clipped to the space between tx and the card's
        // right border.
        c.drawTruncatedString(text, tx, 3, 20, (width - 8) - tx - 2);

        int yy = 3 + c.getFont().getHeight();

        if (markedForDeletion) {
            c.setColor(16711680);
            c.setFont(boldFont);
            c.drawString(Messages.get(124), tx, yy, 20);

            yy += c.getFont().getHeight();
        }

        if (isPrivate) {
            c.setColor(0);
            c.setFont(boldFont);
            c.drawString(Messages.get(70), tx, yy, 20);
            yy += c.getFont().getHeight();
        }
    }

    public final void setContent(String title, String note, String text) {
        this.title = title;
        this.text = text;

        // note must be non-null; an upper-case P or D anywhere in it sets the flag, so "PD" sets
        // both and "" clears both.
        isPrivate = note.indexOf("P") != -1;
        markedForDeletion = note.indexOf("D") != -1;
        dirty = true;
    }

    public final void setMarkedForDeletion(boolean onOff) {
        if (markedForDeletion != onOff) {
            dirty = true;
        }

        markedForDeletion = onOff;
    }

    public final void setPrivate(boolean onOff) {
        if (isPrivate != onOff) {
            dirty = true;
        }

        isPrivate = onOff;
    }

    public final void clearDirty() {
        dirty = false;
    }

    public final void setIcon(Image image) {
        // Scaled to a square of height - 8 so it fits inside the card at the 4 px offset paint
        // uses.
        icon = Utils.scaleImage(image, height - 8, height - 8);
    }

    public final void setIconData(byte[] data) {
        try {
            // If decoding throws, the exception is swallowed and the previous icon stays.
            icon = Image.createImage(data, 0, data.length);
            icon = Utils.scaleImage(icon, height - 8, height - 8);
        } catch (Exception e) {
        }
    }

    public final void applyLayout() {
        layoutChildren(3 * BaseScreen.defaultStyle.getHeight());
    }
}
