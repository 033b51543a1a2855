// Stand-in for ChipsLayoutManager's anchor.AnchorViewState (the library can't be had here): the type
// of a layout anchor; the stand-in layout manager keeps no anchors, so it has no members.
package com.beloo.widget.chipslayoutmanager.anchor;

public class AnchorViewState {
}
