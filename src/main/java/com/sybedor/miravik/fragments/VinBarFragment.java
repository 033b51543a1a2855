/*
 * Runs a VIN entry bar: an edit text limited by a VinInputFilter and a 17-character cap, plus
 * history and scanner buttons that start activities for a result on the host activity. Typed text
 * flows through vinWatcher, which stores the trimmed text in vin and notifies the listener. At 17
 * characters it also normalizes the VIN, stores it as the custom VIN in VehicleManager, reports
 * completion, validates it and refreshes the display. applyVin sets a VIN from outside, handles
 * "Unknown" and QQ-prefixed values with hints, tips or dialogs, and validates. vinWatcher is
 * attached only inside applyVin, so typed text gets none of this handling until applyVin or
 * setVinSilently has run once.
 */
package com.sybedor.miravik.fragments;

import connection.ConnectionManager;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.TipsDialog;
import com.sybedor.miravik.activities.scan.BDDialogFragment;
import com.sybedor.miravik.activities.scan.DialogQueue;
import com.sybedor.miravik.activities.scan.NoticeDialogFragment;
import com.sybedor.miravik.activities.scan.VinHistorySwipeableActivity;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.utils.VinEditText;
import com.sybedor.miravik.utils.VinInputFilter;
import com.sybedor.miravik.utils.vinscanner.VinScanner;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;
import com.sybedor.miravik.vehicle.VinInfoManager;
import com.sybedor.core.vehicle.VinDecoder;

import java.util.regex.Pattern;

/**
 * The host reacts through VinBarListener and is told when the soft keyboard is hidden through
 * onImeHidden.
 */
public class VinBarFragment extends Fragment implements VinEditText.ImeHideListener {

    private VinEditText vinEditText;
    private ImageView historyButton;
    private ImageView scanButton;

    /**
     * Set only by setReadOnly; it stops the touch handler from opening the keyboard, makes both
     * validation dialogs return early, and in applyVin shows the looking-for-VIN text for an
     * unsupported "Unknown" VIN.
     */
    private boolean locked = false;
    /**
     * Cleared only by disableValidation; while false, both validation dialogs return without
     * showing.
     */
    private boolean validationEnabled = true;

    private VinBarListener listener;
    /**
     * Last VIN seen: the trimmed text from the watcher, or the raw value passed to applyVin; stays
     * null until one of them runs, and onImeHidden then treats back as a plain back press.
     */
    private String vin;


    /**
     * Optional callbacks to the host; every call in this class is guarded by a null check on
     * listener.
     */
    public interface VinBarListener {
        void refreshDisplay();
        void setWarningVisible(Boolean visible);
        void onVinEdited();
        void onVinComplete(String vin);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the returned view to the container.
        return inflater.inflate(R.layout.vin_bar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        vinEditText = (VinEditText) getView().findViewById(R.id.edit_text);
        // Filters run in array order, so VinInputFilter sees each input first and the length
        // filter then caps the text at 17 characters, the length at which the watcher treats the
        // VIN as complete.
        InputFilter[] inputFilter = new InputFilter[2];
        inputFilter[0] = new VinInputFilter();
        inputFilter[1] = new InputFilter.LengthFilter(17);
        vinEditText.setFilters(inputFilter);
        // Registers this fragment so the edit text can call onImeHidden.
        vinEditText.imeListener = this;
        LvmLogger.debugTrace("VIN: Initialize view");

        historyButton = (ImageView) view.findViewById(R.id.history_button);
        historyButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true for other actions such as ACTION_DOWN consumes them, which keeps
                // the later ACTION_UP coming to this listener; only ACTION_UP opens the history
                // screen.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(getActivity(), VinHistorySwipeableActivity.class);
                    // Started on the activity, so the result goes to the activity's
                    // onActivityResult rather than this fragment; the scanner button uses the same
                    // request code.
                    getActivity().startActivityForResult(intent, 57005);
                    return false;
                } else {
                    return true;
                }
            }
        });

        scanButton = (ImageView) view.findViewById(R.id.scanner_button);
        scanButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(getActivity(), VinScanner.class);
                    getActivity().startActivityForResult(intent, 57005);
                    return false;
                } else {
                    return true;
                }
            }
        });

        vinEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    openKeyboard();
                } else {
                    hideKeyboard();
                }
            }
        });

        // Returns false so the edit text still handles the touch itself, placing the cursor and
        // taking focus.
        vinEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!locked) {
                    openKeyboard();
                }
                // When the text equals the enter-VIN prompt, compared ignoring case, the first
                // touch clears it so the user does not edit the prompt; skipped once lockInput has
                // run.
                if (!disabled && getVin().equalsIgnoreCase(getString(R.string.enter_vin_text))) {
                    clearVin();
                }
                return false;
            }
        });
    }


    @Override
    public void onImeHidden(boolean wasBackKeyPressed) {
        if (vin == null) {
            getActivity().onBackPressed();
            return;
        }

        // Only a back key on a partial, non-empty VIN asks for confirmation. The "UNKNOWN" check
        // here ignores case.
        if (wasBackKeyPressed && vin.length() < 17 && !vin.equalsIgnoreCase("UNKNOWN") && vin.length() != 0) {
            // For example, 12 characters and back shows the dialog, while 0 or 17 characters just
            // go back.
            showWrongLengthDialog();
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * Set by lockInput; setReadOnly sets both this and locked.
     */
    private boolean disabled = false;

    private TextWatcher vinWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable editable) {
            // Letters I and O are typed as the digits 1 and 0
            if (editable.length() != 0) {
                replaceCharacter('I', "1", editable);
                replaceCharacter('O', "0", editable);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // vin is trimmed, while the completion check below uses the untrimmed length of s.
            vin = s.toString().trim();
            if (listener != null) {
                listener.onVinEdited();
            }
            if (s.length() == 17) {
                normalizeVin();
                VehicleManager.getOrCreateInstance().setCustomVin(vin);
                if (listener != null) {
                    listener.onVinComplete(vin);
                }
                validateVehicle(vin);
                updateEnhancedDisplay();
            }
        }
    };

    private void openKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Moves the caret to the end so new characters append to what is already there.
            imm.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
            vinEditText.setSelection(vinEditText.getText().length());
        }
    }

    private void normalizeVin() {
        vin = vin.replace("I", "1");
        vin = vin.replace("O", "0");
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the window token of the fragment's root view, which shares a window with the
            // edit text.
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    private void replaceCharacter(Character c, CharSequence replacement, Editable editText) {
        String string = editText.toString();
        if (Pattern.matches(".*" + c + ".*", string)) {
            int index = string.indexOf(c.charValue());
            editText.replace(index, index + 1, replacement);
        }
    }

    public void showPsdNotice() {
        // Only for a PSD model; the message depends on whether the connection is alive at the
        // moment of the call.
        if (Utils.isPSD(VehicleSettings.getInstance().getModel())) {

            int resId;
            if (ConnectionManager.getInstance().isConnectionAlive()) {
                resId = R.string.psd_vin_notice;
            } else {
                resId = R.string.psd_vin_notice_no_connection;
            }
            DialogFragment dialog = NoticeDialogFragment.newTitledMessage(R.string.notice, resId, R.string.ok);
            DialogQueue.enqueue(dialog, "PSD");
            DialogQueue.showPending(getFragmentManager());
            LvmLogger.debugTrace("PSD: PSD VIN ENTERED");
        }
    }

    private void showWrongLengthDialog() {
        if (locked || !validationEnabled) {
            LvmLogger.debugTrace("Was instructed not to validate by calling container.");
            return;
        }
        LvmLogger.debugTrace("VIN: Entered invalid vin");
        // Not cancelable, so the user has to pick one of the two buttons to dismiss it.
        DialogFragment dialog = BDDialogFragment.createWithResIds(R.string.error, R.string.less_vin_error_message, new String[]{"Discard", "Edit Vin"});
        dialog.setCancelable(false);
        DialogQueue.enqueue(dialog, "VinWrongLength");
        DialogQueue.showPending(getActivity().getSupportFragmentManager());
    }

    private void showInvalidVinDialog() {
        if (locked || !validationEnabled) {
            LvmLogger.debugTrace("Was instructed not to validate by calling container.");
            return;
        }
        LvmLogger.debugTrace("VIN: Entered invalid vin");
        DialogFragment dialog = BDDialogFragment.createWithResIds(R.string.invalid_vin_title, R.string.invalid_vin_msg, new String[]{"Edit Vin", "OK"});
        dialog.setCancelable(false);
        DialogQueue.enqueue(dialog, "VinInvalid");
        DialogQueue.showPending(getActivity().getSupportFragmentManager());
    }

    /**
     * If vinWatcher is attached, this also sets vin to an empty string and calls onVinEdited.
     */
    public void clearVin() {
        vinEditText.setText("");
    }

    /**
     * Returns the raw field text, not the trimmed and normalized vin field, so it can be the
     * prompt or looking-for-VIN text.
     */
    public String getVin() {
        return vinEditText.getText().toString();
    }

    public IBinder getVinWindowToken() {
        return vinEditText.getWindowToken();
    }

    public void focusInput() {
        vinEditText.requestFocus();
    }

    public void setListener(VinBarListener listener) {
        this.listener = listener;
    }

    public void setVinText(String vin) {
        vinEditText.setText(vin);
    }

    public void setHintResource(int resId) {
        vinEditText.setHint(resId);
    }

    /**
     * Beyond lockInput, hides both buttons with INVISIBLE, which keeps their layout space, and
     * sets locked.
     */
    public void setReadOnly() {
        lockInput();
        scanButton.setVisibility(View.INVISIBLE);
        historyButton.setVisibility(View.INVISIBLE);
        locked = true;
    }

    public void focusAt(int position) {
        vinEditText.requestFocusFromTouch();
        // position must lie within the current text length, or setSelection throws
        // IndexOutOfBoundsException.
        vinEditText.setSelection(position);
    }

    public void setVinSilently(String vin) {
        // Detaching the watcher keeps the setText calls inside applyVin from going through
        // onTextChanged; applyVin attaches it again before validating.
        vinEditText.removeTextChangedListener(vinWatcher);
        applyVin(vin);
    }

    /**
     * vin must not be null. A normal VIN is shown, logged and validated. A QQ-prefixed VIN clears
     * the field and returns before validation. "Unknown" clears the field and picks a hint, or the
     * looking-for-VIN text when locked, which skips validation.
     */
    public void applyVin(String vin) {
        this.vin = vin;
        boolean enableEditListener = true;
        // Both "Unknown", ignoring case, and QQ-prefixed values go to the else branch and never
        // appear as text.
        if (!vin.equalsIgnoreCase("Unknown") && !vin.startsWith("QQ")) {
            vinEditText.setText(vin);
        } else {
            clearVin();
            if (VehicleSettings.getInstance().isSupported()) {
                vinEditText.setHint(R.string.enter_vin_text);
            } else if (vin.startsWith("QQ")) {
                vinEditText.setHint(R.string.fake_vin_message);
            } else {
                if (!vin.equalsIgnoreCase("Unknown")) {
                    showInvalidVinDialog();
                }
                if (locked) {
                    enableEditListener = false;
                    vinEditText.setText(R.string.looking_for_vin);
                }
            }
        }

        vinEditText.addTextChangedListener(vinWatcher);

        // Only the locked, unsupported "Unknown" case stops here.
        if (!enableEditListener) {
            return;
        }

        if (VehicleSettings.getInstance().isSupported() && vin.equalsIgnoreCase("Unknown")) {
            LvmLogger.debugTrace("Vehicle Set Manually: " + VehicleSettings.getInstance().isSupported() + " VIN: " + vin);
        } else if (vin.startsWith("QQ")) {
            LvmLogger.debugTrace("VIN: " + vin);
            return;
        } else if (!vin.equalsIgnoreCase("Unknown")) {
            LvmLogger.debugTrace("VIN: VIN is Known: " + vin);
        } else {
            LvmLogger.debugTrace("VIN: Empty view");
            if (ConnectionManager.getInstance() != null && ConnectionManager.getInstance().isConnectionAlive()) {
                // For example, an unsupported, unlocked "Unknown" VIN with a live connection shows
                // this tip, then validateVehicle finds it invalid, shows no region dialog, and
                // only shows the PSD notice.
                TipsDialog.showTip(getActivity(), "Not all vehicles report their VIN. You can enter your VIN manually or select your year/make here.");
            }
        }

        validateVehicle(vin);
    }

    public void disableValidation() {
        validationEnabled = false;
    }

    /**
     * Greys out and disables the field and both buttons but leaves locked unset, so the validation
     * dialogs can still appear.
     */
    public void lockInput() {
        disabled = true;
        vinEditText.setEnabled(false);
        vinEditText.setHintTextColor(getResources().getColor(R.color.gray_61));
        historyButton.setEnabled(false);
        scanButton.setEnabled(false);
        historyButton.setColorFilter(ContextCompat.getColor(BDApplication.getAppContext(), R.color.gray_88), PorterDuff.Mode.SRC_IN);
        scanButton.setColorFilter(ContextCompat.getColor(BDApplication.getAppContext(), R.color.gray_88), PorterDuff.Mode.SRC_IN);
    }

    public void updateEnhancedDisplay() {
        LvmLogger.debugTrace("Updating enhanced display");
        // The warning flag is sent before refreshDisplay so the refresh already uses it; both
        // steps are skipped when there is no listener.
        if (Utils.shouldDisplayBMWOrMercedesVINWarning()) {
            if (listener != null) {
                listener.setWarningVisible(true);
            }
        } else {
            if (listener != null) {
                listener.setWarningVisible(false);
            }
        }
        if (listener != null) {
            listener.refreshDisplay();
        }
    }

    public void validateVehicle(String vin) {
        VinInfoManager.getInstance();
        // A valid VIN only hides the keyboard. An invalid one other than "Unknown" shows the
        // dialog in the US or CA locale and otherwise hides North American features. Every invalid
        // value, "Unknown" included, then gets the PSD notice check.
        if (VinDecoder.isValidVin(vin)) {
            hideKeyboard();
        } else {
            if (!vin.equalsIgnoreCase("Unknown")) {
                String region = Utils.getLocaleValue();
                if (region.equalsIgnoreCase("US") || region.equalsIgnoreCase("CA")) {
                    showInvalidVinDialog();
                } else {
                    VehicleSettings.getInstance().setHideNorthAmericanFeatures(true);
                }
            }
            showPsdNotice();
        }
    }
}
