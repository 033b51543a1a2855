/*
 * Callbacks for anchor index, row and state changes, anchor reset or discovery, child changes, and
 * layout start and finish.
 */
package layoutlisteners;

import com.beloo.widget.chipslayoutmanager.anchor.AnchorViewState;

public interface AnchorStateListener {
    void onAnchorIndexChanged(int index);

    void onAnchorReset();

    void onAnchorFound();

    void onLayoutStarted();

    void onAnchorStateChanged(AnchorViewState anchorViewState);

    void onChildrenChanged();

    void onAnchorRowChanged(int rowIndex);

    void onLayoutFinished();
}
