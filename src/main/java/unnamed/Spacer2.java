package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Empty space of a given size in a Container row; it draws nothing and takes no focus.
 */
public final class Spacer2 extends Component {
    public Spacer2(int width, int height) {
        super(width, height);
    }

    public final int translate(int value) {
        return value;
    }

    public final void paint(Graphics graphics, int x, int y, byte flags) {
    }

    public final int getType() {
        return 0;
    }

    public final boolean isFocusable() {
        return false;
    }
}
