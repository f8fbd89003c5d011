package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The grid of symbols is shared through the static field, so building a second popup replaces the
 * cells of every earlier one.
 */
public final class SymbolPopup implements GridListener {
   public static String[][] symbols;
   public static String[][] defaultSymbols = new String[][]{{"?", ",", ".", "<", ">"}, {"-", "(", ")", "{", "}"}, {"[", "]", "'", "+", " "}, {"_", "*", "#", "@", "/"}, {"&", ":", ";", "!", "="}, {"\\", "%", "€", "$", "£"}};
   public BaseScreen screen = null;
   public GridPanel panel = null;

   /**
    * Inserts only when the focused item is a TextInput; focus is then set again so the panel
    * follows the caret.
    */
   public final void onSymbolSelected(String symbol) {
      if(this.screen != null) {
         this.screen.invalidate();
         if(this.screen.focusedItem instanceof TextInput) {
            ((TextInput)this.screen.focusedItem).insertText(symbol);
            this.screen.panel.focusItem(this.screen.focusedItem);
            this.screen.invalidate();
         }

      }
   }

   public SymbolPopup() {
      symbols = defaultSymbols;
      this.panel = new GridPanel(2, 2, ScreenManager.width - 4, ScreenManager.height - 4);
      this.panel.setCells(symbols);
      this.panel.listener = this;
   }

   public SymbolPopup(String[][] cells, Image image, int iconWidth, int iconHeight) {
      symbols = cells;
      this.panel = new GridPanel(2, 2, ScreenManager.width - 4, ScreenManager.height - 4);
      this.panel.setImage(image, iconWidth, iconHeight);
      this.panel.setCells(symbols);
      this.panel.listener = this;
   }

   /**
    * The target is reset before the grid is added, and the popup is centred with 3 pixels beyond
    * the grid size, e.g. a 100x80 grid on a 176x208 screen gives bounds 36,62,103,83.
    */
   public final void show(BaseScreen target) {
      this.screen = target;
      target.onShow();
      target.reset();
      target.addContent(this.panel);
      this.panel.updateSize();
      int popupWidth = this.panel.width + 3;
      int popupHeight = this.panel.height + 3;
      target.setBounds((target.getWidth() - popupWidth) / 2, (target.getHeight() - popupHeight) / 2, popupWidth, popupHeight);
   }
}
