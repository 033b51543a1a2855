/*
 * Feeds a RecyclerView with the battery reset fields held by a BatteryResetViewModel, one row per
 * field. getItemViewType reports each field's input type as its ordinal, and onCreateViewHolder
 * builds a spinner row for the DROPDOWN ordinal and a text input row for every other ordinal.
 * onBindViewHolder hands each row to bindField, which binds the field and then sets the keyboard
 * type for textual or numerical fields.
 */
package app.adapters;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.sybedor.miravik.R;
import com.sybedor.miravik.battery.BatteryFieldInputType;
import com.sybedor.miravik.battery.viewmodels.BatteryResetViewModel;

import app.battery.BatteryField;
import app.holder.BaseHolder;
import app.holder.InputHolder;
import app.holder.SpinnerHolder;

public class BatteryResetAdapter extends RecyclerView.Adapter<BaseHolder> {
    BatteryResetViewModel viewModel;

    public BatteryResetAdapter(BatteryResetViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public BatteryResetViewModel getViewModel() {
        return viewModel;
    }

    /**
     * The casts to InputHolder rely on onCreateViewHolder building an InputHolder for every
     * non-DROPDOWN type. Fields of any other input type get no setInputType call here.
     */
    public void bindField(BaseHolder holder, int position) {
        BatteryField field = (BatteryField) viewModel.getFields().get(position);
        holder.bind(field);
        if (field.getInputType() == BatteryFieldInputType.TEXTUAL) {
            ((InputHolder)holder).getInputView().setInputType(InputType.TYPE_CLASS_TEXT);
        }
        else if(field.getInputType() == BatteryFieldInputType.NUMERICAL) {
            ((InputHolder)holder).getInputView().setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (viewType == BatteryFieldInputType.DROPDOWN.ordinal()) {
            View v = inflater.inflate(R.layout.item_battery_spinner, parent, false);
            return new SpinnerHolder(v);
        } else {
            View v = inflater.inflate(R.layout.item_battery_input, parent, false);
            return new InputHolder(v);
        }
    }

    @Override
    public int getItemCount() {
        return viewModel.getFieldCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Using the ordinal ties view types to the enum's declaration order, which is why
        // onCreateViewHolder compares against DROPDOWN.ordinal().
        return ((BatteryField) viewModel.getFields().get(position)).getInputType().ordinal();
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int position) {
        bindField(holder, position);
    }
}
