/*
 * Callbacks for item ranges inserted, removed, moved or changed, and for a layout reset.
 */
package layoutlisteners;

public interface LayoutCallbacks {
    void onRangeInserted(int positionStart, int itemCount);

    void onRangeRemoved(int positionStart, int itemCount);

    void onLayoutReset();

    void onRangeMoved(int fromPosition, int toPosition, int itemCount);

    void onRangeChanged(int positionStart, int itemCount);
}
