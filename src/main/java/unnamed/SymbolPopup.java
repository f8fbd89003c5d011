/*
 * Offers a grid of symbol strings in a centred dialog and inserts the chosen one into the text
 * input behind it. show binds the GridPanel to a screen and must come first, because onInput does
 * nothing until screen is set. The panel reports a choice back through onInput as its listener.
 * symbols is static, so each constructor replaces the grid shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SymbolPopup implements TextListener {
   public static String[][] symbols;
   public static String[][] defaultSymbols = new String[][]{{"?", ",", ".", "<", ">"}, {"-", "(", ")", "{", "}"}, {"[", "]", "'", "+", " "}, {"_", "*", "#", "@", "/"}, {"&", ":", ";", "!", "="}, {"\\", "%", "€", "$", "£"}};
   public BaseScreen screen = null;
   public GridPanel panel = null;

   public final void onInput(String symbol) {
      if(this.screen != null) {
         this.screen.hidePanel();
         // Only a TextInput behind the dialog receives the symbol, and it then gets focus back in
         // the main panel.
         if(this.screen.backPanel instanceof TextInput) {
            ((TextInput)this.screen.backPanel).insertText(symbol);
            this.screen.mainPanel.focusItem(this.screen.backPanel);
            this.screen.hidePanel();
         }

      }
   }

   public SymbolPopup() {
      symbols = defaultSymbols;
      this.panel = new GridPanel(2, 2, Utils.minSize - 4, Utils.defaultSize - 4);
      this.panel.setCells(symbols);
      this.panel.listener = this;
   }

   public SymbolPopup(String[][] cells, Image image, int iconWidth, int iconHeight) {
      symbols = cells;
      this.panel = new GridPanel(2, 2, Utils.minSize - 4, Utils.defaultSize - 4);
      this.panel.setImage(image, iconWidth, iconHeight);
      this.panel.setCells(symbols);
      this.panel.listener = this;
   }

   public final void show(BaseScreen target) {
      this.screen = target;
      target.layoutDialog();
      target.clearPanelItems();
      target.bindPanel(this.panel);
      this.panel.updateSize();
      int popupWidth = this.panel.width + 3;
      int popupHeight = this.panel.height + 3;
      // The dialog is the panel size plus 3 and is centred: a 100 pixel panel on a 240 pixel
      // screen gives a 103 pixel dialog at x 68.
      target.setDialogBounds((target.getWidth() - popupWidth) / 2, (target.getHeight() - popupHeight) / 2, popupWidth, popupHeight);
   }
}
