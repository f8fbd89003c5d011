package unnamed;

/**
 * An ancestor that shows the label of the UiComponent passed to it, or none for null.
 */
public interface SoftKeyMenu {
    public void refreshItem(UiComponent item);
}
