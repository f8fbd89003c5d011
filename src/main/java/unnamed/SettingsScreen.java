/*
 * Builds the settings dialog. It has a drop-down of sizes taken from BaseCanvas.softKeyCodes, a
 * one-row grid of nine colour cells labelled by index, and three check boxes, each with a text
 * label beside it. Each control is preset from OptionsStore. Releasing key -7 writes the values
 * back, reloads glyphs, relays out the chat views, saves, and shows the contact list.
 */
package unnamed;

import chat.ChatMidlet;

import javax.microedition.midlet.MIDlet;

public final class SettingsScreen extends DialogScreen
{

	private MenuGrid iconGrid;
	private DropDown fontList;
	private CheckBox useChat;
	private CheckBox useSender;
	private CheckBox useSuffix;
	/**
	 * One row of colour values. Grid cells are labelled 0 to 8, so a cell's column equals its
	 * index here.
	 */
	public static int[][] data = 
	{
		{0xffffffff, 0xeeeeee, 0xffffcc, 0xffcccc, 0xffcc99, 0xccffcc, 0xccffff, 0xccccff, 0xffccff}
	};
	
	public SettingsScreen(MIDlet midlet2)
	{
		super(midlet2);
		screenState = 1;
		showTopBar();
		showBottomBar();
		setRightLabel(Strings.get(125));
		setLeftLabel(Strings.get(25));
		setTitle(Strings.get(38));
		mainPanel.addText(Strings.get(44));
		// Each control is placed at mainPanel's current content height, so controls stack in the
		// order they are added.
		fontList = new DropDown(5, mainPanel.contentHeight , mainPanel.getInnerWidth() - BaseCanvas.defaultSpacing - 10, Utils.titleHeight);
		String[] list = new String[BaseCanvas.softKeyCodes.length];
		for(int i = 0; i < BaseCanvas.softKeyCodes.length; i++)
		{
			list[i] = Integer.toString(BaseCanvas.softKeyCodes[i]);
		}
		fontList.setItems(list);
		
		fontList.selectItem(Integer.toString(OptionsStore.fontSize));
		setMenu(fontList);
		mainPanel.addText(Strings.get(40));
		
		String tmp[][] = new String[1][data[0].length];
		for(int i = 0; i < data[0].length; i++)
		{
			tmp[0][i] = Integer.toString(i);
		}
		
		iconGrid = new MenuGrid(5, mainPanel.contentHeight, getCanvasWidth() - BaseCanvas.defaultSpacing - 12, Utils.titleHeight);
		iconGrid.setCells(tmp, data);
		iconGrid.selectByLabel(Integer.toString(OptionsStore.colorIndex));
		setMenu(iconGrid);
		// Labels start after the check box, which is 3 from the left, titleHeight wide and
		// followed by a 2-pixel gap.
		int addx = 3 + Utils.titleHeight + 2;
		int addy = mainPanel.contentHeight + 2;
		useChat = new CheckBox(3, addy, Utils.titleHeight, Utils.titleHeight);
		useChat.setChecked(OptionsStore.useName);
		setMenu(useChat);
		setMenu(new TextArea(addx, addy, getCanvasWidth() - (5 + Utils.titleHeight), Utils.titleHeight, Strings.get(45)));
		// Each check box row moves down by its height plus a 2-pixel gap.
		addy += Utils.titleHeight + 2;
		useSender = new CheckBox(3, addy, Utils.titleHeight, Utils.titleHeight);
		useSender.setChecked(OptionsStore.usePort);
		setMenu(useSender);
		setMenu(new TextArea(addx, addy, getCanvasWidth() - (5 + Utils.titleHeight), Utils.titleHeight,Strings.get(56)));
		addy += Utils.titleHeight + 2;
		useSuffix = new CheckBox(3, addy, Utils.titleHeight, Utils.titleHeight);
		useSuffix.setChecked(OptionsStore.useHost);
		setMenu(useSuffix);
		setMenu(new TextArea(addx, addy, getCanvasWidth() - (5 + Utils.titleHeight), Utils.titleHeight,Strings.get(78)));
		layoutPanels();
		mainPanel.focusTopmost();
		
	}

	public final void onKeyReleased(int i)
	{
		// The key is handled first. For -7 the base onKeyReleased is skipped after the values are
		// committed.
		handleKey(i);
		if(i == -7)
		{
			// The selected item is one of the softKeyCodes strings, so parseInt gets back the
			// number it came from.
			OptionsStore.fontSize = Integer.parseInt(fontList.getSelectedItem());
			// With a single row, the selected column is the colour index used by data.
			OptionsStore.colorIndex = iconGrid.getSelCol();
			OptionsStore.useName = useChat.isChecked();
			OptionsStore.usePort = useSender.isChecked();
			OptionsStore.useHost = useSuffix.isChecked();
			// Glyphs are reloaded after fontSize changes and before the message store and input
			// view lay out again.
			Painter.loadGlyphs();
			Painter.initGlyphMap();
			
			ChatMidlet.messageStore.refreshLayout();
			
			OptionsStore.save();
			ChatMidlet.inputView.layoutInput();
			Utils.mainScreen.show(ChatMidlet.contactList);
			return;
		}
		super.onKeyReleased(i);
	}
}
