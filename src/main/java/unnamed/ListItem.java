/*
 * Draws one focusable list row: a framed icon on the left, a truncated hint line, and up to two
 * bold status lines beneath it. setContent parses a status string into the selected and visible
 * flags, and every change marks the row dirty until clearDirty is called. The icon is scaled from
 * the row height, so updateLayout should set the height before setIcon or setIconData is called.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ListItem extends AnchoredItem {
	public boolean visible = true;

	public boolean selected = false;

	public String title = "Not set";

	private String hint = "Can't remember ...";

	public Image icon = null;

	public boolean dirty = false;

	/**
	 * A shared fallback that paint draws whenever a row has no icon, so it must be set before such
	 * a row is painted.
	 */
	public static Image defaultIcon = null;

	public ListItem() {
		this.focusable = true;
	}

	public final void paint(BitmapGraphics g) {
		Font normalFont = Font.getFont(64, 0, 8);
		Font boldFont = Font.getFont(64, 1, 8);
		// The text column starts after a 3-pixel margin, the icon, and 10 more pixels; a
		// 16-pixel-wide icon puts the text at x = 29.
		int textX;
		if (this.icon != null) {
			textX = 3 + this.icon.getWidth() + 2 + 8;
		} else {
			textX = 3 + ListItem.defaultIcon.getWidth() + 2 + 8;
		}
		// Only the focused row gets the white fill; every row gets the border.
		if (this.isFocused()) {
			g.setColor(0xffffff);
			g.fillRectangle(5, 1, this.width - 7, this.height - 2);
		}

		g.setColor(0xb9b7a9);
		g.drawRectangle(5, 1, this.width - 7, this.height - 2);
		if (this.icon != null) {
			g.setColor(0);
			g.drawImage(this.icon, 8, 4, 20);
			g.drawRectangle(8, 4, this.icon.getWidth(), this.icon
					.getHeight());
		} else {
			g.setColor(0);
			g.drawImage(ListItem.defaultIcon, 8, 4, 20);
			g.drawRectangle(8, 4, ListItem.defaultIcon.getWidth(),
					ListItem.defaultIcon.getHeight());
		}

		g.setColor(0);
		g.setFont(normalFont);
		// The hint is truncated to the space between the text column and the frame's right side,
		// which is 10 pixels short of the row width.
		g.drawTruncatedText(this.hint, textX, 3, 20,
				(this.width - 8) - textX - 2);

		int statusX = textX;
		// Status lines stack one text height at a time below the hint, so a row that is both
		// selected and visible uses three text lines.
		int statusY = 3 + g.getTextStyle().getHeight();
		if (this.selected) {
			g.setColor(0xff0000);
			g.setFont(boldFont);
			g.drawPlainString(UiResources.getString(124),
					statusX, statusY, 20);
			statusX = textX;
			statusY += g.getTextStyle().getHeight();
		}
		if (this.visible) {
			g.setColor(0);
			g.setFont(boldFont);
			g.drawPlainString(UiResources.getString(70),
					statusX, statusY, 20);
			statusY += g.getTextStyle().getHeight();
		}
	}

	public final void setContent(String inItemName,
			String inStatus, String hint) {
		this.title = inItemName;

		this.hint = hint;
		// Each letter can appear anywhere in the status: "PD" sets both flags and "" clears both.
		if (inStatus.indexOf("P") != -1)
			this.visible = true;
		else
			this.visible = false;
		if (inStatus.indexOf("D") != -1)
			this.selected = true;
		else
			this.selected = false;
		this.dirty = true;
	}

	/**
	 * dirty is raised only when the value actually changes.
	 */
	public final void setSelected(boolean inValue) {
		if (this.selected != inValue) {
			this.dirty = true;
		}
		this.selected = inValue;
	}

	public final void setVisible(boolean inValue) {
		if (this.visible != inValue) {
			this.dirty = true;
		}
		this.visible = inValue;
	}

	public final void clearDirty() {
		this.dirty = false;
	}

	public final void setIcon(Image image) {
		// Scaled to a square 8 pixels smaller than the row height, so it fits inside the frame
		// paint draws.
		this.icon = Utils.scaleImage(image, this.height - 8, this.height - 8);
	}

	public final void setIconData(byte[] data) {
		// Any failure is swallowed. If decoding fails the previous icon stays; if only scaling
		// fails, the unscaled image remains.
		try {
			this.icon = Image.createImage(data, 0, data.length);
			this.icon = Utils.scaleImage(this.icon, this.height - 8,
					this.height - 8);
		} catch (Exception exception) {
		}
	}

	public final void updateLayout() {
		// Three header-font lines tall, leaving room for the hint and two status lines.
		setHeight(3 * DialogScreen.headerFont.getHeight());
	}
}
