package callbacks;

import android.view.View;

/**
 * What a live-data widget adapter needs from the view hosting it: the long-press handler that
 * starts edit mode and the drag handler that moves widgets while editing.
 */
public interface WidgetCallbacks {
    View.OnLongClickListener getLongClickListener();

    View.OnDragListener getDragActionListener();
}
