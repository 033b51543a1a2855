/*
 * Builds and drives a report-tab row where the user records the repair they did for a code: an
 * action picked from a spinner and a fix typed or picked from suggestions. createView inflates the
 * layout once and then, in order, binds the views, loads any saved report, fills the inputs,
 * attaches the two listeners and wires the submit button. The spinner and fix listeners share the
 * texts, the flags and dateReported, and each enables submit only when both inputs are satisfied.
 * Submitting fades the inputs, saves the report with today's date through VehicleSettings, sends
 * it to an AnalyticsReporter, and swaps the inputs for the header once the header fade ends.
 */
package app.report.items;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.adapters.SuggestionAdapter;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.AnalyticsReporter;
import com.sybedor.miravik.utils.HideItemArrayAdapter;
import com.sybedor.miravik.vehicle.VehicleSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Identifies itself to the list through ChartCallbacks only as an own-fix item; every other type
 * check returns false.
 */
public class ReportOwnFixItem implements ChartCallbacks {
    private String vehicleKey;
    private String code;
    private String vin;
    private View rootView;
    private HideItemArrayAdapter actionAdapter;
    private TextView noteText;
    private TextView labelText;
    private TextView hintText;
    private TextView headerText;
    private Button submitButton;
    private ImageView iconView;
    private Spinner actionSpinner;
    private AutoCompleteTextView fixInput;
    /**
     * Set only when a suggestion is clicked; typing text alone never sets it.
     */
    private Boolean fixChosen = false;
    private String fixText = "";
    private String dateReported = "";
    /**
     * Becomes true only when a selection arrives while selectedPosition is already recorded, so
     * the first selection seen while it is -1 only stores the position.
     */
    private Boolean actionChosen = false;
    /**
     * -1 means no position recorded; the value survives later createView calls, so a rebuilt view
     * can reselect it.
     */
    private int selectedPosition = -1;
    private String actionText = "";
    private AnalyticsReporter reportSaver;

    public ReportOwnFixItem(String vin, String vehicleKey, String code) {
        this.vin = vin;
        this.vehicleKey = vehicleKey;
        this.code = code;
        reportSaver = new AnalyticsReporter();
    }

    private void setupActionSpinner() {
        // Entries come from the repair_action array; selectSavedAction looks up positions by text
        // in this adapter, so the adapter must exist before that call.
        actionAdapter = new HideItemArrayAdapter(getAppContext(),
                R.layout.spinner,
                getAppContext().getResources().getStringArray(R.array.repair_action),
                0);
        actionAdapter.setDropDownViewResource((R.layout.spinner));
        actionSpinner.setAdapter(actionAdapter);
    }

    private void setupFixInput() {
        final ArrayList<String> suggestions = new ArrayList<String>();
        Collections.addAll(suggestions, getAppContext().getResources().getStringArray(R.array.repair_fix));
        SuggestionAdapter adapter = new SuggestionAdapter(fixInput,
                getAppContext(),
                R.layout.dropdown,
                R.id.layoutSuggestionText,
                suggestions);
        // Suggestions start showing after one typed character.
        fixInput.setThreshold(1);
        fixInput.setAdapter(adapter);
    }

    private void bindViews() {
        noteText = rootView.findViewById(R.id.textNote);
        labelText = rootView.findViewById(R.id.repairlabel);
        hintText = rootView.findViewById(R.id.repairhint);
        headerText = rootView.findViewById(R.id.headerText);
        submitButton = rootView.findViewById(R.id.submitRepair);
        iconView = rootView.findViewById(R.id.ownIcon);
        actionSpinner = rootView.findViewById(R.id.repair_action);
        fixInput = rootView.findViewById(R.id.repairfix);
    }

    private Context getAppContext() {
        return BDApplication.getAppContext();
    }

    private void fadeOut(View v) {
        v.animate().alpha(0).setDuration(500);
    }

    private void hide(View v) {
        v.setVisibility(View.INVISIBLE);
    }

    /**
     * When a saved report exists, copies its action, fix and date into the fields and replaces vin
     * and vehicleKey with its ecuAddress and codes, so later saves and analytics use those values.
     */
    private boolean loadReport() {
        ReportAction reportAction = VehicleSettings.getInstance().getReportAction(vehicleKey, vin);
        if (!reportAction.isEmpty()) {
            actionText = reportAction.action;
            fixText = reportAction.fix;
            dateReported = reportAction.date;
            vin = reportAction.ecuAddress;
            vehicleKey = reportAction.codes;
            if (dateReported != "") {
                noteText.setVisibility(View.VISIBLE);
                noteText.setText(String.format("You reported the fix below on %s. You may update your fix if necessary.", dateReported));
            }
            return true;
        }
        return false;
    }

    private void restoreSpinnerSelection() {
        //Prevents spinner click handler from firing
        actionSpinner.setOnItemSelectedListener(null);
        // Restores the position from an earlier build, e.g. 2 selects the third action; -1 leaves
        // the spinner as it is.
        if (selectedPosition != -1) {
            actionSpinner.setSelection(selectedPosition);
        }
    }

    private void restoreFixText() {
        fixInput.setText(fixText);
    }

    private void saveReport() {
        // Month name, two-digit day and four-digit year in the device locale; this value also
        // makes later submits possible without picking a fix again.
        dateReported = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(new Date());
        VehicleSettings.getInstance().saveReportAction(new ReportAction(vehicleKey, vin, actionText, fixText, dateReported));
    }

    private void selectSavedAction() {
        // A saved action of "0" leaves the spinner unchanged; any other text selects its position
        // in the adapter.
        if (!actionText.equals("0")) {
            int i = actionAdapter.getPosition(actionText);
            actionSpinner.setSelection(i);
        }
    }

    private void setupActionListener() {
        restoreSpinnerSelection();
        actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The shown row text becomes the action that is saved and reported.
                actionText = ((TextView) view).getText().toString();
                if (selectedPosition != -1) {
                    actionChosen = true;
                }
                selectedPosition = position;
                // Enables submit only when a real action was chosen by the user and either a fix
                // suggestion was picked or a report already has a date; e.g. with a saved report,
                // changing the action alone is enough.
                if (!actionText.equals("Choose action") && fixText != null && actionChosen && (fixChosen || dateReported != "")) {
                    submitButton.setEnabled(true);
                    submitButton.setBackground(ContextCompat.getDrawable(getAppContext(), R.drawable.greenbutton));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Forgets the position, so the next selection counts as the first again and does
                // not set actionChosen.
                selectedPosition = -1;
            }
        });
    }

    private void setupFixListener() {
        // Detaches the old click listener before restoring the fix text, then attaches a fresh
        // one.
        fixInput.setOnItemClickListener(null);
        restoreFixText();
        fixInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg) {
                fixText = (String) parent.getItemAtPosition(position);
                fixChosen = true;
                // Mirrors the spinner check from the fix side: a saved report's date can stand in
                // for an action chosen in this build.
                if (!actionText.equals("Choose action") && fixText != null && (actionChosen || dateReported != "") && fixChosen) {
                    submitButton.setEnabled(true);
                    submitButton.setBackground(ContextCompat.getDrawable(getAppContext(), R.drawable.greenbutton));
                }
            }
        });
    }

    private void initFields() {
        // Hides the header at once and drops any end listener left from an earlier submit, so that
        // listener cannot hide the freshly set-up inputs.
        headerText.animate().alpha(0).setDuration(0).setListener(null);
        setupActionSpinner();
        selectSavedAction();
        setupFixInput();
        restoreFixText();
    }

    private void setupSubmit() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fadeOut(noteText);
                fadeOutInputs();
                animateHeaderOut();
                // Reads the field at submit time, so typed text is saved even when no suggestion
                // was picked.
                fixText = fixInput.getText().toString();
                saveReport();
                // Sends the same action, fix and keys that were just saved, plus the code given at
                // construction.
                reportSaver.reportRepair(code, vin, actionText, fixText, vehicleKey);
            }
        });
   }

    private void animateHeaderOut() {
        // The header fade lasts 600 ms, longer than the 500 ms input fades, so the inputs are
        // already transparent when they are hidden.
        headerText.animate().alpha(0).setDuration(600).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                hide(iconView);
                hide(labelText);
                hide(actionSpinner);
                hide(hintText);
                hide(fixInput);
                hide(submitButton);
                // The spinner, fix field and note go from invisible to GONE so they no longer take
                // up space once the header returns.
                actionSpinner.setVisibility(View.GONE);
                fixInput.setVisibility(View.GONE);
                noteText.setVisibility(View.GONE);
                // Disables submit so the finished report cannot be sent again from the hidden
                // button.
                submitButton.setEnabled(false);
                headerText.animate().alpha(1).setDuration(500).setListener(null);
            }
        });
    }


    private void fadeOutInputs() {
        fadeOut(iconView);
        fadeOut(labelText);
        fadeOut(actionSpinner);
        fadeOut(hintText);
        fadeOut(fixInput);
        fadeOut(submitButton);
    }

    public View createView(LayoutInflater inflater) {
        // Inflates only on the first call; later calls rebind and rerun every setup step on the
        // same view, which is why listeners are cleared before being reattached.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.reporttab, null);
        }
        bindViews();
        loadReport();
        initFields();
        setupActionListener();
        setupFixListener();
        setupSubmit();
        return rootView;

    }

    @Override
    public int getType() {
        // Always 0 for this item.
        return 0;
    }

    @Override
    public boolean isOwnFix() {
        return true;
    }

    @Override
    public boolean isChart() {
        return false;
    }

    @Override
    public boolean isActionable() {
        return false;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public boolean isDivider() {
        return false;
    }

    @Override
    public boolean isFooter() {
        return false;
    }

    @Override
    public boolean isReport() {
        return false;
    }

    @Override
    public boolean isCodeItem() {
        return false;
    }
}
