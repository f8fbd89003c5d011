/*
 * A selectable check box that paints a light fill, a black inner square when checked, and a frame
 * drawn pressed when pressed is 1.
 */
package unnamed;

public final class ToggleFrame extends Widget {
  public boolean checked = false;

  public ToggleFrame(int x, int y, int width, int height) {
    super(x, y, width, height);
    this.selectable = true;
    this.pressed = 0;
  }

  public final void paint(Painter painter) {
    painter.setColor(16711420);
    painter.fillRect(2, 2, this.width - 3, this.height - 3);
    if (this.checked) {
      painter.setColor(0);
      painter.fillRect(5, 5, this.width - 9, this.width - 9);
    }

    painter.drawFrame(0, 0, this.width, this.height, this.pressed == 1);
  }

  public final void onKeyPress(int keyCode, int action) {
    // Action 8 or key code -6 flips the state, and the parent, which must be a Container, then
    // resets its screen.
    if (action == 8 || keyCode == -6) {
      this.checked = !this.checked;
      ((Container) this.parent).resetScreen();
    }
  }
}
