/*
 * Declares two getters, each returning an AnchorViewState: one for the start anchor and one for
 * the end anchor.
 */
package chips.anchor;

import com.beloo.widget.chipslayoutmanager.anchor.AnchorViewState;

public interface AnchorStateProvider {
    AnchorViewState getStartAnchorState();

    AnchorViewState getEndAnchorState();
}
