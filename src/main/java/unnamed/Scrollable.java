package unnamed;

/**
 * Listener notified by a {@link ScrollBar}
 */
public interface Scrollable {

	/**
	 * ScrollBar.onBlur calls these after setting CanvasController.panAxis.
	 */
	public void scrollUp();

	public void scrollDown();
}
