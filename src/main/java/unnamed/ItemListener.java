package unnamed;

/**
 * Receives the events a UiComponent dispatches, before its parent would.
 */
public interface ItemListener {
    public void onSelect(UiComponent source);
}
