package unnamed;

import chat.ChatMidlet;

import javax.microedition.midlet.MIDlet;

/**
 * Lists every avatar icon as a numbered menu item below a heading; picking one opens a page named
 * after that avatar on a background thread.
 */
public final class PageMenu extends BaseScreen1 implements Runnable {
    private String selectedName;

    public PageMenu(MIDlet midlet) {
        super(midlet);
        this.screenMode = 1;
        int curPos = 0;
        // The heading row sits 10 pixels down, so the first item starts at ItemHeight + 10.
        this.content.add(new ListBase(0, curPos + 10, (this.getContentWidth() - Layout.scrollBarWidth), ImageUtils.ItemHeight, Messages.get(138)));
        curPos += ImageUtils.ItemHeight + 10;
        int[][] arr = AvatarSelector.iconIds;
        int curNum = 0;
        for (int j = 0; j < arr.length; j++)
        {
            for (int k = 0; k < arr[j].length; k++)
            {
                MenuItem item = new MenuItem(5, curPos, this.getContentWidth() - Layout.scrollBarWidth - 10, ImageUtils.ItemHeight);
                // Numbering starts at 1 and runs row by row through iconIds; selectItem walks the
                // same order to map a position back to a name.
                item.index = ++curNum;
                item.setIcon(arr[j][k]);
                this.addItem(item);
                curPos += ImageUtils.ItemHeight;
            }
        }
        this.content.finishLayout();
        this.arrangeItems();
        this.title = Messages.get(140);
        this.updateTitle();
        this.leftCommand = Messages.get(122);
        this.rightCommand = Messages.get(118);
        this.updateCommands();
        this.content.refresh();
    }

    private static void openPage(String n)
    {
        // If entering the page fails, return to the main screen and send nothing.
        try {
            ChatMidlet.client.poller.enter(n);
        } catch (Exception e) {
            ImageUtils.display.show(ChatMidlet.mainScreen);
            return;
        }
        (ChatMidlet.client).send(ImageUtils.format(ImageUtils.commandTemplate, n));
        Navigation.openMainMenu();
    }

    public final void handleKey(int key) {
        super.handleKey(key);
        // right soft key
        if (key == -7) {
            try {
                // Stop failures are ignored so leaving the screen always reaches the main screen.
                ChatMidlet.client.poller.stop();
            } catch (Exception e) {

            }
            ImageUtils.display.show(ChatMidlet.mainScreen);
        }
    }
     
    /**
     * pos is the 1-based number given in the constructor; names must have the same shape as
     * iconIds or the lookup goes out of bounds.
     */
    public final void selectItem(int pos, boolean isCommand) {
        int curNum = 0;
        int[][] arr = AvatarSelector.iconIds;
        String[][] arr2 = AvatarSelector.names;
        for (int j = 0; j < arr.length; j++)
        {
            for (int k = 0; k < arr[j].length; k++)
            {
                ++curNum;
                if (pos == curNum) {
                    this.selectedName = arr2[j][k];
                    // The network work runs off the calling thread; selectedName is read later by
                    // run.
                    new Thread(this).start();
                    return;
                }
            }
        }
    }

    public final void run() {
        openPage(this.selectedName);
    }
}
