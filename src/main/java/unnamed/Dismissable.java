/*
 * Declares two callbacks, one to dismiss a view and one to reset it.
 */
package unnamed;

public interface Dismissable {
    void dismiss();

    void resetView();
}
