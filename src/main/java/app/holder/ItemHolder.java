/*
 * Holds a list row's icon, title, subtitle, value, accent and divider views, each looked up once
 * by id so the adapter can fill them directly. applyStyle colors the title text and tints the icon
 * with the app text color, and tints the accent view with the accent color. It reads these
 * resources through the application context, so that context must already exist.
 */
package app.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;

public class ItemHolder extends RecyclerView.ViewHolder {

    public ImageView iconView;
    public TextView titleView;
    public TextView subtitleView;

    public TextView valueView;
    public View accentView;
    public View separatorView;

    public ConstraintLayout container;

    public ItemHolder(View itemView) {

        super(itemView);

        iconView = itemView.findViewById(R.id.iconImage);
        titleView = itemView.findViewById(R.id.titleText);
        subtitleView = itemView.findViewById(R.id.subTitleText);
        valueView = itemView.findViewById(R.id.statusSmall);
        accentView = itemView.findViewById(R.id.accentView);
        separatorView = itemView.findViewById(R.id.divider);
        container = itemView.findViewById(R.id.modeLayout);
    }

    public void applyStyle() {
        titleView.setTextColor(BDApplication.getAppContext().getResources().getColor(R.color.textColor));
        iconView.setImageTintList(ContextCompat.getColorStateList(BDApplication.getAppContext(),R.color.textColor));
        accentView.setBackgroundTintList(ContextCompat.getColorStateList(BDApplication.getAppContext(),R.color.accent));
        // The subtitle is replaced with the empty-list string, which overwrites any subtitle set
        // before this call.
        subtitleView.setText(R.string.emptyList);
    }

}
