package unnamed;

import chat.ChatMidlet;

import javax.microedition.midlet.MIDlet;

/**
 * Settings screen for font size, color scheme and three on/off options; the values reach
 * AppSettings only when the screen is accepted.
 */
public final class ColorScheme extends BaseScreen {

    private AvatarSelector colorChooser;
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
        screenType = 1;

        initState();
        buildHeader();
        title = UiResources.getLabel(125);
        softKeyLeft = UiResources.getLabel(25);
        rightSoftKey = UiResources.getLabel(38);

        //font
        panel.addText(UiResources.getLabel(44));
        fontSizeChooser = new ChoiceInput(panel.viewOffset + 5,
                panel.contentHeight, panel.width - Layout.margin - 10, ScreenManager.boxSize);
        String[] fontSizeString = new String[Layout.fontSizes.length];
        for (int i = 0; i < Layout.fontSizes.length; i++) {
            fontSizeString[i] = Integer.toString(Layout.fontSizes[i]);
        }
        fontSizeChooser.setItems(fontSizeString);
        fontSizeChooser.setSelected(Integer.toString(AppSettings.fontSize));
        add(fontSizeChooser);

        //color
        panel.addText(UiResources.getLabel(40));
        // One label per palette slot, naming each entry by its index ("0", "1", ...), so the
        // selector's text matches the stored colorScheme index.
        String[][] hexString = new String[1][colorPalette[0].length];
        for (int i = 0; i < colorPalette[0].length; i++) {
            hexString[0][i] = Integer.toString(i);
        }
        colorChooser = new AvatarSelector(5, panel.contentHeight, getScreenWidth() - Layout.margin - 12, ScreenManager.boxSize);
        colorChooser.setPalette(hexString, colorPalette);
        // The saved scheme index is turned into the same label format used for the palette, so
        // selection works by matching the string.
        colorChooser.setSelected(Integer.toString(AppSettings.colorScheme));
        add(colorChooser);

        // Checkbox rows start 2 pixels below the content already laid out, and each row moves down
        // by boxSize + 2.
        int tempY = panel.contentHeight + 2;

        firstOption = new CheckBox2(3, tempY, ScreenManager.boxSize, ScreenManager.boxSize);
        firstOption.checked = AppSettings.optionOne;
        add(firstOption);
        add(new Label(3 + ScreenManager.boxSize + 2, tempY,
                getScreenWidth() - (5 + ScreenManager.boxSize), ScreenManager.boxSize, UiResources.getLabel(45)));
        tempY += ScreenManager.boxSize + 2;


        secondOption = new CheckBox2(3, tempY, ScreenManager.boxSize, ScreenManager.boxSize);
        secondOption.checked = AppSettings.optionTwo;
        add(secondOption);
        add(new Label(3 + ScreenManager.boxSize + 2, tempY,
                getScreenWidth() - (5 + ScreenManager.boxSize), ScreenManager.boxSize, UiResources.getLabel(56)));
        tempY += ScreenManager.boxSize + 2;


        thirdOption = new CheckBox2(3, tempY, ScreenManager.boxSize, ScreenManager.boxSize);
        thirdOption.checked = AppSettings.optionThree;
        add(thirdOption);
        add(new Label(3 + ScreenManager.boxSize + 2, tempY,
                getScreenWidth() - (5 + ScreenManager.boxSize), ScreenManager.boxSize, UiResources.getLabel(78)));


        // Layout must be recomputed after all controls are added, before focus is placed on the
        // topmost one.
        updateLayout();
        panel.focusTopmost();

    }

    public final void onCommand(int cmd) {
        handleCommand(cmd);

        // Only cmd -7 commits the edited values; every other command goes to the base handler.
        if (cmd == -7) {
            // The chooser's items were built from Integer.toString of Layout.fontSizes, so
            // parseInt gets back a value from that table.
            AppSettings.fontSize = Integer.parseInt(fontSizeChooser.getSelected());
            AppSettings.colorScheme = colorChooser.selectedColor;
            AppSettings.optionOne = firstOption.checked;
            AppSettings.optionTwo = secondOption.checked;
            AppSettings.optionThree = thirdOption.checked;


            // The font is reloaded and its character data rebuilt before the chat screen repaints
            // with the new scheme.
            OffsetPainter.loadFont();
            OffsetPainter.initFontChars();

            ChatMidlet.chatScreen.applyColorScheme();
            // Settings are saved only after the new font and colors are applied.
            AppSettings.save();

            ChatMidlet.browserScreen.resetToStart();
            ScreenManager.navigator.show(ChatMidlet.startScreen);
            return;
        }
        super.onCommand(cmd);

    }
}
