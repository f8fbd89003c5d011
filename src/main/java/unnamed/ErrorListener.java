/*
 * Callback for warnings and errors, each with a numeric code and message.
 */
package unnamed;

public interface ErrorListener {
    public void onWarning(int responseCode, String message);
    public void onError(int id, String message);
}
