/*
 * Base class for UI elements that are positioned by Bounds and owned by a parent, which is cast to
 * Container for scrolling and focus. Integer flags track visibility, the pressed state and a
 * running-or-finished stage, and a static counter hands out serial numbers in creation order.
 * adjust scrolls the parent to bring the widget into view, using locate to tell whether the widget
 * lies above (-1), below (1) or inside (0) the parent's visible window.
 */
package unnamed;

public class Widget
  extends Bounds
{
  public int visible = 1;
  public static int counter = 0;
  public Widget parent = null;
  public boolean selectable = false;
  public int pressed = 0;
  public int stage = 0;
  public int serial;
  
  public Widget(int x, int y, int width, int height)
  {
    super(x, y, width, height);
    this.serial = (counter++);
  }
  
  public void onKeyPress(int keyCode, int action) {}
  
  public void onPointer(int type, int action) {}
  
  public void shift(int action)
  {
    if (parent != null) parent.shift(action);
  }
  
  public void paint(Painter g)
  {
    g.setColor(0);
    // The default paint fills the widget's own area in colour 0, starting at the local origin.
    g.fillRect(0, 0, width, height);
  }
  
  public void reset()
  {
    pressed = 0;
  }
  
  public void onEnter() {}
  
  /**
   * The parent's first focusable child only scrolls to the top, and only on first entry. A widget
   * above the window is aligned to its top edge; one below is scrolled so that its bottom row is
   * the last visible row, with scrollY = bottom - parent height + 1.
   */
  public void adjust(boolean firstEntry)
  {
    pressed = 1;
    if (parent == null) return;
    if (this == ((Container) parent).firstFocusable)
    {
     if (firstEntry)
       ((Container) parent).setScrollY(0);
     return;
    }
    switch (locate())
    {
      case -1:
     int ypos = y;
     ((Container) parent).setScrollY(ypos);
     break;
      case 1:
     int bottom = bottom();
        ((Container) parent).setScrollY(bottom- ((Container) parent).height+ 1);
        break;
    }
  }
  
  public void onExit()
  {
    parent.onExit();
  }
  
  public final boolean isVisible()
  {
    return visible == 1 ? true : false;
  }
  
  /**
   * Hidden or finished widgets are never selectable, whatever the flag says.
   */
  public boolean isSelectable()
  {
    if (!isVisible()) return false;
    if (isFinished()) return false;
    return selectable;
  }
  
  public final void show()
  {
    visible = 1;
  }
  
  public final void hide()
  {
    visible = 0;
  }
  
  public void onLoad() {}
  
  public final void detach()
  {
    if (parent == null) return;
    ((Container) parent).focusChild(this);
  }
  
  public void onUnload() {}
  
  public void onRelease() {}
  
  public void invalidate()
  {
     if (parent != null) parent.invalidate();
  }
  
  /**
   * With scrollY 50 and parent height 100: y 20 and height 40 straddles the top, giving -1; y 120
   * and height 40 straddles the bottom, giving 1; y 60 and height 30 gives 0. A widget taller than
   * the window that spans both edges gives -1, because the top-edge test runs first.
   */
  public final int locate()
  {
    if (y + height <= ((Container) this.parent).getScrollY()) return -1;
    if (y >= ((Container) this.parent).getScrollY() + ((Container) this.parent).height) return 1;
    if (y <= ((Container) this.parent).getScrollY() && y + height >= ((Container) this.parent).getScrollY()) return -1;
    if (y <= ((Container) this.parent).getScrollY() + ((Container) this.parent).height && y + height >= ((Container) this.parent).getScrollY() + ((Container) this.parent).height) return 1;
    return 0;
  }
  
  public final void finish()
  {
    stage = 1;
  }
  
  public final boolean isRunning()
  {
    return stage == 0 ? true : false;
  }
  
  public final boolean isFinished()
  {
    return stage == 1 ? true : false;
  }
  
  public final boolean isPressed()
  {
    return pressed == 1 ? true : false;
  }
  
  public void onDestroy() {}
}
