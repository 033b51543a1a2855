/*
 * Dropdown row for a battery field with a fixed set of options. bind records the field's current
 * value, and setOptions then builds a new adapter whose first row is a "Select" header followed by
 * the options. It restores the matching row and installs a listener that writes each real pick
 * back to the field. optionOffset links the two numbering schemes: the option at index i appears
 * at spinner position i + 1.
 */
package app.holder;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.LvmLogger;

import app.battery.BatteryField;
import ui.adapter.DropdownAdapter;

public class SpinnerHolder extends BaseHolder {

    TextView titleView;
    Spinner spinner;

    BatteryField item;

    String selectedOption = "";

    String[] options;

    /**
     * Matches the single header row that the adapter places before the options.
     */
    int optionOffset = 1;

    public SpinnerHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.spinnerTitle);
        spinner = itemView.findViewById(R.id.inputSpinner);
    }

    /**
     * Example: with options {"AGM","GEL"}, "GEL" gives position 2, and a value not in the list
     * gives -1.
     */
    private int indexOfOption(String option) {

        for(int i = 0; i < options.length; i++) {
            if(option.equals(options[i])) {
                return i + optionOffset;
            }
        }

        return -1;
    }

    private void setOptions(String[] newOptions) {

        options = newOptions;

        DropdownAdapter adapter = new DropdownAdapter(BDApplication.getAppContext(), 2131558478);
        adapter.addItemsWithHeader(options, "Select");
        adapter.setOtherColor(R.color.spinnerText);
        adapter.setFirstColor(R.color.primary);
        spinner.setAdapter(adapter);
        // Restores the bound field's choice, else the header.
        int selectedPosition = indexOfOption(selectedOption);
        spinner.setSelection(selectedPosition < 0 ? 0 : selectedPosition);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // position 0 is the "Select" header
                if(position > 0) {
                    // Position 2 maps back to options[1]. selectedOption is kept, so a later
                    // setOptions call restores this pick.
                    String selection = options[position - optionOffset];
                    LvmLogger.debugTrace("Selected : " +  selection);
                    item.setValue(selection);
                    selectedOption = selection;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void bind(BatteryField field) {
        item = field;
        selectedOption = item.getValue();
        setTitle(item.getTitle());
        setOptions(item.getOptions());
    }
}
