/*
 * Shows each ServiceReportOption as an expandable row with a title and a nested list of its steps.
 * bindOption fills the nested RecyclerView with a new LinearLayoutManager and a StepAdapter on
 * every bind, swaps in a single bottom-divider decoration, and then hands the header, icon and
 * nested list to ViewUtils.setupExpandable.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.holder.NestedListHolder;

import com.sybedor.miravik.R;
import com.sybedor.miravik.services.ServiceReportOption;
import com.sybedor.miravik.utils.BottomDividerDecoration;
import com.sybedor.miravik.utils.ViewUtils;

import java.util.List;

public class ServiceOptionAdapter extends RecyclerView.Adapter {
    List options;
    Context context;

    public ServiceOptionAdapter(Context context, List options) {
        this.context = context;
        this.options = options;
    }

    public void bindOption(NestedListHolder holder, int position) {
        ServiceReportOption option = (ServiceReportOption) options.get(position);

        holder.titleView.setText(option.title);
        // The nested list may be absent from the layout. In that case only the title is set, but
        // setupExpandable is still called with the null list.
        if(holder.nestedList != null) {
            holder.nestedList.setLayoutManager(new LinearLayoutManager(this.context));
            holder.nestedList.setAdapter(new StepAdapter(option.steps));

            Drawable divider = ContextCompat.getDrawable(this.context, R.drawable.divider_srs_step);
            BottomDividerDecoration mDivider = new BottomDividerDecoration(divider);
            // Recycled holders keep their decorations, so any earlier BottomDividerDecoration is
            // removed before a new one is added. Without this, dividers would stack up each time a
            // row is bound. The loop runs backwards so that removing an item does not shift the
            // indices still to be checked.
            for (int i = holder.nestedList.getItemDecorationCount() - 1; i >= 0; i--) {
                if (holder.nestedList.getItemDecorationAt(i) instanceof BottomDividerDecoration) {
                    holder.nestedList.removeItemDecorationAt(i);
                }
            }
            holder.nestedList.addItemDecoration(mDivider);
        }

        ViewUtils.setupExpandable(holder.headerView, holder.iconView, holder.nestedList, true);
    }

    @NonNull
    @Override
    public NestedListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View noResultsLayout = inflater.inflate(R.layout.srs_option_list_item, parent, false);
        return new NestedListHolder(noResultsLayout);
    }

    @Override
    public int getItemCount() {
        // A null options list gives an empty list instead of an error.
        return this.options != null ? options.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates NestedListHolder instances.
        this.bindOption((NestedListHolder) holder, position);
    }
}
