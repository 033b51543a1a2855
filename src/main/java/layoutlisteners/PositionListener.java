/*
 * Callbacks that pass a row index when a row is added or removed.
 */
package layoutlisteners;

public interface PositionListener {
    void onRowAdded(int rowIndex);

    void onRowRemoved(int rowIndex);
}
