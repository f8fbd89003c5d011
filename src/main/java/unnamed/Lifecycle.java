/*
 * Declares a contract for components that can be started and stopped.
 */
package unnamed;

public interface Lifecycle {
 public abstract void start();
  public abstract void stop();
}
