package unnamed;

/**
 * Listener notified by a {@link ScrollBar}
 */
public interface Scrollable {

	/**
	 * ScrollBar.onBlur calls these after setting BaseCanvas.scrollable.
	 */
	public void scrollBack();

	public void scrollForward();
}
