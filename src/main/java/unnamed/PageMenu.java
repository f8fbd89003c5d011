/*
 * Shows a titled list of buttons, one per entry of MenuGrid.colorIds, numbered from 1 row by row
 * and tinted with that entry. Picking one sends the name at the same position in MenuGrid.labels
 * over the chat connection on a new thread. It then passes that name's index in Utils.colorNames
 * to setNickColor and opens the main menu; a failed send returns to the login screen. The right
 * soft key disconnects and returns to login.
 */
package unnamed;

import chat.ChatMidlet;

import javax.microedition.midlet.MIDlet;

public final class PageMenu extends BaseScreen implements Runnable {
    private String selectedName;

    public PageMenu(MIDlet midlet) {
        super(midlet);
        this.mode = 1;
        int curPos = 0;
        this.mainPanel.add(new TextArea(0, curPos + 10, (this.getWidth() - CanvasController.gap), Utils.titleHeight, Messages.get(138)));
        curPos += Utils.titleHeight + 10;
        int[][] arr = MenuGrid.colorIds;
        int curNum = 0;
        for (int j = 0; j < arr.length; j++)
        {
            for (int k = 0; k < arr[j].length; k++)
            {
                Button item = new Button(5, curPos, this.getWidth() - CanvasController.gap - 10, Utils.titleHeight);
                item.setCommandKey(++curNum);
                item.setHighlightColor(arr[j][k]);
                this.showPanel(item);
                curPos += Utils.titleHeight;
            }
        }
        this.mainPanel.refreshLayout();
        this.showHeader();
        this.headerText = Messages.get(140);
        this.showFooter();
        this.footerLeft = Messages.get(122);
        this.footerRight = Messages.get(118);
        this.updateLayers();
        this.mainPanel.refresh();
    }

    private static void openPage(String n)
    {
        try {
            ChatMidlet.chatScreen.connection.sendColor(n);
        } catch (Exception e) {
            Utils.mainScreen.setScreen(ChatMidlet.loginScreen);
            return;
        }
        ChatMidlet.chatScreen.setNickColor(Utils.indexOfIgnoreCase(Utils.colorNames, n));
        ProfileEditScreen.openMainMenu();
    }

    public final void onSoftKey(int key) {
        super.onSoftKey(key);
        // right soft key
        if (key == -7) {
            try {
                ChatMidlet.chatScreen.connection.disconnect();
            } catch (Exception e) {

            }
            Utils.mainScreen.setScreen(ChatMidlet.loginScreen);
        }
    }
     
    public final void onKey(int pos, boolean isCommand) {
        int curNum = 0;
        int[][] arr = MenuGrid.colorIds;
        String[][] arr2 = MenuGrid.labels;
        // Walks the grid in the constructor's order, so MenuGrid.labels needs the same shape as
        // MenuGrid.colorIds for the numbers to match.
        for (int j = 0; j < arr.length; j++)
        {
            for (int k = 0; k < arr[j].length; k++)
            {
                ++curNum;
                if (pos == curNum) {
                    this.selectedName = arr2[j][k];
                    // The send runs on its own thread via run(), so onKey returns at once;
                    // selectedName carries the choice across.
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
