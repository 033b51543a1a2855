// Stand-in for ChipsLayoutManager (com.beloo.widget:ChipsLayoutManager, a RecyclerView layout manager
// for chips; the library can't be had here): lays the items out left to right in rows, starting a new
// row when the next item does not fit or the row holds maxViewsInRow items, places each item in its
// row by its vertical gravity, and scrolls vertically when scrolling is enabled. All items are laid
// out at once (no recycling while scrolling), which suits short lists.
package com.beloo.widget.chipslayoutmanager;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Each layout pass scraps every attached view and adds every item again, rebuilding the rows from
 * the top. It then clamps the kept scroll offset to the content height minus the padded view
 * height and shifts all children by it. Scrolling only moves views that are already attached.
 */
public class ChipsLayoutManager extends RecyclerView.LayoutManager {
    private int childGravity = Gravity.CENTER_VERTICAL;
    private boolean scrollingEnabled = true;
    private Integer maxViewsInRow;
    private IChildGravityResolver gravityResolver;

    private int scrollOffset;
    private int contentHeight;

    private ChipsLayoutManager() {
    }

    /**
     * The context is ignored here, and a null one is accepted. The library throws
     * IllegalArgumentException for a null context.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private final ChipsLayoutManager manager = new ChipsLayoutManager();

        Builder() {
        }

        /** Vertical gravity of every item in its row, unless a gravity resolver is set. */
        public Builder setChildGravity(int gravity) {
            manager.childGravity = gravity;
            return this;
        }

        public Builder setScrollingEnabled(boolean enabled) {
            manager.scrollingEnabled = enabled;
            return this;
        }

        public Builder setMaxViewsInRow(int maxViewsInRow) {
            if (maxViewsInRow < 1) {
                throw new IllegalArgumentException("maxViewsInRow should be positive, but is = " + maxViewsInRow);
            }
            manager.maxViewsInRow = maxViewsInRow;
            return this;
        }

        /** Per-item vertical gravity; takes the place of the child gravity. */
        public Builder setGravityResolver(IChildGravityResolver gravityResolver) {
            manager.gravityResolver = gravityResolver;
            return this;
        }

        public ChipsLayoutManager build() {
            return manager;
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int itemCount = state.getItemCount();
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int top = getPaddingTop();
        List<View> row = new ArrayList<>();
        List<Integer> rowPositions = new ArrayList<>();
        int rowWidth = 0;
        for (int position = 0; position < itemCount; position++) {
            View child = recycler.getViewForPosition(position);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int width = decoratedWidth(child);
            boolean full = maxViewsInRow != null && row.size() >= maxViewsInRow;
            if (!row.isEmpty() && (full || left + rowWidth + width > right)) {
                top += layoutRow(row, rowPositions, left, top);
                row.clear();
                rowPositions.clear();
                rowWidth = 0;
            }
            row.add(child);
            rowPositions.add(position);
            rowWidth += width;
        }
        top += layoutRow(row, rowPositions, left, top);
        contentHeight = top - getPaddingTop();

        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset()));
        offsetChildrenVertical(-scrollOffset);
    }

    /** Places one row's items from {@code left} at {@code top}; returns the row's height. */
    private int layoutRow(List<View> row, List<Integer> positions, int left, int top) {
        int rowHeight = 0;
        for (View child : row) {
            rowHeight = Math.max(rowHeight, decoratedHeight(child));
        }
        int x = left;
        for (int i = 0; i < row.size(); i++) {
            View child = row.get(i);
            int width = decoratedWidth(child);
            int height = decoratedHeight(child);
            int gravity = gravityResolver != null ? gravityResolver.getItemGravity(positions.get(i)) : childGravity;
            int y;
            switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.TOP:
                    y = top;
                    break;
                case Gravity.BOTTOM:
                    y = top + rowHeight - height;
                    break;
                default:
                    y = top + (rowHeight - height) / 2;
                    break;
            }
            layoutDecoratedWithMargins(child, x, y, x + width, y + height);
            x += width;
        }
        return rowHeight;
    }

    private int decoratedWidth(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
    }

    private int decoratedHeight(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
    }

    private int maxScrollOffset() {
        return Math.max(0, contentHeight - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    @Override
    public boolean canScrollVertically() {
        return scrollingEnabled;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        int newOffset = Math.max(0, Math.min(scrollOffset + dy, maxScrollOffset()));
        int consumed = newOffset - scrollOffset;
        scrollOffset = newOffset;
        offsetChildrenVertical(-consumed);
        return consumed;
    }
}
