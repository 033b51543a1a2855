/*
 * Shows a full-screen modal that asks the user to press and hold a button until a progress bar
 * fills. Once it fills, the modal broadcasts a reset request and closes. A touch listener starts a
 * self-rescheduling runnable on press and resets the bar on release. The runnable and the listener
 * share holdProgress and holdComplete. The runnable stops as soon as the button is no longer
 * pressed.
 */
package com.sybedor.miravik.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;

public class BatteryRegistrationDialog extends DialogFragment {

    Button cancelButton;
    Button holdButton;

    ProgressBar progressBar;
    TextView warningText;
    View resetOverlay;
    private int holdProgress = 0;

    boolean holdComplete = false;

    static public String BATTERY_REGISTRATION_ENTRY = "BatteryRegistrationEntry";
    public static String WARNING_EXTRA = "WARNING";

    /**
     * Runs once per 50 ms tick while the button stays pressed, adding 1 to holdProgress each time.
     * Starting from 0, the 101st run sees 100 and completes, so a full hold takes about 5 seconds.
     * On a run where the button is not pressed, it does not reschedule, so the chain ends by
     * itself.
     */
    private Runnable holdRunnable = new Runnable() {
        @Override
        public void run() {
            if (holdButton.isPressed()) {
                if (holdProgress >= 100) {
                    // Setting this before the button is released keeps the ACTION_UP handler from
                    // zeroing the bar after success.
                    holdComplete = true;
                    progressBar.setProgress(100);
                    onHoldComplete();
                    return;
                } else {
                    // Update progress bar and check again later
                    holdProgress++;
                    progressBar.setProgress(holdProgress);
                    holdButton.postDelayed(holdRunnable, 50);
                }
            }
        }
    };

    private void onHoldComplete() {
        sendResetBroadcast();
    }

    /**
     * The overlay is hidden and the START_RESET action is broadcast through the application
     * context before dismissing, so the broadcast does not depend on this fragment staying
     * attached.
     */
    private void sendResetBroadcast() {
        resetOverlay.setVisibility(View.GONE);
        Intent intent = new Intent("START_RESET");
        BDApplication.getAppContext().sendBroadcast(intent);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog;

        dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setDimAmount(0.80f);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setContentView(R.layout.battery_registration_dialog_frag);

        // With cancelling off, back presses and outside taps do nothing, so only Cancel or a
        // completed hold can close the modal.
        this.setCancelable(false);


        cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        holdButton = (Button) dialog.findViewById(R.id.holdButton);
        progressBar = (ProgressBar) dialog.findViewById(R.id.battery_reg_progress_bar);
        warningText = (TextView) dialog.findViewById(R.id.ignition_warning);
        resetOverlay = dialog.findViewById(R.id.battery_reset_overlay);

        // Reads the fragment arguments directly, so the caller must set an arguments bundle. A
        // warning is shown only when WARNING_EXTRA is present.
        if (getArguments().getString(WARNING_EXTRA) != null) {
            Spannable spannable = new SpannableString("Warning:" + getArguments().getString(WARNING_EXTRA));
            // Indices 0 to 8 cover exactly the eight characters of "Warning:", so only that prefix
            // is coloured and the message keeps the layout's colour.
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 0, 8, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            warningText.setText(spannable);
        }

        // Dismiss the dialog when Cancel is clicked
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Holding the button advances the progress; releasing early resets it
        holdButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Removing any pending callback first keeps a quick second press from running
                    // two chains that would each increment the progress.
                    view.removeCallbacks(holdRunnable);
                    view.post(holdRunnable);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (!holdComplete) {
                        holdProgress = 0;
                        progressBar.setProgress(0);
                    }
                }
                // Returning false lets the button's own touch handling run, which keeps its
                // pressed state up to date for holdRunnable to check.
                return false;
            }
        });

        return dialog;
    }
}
