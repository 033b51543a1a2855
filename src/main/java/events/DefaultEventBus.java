/*
 * Event bus that keeps listeners in a list and passes each event to all of them. One lock on the
 * list guards subscribing, clearing and dispatching.
 */
package events;

import java.util.ArrayList;
import java.util.List;

public final class DefaultEventBus extends EventBus {

    private final List listeners;

    public DefaultEventBus(){
        this.listeners = new ArrayList();
    }

    @Override
    public void subscribe(ActionListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    /* waits for any event being dispatched */
    @Override
    public void clear() {
        synchronized(listeners) {
            listeners.clear();
        }
    }

    @Override
    public void onAction(Object event) {
        // The lock is held while listeners run, so other threads block until dispatch ends. A
        // listener that subscribes or clears on the same thread changes the list during iteration,
        // which makes the ArrayList iterator throw. A listener subscribed twice gets each event
        // twice.
        synchronized(listeners) {
            for(Object o:listeners){
                ActionListener listener = (ActionListener)o;
                listener.onAction(event);
            }
        }
    }
}
