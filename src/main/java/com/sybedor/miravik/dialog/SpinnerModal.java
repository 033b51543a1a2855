/*
 * Shows a non-cancellable full-screen spinner with an optional title taken from TITLE_EXTRA_KEY in
 * the arguments. The dialog is kept in a static field while it lives, so setTitle can change the
 * current spinner's title from any instance. The field is cleared only when the view being
 * destroyed belongs to that same dialog.
 */
package com.sybedor.miravik.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.sybedor.miravik.R;

public class SpinnerModal extends FadeInDialogFragment {

    public static String SPINNER_TAG = "SpinnerProgressDialog";
    public static String TITLE_EXTRA_KEY = "TITLE_EXTRA";
    TextView titleView;
    String title = "";

    /**
     * Static, so it holds the most recently created spinner dialog for every instance, until that
     * dialog's view is destroyed, and lets setTitle reach it.
     */
    public static Dialog spinnerDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        spinnerDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        spinnerDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        spinnerDialog.getWindow().getAttributes().windowAnimations = R.style.DialogPullUpTransitionAnimation;
        spinnerDialog.getWindow().setDimAmount(0.80f);
        spinnerDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        spinnerDialog.setContentView(R.layout.spinner_modal_dialog_frag);
        this.setCancelable(false);

        if (getArguments() != null && getArguments().getString(TITLE_EXTRA_KEY) != null) {
            title = getArguments().getString(TITLE_EXTRA_KEY);
        }

        titleView = spinnerDialog.findViewById(R.id.spinner_title);
        setTitle(title);

        return spinnerDialog;
    }

    @Override
    public void onDestroyView() {
        // The check compares with this fragment's own dialog, so destroying an older spinner does
        // not clear the reference to a newer one still on screen.
        if (spinnerDialog == getDialog()) {
            spinnerDialog = null;
        }
        super.onDestroyView();
    }

    /**
     * Prefers the title view of the dialog held in the static field, so it updates the latest
     * spinner. If no spinner is live, it falls back to this instance's titleView, and it does
     * nothing when that is null too.
     */
    public void setTitle(String title) {
        if(spinnerDialog != null) {
            titleView = spinnerDialog.findViewById(R.id.spinner_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }
}
