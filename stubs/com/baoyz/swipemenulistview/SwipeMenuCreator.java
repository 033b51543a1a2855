// Stand-in for SwipeMenuListView's SwipeMenuCreator (com.baoyz.swipemenulistview; the library can't be
// had here): fills in the swipe menu of each list row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
