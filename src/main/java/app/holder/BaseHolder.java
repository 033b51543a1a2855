/*
 * Base for battery-field list rows: subclasses find their views in the constructor and fill them
 * in bind.
 */
package app.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.battery.BatteryField;

public abstract class BaseHolder extends RecyclerView.ViewHolder {

    public BaseHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(BatteryField field);
}
