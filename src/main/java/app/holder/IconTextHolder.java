/*
 * Caches the title text and icon image of a simple list row, each found once by id, so an adapter
 * can set them on every bind.
 */
package app.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sybedor.miravik.R;

public class IconTextHolder extends RecyclerView.ViewHolder {

    public TextView titleView;
    public ImageView iconView;

    public IconTextHolder(View view) {
        super(view);

        titleView = view.findViewById(R.id.rowTitle);
        iconView = view.findViewById(R.id.rowIcon);
    }
}
