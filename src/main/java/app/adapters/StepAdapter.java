/*
 * Lists the steps of one service option, each step being a HashMap with a "text" entry and an
 * "icon" entry. bindStep numbers the steps from 1 and maps the icon key to one of seven fixed
 * drawables. ServiceOptionAdapter creates one instance for each option's nested list.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.holder.IconTextHolder;

import com.sybedor.miravik.R;

import java.util.HashMap;
import java.util.List;

public class StepAdapter extends RecyclerView.Adapter {
    /**
     * A raw list whose elements are cast to HashMap when bound, so each element must be a HashMap.
     */
    List steps;

    public StepAdapter(List steps) {
        this.steps = steps;
    }

    // Returns -1 for unknown icon keys
    private int iconFor(String key) {
        // The key must not be null, because switching on a null String throws a
        // NullPointerException. A step with no "icon" entry therefore fails here.
        switch (key) {
            case "drive":
                return R.drawable.ic_outline_drive;
            case "foot-press":
                return R.drawable.timeline_foot_press_icon;
            case "look":
                return R.drawable.timeline_look_icon;
            case "key-turn":
                return R.drawable.timeline_key_turn_icon;
            case "finger-press":
                return R.drawable.timeline_finger_press_icon;
            case "finger-release":
                return R.drawable.timeline_finger_release_icon;
            case "wait":
                return R.drawable.timeline_wait_icon;
            default:
                return -1;
        }
    }

    public void bindStep(IconTextHolder holder, int position) {
        HashMap step = (HashMap) steps.get(position);
        // For example, with position 1 and text "Wait" the title reads "2. Wait". A missing
        // "text" entry shows as "null".
        holder.titleView.setText(String.format("%d. %s",position + 1, step.get("text")));
        // The "icon" value is cast to String, so it must be a String when it is present.
        holder.iconView.setImageResource(this.iconFor((String) step.get("icon")));
    }

    @NonNull
    @Override
    public IconTextHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View noResultsLayout = inflater.inflate(R.layout.srs_step_list_item, parent, false);
        return new IconTextHolder(noResultsLayout);
    }

    @Override
    public int getItemCount() {
        // A null steps list shows no rows.
        return this.steps != null ? steps.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates IconTextHolder instances.
        this.bindStep((IconTextHolder) holder, position);
    }
}
