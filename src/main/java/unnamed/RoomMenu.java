/*
 * Shows a dialog with one button per MenuGrid.colorIds entry and joins the chosen room on a
 * background thread. The key handler stores the chosen label in roomName. run() then joins that
 * room, stores its index and scrolls forward, or returns to the contact list if joining throws.
 */
package unnamed;

import chat.ChatMidlet;

import javax.microedition.midlet.MIDlet;

public final class RoomMenu extends DialogScreen
    implements Runnable
{
    /**
     * Written by onKeyAction just before the thread starts; run copies it once into a local.
     */
    private String roomName = null;

    public RoomMenu(MIDlet midlet)
    {
        super(midlet);
        screenState = 1;
        mainPanel.add(new TextArea(0, 10, getCanvasWidth() - BaseCanvas.defaultSpacing, Utils.titleHeight, Strings.get(138)));
        int y = 10 + Utils.titleHeight;
        int colors[][] = MenuGrid.colorIds;
        int commandKey = 0;
        for(int row = 0; row < colors.length; row++)
        {
            for(int col = 0; col < colors[row].length; col++)
            {
                // Keys start at 1 and count row by row, so with rows of 3 and 2 entries the second
                // row's first button gets key 4. onKeyAction recounts the same way, so both loops
                // must stay in step.
                commandKey++;
                Button button;
                (button = new Button(5, y, getCanvasWidth() - BaseCanvas.defaultSpacing - 10, Utils.titleHeight)).setCommandKey(commandKey);
                button.setHighlightColor(colors[row][col]);
                addChild(button);
                y += Utils.titleHeight;
            }
        }
        mainPanel.pack();
        showTopBar();
        setTitle(Strings.get(140));
        showBottomBar();
        setLeftLabel(Strings.get(122));
        setRightLabel(Strings.get(118));
        layoutPanels();
        mainPanel.refresh();
    }

    public final void onKeyReleased(int keyCode)
    {
        super.onKeyReleased(keyCode);
        // Key -7 cancels any pending join, ignoring failures, then returns to the contact list.
        if(keyCode == -7)
        {
            try
            {
                ChatMidlet.messageStore.rememberBox.cancel();
            }
            catch(Exception exception) { }
            Utils.mainScreen.show(ChatMidlet.contactList);
        }
    }

    public final void onKeyAction(int commandKey, boolean state)
    {
        int colors[][] = MenuGrid.colorIds;
        String labels[][] = MenuGrid.labels;
        int key = 0;
        for(int row = 0; row < colors.length; row++)
        {
            for(int col = 0; col < colors[row].length; col++)
            {
                if(commandKey != ++key)
                    continue;
                roomName = labels[row][col];
                new Thread(this).start();
                return;
            }
        }
    }

    public final void run()
    {
        String room = roomName;
        try
        {
            ChatMidlet.messageStore.rememberBox.join(room);
        }
        catch(Exception exception)
        {
            Utils.mainScreen.show(ChatMidlet.contactList);
            return;
        }
        // The index comes from a case-insensitive lookup of the label in Utils.colorNames.
        ChatMidlet.messageStore.setRoom(Utils.indexOfIgnoreCase(Utils.colorNames, room));
        LoginScreen.scrollForward();
    }
}
