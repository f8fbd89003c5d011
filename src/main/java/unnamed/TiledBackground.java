/*
 * Builds a shared tile image and a strip five tiles high, then paints a panel that cannot be
 * selected, filled with the tile shifted left by scrollOffset and framed by two rectangles. Each
 * onEnter call lowers the offset by 2 until it reaches zero, then sets it back to 30, and notifies
 * the parent. createTiles must run before any paint or onEnter, since both read tileImage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledBackground extends LayoutItem {
  public static Image tileImage = null;
  public static Image tileStrip = null;
  public static int stripHeight = 0;
  public int scrollOffset = 0;

  public static final void createTiles() {
    tileImage = UiUtil.loadImage("/img/p.png");
    // The strip holds five copies of the tile stacked vertically, so its height is five tile
    // heights.
    stripHeight = tileImage.getHeight() * 5;
    tileStrip = Image.createImage(tileImage.getWidth(), stripHeight);
    Graphics graphics = tileStrip.getGraphics();

    for (int row = 0; row < 5; ++row) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so each copy's top-left corner sits at the
      // given point.
      graphics.drawImage(tileImage, 0, row * tileImage.getHeight(), 20);
    }
  }

  public TiledBackground(int x, int y, int width, int height) {
    super(x, y, width, height);
    this.selectable = false;
    this.selected = 0;
  }

  public final void applyLayout() {
    this.layoutChildren(12);
  }

  public final void paint(Painter painter) {
    int x = -this.scrollOffset;
    painter.setColor(0);

    // Columns start at minus the offset so the tiles slide left, and continue while x is within
    // the width.
    for (; x <= this.width; x += tileImage.getWidth()) {
      for (int y = 2; y < this.height; y += tileImage.getHeight()) {
        painter.drawImage(tileImage, x, y, 20);
      }
    }

    painter.setColor(15526360);
    painter.drawRect(1, 1, this.width - 2, this.height - 2);
    painter.setColor(12171177);
    painter.drawRect(0, 0, this.width, this.height);
  }

  public final void onEnter() {
    TiledBackground target;
    int offset;
    // The offset runs 30, 28, … 2, 0, and the call after it reaches 0 restores 30.
    if (this.scrollOffset > 0) {
      target = this;
      offset = target.scrollOffset - 2;
    } else {
      target = this;
      offset = 30;
    }

    target.scrollOffset = offset;
    this.notifyParent();
  }
}
