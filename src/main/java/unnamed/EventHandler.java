package unnamed;

/**
 * Receives the events a Component forwards up its parent chain.
 */
public interface EventHandler {
    public void handleEvent(Component source);
}
