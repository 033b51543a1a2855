/*
 * EventBus is itself an ActionListener, so publishing an event means calling onAction. create
 * always returns a new DefaultEventBus.
 */
package events;

public abstract class EventBus implements ActionListener {
    public static EventBus create() {
        return new DefaultEventBus();
    }

    public abstract void subscribe(ActionListener listener);
    public abstract void clear();
}
