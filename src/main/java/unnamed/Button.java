/*
 * Draws a push button in one of three looks, all centred in the control's own bounds: a filled
 * colour block once setHighlightColor has been called, a framed text button, or an image with an
 * optional label. A key press calls notifyScroll with the button's command. That happens only when
 * a nonzero command has been set through the six-argument constructor, setLabel or setCommandKey.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Button item
 */
public final class Button extends Control {
    /**
     * Shared by all buttons, while fontHeight caches its height per instance for vertical
     * centring.
     */
    protected static Font font = Painter.fontItalic.font;
    private int fontHeight = font.getHeight();

    /**
     * When set, paint switches to the image layout and the highlight look is ignored.
     */
    private Image image = null;
    /**
     * Zero means no command, and onKey then ignores every key.
     */
    private int commandKey = 0;
    private String label = "";

    /**
     * Only setHighlightColor sets this and nothing in the class clears it, so the highlight look
     * stays chosen from then on.
     */
    private boolean highlighted = false;
    private int highlightColor = 0;

    /**
     * This constructor always places the button at x 5, whatever its first argument, and leaves
     * commandKey at 0, so onKey sends nothing until setLabel or setCommandKey supplies a command.
     */
    public Button(int unusedX, int y, int width, int height) {
        super(5, y, width, height);
        selectable = true;
        selected = 0;

        label = "";
    }

    public final void setHighlightColor(int color) {
        highlightColor = color;
        
        highlighted = true;
    }

    public Button(int x, int y, int width, int height, String label, int command) {
        super(x, y, width, height);
        commandKey = command;
        selectable = true;
        selected = 0;

        this.label = label;
    }

    public final void setLabel(String label, int command) {
        this.label = label;
        this.commandKey = command;
    }

    public final void setCommandKey(int command) {
        commandKey = command;
    }

    public final void setImage(Image image) {
        this.image = image;
    }

    public final void paint(Painter g) {
        if (!isEnabled()) {
            return;
        }
        
        if (image == null) {
            if (highlighted) {
                // The block is inset by 15% vertically and 5% horizontally; a 100x20 button gets
                // padX 5 and padY 3, so the block is drawn at (5,3) sized 90x14.
                int padY = (15 * getHeight()) / 100;
                int padX = (5 * getWidth()) / 100;

                if (isSelected()) {
                    g.drawFrame(0, 0, getWidth(), getHeight(), false);
                } else {
                    g.setColor(0);
                }

                g.setColor(highlightColor);
                g.fillRect(padX, padY, getWidth() - (padX * 2), getHeight() - (padY * 2));
            } else {
                g.drawButton(0, 0, getWidth(), getHeight(), (selected != 1), true);

                g.setStyle(2);

                // Locked buttons draw their label in light grey whatever their selection state.
                if (isLocked()) {
                    g.setColor(0x00CCCCCC);

                    g.drawString(label, (getWidth() - font.stringWidth(label)) / 2,
                                    (getHeight() - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                } else {
                    if (isSelected()) {
                        g.drawShadowString(label, (getWidth() - font.stringWidth(label)) / 2,
                                        (getHeight() - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setColor(0);

                        g.drawString(label, (getWidth() - font.stringWidth(label)) / 2,
                                        (getHeight() - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        } else {
            g.drawButton(0, 0, getWidth(), getHeight(), (selected != 1), true);

            if (!(label.equals(""))) {
                int stringWidth = font.stringWidth(label);

                // Image and label are centred as one row with a 5-pixel gap; for width 100, a
                // 16-pixel image and 40-pixel text, the row starts at 19 and the label at 40.
                g.drawImage(image, (getWidth() - (image.getWidth() + 5 + stringWidth)) / 2,
                                (getHeight() - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

                g.setColor(0);

                g.drawString(label, ((getWidth() - (image.getWidth() + 5 + stringWidth)) / 2) + (image.getWidth() + 5),
                                (getHeight() - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(image, (getWidth() - image.getWidth()) / 2, (getHeight() - image.getHeight()) / 2,
                                Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void onKey(int cmd, int arg1) {
        boolean notify = false;

        if (commandKey != 0) {
            // Either a key code of -6 or a game action of FIRE triggers the command.
            if (cmd == -6) {
                notify = true;
            } else if (arg1 == Canvas.FIRE) {
                notify = true;
            }
        }

        if (notify) {
            notifyScroll(commandKey);
        }
    }

    public final void onFocus(boolean state) {
        super.onFocus(state);
    }
}
