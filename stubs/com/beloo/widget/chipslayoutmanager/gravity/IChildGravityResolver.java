// Stand-in for ChipsLayoutManager's gravity.IChildGravityResolver (the library can't be had here):
// gives the vertical gravity of the item at a position within its row.
package com.beloo.widget.chipslayoutmanager.gravity;

public interface IChildGravityResolver {
    int getItemGravity(int position);
}
