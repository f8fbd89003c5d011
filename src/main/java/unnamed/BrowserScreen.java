/*
 * Shows downloaded HTML pages in a white text view and supports going back through two parallel
 * stacks: history holds the decoded text of each loaded page, and stateStack holds the selection
 * and scroll position saved when leaving a page. navigate shows the progress screen and starts a
 * thread whose run method fetches pendingUrl through the chat connection, pushes the decoded text
 * and displays it. Any failure clears history, disconnects and returns to the login screen with an
 * alert. The homeRequested and optionsOpen flags decide which screen goHome returns to.
 */
package unnamed;

import chat.ChatMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BrowserScreen extends BaseScreen implements Runnable {

  /**
   * Passes the address from navigate to run, since a Runnable takes no arguments; it is set before
   * the thread starts.
   */
  private String pendingUrl = "";
  private HtmlTextView pageView;
  private Vector history = new Vector();
  /**
   * One int[3] of selected line, fragment and scroll offset per forward step; navigate pushes only
   * when a page is already in history, so the stack normally holds one fewer entry than history.
   */
  private Vector stateStack = new Vector();

  /**
   * When set, both the select keys and key -7 go straight to goHome, which then opens the login
   * screen and restores the footer labels.
   */
  public boolean homeRequested = false;
  public boolean optionsOpen = false;

  public BrowserScreen(MIDlet midlet) {
    super(midlet);
    showFooter();
    footerRight = Messages.get(118);
    footerLeft = Messages.get(55);
    updateLayers();

    mainPanel.clear();

    try {
      pageView = new HtmlTextView(1, 0,
                                  getWidth() - 2,
                                  mainPanel.height,
                                  "a",
                                  this);
    } catch (Exception ex) {
    }
    pageView.bgColor = 0xffffff;
    mainPanel.bgColor = 0xffffff;
    showPanel(pageView);
  }

  /**
   * UP and DOWN call pageView and request a repaint but do not return, so the key still passes
   * through the soft-key checks and on to super.
   */
  public final void onSoftKey(int key) {
    int gameAction = mapGameAction(key);
    switch (gameAction) {
      case Canvas.UP:
        pageView.init();
        repaintPending = true;
        break;

      case Canvas.DOWN:
        pageView.updateSelectables();
        repaintPending = true;
        break;
    }
    if (key == -6 || gameAction == Canvas.FIRE) {
      if (homeRequested) {
        goHome();
        return;
      }
      pageView.activateLink();
      return;
    }
    if (key == -7) {
      if (homeRequested) {
        goHome();
        return;
      }
      // The top of history is the page on screen, so removing it leaves the previous page on top;
      // with three pages, two remain and page two is shown again.
      history.removeElementAt(history.size() - 1);

      if (history.size() > 0) {
        try {
          pageView.setText(history.elementAt(history.size() - 1).toString());
          int[] state = (int[]) stateStack.elementAt(stateStack.size() - 1);
          pageView.selectedLine     = state[0];
          pageView.selectedFragment = state[1];
          pageView.scrollOffset     = state[2];
          // Popped only after its values are copied, keeping stateStack aligned with history.
          stateStack.removeElementAt(stateStack.size() - 1);
          repaintPending = true;
        } catch (Exception ex) {
          showError(ex);
        }
        return;
      } else {
        goHome();
        return;
      }
    }
    super.onSoftKey(key);
  }

  /**
   * Treats held keys as repeated presses, so holding an arrow keeps moving.
   */
  public final void onKeyRepeated(int key) {
    onSoftKey(key);
  }

  /**
   * Load errors from the connection propagate to the caller, but bytes that cannot be decoded as
   * an image yield null.
   */
  public static Image loadImage(final String url) throws Exception {
    byte[] data = ChatMidlet.chatScreen.connection.loadResource(url);
    Image image = null;
    try {
      image = Image.createImage(data, 0, data.length);
    } catch (Exception ex) {
    }
    return image;
  }

  public final void openUrl(final String parameter) {
    String url;
    boolean isBack = false;
    // A "t=0" prefix marks a back navigation: the three characters are stripped, so "t=0page"
    // loads "page" with the current history entry dropped first.
    if (parameter.startsWith("t=0")) {
      isBack = true;
      url = parameter.substring(3, parameter.length());
    } else {
      url = parameter;
    }
    navigate(url, isBack);
  }

  public final void openPage(final String url) {
    navigate(url, false);
  }

  private void navigate(String url, boolean isBack) {
    if (url.equals("exit")) {
      goHome();
      return;
    }
    // Four characters are removed and the rest is handed to the payment screen; no page is loaded.
    if (url.startsWith("sms")) {
      url = url.substring(4, url.length());
      ChatMidlet.paymentScreen.send(url, this);
      return;
    }
    // Going back saves no state; going forward saves the current page's position so key -7 can
    // restore it later.
    if (isBack) {
      history.removeElementAt(history.size() - 1);
    } else if (history.size() > 0) {
      int[] state = new int[3];
      state[0] = pageView.selectedLine;
      state[1] = pageView.selectedFragment;
      state[2] = pageView.scrollOffset;
      stateStack.addElement(state);
    }
    pendingUrl = url;
    ChatMidlet.progressScreen.setText(Messages.get(53));
    Utils.mainScreen.setScreen(ChatMidlet.progressScreen);
    new Thread(this).start();
  }

  /**
   * optionsOpen is checked before homeRequested, and each flag is cleared once used; with neither
   * set the chat screen is shown with state 1.
   */
  private void goHome() {
    history.removeAllElements();
    pageView.updateFirstSelectable(false);
    if (optionsOpen) {
      Utils.mainScreen.setScreen(ChatMidlet.profileViewScreen);
      optionsOpen = false;
    } else if (homeRequested) {
      Utils.mainScreen.setScreen(ChatMidlet.loginScreen);
      homeRequested = false;
      footerRight = Messages.get(118);
      footerLeft = Messages.get(55);
    } else {
      Utils.mainScreen.setScreen(ChatMidlet.chatScreen);
      ChatMidlet.chatScreen.state = 1;
    }
  }

  /**
   * Shows a fixed message with new footer labels and leaves history unchanged.
   */
  public final void resetToStart() {
    footerLeft = Messages.get(73);
    footerRight = "";
    try {
      pageView.setText(Messages.get(76));
    } catch (Exception ex) {
    }
    Utils.mainScreen.setScreen(ChatMidlet.browserScreen);
  }

  private void showError(Exception ex) {
    history.removeAllElements();
    pageView.updateFirstSelectable(false);
    try {
      // Disconnect failures are ignored so the user still reaches the login screen and its alert.
      ChatMidlet.chatScreen.connection.disconnect();
    } catch (Exception e) {
    }
    Utils.mainScreen.setScreen(ChatMidlet.loginScreen);
    ChatMidlet.loginScreen.showAlert("Browser " + ex.getMessage(), -10);
  }

  /**
   * Runs on the thread started by navigate; the page is pushed to history before it is shown, so
   * key -7 can pop it.
   */
  public final void run() {
    try {
      final byte[] data = ChatMidlet.chatScreen.connection.loadResource(pendingUrl);
      final String htmlText = SocketClient.decode(data);
      history.addElement(htmlText);
      pageView.setText(htmlText);
      Utils.mainScreen.setScreen(ChatMidlet.browserScreen);
    } catch (final Exception ex) {
      ex.printStackTrace();
      showError(ex);
    }
  }

  /**
   * isHost is not used; only the chat screen state is set.
   */
  public final void enterChat(final boolean isHost) {
    ChatMidlet.chatScreen.state = 3;
  }
}
