/*
 * Row that holds a header and an inner RecyclerView. The title and icon are looked up inside the
 * header view, so the layout must contain listHeader or these lookups fail.
 */
package app.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sybedor.miravik.R;

public class NestedListHolder extends RecyclerView.ViewHolder {

    public RecyclerView nestedList;
    public View headerView;
    public ImageView iconView;
    public TextView titleView;

    public NestedListHolder(View view) {
        super(view);

        nestedList = view.findViewById(R.id.list);
        headerView = view.findViewById(R.id.listHeader);

        titleView = headerView.findViewById(R.id.title);
        iconView = headerView.findViewById(R.id.icon);
    }

}
