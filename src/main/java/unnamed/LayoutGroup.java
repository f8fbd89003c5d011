/*
 * Keeps an ordered list of UI components plus an optional parameter array, and derives the group's
 * summed width and tallest height from them. When the array is set, slot 0 gives a fixed width as
 * an Integer and slot 4 a Boolean enabled flag. Without the array the fixed width is -1 and the
 * group counts as enabled.
 */
package unnamed;

import java.util.Vector;

final class LayoutGroup
{
  public LayoutGroup(int groupId, boolean keepEmptyHeight)
  {
    this.keepEmptyHeight = keepEmptyHeight;
    this.groupId = groupId;
    this.layoutParams = null;
  }

  public LayoutGroup(int groupId, Object[] layoutParams)
  {
    this.keepEmptyHeight = true;
    this.groupId = groupId;
    this.layoutParams = layoutParams;
  }

  public final int getWidthSum()
  {
    int i = 0;
    int j = this.items.size();
    for (int k = 0; k < j; k++) {
      i += ((UiComponent)this.items.elementAt(k)).getWidth2();
    }
    return i;
  }

  /**
   * A disabled group measures 0. An empty group measures the default font height when
   * keepEmptyHeight is set, which the array constructor always does.
   */
  public final int getMaxHeight()
  {
    if ((this.layoutParams != null) && (!((Boolean)this.layoutParams[4]).booleanValue())) {
      return 0;
    }
    int i = 0;
    int j = this.items.size();
    for (int k = 0; k < j; k++)
    {
      int height = ((UiComponent)this.items.elementAt(k)).getHeight();
      if (i < height) {
        i = height;
      }
    }
    if ((j == 0) && (this.keepEmptyHeight))
      i = UiComponent.defaultFont.getHeight();
    return i;
  }

  public final void addItem(UiComponent component)
  {
    this.items.addElement(component);
  }

  public final int getFixedWidth() {
    if (this.layoutParams != null) {
      return ((Integer)this.layoutParams[0]).intValue();
    }
    return -1;
  }

  public final boolean isEnabled()
  {
    if (this.layoutParams != null) {
      return ((Boolean)this.layoutParams[4]).booleanValue();
    }
    return true;
  }

  public final Object[] getLayoutParams()
  {
    return this.layoutParams;
  }

  public final void setLayoutParams(Object[] layoutParams)
  {
    this.layoutParams = layoutParams;
  }

  public final Vector items = new Vector();
  public final int groupId;
  public boolean keepEmptyHeight;
  private Object[] layoutParams;
}
