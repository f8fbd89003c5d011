/*
 * Paints one selectable list row: an optional icon, then the label, then the detail in parentheses
 * placed right after the label's measured width.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageLabelItem extends LayoutItem {
    public String label = "";
    private String detail = "";
    public Image icon = null;

    public ImageLabelItem(String label, Object image, String detail) {
        this.label = label;
        this.detail = detail;
        this.selectable = true;
    }

    public final void paint(Painter g) {
        int width = this.width;
        int height = this.height;
        int baseline = 4 + DialogScreen.titleStyle.getHeight();

        // Enabled rows get a frame; disabled ones are filled black.
        if (isEnabled()) {
            g.drawFrame(0, 0, width, height, false);
        } else {
            g.setColor(0x00000000);
            g.fillRect(0, 0, width, height);
        }

        g.setStyle(1);
        g.setColor(0x00000000);

        if (icon != null) {
            g.drawImage(
                icon,
                4,
                (height - icon.getHeight()) / 2,
                20
            );

            // Text starts 5 pixels past the icon's right edge: a 16-pixel icon and a 40-pixel
            // label put the label at x 25 and the detail at x 65.
            g.drawString(
                label, 9 + icon.getWidth(), baseline, 36
            );

            if (detail != null) {
                g.drawString(
                    " (" + detail + ")", 9 + icon.getWidth() + DialogScreen.titleStyle.getWidth(label), baseline, 36
                );
            }
        } else {
            g.drawString(
                label, 4, baseline, 36
            );

            if (detail != null) {
                g.drawString(
                    " (" + detail + ")", 4 + DialogScreen.titleStyle.getWidth(label), baseline, 36
                );
            }
        }
    }
}
