/*
 * Single-method callback that receives an event of any type.
 */
package events;

public interface ActionListener {
    void onAction(Object event);
}
