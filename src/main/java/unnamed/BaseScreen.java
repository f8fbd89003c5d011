/*
 * Provides a base canvas screen that paints a scrolling main list, with optional header and footer
 * bars, a context menu, a modal Ok/Cancel dialog, a prompt panel and a toast, layered in that
 * order. The header and footer bitmaps are static: the first instance builds them and later
 * instances share them. Input is routed by what is open. onKeyPressed serves the dialog first and
 * then the prompt panel, while onSoftKey opens or closes the menu or passes keys to the menu or
 * the main list. Opening the dialog or prompt stores the main list's focused control in backPanel,
 * and closing it refocuses that control. Subclasses hook in through onKey, onShown, onBack,
 * onRefresh and paintContent2.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class BaseScreen extends CanvasController {
    public ScrollableList mainPanel;
    /**
     * Active panel replaced by setActivePanel, put back by restorePanel; only one level is kept,
     * and it is null when no swap is pending.
     */
    private ScrollableList savedPanel = null;
    /**
     * Scroll offset read in showMenu and closePopup and reapplied after their refresh, so opening
     * or closing the menu leaves the list where it was.
     */
    private int savedScroll = 0;
    /**
     * Gates the star key in onKeyPressed; promptShown then picks between closing the prompt and
     * opening the symbol grid.
     */
    public boolean allowPrompt = false;
    public boolean promptShown = false;
    private boolean footerVisible = false;
    private boolean headerVisible = false;
    public String footerLeft = "";
    public String footerRight = "";
    public String footerCenter = "";
    public String headerText = "";
    public int textColor = 0;
    public ScrollableList dialogPanel;
    public ImageView dialogIcon;
    /**
     * Prompt panel; its enabled state is what isPromptOpen reports and what onKeyPressed and
     * paintContent test.
     */
    private ScrollableList activePanel;
    private TextArea dialogText;
    private Button okButton;
    private Button cancelButton;
    /**
     * Code given to showConfirm or showAlert, handed back to onKey when the dialog closes.
     */
    public int returnCode = -1;
    /**
     * Main list's focused control saved when the menu, dialog or prompt opens, and refocused when
     * it closes; null when nothing was focused.
     */
    public Control backPanel = null;
    public MIDlet midlet;
    private static Image headerImage = null;
    private static Image footerImage = null;
    /**
     * paintContent draws the toast only while this is above zero; tick counts it down.
     */
    public int toastTicks = 0;
    public String toastText = "";
    public static TextFont defaultStyle = Painter.fontNormal;
    public static TextFont smallStyle = Painter.fontBold;
    public static TextFont toastStyle = Painter.fontItalic;
    public ContextMenu popupMenu = null;
    public static Painter painter = null;

    /**
     * Paints the static header and footer bitmaps: a filled background, a tiled inner area, border
     * tiles repeated along the edges and four corner pieces. The constructor calls it only while
     * headerImage is null.
     */
    private void buildBackgrounds() {
        // getHeaderHeight returns 0 unless headerVisible is set, so the flag is raised only long
        // enough to size the header, then cleared so a new screen starts without one.
        this.headerVisible = true;
        // Both bitmaps are one pixel wider than the screen, and paintContent widens the header clip
        // to match.
        headerImage = Image.createImage(getWidth() + 1, getHeaderHeight());
        Graphics headerGraphics;
        (headerGraphics = headerImage.getGraphics()).setColor(15460565);
        headerGraphics.fillRect(0, 0, headerImage.getWidth(), headerImage.getHeight());
        this.headerVisible = false;
        // Footer height is titleHeight*5/6, the same offset getFooterTop subtracts, so the bitmap
        // exactly fills the reserved strip.
        footerImage = Image.createImage(getWidth() + 1, Utils.titleHeight * 5 / 6);
        Graphics footerGraphics = footerImage.getGraphics();
        headerGraphics.setClip(3, 3, getWidth() - 6, getHeight() - 6);
        Painter.fillTiled(headerGraphics, 3, 3, getWidth() - 6, headerImage.getHeight() - 6);
        headerGraphics.setClip(0, 0, getWidth(), getHeight());
        Painter.fillTiled(footerGraphics, 0, 7, getWidth() + 1, Utils.titleHeight - 3);
        // Each border piece is the previous one passed through transform 5
        Image top = Utils.loadImage("/img/b.png");
        Image right = Utils.transformImage(top, 0, 0, top.getWidth(), top.getHeight(), 5);
        Image bottom = Utils.transformImage(right, 0, 0, right.getWidth(), right.getHeight(), 5);
        Image corner = Utils.transformImage(bottom, 0, 0, bottom.getWidth(), bottom.getHeight(), 5);
        // The loop steps by the tile width, so the last tile may run past the edge and is clipped.
        // Top tiles sit at y 2 anchored TOP|LEFT, bottom tiles are anchored BOTTOM|LEFT at
        // height-2, and the footer gets only a top edge at y 0.
        for (int x = 0; x < headerImage.getWidth(); x += top.getWidth()) {
            headerGraphics.drawImage(top, x, 2, 20);
            footerGraphics.drawImage(top, x, 0, 20);
            headerGraphics.drawImage(bottom, x, headerImage.getHeight() - 2, 36);
        }
        // Side edges step by the corner piece's height: the left side is anchored TOP|LEFT at x 2,
        // the right side TOP|RIGHT at width-2.
        for (int y = 0; y < headerImage.getHeight(); y += corner.getHeight()) {
            headerGraphics.drawImage(corner, 2, y, 20);
            headerGraphics.drawImage(right, getWidth() - 2, y, 24);
        }
        Image tlc = Utils.loadImage("/img/tlc.png");
        Image tlcRight = Utils.transformImage(tlc, 0, 0, tlc.getWidth(), tlc.getHeight(), 5);
        Image tlcBottomRight = Utils.transformImage(tlcRight, 0, 0, tlcRight.getWidth(), tlcRight.getHeight(), 5);
        Image tlcC = Utils.transformImage(tlcBottomRight, 0, 0, tlcBottomRight.getWidth(), tlcBottomRight.getHeight(), 5);
        // Anchors 20, 24, 36 and 40 pin tlc and its turned copies to the top-left, top-right,
        // bottom-left and bottom-right corners.
        headerGraphics.drawImage(tlc, 0, 0, 20);
        headerGraphics.drawImage(tlcRight, getWidth(), 0, 24);
        headerGraphics.drawImage(tlcC, 0, headerImage.getHeight(), 36);
        headerGraphics.drawImage(tlcBottomRight, getWidth(), headerImage.getHeight(), 40);
        // Requests collection once the temporary border images are no longer referenced.
        System.gc();
    }

    /**
     * Reports the prompt panel's position, not dialogPanel's.
     */
    public final int getDialogX() {
        return this.activePanel.x;
    }

    public final int getDialogY() {
        return this.activePanel.y;
    }

    public void onShown() {
    }

    /**
     * Reserves baseSize+5 pixels under the main list, builds a 70 px high dialog 20 px narrower
     * than the screen and a prompt panel of minSize by defaultSize, and leaves both disabled. For
     * example, with a 240 px screen and a 6 px scrollbar, leftX is (240-6-220)/2-1 = 6.
     */
    public BaseScreen(MIDlet midlet) {
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        int styleHeight = defaultStyle.getHeight();
        if (headerImage == null) {
            this.buildBackgrounds();
        }
        this.midlet = midlet;
        this.mainPanel = new ScrollableList(0, 0, screenWidth, screenHeight - baseSize - 5);
        this.mainPanel.drawBackground = true;
        this.popupMenu = new ContextMenu();
        this.popupMenu.owner = this;
        int leftX = (this.mainPanel.width - this.mainPanel.scrollBar.width - (screenWidth - 20)) / 2 - 1;
        this.dialogPanel = new ScrollableList(leftX, (screenHeight - 70) / 2, screenWidth - 20, 70);
        this.dialogPanel.bgColor = 15394774;
        this.activePanel = new ScrollableList(screenWidth / 2 - Utils.minSize / 2, screenHeight / 2 - Utils.defaultSize / 2, Utils.minSize, Utils.defaultSize);
        this.mainPanel.listener = this;
        this.dialogPanel.listener = this;
        this.dialogText = new TextArea(5, 5, this.dialogPanel.width - 10, this.dialogPanel.height - 30);
        this.dialogPanel.add(this.dialogText);
        // Icons are loaded here if needed, because the first icon's size fixes dialogIcon's
        // bounds.
        if (Messages.firstIcon == null) {
            Messages.loadIcons();
        }
        this.dialogIcon = new ImageView(0, 0, Messages.firstIcon.getWidth(), Messages.firstIcon.getHeight());
        this.dialogPanel.add(this.dialogIcon);
        // Both buttons take the wider of the two labels plus 20 px, so they match in width; they
        // sit 5 px above the bottom and are styleHeight+2 high.
        int stringWidth = Button.font.stringWidth("Ok");
        if (Button.font.stringWidth("Cancel") > stringWidth) {
            stringWidth = Button.font.stringWidth("Cancel");
        }
        stringWidth += 20;
        this.okButton = new Button(5, this.dialogPanel.height - 5 - (styleHeight + 2), stringWidth, styleHeight + 2, "Ok", 0);
        this.dialogPanel.add(this.okButton);
        // Cancel is right-aligned, 5 px in from the dialog's right edge.
        this.cancelButton = new Button(this.dialogPanel.width - stringWidth - 5, this.dialogPanel.height - 5 - (styleHeight + 2), stringWidth, styleHeight + 2, "Cancel", 0);
        this.dialogPanel.add(this.cancelButton);
        this.dialogPanel.disable();
        this.dialogPanel.resetScrollBar();
        this.dialogPanel.hasBorder = true;
        this.activePanel.bgColor = 16777088;
        this.activePanel.disable();
        this.activePanel.resetScrollBar();
        this.activePanel.hasBorder = true;
    }

    /**
     * Recentres the active panel at Utils.minSize by dialogHeight.
     */
    public final void layoutDialog() {
        this.activePanel.x = getWidth() / 2 - Utils.minSize / 2;
        this.activePanel.setY(getHeight() / 2 - Utils.defaultSize / 2);
        this.activePanel.setWidth(Utils.minSize);
        this.activePanel.setHeight(Utils.defaultSize);
    }

    public final void setDialogBounds(int x, int y, int width, int height) {
        this.activePanel.x = x;
        this.activePanel.setY(y);
        this.activePanel.setWidth(width);
        this.activePanel.setHeight(height);
    }

    public void onVisibilityChanged(boolean focused) {
        this.mainPanel.scrollBar.reset();
    }

    /**
     * The menu's dirty flag doubles as its open state, so a second call returns early. The main
     * list's focus is stored in backPanel and deselected so no item looks selected under the menu.
     */
    public void showMenu() {
        // Scroll is captured before refresh and written back at the end, because refresh may move
        // the list.
        this.savedScroll = this.mainPanel.getScrollY();
        if (this.popupMenu.dirty) {
            return;
        }
        // Focus starts on the first item, and moveFocus steps forward if that item is disabled.
        // The enabled vector must not be empty here; onSoftKey opens the menu only when
        // itemCount is above zero.
        this.popupMenu.focusIndex = 0;
        if (!((Boolean) this.popupMenu.enabled.elementAt(0)).booleanValue()) {
            this.popupMenu.moveFocus(true);
        }
        this.popupMenu.dirty = true;
        BaseScreen.this.backPanel = this.mainPanel.focused;
        if (BaseScreen.this.backPanel != null) {
            BaseScreen.this.backPanel.deselect();
            this.mainPanel.focused.deselect();
        }
        this.refreshScreen();
        this.mainPanel.refresh();
        this.mainPanel.setScrollY(this.savedScroll);
    }

    public final void showFooter() {
        this.footerVisible = true;
    }

    public final void showHeader() {
        this.headerVisible = true;
    }

    public final void clearFooter() {
        this.footerCenter = this.footerRight = this.footerLeft = "";
    }

    /**
     * Does nothing but record the scroll when the menu is closed. Otherwise it resumes the main
     * list, refocuses backPanel and restores the scroll. showConfirm, showAlert and showPrompt
     * call it first, so the menu never stays open under them.
     */
    public void closePopup() {
        this.savedScroll = this.mainPanel.getScrollY();
        if (!this.popupMenu.dirty) {
            return;
        }
        this.popupMenu.dirty = false;
        this.mainPanel.resume();
        this.refreshScreen();
        if (BaseScreen.this.backPanel != null) {
            this.mainPanel.focusItem(BaseScreen.this.backPanel);
        }
        this.mainPanel.setScrollY(this.savedScroll);
    }

    public final boolean isMenuOpen() {
        return this.popupMenu.dirty;
    }

    public void refreshScreen() {
        this.onRefresh();
    }

    public final boolean isDialogOpen() {
        return this.dialogPanel.isEnabled();
    }

    public final int getWidth() {
        return super.getWidth();
    }

    public final int getHeight() {
        return super.getHeight();
    }

    public final void showPanel(Control layer) {
        this.mainPanel.add(layer);
        this.repaintPending = true;
    }

    public final void showToast(String text) {
        this.mainPanel.addText(text);
        this.repaintPending = true;
    }

    /**
     * Counts toastTicks down once per call; the toast disappears when it reaches zero.
     */
    public void tick() {
        this.mainPanel.onBlur();
        if (this.toastTicks > 0 || this.toastTicks == 0) {
            --this.toastTicks;
        }
    }

    /**
     * While savedPanel is set, onKeyPressed forwards every key to the swapped-in panel, unless it
     * is a MessageList, with no star or soft-key handling. A second call before restorePanel
     * overwrites savedPanel.
     */
    public final void setActivePanel(ScrollableList panel) {
        this.savedPanel = this.activePanel;
        this.activePanel = panel;
        this.activePanel.listener = this;
    }

    public final void restorePanel() {
        if (this.savedPanel != null) {
            this.activePanel = this.savedPanel;
            this.savedPanel = null;
        }
    }

    public void paintContent2(Graphics gr) {
    }

    /**
     * Paint order sets the stacking: main list, subclass extras, menu, dialog, prompt, footer,
     * header, then toast, each covering what came before.
     */
    public void paintContent(Graphics gr) {
        gr.translate(0, 0);
        painter.setGraphics(gr);
        Painter.resetStyle();
        gr.setColor(16777215);
        this.mainPanel.paint(painter);
        this.paintContent2(gr);
        if (this.popupMenu.dirty) {
            // The clip is reset to the whole screen before the menu, so the menu is not cut to
            // whatever clip earlier painting left.
            gr.setClip(0, 0, this.getWidth(), this.getHeight());
            this.popupMenu.paint(gr, this);
        }
        if (this.dialogPanel.isEnabled()) {
            this.dialogPanel.paint(painter);
        }
        if (this.activePanel.isEnabled()) {
            this.activePanel.paint(painter);
        }
        if (this.footerVisible) {
            painter.setStyle(0);
            gr.setClip(0, 0, this.getWidth(), this.getHeight());
            // The footer bitmap is anchored BOTTOM|LEFT at the screen bottom, and its three texts
            // sit on the bottom row, anchored left (36), right (40) and centre (33).
            gr.drawImage(footerImage, 0, this.getHeight(), 36);
            painter.setStyle(2);
            Painter.drawShadowed(gr, this.footerLeft, 1, this.getHeight() - 1, 36);
            Painter.drawShadowed(gr, this.footerRight, this.getWidth() - 1, this.getHeight() - 1, 40);
            Painter.drawShadowed(gr, this.footerCenter, this.getWidth() / 2, this.getHeight() - 1, 33);
        }
        if (this.headerVisible) {
            gr.setClip(0, 0, this.getWidth() + 1, this.getHeight() + 1);
            painter.setStyle(1);
            gr.drawImage(headerImage, 0, 0, 20);
            gr.setColor(this.textColor);
            painter.setStyle(2);
            // The text's bottom is at half the header plus half the small font height, which
            // centres it vertically: a 32 px header and a 14 px font put the bottom at 23 and the
            // top at 9.
            Painter.drawShadowed(gr, this.headerText, this.getWidth() / 2, this.getHeaderHeight() / 2 + smallStyle.font.getHeight() / 2, 33, this.textColor, 16777215);
        }
        if (this.toastTicks > 0) {
            // The box is 10 px wider than the text and centred at y 1. On a 240 px screen, 100 px
            // of text gives a 110 px box at x 65, and the text starts at x 70.
            int toastWidth = toastStyle.getWidth(this.toastText) + 10;
            gr.setColor(15658734);
            gr.fillRoundRect((this.getWidth() - toastWidth) / 2, 1, toastWidth, toastStyle.getHeight() + 2, 6, 6);
            gr.setColor(0);
            gr.drawRoundRect((this.getWidth() - toastWidth) / 2, 1, toastWidth, toastStyle.getHeight() + 2, 6, 6);
            gr.drawString(this.toastText, (this.getWidth() - toastStyle.getWidth(this.toastText)) / 2, 2, 20);
        }
    }

    /**
     * Sizes the dialog to the text height plus 30, recentres it vertically and pins both buttons 5
     * px above the bottom. The icon is centred in the space above the buttons: with okButton.y 50
     * and a 20 px icon, y = (50-10-20)/2+5 = 15.
     */
    public final void layoutDialogContents() {
        this.dialogPanel.setHeight(this.dialogText.getHeight() + 30);
        this.dialogPanel.setY((this.getHeight() - this.dialogPanel.height) / 2);
        this.okButton.setY(this.dialogPanel.height - this.okButton.height - 5);
        this.cancelButton.setY(this.dialogPanel.height - this.cancelButton.height - 5);
        // When the two buttons plus 10 px of margin do not fit, each takes half the inner width: a
        // 220 px dialog gives 105 px buttons, with Cancel at 220-5-105 = 110.
        if (this.okButton.width + this.cancelButton.width + 10 >= this.dialogPanel.width) {
            int half = (this.dialogPanel.width - 10) / 2;
            this.okButton.setWidth(half);
            this.cancelButton.setWidth(half);
            this.cancelButton.x = this.dialogPanel.width - 5 - half;
        }
        this.dialogIcon.x = 5;
        this.dialogIcon.setY((this.okButton.y - 10 - this.dialogIcon.height) / 2 + 5);
        this.dialogText.x = this.dialogIcon.getHeight() + 5;
        this.dialogText.setWidth(this.dialogPanel.width - 10 - this.dialogIcon.width);
    }

    /**
     * layoutDialogContents runs twice. The first run sets the text area width that applyLayout
     * wraps against, and the second resizes the dialog to the wrapped text height.
     */
    public final void showConfirm(String text, int code) {
        this.closePopup();
        this.cancelButton.enable();
        // An open dialog keeps its text and returnCode; only the Cancel button state has changed
        // by this point.
        if (this.dialogPanel.isEnabled()) {
            return;
        }
        this.dialogIcon.image = Messages.secondIcon;
        this.layoutDialogContents();
        this.dialogText.replaceText(text);
        this.dialogText.applyLayout();
        this.layoutDialogContents();
        this.returnCode = code;
        this.pauseCanvas();
        this.dialogPanel.enable();
        // Focus moves from the main list's control into the dialog, and backPanel keeps the old
        // focus for hideDialog.
        BaseScreen.this.backPanel = this.mainPanel.focused;
        this.mainPanel.focused = null;
        this.mainPanel.focusItem((Control) this.dialogPanel);
        this.dialogPanel.selectBottommost();
        this.mainPanel.refresh();
    }

    /**
     * Unlike showConfirm, the text and layout are updated before the open check, so a call made
     * while a dialog is open rewrites its text but keeps the earlier returnCode.
     */
    public final void showAlert(String text, int code) {
        this.dialogIcon.image = Messages.firstIcon;
        this.layoutDialogContents();
        this.dialogText.replaceText(text);
        this.dialogText.applyLayout();
        this.layoutDialogContents();
        this.closePopup();
        // With Cancel disabled, Ok is the only button left to take focus.
        this.cancelButton.disable();
        if (this.dialogPanel.isEnabled()) {
            return;
        }
        this.dialogText.replaceText(text);
        this.returnCode = code;
        this.pauseCanvas();
        this.dialogPanel.enable();
        BaseScreen.this.backPanel = this.mainPanel.focused;
        this.mainPanel.focused = null;
        this.mainPanel.focusItem((Control) this.dialogPanel);
        this.dialogPanel.selectBottommost();
        this.mainPanel.refresh();
    }

    public void onKey(int index, boolean isConfirm) {
    }

    /**
     * No-op when the dialog is closed. It does not resume the canvas; confirmAndClose and
     * cancelAndClose do that before calling it.
     */
    public void hideDialog() {
        if (!this.dialogPanel.isEnabled()) {
            return;
        }
        this.mainPanel.resume();
        this.dialogPanel.disable();
        this.mainPanel.moveDown();
        this.mainPanel.resume();
        if (BaseScreen.this.backPanel != null) {
            this.mainPanel.focusItem(BaseScreen.this.backPanel);
        }
    }

    /**
     * onKey runs last, after the dialog is hidden, so a subclass handler sees the dialog closed
     * and may open a new one.
     */
    private void confirmAndClose() {
        this.resumeCanvas();
        this.hideDialog();
        this.onKey(this.returnCode, true);
    }

    private void cancelAndClose() {
        this.resumeCanvas();
        this.hideDialog();
        this.onKey(this.returnCode, false);
    }

    public void onBack() {
    }

    /**
     * Dialog keys come first: -7 and -8 cancel, and -6 activates the focused button. Other keys
     * are translated. LEFT and RIGHT move focus, FIRE acts like -6, and anything else goes to the
     * dialog and then on to the active panel.
     */
    public final void onKeyPressed(int keyCode) {
        int action = -1;
        // Keys the dialog handles return at once; keys that fall through the default case reach
        // the prompt panel check below as well.
        if (this.dialogPanel.isEnabled()) {
            switch (keyCode) {
                // hideDialog and resumeCanvas run here and again inside cancelAndClose; the second
                // hideDialog returns at once because the dialog is already disabled.
                case -8:
                case -7: {
                    this.hideDialog();
                    this.resumeCanvas();
                    this.cancelAndClose();
                    this.repaintPending = true;
                    return;
                }
                case -6: {
                    // Only a focused Ok confirms; any other focus, including none, counts as
                    // cancel.
                    if (this.okButton == this.dialogPanel.focused) {
                        this.confirmAndClose();
                    } else {
                        this.cancelAndClose();
                    }
                    this.repaintPending = true;
                    return;
                }
                default: {
                    try {
                        // mapGameAction can throw for keys with no game action; the exception is
                        // ignored and action stays -1.
                        action = this.mapGameAction(keyCode);
                    } catch (Exception e) {
                    }
                    if (action == Canvas.LEFT) {
                        this.dialogPanel.moveUp();
                        this.repaintPending = true;
                        return;
                    }
                    if (action == Canvas.RIGHT) {
                        this.dialogPanel.moveDown();
                        this.repaintPending = true;
                        return;
                    }
                    if (action == Canvas.FIRE) {
                        if (this.okButton == this.dialogPanel.focused) {
                            this.confirmAndClose();
                        } else {
                            this.cancelAndClose();
                        }
                        this.repaintPending = true;
                        return;
                    }
                    this.dialogPanel.onKey(keyCode, action);
                    break;
                }
            }
        }
        if (this.activePanel.isEnabled()) {
            if (this.savedPanel != null && !(this.activePanel instanceof MessageList)) {
                try {
                    action = this.mapGameAction(keyCode);
                } catch (Exception e) {
                }
                this.activePanel.onKey(keyCode, action);
            } else {
                switch (keyCode) {
                    // When prompts are allowed, the star key closes the options
                    // prompt if promptShown, and otherwise opens it.
                    case Canvas.KEY_STAR: {
                        if (this.allowPrompt && !(this.activePanel instanceof MessageList)) {
                            if (this.promptShown) {
                                this.activePanel.onKey(keyCode, 0);
                                this.hidePanel();
                                this.onShown();
                                this.repaintPending = true;
                            } else {
                                this.showOptions();
                            }
                        }
                        this.repaintPending = true;
                        return;
                    }
                    case -8:
                    case -7: {
                        // The panel sees the key first, then hidePanel restores any swapped panel
                        // and the saved focus and resumes the canvas, and onShown runs last.
                        this.activePanel.onKey(keyCode, 0);
                        this.hidePanel();
                        this.onShown();
                        this.repaintPending = true;
                        return;
                    }
                    default: {
                        try {
                            action = this.mapGameAction(keyCode);
                        } catch (Exception e) {
                        }
                        this.activePanel.onKey(keyCode, action);
                        break;
                    }
                }
            }
        }
        this.repaintPending = true;
    }

    /**
     * Releasing -7 toggles the context menu, calling onBack after closing it. Other keys go to the
     * menu when it is open, else to the main list. Action defaults to 0 here, not -1 as in
     * onKeyPressed.
     */
    public void onSoftKey(int keyCode) {
        int action = 0;
        if (keyCode == -7) {
            if (this.popupMenu.dirty) {
                this.closePopup();
                this.repaintPending = true;
                this.onBack();
                return;
            }
            if (this.popupMenu.itemCount > 0) {
                this.showMenu();
            }
            this.repaintPending = true;
            return;
        }
        try {
            action = this.mapGameAction(keyCode);
        } catch (Exception e) {
        }
        if (this.popupMenu.dirty) {
            this.popupMenu.handleKey(keyCode, action);
        } else {
            this.mainPanel.onKey(keyCode, action);
        }
    }

    /**
     * Repeated keys go only to the main list's onTouch, whether or not the menu, dialog or prompt
     * is open.
     */
    public void onKeyRepeated(int keyCode) {
        int action = 0;
        try {
            action = this.mapGameAction(keyCode);
        } catch (Exception e) {
        }
        this.mainPanel.onTouch(keyCode, action);
        this.repaintPending = true;
    }

    /**
     * Builds a grid of Smileys.smileyCodes for the symbol popup, then opens the prompt.
     */
    public final void showOptions() {
        // Split the items into rows of at most four
        int rows = Smileys.smileyCodes.length % 4 > 0 ? Smileys.smileyCodes.length / 4 + 1 : Smileys.smileyCodes.length / 4;
        String[][] grid = new String[rows][];
        int index = 0;
        int col = 0;
        // i advances by the row just filled: with 10 codes, rows holds 3, and the rows take 4, 4
        // and 2 codes from i = 0, 4 and 8.
        for (int i = 0; i < Smileys.smileyCodes.length; i += col) {
            col = Smileys.smileyCodes.length - i > 4 ? 4 : Smileys.smileyCodes.length - i;
            String[] gridRow = new String[col];
            System.arraycopy(Smileys.smileyCodes, i, gridRow, 0, col);
            grid[index] = gridRow;
            ++index;
        }
        SymbolPopup popup = new SymbolPopup(grid, Smileys.image, Smileys.imageSize, Smileys.imageHeight);
        popup.show(this);
        // showPrompt resets promptShown to false, so the flag is set after it; the next star press
        // then closes the prompt.
        this.showPrompt();
        this.promptShown = true;
        if (this instanceof ChatScreen) {
            ((ChatScreen) this).state = 2;
        }
    }

    /**
     * Closes the menu and dialog first and returns if the prompt is already open; otherwise it
     * saves the main list's focus, pauses the canvas and moves focus into the panel's top item.
     */
    public void showPrompt() {
        this.closePopup();
        this.hideDialog();
        if (this.activePanel.isEnabled()) {
            return;
        }
        this.promptShown = false;
        this.pauseCanvas();
        this.backPanel = this.mainPanel.focused;
        this.activePanel.enable();
        this.mainPanel.focusItem((Control) this.activePanel);
        if (this.backPanel != null) {
            this.backPanel.onFocus(true);
        }
        this.activePanel.selectTopmost();
        this.mainPanel.refresh();
    }

    /**
     * Undoes showPrompt and also restores any panel swapped in by setActivePanel, so the next
     * prompt uses the earlier panel.
     */
    public void hidePanel() {
        if (!this.activePanel.isEnabled()) {
            return;
        }
        this.activePanel.disable();
        if (this.savedPanel != null) {
            this.restorePanel();
        }
        this.mainPanel.resume();
        if (this.backPanel != null) {
            this.mainPanel.focusItem(this.backPanel);
        }
        this.resumeCanvas();
    }

    public final void bindPanel(Control layer) {
        this.activePanel.add(layer);
        this.activePanel.focusItem(layer);
    }

    public final void clearPanelItems() {
        this.activePanel.clear();
    }

    public final boolean isPromptOpen() {
        return this.activePanel.isEnabled();
    }

    public void onRefresh() {
    }

    /**
     * With titleHeight 24 the header is 32 px high; when hidden it takes no space.
     */
    public final int getHeaderHeight() {
        if (!this.headerVisible) {
            return 0;
        }
        return Utils.titleHeight * 4 / 3;
    }

    /**
     * Returns the y where the footer begins, or the screen height when it is hidden: with
     * titleHeight 24 on a 320 px screen the footer is 20 px and starts at 300.
     */
    public final int getFooterTop() {
        if (!this.footerVisible) {
            return this.getHeight();
        }
        return this.getHeight() - Utils.titleHeight * 5 / 6;
    }

    /**
     * showHeader and showFooter only set flags, so this is what actually fits the main list
     * between the bars: for example y 32 and height 300-32 = 268.
     */
    public final void updateLayers() {
        this.mainPanel.setY(this.getHeaderHeight());
        this.mainPanel.setHeight(this.getFooterTop() - this.getHeaderHeight());
    }

    /**
     * '*' in a text field: screens with a symbol grid open it here.
     */
    public void onResume() {
    }
}
