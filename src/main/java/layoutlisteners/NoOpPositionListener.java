/*
 * Ignores row additions and removals; ListenerFactory returns it as the position listener.
 */
package layoutlisteners;

public class NoOpPositionListener implements PositionListener {

    @Override
    public void onRowAdded(int rowIndex) {
        // Nothing
    }

    @Override
    public void onRowRemoved(int rowIndex) {
        // Nothing
    }

}
