/*
 * Single-method handle for stopping an operation already running, such as a battery registration.
 */
package callbacks;

public interface Stoppable {
    void stop();
}
