package layoutlisteners;

/**
 * No-Op implementation of {@link LayoutCallbacks}; all of its methods are empty.
 */
public class NoOpLayoutCallbacks implements LayoutCallbacks {

    /**
     * Every callback ignores its arguments and keeps no state, so any instance behaves like any
     * other.
     */
    @Override
    public void onRangeInserted(int positionStart, int itemCount) {
        // Do nothing
    }

    @Override
    public void onRangeRemoved(int positionStart, int itemCount) {
        // Nothing
    }

    @Override
    public void onLayoutReset() {
        // Nothing
    }

    /**
     * Moves and changes are ignored as well.
     */
    @Override
    public void onRangeMoved(int fromPosition, int toPosition, int itemCount) {

    }

    @Override
    public void onRangeChanged(int positionStart, int itemCount) {

    }

}
