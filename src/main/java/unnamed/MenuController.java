package unnamed;

import chat.ChatMidlet;

import javax.microedition.midlet.MIDlet;

/**
 * Owns the popup menu list that is shown inside a DialogScreen.
 */
public final class MenuController implements CellListener {
  public DialogScreen currentScreen = null;

  public MessageList menu = null;

  /**
   * In a selecting ChatScreen2, the chosen menu entry must be a WrappedText for its lineIndex.
   */
  public final void sendInput(String userInput) {
    if (currentScreen != null) {
      currentScreen.closePanel();

      // Restore the previous panel
      currentScreen.restorePanel();


      currentScreen.closePanel();

      // Check the screen
      if (currentScreen instanceof ChatScreen2) {
        // If selecting
        if (((ChatScreen2)currentScreen).selecting) {
          currentScreen.closePanel();
          ((ChatScreen2)currentScreen).scheduleFetch(userInput, ((WrappedText)menu.selected).lineIndex);
          return;
        }

        // Update the message input field with the user input
        if (currentScreen.savedMenu instanceof MessageInput) {
          ((MessageInput)currentScreen.savedMenu).setText(userInput + ":");
          currentScreen.closePanel();
          ((DialogScreen)currentScreen).rootPanel.setSelected(currentScreen.savedMenu);
          ChatMidlet.chatScreen.message = userInput;
        }
      } else {
        // Update the message input field with the user input
        if (currentScreen.savedMenu instanceof MessageInput) {
          ((MessageInput)currentScreen.savedMenu).setText(userInput);
          currentScreen.closePanel();
          ((DialogScreen)currentScreen).rootPanel.setSelected(currentScreen.savedMenu);
        }
      }
    }
  }

  public MenuController(MIDlet parentMidlet) {
    this.menu = new MessageList(0, 0, Utils.cacheLimit, Utils.thumbnailSize);
    this.menu.focusable = true;
    this.menu.backgroundColor = 0xF8F7F5;
    this.menu.senderColor = 0xD7D7D7;
    this.menu.drawBackground = true;
    this.menu.owner = this;
    this.menu.drawBorder = true;
  }

  public final void showScreen(DialogScreen screen) {
    this.currentScreen = screen;	// Set the current screen
    screen.updatePanel();	// Update the panel
    screen.centerPanel();	// Center the panel
    // Width is two thirds of getWidth and the x offset is the remaining third. With width 300, x
    // is 100 and width 200; a content span of 240 gives y 80 and height 160.
    screen.setPanelBounds(screen.getWidth() - screen.getWidth() * 2 / 3, (screen.getContentBottom() - screen.getMessageHeight()) / 3, screen.getWidth() * 2 / 3, (screen.getContentBottom() - screen.getMessageHeight()) * 2 / 3);	// Set panel bounds
    // The menu sits one pixel inside the panel, so its height is one less (159 in that example).
    menu.x = screen.getPanelX() + 1; // Set menu x position
    menu.setY(screen.getPanelY() + 1); // Set menu y position
    menu.setWidth(screen.getWidth() * 2 / 3); // Set menu width
    menu.setHeight((screen.getContentBottom() - screen.getMessageHeight()) * 2 / 3 - 1); // Set menu height
    menu.layoutItems();	// Layout menu items
    screen.showCommand(menu);	// Show menu command on screen
  }

  /**
   * id must have at least text.length entries. A null text only clears the menu.
   */
  public final void setMenuItems(String[] text, int[] id) {	// 设置菜单项
    if (text == null) { // 如果菜单项为空
      menu.clear();	// 清空菜单
      return;
    }

    menu.maxMessages = text.length; // 设置最大消息数
    menu.clear(); // 清空菜单
    if (text.length > 0) { // 如果菜单项不为空
      for (int i = 0; i < text.length; i++) { // 遍历菜单项
        menu.appendTextMessage(text[i], id[i]); // 添加菜单项
      }
    }
  }

  /**
   * Case and surrounding whitespace are ignored, and every item must be a WrappedText. With no
   * match, the topmost selectable item is chosen.
   */
  public final void selectByName(String name) { // 选择指定名称的菜单项
    for (int i = 0; i < ((ScrollList2)menu).items.size(); i++) { // 遍历菜单项
      WrappedText item; // 菜单项
      if ((item = (WrappedText)((ScrollList2)menu).items.elementAt(i)).text.toLowerCase().trim().equals(name.toLowerCase().trim())) { // 如果菜单项名称与指定名称相同
        menu.setSelected(item);

        return; // 返回
      }
    }

    if (((ScrollList2)menu).items.size() != 0) {
      menu.selectTopmost();
    }
  }
}
