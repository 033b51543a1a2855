/*
 * Spinner adapter over a string array that hides one drop-down row, chosen at construction, by
 * giving that row an empty zero-height view.
 */
package com.sybedor.miravik.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class HideItemArrayAdapter extends ArrayAdapter {
    private int hiddenPosition;

    public HideItemArrayAdapter(Context context, int resource, String[] objects, int position) {
        super(context, resource, objects);
        hiddenPosition = position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(position == hiddenPosition) {
            TextView hiddenView = new TextView(getContext());
            hiddenView.setVisibility(View.GONE);
            hiddenView.setHeight(0);
            return hiddenView;
        } else {
            // convertView is dropped so that a recycled zero-height hidden view is never reused as
            // a visible row; each shown row is inflated fresh.
            return super.getDropDownView(position, null, parent);
        }
    }
}
