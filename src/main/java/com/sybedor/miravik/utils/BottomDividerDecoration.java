/*
 * Draws a divider drawable below each visible RecyclerView child except the last. Each divider
 * spans the list's width inside its horizontal padding and starts under the child's bottom margin.
 */
package com.sybedor.miravik.utils;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BottomDividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public BottomDividerDecoration(Drawable divider) {
        this.divider = divider;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        int left = parent.getPaddingLeft();
        int  right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();

        // Stopping at childCount - 2 leaves the last visible child without a divider; with zero or
        // one child nothing is drawn.
        for (int i = 0; i <= childCount - 2; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();


            int top = child.getBottom() + params.bottomMargin;

            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
