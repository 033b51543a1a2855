// Part of the stand-in for SwipeMenuListView (com.baoyz.swipemenulistview; the library can't be had
// here): a list row holding the adapter's view with its swipe menu laid out just past the side the row
// is swiped towards. Swiping shifts both by the offset, bringing the menu buttons into view.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

final class SwipeMenuRow extends ViewGroup {
    final SwipeMenu menu;
    private final SwipeMenuListView list;
    private final LinearLayout menuView;
    private final int menuWidth;
    private View content;
    private int position;
    private int offset;

    SwipeMenuRow(Context context, SwipeMenu menu, SwipeMenuListView list) {
        super(context);
        this.menu = menu;
        this.list = list;
        menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        List<SwipeMenuItem> items = menu.getMenuItems();
        int width = 0;
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            TextView button = new TextView(context);
            button.setGravity(Gravity.CENTER);
            button.setText(item.getTitle());
            if (item.getTitleSize() > 0) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            }
            button.setTextColor(item.getTitleColor());
            button.setBackground(item.getBackground());
            // Not focusable, so the list still reports clicks on the row itself.
            button.setFocusable(false);
            final int index = i;
            button.setOnClickListener(v -> list.onMenuItemClicked(this, index));
            menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            width += item.getWidth();
        }
        menuWidth = width;
        addView(menuView);
    }

    /** Shows {@code content} for the item at {@code position}, with the menu closed. */
    void bind(int position, View content) {
        this.position = position;
        if (this.content != content) {
            if (this.content != null) {
                removeView(this.content);
            }
            this.content = content;
            addView(content);
        }
        setOffset(0);
    }

    View getContent() {
        return content;
    }

    int getPosition() {
        return position;
    }

    int getOffset() {
        return offset;
    }

    int getMenuWidth() {
        return menuWidth;
    }

    /** Offset that shows the whole menu. */
    int getOpenOffset() {
        return list.getSwipeDirection() == SwipeMenuListView.DIRECTION_LEFT ? -menuWidth : menuWidth;
    }

    /** Shifts the row by {@code newOffset} pixels, kept between closed and fully open. */
    void setOffset(int newOffset) {
        int open = getOpenOffset();
        newOffset = Math.max(Math.min(0, open), Math.min(Math.max(0, open), newOffset));
        int delta = newOffset - offset;
        offset = newOffset;
        if (delta != 0) {
            if (content != null) {
                content.offsetLeftAndRight(delta);
            }
            menuView.offsetLeftAndRight(delta);
            invalidate();
        }
    }

    /** Whether {@code x}, in this row's coordinates, falls on the menu buttons. */
    boolean isInMenu(float x) {
        return offset != 0 && x >= menuView.getLeft() && x < menuView.getRight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        if (content != null) {
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            int childHeight = lp != null ? lp.height : LayoutParams.WRAP_CONTENT;
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, 0, childHeight));
            height = content.getMeasuredHeight();
        }
        menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (content != null) {
            content.layout(offset, 0, offset + width, height);
        }
        if (list.getSwipeDirection() == SwipeMenuListView.DIRECTION_LEFT) {
            menuView.layout(width + offset, 0, width + offset + menuWidth, height);
        } else {
            menuView.layout(offset - menuWidth, 0, offset, height);
        }
    }
}
