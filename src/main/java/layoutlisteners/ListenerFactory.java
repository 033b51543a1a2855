/*
 * Hands out one listener of each kind, creating a new default implementation on every call, so
 * callers never share an instance.
 */
package layoutlisteners;

public class ListenerFactory {
    public LayoutCallbacks createLayoutCallbacks() {
        return new NoOpLayoutCallbacks();
    }

    public AnchorStateListener createAnchorListener() {
        return new DefaultAnchorStateListener();
    }

    public RecyclerListener createRecyclerListener() {
        return new LoggingRecyclerListener();
    }

    public PositionListener createPositionListener() {
        return new NoOpPositionListener();
    }
}
