/*
 * Text-entry row for a battery field that writes every edit straight back into the bound field.
 * bind stores the field, shows its title and value, and then attaches the uppercase filter and one
 * text watcher. The watcher reads the item field when the text changes, so that one watcher serves
 * whichever field the recycled holder is bound to later.
 */
package app.holder;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sybedor.miravik.R;
import com.sybedor.miravik.battery.BatteryFieldInputType;

import app.battery.BatteryField;

public class InputHolder extends BaseHolder {

    TextView labelView;
    EditText inputView;

    BatteryField item;
    boolean watcherAttached;

    public InputHolder(View itemView) {
        super(itemView);

        labelView = itemView.findViewById(R.id.titleView);
        inputView = itemView.findViewById(R.id.inputBox);
    }

    private void attachWatcher() {
        // The guard keeps a recycled holder from stacking watchers, each of which would write the
        // value again.
        if (watcherAttached) {
            return;
        }
        watcherAttached = true;

        inputView.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(item.getInputType().equals(BatteryFieldInputType.CAPACITY)) {

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // On later binds the watcher already exists, so bind's setText also reaches this
                // method and writes the shown value into the newly bound field.
                item.setValue(s.toString());
            }
        });
    }

    private void setTitle(String title) {
        labelView.setText(title);
    }

    @Override
    public void bind(BatteryField field) {
        item = field;
        setTitle(item.getTitle());
        inputView.setText(item.getValue());
        attachWatcher();
    }

    public EditText getInputView() {
        return inputView;
    }
}
