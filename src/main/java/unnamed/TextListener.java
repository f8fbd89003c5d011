/*
 * Single-method callback that receives a string; ChatController implements it.
 */
package unnamed;

public interface TextListener {
    public void onInput(String value);
}
