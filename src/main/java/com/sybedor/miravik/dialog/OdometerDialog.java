/*
 * Collects an odometer reading for a vehicle and hands it to the host activity. Creation first
 * resolves the code count, VIN, tip and any passed reading from the arguments. Missing values fall
 * back to VehicleSettings and OdometerReader. A text watcher keeps the field formatted as grouped
 * digits plus a unit suffix. The unit radio group updates the saved unit setting and converts any
 * typed value. OK validates the text and passes it to the OdometerEntryListener stored in
 * onAttach.
 */
package com.sybedor.miravik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.OdometerReader;
import com.sybedor.miravik.vehicle.VehicleSettings;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OdometerDialog extends FadeInDialogFragment {

    private Button button;
    String displayedUnits;
    private TextView message;
    private TextView initial;
    private TextView entered;
    private EditText input;
    private Date date;
    private double odometerValue;
    private String numCheck;
    private RadioGroup sgUnits;

    private String NUM_CODES = "NUM_CODES";
    private String VIN = "VIN";
    private String MESSAGE = "MESSAGE";
    private boolean isMetricActive = true;
    private int numCodes;
    private String vin;
    private String tip;
    private int INVALID_READING = -1;

    OdometerEntryListener mListener;

    /**
     * An empty field parses to 0 and so passes this check. Only text that the locale number parser
     * cannot read at all yields INVALID_READING and fails.
     */
    private boolean checkValidOdometerEntry() {
        return (getValueRegionIndependant(input.getText().toString()) > INVALID_READING);
    }

    /**
     * The reading date and the entered label are shown only when OdometerReader has a previous
     * date for this VIN. Otherwise the layout's defaults stay.
     */
    private void loadDate() {
        date = OdometerReader.getLastDate(vin);
        if (date != null) {
            DateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
            String dateStr = dateFormat.format(date);
            initial.setText(String.format("You entered the following odometer reading on %s.", dateStr));
            entered.setVisibility(View.VISIBLE);
        }
    }

    private void setupTextBox(Dialog dialog) {
        input = (EditText) dialog.findViewById(R.id.odometerEditText);
        // A zero reading leaves the field empty so its hint shows instead of "0".
        input.setText(odometerValue == 0 ? "" : Utils.getFormattedOdometerForDisplay(odometerValue));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Snapshot of the text before each edit, restored when an edit would push the
                // value past nine digits.
                numCheck = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The listener is detached while it rewrites the field, so its own setText calls
                // do not re-enter onTextChanged. It is reattached after the try block even if an
                // exception was caught.
                input.removeTextChangedListener(this);
                try {
                    // Commas, spaces and the unit suffix are all stripped. For example, typing a
                    // digit into "1,234 km" gives "12345", which is redisplayed as "12,345 km".
                    String strValue = s.toString().replaceAll("\\D",""); //Remove all non # chars
                    // The nine-digit cap keeps the value at most 999,999,999, which is within int
                    // range for parseInt.
                    if(!strValue.isEmpty() && strValue.length() <= 9) {
                        // Parse the string to int
                        odometerValue = Integer.parseInt(strValue);

                        DecimalFormat formatter = new DecimalFormat("#,###,###");
                        input.setText(String.format("%s %s", formatter.format(odometerValue), VehicleSettings.getInstance().isActiveUnits() ? "km" : "mi"));

                        // Move cursor to the one position left of suffix
                        input.setSelection(input.getText().length() - 3);
                    } else {
                        if(strValue.length() > 9) { //Cap entry at 9 digits
                            input.setText(numCheck);

                            // Move cursor to the one position left of suffix
                            input.setSelection(numCheck.length() - 3);
                        } else {
                            // When no digits remain, the field is cleared rather than left holding
                            // only the suffix.
                            input.setText("");
                        }
                    }
                } catch(NumberFormatException nfe) {
                    nfe.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                input.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });

    }

    /**
     * Returns 0 for empty text. Otherwise it strips the unit suffix and parses with the default
     * locale's NumberFormat, which reads the leading number and ignores trailing text. For
     * example, "12,345 km" gives 12345 in a comma-grouping locale. Fractions are truncated by
     * intValue. Text with no leading number throws ParseException and yields INVALID_READING (-1).
     */
    public int getValueRegionIndependant(String textFieldValue) {
        if (textFieldValue.equals(""))
            return 0;

        //Remove " mi" and " km" suffixes
        String cleaned = textFieldValue.replace(" mi", "").replace(" km", "");

        try {
            NumberFormat format = NumberFormat.getInstance();
            Number number = format.parse(cleaned);
            return number.intValue();

        } catch (ParseException e) {
            // Not a valid number
            return INVALID_READING;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OdometerEntryListener. If it does not, the error is
        // logged and mListener stays null.
        try {
            this.mListener = (OdometerEntryListener)context;
        } catch (ClassCastException e) {
            LvmLogger.logErrorWithThrowable(context.toString() + " must implemment NoticeDialogListener", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog;
        // The unit setting is read once here for displayedUnits. Later changes go through the
        // radio listener instead.
        isMetricActive = VehicleSettings.getInstance().isActiveUnits();

        displayedUnits = isMetricActive ? "km" : "mi";

        dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogPullUpTransitionAnimation;
        dialog.getWindow().setDimAmount(0.80f);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        dialog.setContentView(R.layout.odometer_dialog_frag);

        // Not cancellable, so the dialog closes only through the OK button.
        this.setCancelable(false);


        TextView title = (TextView) dialog.findViewById(R.id.textTitle);
        ImageView odo_info_button = (ImageView) dialog.findViewById(R.id.odo_info_button);

        message = (TextView) dialog.findViewById(R.id.text);
        initial = (TextView) dialog.findViewById(R.id.text2);
        entered = (TextView) dialog.findViewById(R.id.entered_label);
        sgUnits = (RadioGroup) dialog.findViewById(R.id.radioSex);

        ((RadioButton) sgUnits.getChildAt(0)).setChecked(!VehicleSettings.getInstance().isActiveUnits());
        ((RadioButton) sgUnits.getChildAt(1)).setChecked(VehicleSettings.getInstance().isActiveUnits());

        sgUnits.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, final int checkedId) {
                // Metric is chosen only when the checked button is radio_button_metric. Any other
                // id counts as miles.
                boolean isActiveSelection = false;
                if (group.getCheckedRadioButtonId() == R.id.radio_button_metric) {
                    isActiveSelection = true;
                }

                // Remove suffix and commas from displayed odometer reading
                String raw_input = input.getText().toString().replaceAll("\\D","");
                // With an empty field only the new selection is saved to VehicleSettings.
                if (raw_input.isEmpty()) {
                    VehicleSettings.getInstance().setActiveUnits(isActiveSelection);
                } else {

                    BigDecimal distance = new BigDecimal(raw_input);
                    double _odometerValue = (!raw_input.equals("") ? distance.doubleValue() : 0);

                    LvmLogger.debugTrace("Metric selected : " + isActiveSelection);
                    // Conversion only happens when the choice differs from the saved setting. The
                    // setting is updated first, so the isActiveUnits checks below already reflect
                    // the new unit. The converted value is rounded to the nearest whole number, so
                    // 160.9 becomes 161.
                    if (isActiveSelection != VehicleSettings.getInstance().isActiveUnits()) //If selection changed
                    {
                        VehicleSettings.getInstance().setActiveUnits(isActiveSelection);

                            String conversionResult;
                            if (VehicleSettings.getInstance().isActiveUnits()) {// Units swapped from miles to km
                                conversionResult = String.valueOf((int) Math.round(UnitConverter.milesToKm(_odometerValue)));
                            } else {// Units swapped from km to miles
                                conversionResult = String.valueOf((int) Math.round(UnitConverter.kmToMiles(_odometerValue)));
                            }

                            // Clearing first makes the next setText a full replacement that the
                            // text watcher reformats from scratch.
                            input.setText("");

                            String noZeroConversion = conversionResult;
                            // A result of 0 becomes " km" or " mi". The text watcher then finds no
                            // digits and empties the field, leaving the hint visible.
                            if(conversionResult.equals("0")) {
                                noZeroConversion = conversionResult.replace("0",""); //Make sure 0 doesn't appear above hint after conversion
                            }

                            input.setText(String.format("%s %s", noZeroConversion, VehicleSettings.getInstance().isActiveUnits() ? "km" : "mi"));

                    }
                }
            }
        });

        Bundle bundle = this.getArguments();
        // Arguments are optional. MESSAGE is removed after reading, so if the dialog is rebuilt
        // from the same arguments the tip is not shown again.
        if (bundle != null) {
            numCodes = bundle.getInt(NUM_CODES);

            vin = bundle.getString(VIN);
            tip = bundle.getString(MESSAGE);
            // PASSED_ODOMETER defaults to 0, which below means no reading was passed and the
            // latest stored one is used.
            odometerValue = bundle.getDouble("PASSED_ODOMETER", 0);
            bundle.remove(MESSAGE);
        }

        if(tip == null) {
            message.setVisibility(View.GONE);
            odo_info_button.setVisibility(View.GONE);

        } else {
            StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
            SpannableStringBuilder styledTip = new SpannableStringBuilder(tip);
            // "Pro Tip:" is eight characters, so the span bolds just that prefix.
            if(tip.startsWith("Pro Tip:")) {
                styledTip.setSpan(boldStyle, 0, 8, Spannable.SPAN_INCLUSIVE_INCLUSIVE); //Make Pro Tip: bold
            }

            message.setText(styledTip);
            message.setVisibility(View.VISIBLE);
            odo_info_button.setVisibility(View.VISIBLE);

        }

        // Exactly one code uses the singular string resource. Any other count, including 0, uses
        // the plural.
        if(numCodes == 1) {
            title.setText(String.format("%d %s", numCodes, getResources().getString(R.string.dtc_report)));
        } else {
            title.setText(String.format("%d %s", numCodes, getResources().getString(R.string.dtcs_report)));
        }

        if (vin == null) //Might not be provided by extras; fall back to the current vehicle's
        {
            vin = VehicleSettings.getInstance().getModel();
        }

        // An empty or "Unknown" VIN is only logged. The dialog still continues and looks up
        // readings with it.
        if(vin.isEmpty() || vin.equals("Unknown")) {
            LvmLogger.debugTrace("VIN NOT PASSED TO ODO DIALOG");
        }

        //If passed odometer value was supplied, use it, otherwise supply latest
        if(odometerValue == 0)
            odometerValue = OdometerReader.getLatestReading(vin);

        // These steps run after the VIN and the odometer value are settled, because both use them.
        loadDate();
        setupTextBox(dialog);

        button = (Button) dialog.findViewById(R.id.buttonOK);

        // Submit the entered reading when OK is clicked
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An invalid entry skips the listener, but the dialog is dismissed either way.
                if (OdometerDialog.this.checkValidOdometerEntry()) {
                    // Some locales group digits with no-break spaces. These are turned into commas
                    // so the host receives a consistent grouping separator.
                    String enteredValue = input.getText().toString().replace("\u00a0", ","); //Replace non-standard spaces with comma
                    mListener.onOdometerEntered(enteredValue);
                }
                dismiss();
            }
        });

        return dialog;
    }

    /**
     * Receives the field text as displayed, including grouping and unit suffix, for example
     * "12,345 km".
     */
    public interface OdometerEntryListener {
        void onOdometerEntered(String result);
    }
}
