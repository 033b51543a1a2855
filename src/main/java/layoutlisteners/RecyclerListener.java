/*
 * Callbacks for a recycled row index, a measured layout manager, and each child layout pass with
 * its RecyclerView state.
 */
package layoutlisteners;

import androidx.recyclerview.widget.RecyclerView;

public interface RecyclerListener {
    void onRowRecycled(int rowIndex);

    void onLayoutMeasured(RecyclerView.LayoutManager layoutManager);

    void onChildrenLayout(RecyclerView.State state);
}
