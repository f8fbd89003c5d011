/*
 * Shows a settings screen with a font size chooser, a one-row color grid and three checkboxes,
 * each filled from the current OptionsStore values when the screen is built. Accepting the screen
 * copies every control back into OptionsStore, rebuilds the glyphs, reapplies the chat colors,
 * saves the settings and switches to the login screen. Every other soft key goes to the base
 * screen.
 */
package unnamed;

import chat.ChatMidlet;

import javax.microedition.midlet.MIDlet;

/**
 * Settings screen for font size, color scheme and three on/off options; the values reach
 * OptionsStore only when the screen is accepted.
 */
public final class ColorScheme extends BaseScreen {

    /**
     * Kept as fields so that onSoftKey can read their final state when the screen is accepted.
     */
    private MenuGrid colorChooser;
    private ChoiceInput fontSizeChooser;
    private CheckBox2 firstOption, secondOption, thirdOption;
    // Selectable colors; the index of an entry is stored as the color scheme setting
    public static int[][] colorPalette = {
        {
            -1,
            0xEEEEEE,
            0xFFFFCC,
            0xFFCCCC,
            0xFFCC99,
            0xCCFFCC,
            0xCCFFFF,
            0xCCCCFF,
            0xFFCCFF
        }
    };

    public ColorScheme(MIDlet chatMidlet) {
        super(chatMidlet);
        mode = 1;

        showHeader();
        showFooter();
        footerRight = Messages.get(125);
        footerLeft = Messages.get(25);
        headerText = Messages.get(38);

        //font
        mainPanel.addText(Messages.get(44));
        // Placed at the panel's current content height, so each control sits below the label added
        // just before it.
        fontSizeChooser = new ChoiceInput(mainPanel.viewOffset + 5,
                mainPanel.contentHeight, mainPanel.width - CanvasController.gap - 10, Utils.titleHeight);
        // Item labels are the decimal strings of CanvasController.fontSizes, in table order.
        String[] fontSizeString = new String[CanvasController.fontSizes.length];
        for (int i = 0; i < CanvasController.fontSizes.length; i++) {
            fontSizeString[i] = Integer.toString(CanvasController.fontSizes[i]);
        }
        fontSizeChooser.setItems(fontSizeString);
        // Preselects by matching the stored size as text; for example a stored fontSize of 12
        // selects the item "12".
        fontSizeChooser.select(Integer.toString(OptionsStore.fontSize));
        showPanel(fontSizeChooser);

        //color
        mainPanel.addText(Messages.get(40));
        // The grid labels are the palette indexes "0" to "8", one cell per palette entry, in a
        // single row that matches colorPalette's one row.
        String[][] hexString = new String[1][colorPalette[0].length];
        for (int i = 0; i < colorPalette[0].length; i++) {
            hexString[0][i] = Integer.toString(i);
        }
        colorChooser = new MenuGrid(5, mainPanel.contentHeight, getWidth() - CanvasController.gap - 12, Utils.titleHeight);
        colorChooser.setCells(hexString, colorPalette);
        // Preselects by label, so a stored colorIndex of 3 selects the cell labeled "3".
        colorChooser.selectByLabel(Integer.toString(OptionsStore.colorIndex));
        showPanel(colorChooser);

        // Checkbox rows start 2 pixels below the color grid, and each row moves down by
        // titleHeight + 2.
        int tempY = mainPanel.contentHeight + 2;

        firstOption = new CheckBox2(3, tempY, Utils.titleHeight, Utils.titleHeight);
        firstOption.checked = OptionsStore.showClock;
        showPanel(firstOption);
        // The label starts just right of its checkbox: checkbox x 3, plus its width titleHeight,
        // plus a 2 pixel gap.
        showPanel(new TextArea(3 + Utils.titleHeight + 2, tempY,
                getWidth() - (5 + Utils.titleHeight), Utils.titleHeight, Messages.get(45)));
        tempY += Utils.titleHeight + 2;


        secondOption = new CheckBox2(3, tempY, Utils.titleHeight, Utils.titleHeight);
        secondOption.checked = OptionsStore.showJoinLeave;
        showPanel(secondOption);
        showPanel(new TextArea(3 + Utils.titleHeight + 2, tempY,
                getWidth() - (5 + Utils.titleHeight), Utils.titleHeight, Messages.get(56)));
        tempY += Utils.titleHeight + 2;


        thirdOption = new CheckBox2(3, tempY, Utils.titleHeight, Utils.titleHeight);
        thirdOption.checked = OptionsStore.showBanners;
        showPanel(thirdOption);
        showPanel(new TextArea(3 + Utils.titleHeight + 2, tempY,
                getWidth() - (5 + Utils.titleHeight), Utils.titleHeight, Messages.get(78)));


        updateLayers();
        mainPanel.selectTopmost();

    }

    /**
     * mapGameAction runs for every key before the accept check.
     */
    public final void onSoftKey(int cmd) {
        mapGameAction(cmd);

        // The value -7 is the accept key here; any other code falls through to the base screen.
        if (cmd == -7) {
            // The chooser's items were built from Integer.toString of CanvasController.fontSizes, so
            // parseInt gets back a value from that table.
            OptionsStore.fontSize = Integer.parseInt(fontSizeChooser.getSelected());
            // The selected column is stored directly as the palette index, which works because the
            // grid has a single row.
            OptionsStore.colorIndex = colorChooser.getSelCol();
            OptionsStore.showClock = firstOption.checked;
            OptionsStore.showJoinLeave = secondOption.checked;
            OptionsStore.showBanners = thirdOption.checked;


            // Glyphs are rebuilt before the chat screen reapplies its colors, so the new font size
            // is in place for the rest of this sequence.
            Painter.loadGlyphs();
            Painter.initGlyphMap();

            ChatMidlet.chatScreen.applyColorScheme();
            OptionsStore.save();

            ChatMidlet.browserScreen.resetToStart();
            Utils.mainScreen.setScreen(ChatMidlet.loginScreen);
            // Returns so that the base screen never handles the accept key.
            return;
        }
        super.onSoftKey(cmd);

    }
}
