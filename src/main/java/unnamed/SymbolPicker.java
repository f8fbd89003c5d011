/*
 * Offers a fixed grid of punctuation and currency symbols in a centered dialog panel, then inserts
 * the chosen symbol into the text field that was active before. show must run before a choice,
 * since it binds the DialogScreen that onInput uses; until then a choice is ignored. The grid
 * array is static, so each constructor replaces it for every picker.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Shows a grid of symbols in a dialog. The chosen symbol comes back through onInput.
 */
public final class SymbolPicker implements TextListener {
    // ========================================================================
    // State
    // ========================================================================
    private DialogScreen dialog;
    private GridView panel;

    // ========================================================================
    // TextListener implementation
    // ========================================================================

    public final void onInput(String s) {
        // The symbol goes to the previous TextInput, which is selected again in mainPanel; any
        // other previous menu only has the message box hidden.
        if (dialog != null) {
            dialog.hideMessage();
            if (dialog.previousMenu instanceof TextInput) {
                ((TextInput) dialog.previousMenu).insertText(s);
                dialog.mainPanel.selectChild(dialog.previousMenu);
                dialog.hideMessage();
            }
        }
    }

    // ========================================================================
    // Default symbol grid (used when no custom grid supplied)
    // ========================================================================

    private static String[][] groups;

    /**
     * Six rows of five symbols each, including a space and the euro and pound signs.
     */
    private static String[][] defaultGroups = {
        {"?", ",", ".", "<", ">"},
        {"-", "(", ")", "{", "}"},
        {"[", "]", "'", "+", " "},
        {"_", "*", "#", "@", "/"},
        {"&", ":", ";", "!", "="},
        {"\\", "%", "\u20ac", "$", "\u00a3"},
    };

    // ========================================================================
    // Constructors
    // ========================================================================

    /** Creates a symbol picker using the default symbol grid. */
    public SymbolPicker() {
        dialog = null;
        panel = null;
        groups = defaultGroups;
        // The grid is built once, here; show only lays it out and places it.
        panel = new GridView(2, 2, Utils.minSize - 4,
                             Utils.defaultSize - 4);
        panel.setCells(groups);
        panel.setHandler(this);
    }

    /** Creates a symbol picker with a custom grid and image. */
    public SymbolPicker(String[][] grid, Image img, int startX, int startY) {
        dialog = null;
        panel = null;
        groups = grid;
        panel = new GridView(2, 2, Utils.minSize - 4,
                             Utils.defaultSize - 4);
        panel.setImage(img, startX, startY);
        panel.setCells(groups);
        panel.setHandler(this);
    }

    // ========================================================================
    // Public methods
    // ========================================================================

    /** Show this picker in the specified DialogScreen. */
    public final void show(DialogScreen screen) {
        dialog = screen;
        dialog.centerMessagePanel();
        dialog.refreshMessage();
        dialog.setMessageContent(panel);
        panel.layoutCells();
        // Adds 3 px to the laid-out grid and centers it; a 100 px grid on a 240 px canvas gives w
        // = 103 and x = 68.
        int w = panel.getWidth() + 3;
        int h = panel.getHeight() + 3;
        dialog.setActiveBounds((dialog.getCanvasWidth() - w) / 2,
                                 (dialog.getCanvasHeight() - h) / 2,
                                 w, h);
    }
}
