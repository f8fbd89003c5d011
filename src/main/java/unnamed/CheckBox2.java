/*
 * Paints a panel whose interior shows a filled square while checked, highlighted when selected is
 * 1. onKey flips the mark and asks the parent, which it casts to Panel, to refresh its layout.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A focusable panel holding a boolean mark that toggles on FIRE or keycode -6.
 */
public final class CheckBox2 extends Control {
    public boolean checked = false;

    public CheckBox2(int x, int y, int width, int height) {
        super(x, y, width, height);
        selectable = true;
        selected = 0;
    }

    public final void paint(Painter c) {
        c.setColor(16711420);
        c.fillRect(2, 2, width - 3, height - 3);
        if (checked) {
            c.setColor(0);
            c.fillRect(5, 5, width - 9, width - 9);
        }
        c.drawPanel(0, 0, width, height, selected == 1);
    }

    public final void onKey(int keycode, int action) {
        if ((action == Canvas.FIRE) || (keycode == -6)) {
            checked = !checked;
            ((Panel) parent).refreshLayout();
        }
    }
}
