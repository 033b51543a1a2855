package ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

/**
 * Spinner adapter whose first row is a header (e.g. "Select") drawn in its own colour; the
 * options after it use the other colour.
 */
public class DropdownAdapter extends ArrayAdapter<String> {
    private int firstColor = 0;
    private int otherColor = 0;

    public DropdownAdapter(Context context, int layoutRes) {
        super(context, layoutRes);
    }

    public void addItemsWithHeader(String[] items, String header) {
        clear();
        add(header);
        addAll(Arrays.asList(items));
    }

    /**
     * Colour resource for the header row.
     */
    public void setFirstColor(int colorRes) {
        firstColor = colorRes;
    }

    /**
     * Colour resource for the option rows.
     */
    public void setOtherColor(int colorRes) {
        otherColor = colorRes;
    }

    private View tint(View view, int position) {
        int colorRes = position == 0 ? firstColor : otherColor;
        if (colorRes != 0 && view instanceof TextView) {
            ((TextView) view).setTextColor(ContextCompat.getColor(getContext(), colorRes));
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return tint(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return tint(super.getDropDownView(position, convertView, parent), position);
    }
}
