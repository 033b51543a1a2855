/*
 * Ignores recycled rows, reads and discards the layout manager's height on measure, and logs
 * through Android's Log whether each child layout pass is a pre-layout pass.
 */
package layoutlisteners;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

public class LoggingRecyclerListener implements RecyclerListener {

    @Override
    public void onRowRecycled(int rowIndex) {
        // Nothing
    }

    @Override
    public void onLayoutMeasured(RecyclerView.LayoutManager layoutManager) {
        layoutManager.getHeight();
    }

    @Override
    public void onChildrenLayout(RecyclerView.State state) {
        Log.i("onLayoutChildren", "isPreLayout = " + state.isPreLayout());
    }

}
