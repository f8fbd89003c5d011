package unnamed;

import chat.ChatMidlet;

import javax.microedition.midlet.MIDlet;

/**
 * Lists entries read from serverAddress and joins the selected one on a separate thread.
 */
public final class ConnectScreen extends DialogScreen implements Runnable {
  public int mode = 0;
  public String serverAddress = null;
  private boolean connecting = false;
  public ConnectScreen(MIDlet parentMidlet) {
    super(parentMidlet);
    showOverlay();	// Show the overlay
    showTitle();	// Show the title
    layoutMessage();	// Layout the message
    rootPanel.resetScroll();	// Reset the scroll of the root panel
  }
  public final void handleMenuEvent(String message, String userInput, String[] userInputs, int[] menuEvents) {
    switch (mode) {
      case 0:
      case 1:
		loadServerList();
        break;
      default:
		break;
    }
    onUpdate(); // Update the screen
  }
  /**
   * Each line is "id,title,flag,address". For example, "3,Lobby,0,a:1" gives id 3, title Lobby and
   * address "a:1". A non-numeric id becomes 0.
   */
  public final void loadServerList() { // 加载服务器列表
    String[] entries = null;
    rootPanel.totalWidth = 0;	// Set totalWidth of root panel to 0
    rootPanel.totalHeight = 0;	// Set totalHeight of root panel to 0

    rootPanel.resume();	// Resume the rootPanel
    rootPanel.setSelected(null);	// Set selected item of rootPanel to null
    rootPanel.clear();	// Clear the items in rootPanel
    messageText = UiResources.getString(84); // 设置消息文本
    layoutMessage(); // 布局消息
    try { // 尝试
      entries = ChatMidlet.chatScreen.connection.readLines(serverAddress);
    } catch (Exception exception) {}	// Handle exception
    if (entries == null) { // 如果列表为空
      return; // 返回
    }
    int index = 0;
    // entries[0] is read before the length check, so at least one line is needed.
    do { // 开始循环
      int entryId = 0;
      boolean hasAddress = false;
      String idText = Utils.substringBefore(entries[index], ",");	// Extract substring
      try {	// Handle exception
        entryId = Integer.parseInt(idText);
      } catch (Exception exception2) {
      }
      entries[index] = Utils.substringAfter(entries[index], ",");	// Extract substring
      String title = Utils.substringBefore(entries[index], ",");	// Extract substring
      entries[index] = Utils.substringAfter(entries[index], ",");	// Extract substring
      String flag = Utils.substringBefore(entries[index], ",");	// Extract substring
      String address = Utils.substringAfter(entries[index], ",").trim();	// Extract substring
      // Only a flag of "0" keeps the address and uses icon5; any other flag gives a null address
      // and icon4.
      if (flag.trim().equals("0")) {
        hasAddress = true;
      }
      ListEntry entry = new ListEntry(title, new Integer(entryId), hasAddress ? address : null);	// Create ListEntry object
      if (hasAddress) {
        entry.icon = UiResources.icon5;	// Set icon
      } else {
        entry.icon = UiResources.icon4;	// Set icon
      }
      showCommand(entry);	// Show command
      index++;
    } while (index < entries.length);	// Loop condition
    rootPanel.selectTopmost();	// Select topmost item in rootPanel
    connecting = true;	// Set connecting to true
  }
  public final void startConnect() {
    switch (mode) {
      case 0:
      case 1:
		// run() blocks on network calls, so it runs on its own thread rather than inside the key
		// handler.
		Thread thread = new Thread(this); // 创建新线程
        thread.start();	// Start the thread
        break;

      default:
        break;

    }
  }
  public final void run() {
    boolean failed = false;
    Utils.mainScreen.showScreen(ChatMidlet.connectingScreen); // 显示连接中的屏幕
    try {	// Handle exception
      // Reading stays paused during the join and is resumed at the end on both success and failure
      // paths.
      ChatMidlet.chatScreen.connection.pauseReading();
      String roomName = ((ListEntry)rootPanel.selected).title; // 获取房间名称
      failed = !ChatMidlet.chatScreen.connection.joinRoom(roomName);	// Check if joining room is successful
      serverAddress = roomName;
    } catch (Exception exception2) { // 捕获异常
      failed = true;
    }
    if (failed) { // 如果连接失败
      ChatMidlet.errorScreen.start();
      Utils.mainScreen.showScreen(ChatMidlet.errorScreen);
    } else { // 如果连接成功
      // Mode 1 refreshes the user list and opens the chat screen; other modes hand off to the
      // login worker.
      if (mode != 1) {
        ChatMidlet.loginScreen.startWorker();	// Start the login worker
      } else {
        try { // 尝试
          ChatMidlet.chatScreen.connection.listUsers(); // 获取用户列表
        } catch (Exception exception3) {	// Handle exception
        }
        Utils.mainScreen.showScreen(ChatMidlet.chatScreen); // 显示聊天屏幕
      }
    }
    ChatMidlet.chatScreen.connection.resumeReading(); // 继续读取
  }
  public final void onRefresh(boolean refreshed) {
    // connecting is only set once loadServerList has finished filling the list.
    if (connecting) { // 如果正在连接
      if (refreshed) { // 如果需要刷新
        connecting = false; // 设置为未连接
      }
    }
  }
  public final void onUpdate() {
    switch (mode) {
      case 0:
      case 1:
		clearTexts(); // Clear the texts
        leftText = UiResources.getString(11); // Set the leftText
        break;
      default:

        break;

    }
  }
  public final void onKeyPressed(int keyCode) {
    int action = getGameAction(keyCode); // 获取游戏动作
    switch (mode) {
      case 0:
      case 1:
		// The key still reaches DialogScreen handling after the connect starts.
		if (keyCode == -6 || action == 8) { // 如果按下了左软键或确认键
          startConnect(); // 开始连接
        }
        break;

      default:
		break;
    }
    super.onKeyPressed(keyCode); // 调用父类的按键事件处理方法
  }
}
