/*
 * Shows one-off message-of-the-day and tip popups as dialog fragments, gated by persistent flags
 * in VehicleSettings and passed through DialogQueue so they appear one after another. The static
 * entry points decide whether to show, record the content as shown before any dialog exists, and
 * enqueue it. onCreateDialog then builds a dimmed translucent window from the stored title, body
 * and type, which onSaveInstanceState carries across re-creation. Closing a dialog asks the queue
 * to show the next pending one.
 */
package com.sybedor.miravik;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.config.TimingConfig;
import com.sybedor.miravik.activities.scan.DialogQueue;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.VehicleSettings;

public class TipsDialog extends DialogFragment {
    /**
     * Title and body start empty rather than null, so the isEmpty check and setText in
     * onCreateDialog always have a string.
     */
    private String title = "";
    private String body = "";
    /**
     * Type 1 marks a message of the day, which hides the more-tips view. Tips keep the default 0.
     */
    private int type = 0;

    private void setContent(String title, String body) {
        this.title = title;
        this.body = body;
    }

    // show dialog only if motd has not been shown once
    public static boolean showMotd(FragmentActivity activity, String title, String content) {
        // The MOTD shows only if it was never shown and tips are enabled.
        boolean shown = !VehicleSettings.getInstance().isMotdShown() && VehicleSettings.getInstance().shouldShowTips();
        if (shown) {
            TipsDialog dialog = new TipsDialog();
            dialog.setContent(title, content);
            dialog.type = 1;

            // The flag is set before the activity check, so a call with a null activity still uses
            // up the one MOTD showing.
            VehicleSettings.getInstance().setMotdShown(true);
            if (activity != null && activity.getSupportFragmentManager() != null) {
                DialogQueue.enqueue(dialog, "MOTD");
                DialogQueue.showPending(activity.getSupportFragmentManager());
            }
        }
        return shown;
    }

    /**
     * Passes an empty title, so the once-only key is just the content text.
     */
    public static boolean showTip(FragmentActivity activity, String content) {
        boolean shown = showTipOnce(activity, "", content);
        LvmLogger.debugTrace("TIP: shown: " + shown + "txt: " + content);
        return shown;
    }

    /**
     * A TRUE flag skips the once-only check and records nothing; only the global tips setting
     * decides. A null or FALSE flag falls back to showTip.
     */
    public static boolean showTipIgnoringFlag(FragmentActivity activity, String content, Boolean ignoreFlag) {
        if (Boolean.TRUE.equals(ignoreFlag)) {
            boolean shown = VehicleSettings.getInstance().shouldShowTips();
            if (shown) {
                queueTip(activity, "", content);
            }
            return shown;
        }
        return showTip(activity, content);
    }

    public static boolean showTipOnce(FragmentActivity activity, String title, String content) {
        // The key is title and content joined with no separator. For example, title "A" with body
        // "BC" and title "AB" with body "C" both give "ABC" and count as the same tip.
        boolean shown = !VehicleSettings.getInstance().hasTipBeenShown(title + content) && VehicleSettings.getInstance().shouldShowTips();
        if (shown) {
            VehicleSettings.getInstance().addTipShown(title + content);
            queueTip(activity, title, content);
        }
        return shown;
    }

    private static void queueTip(FragmentActivity activity, String title, String content) {
        TipsDialog dialog = new TipsDialog();
        dialog.setContent(title, content);
        // With no activity the dialog is dropped, yet showTipOnce has already recorded the tip as
        // shown.
        if (activity != null && activity.getSupportFragmentManager() != null) {
            DialogQueue.enqueue(dialog, "TIP");
            DialogQueue.showPending(activity.getSupportFragmentManager());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LvmLogger.debugTrace("TIP created");

        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        dialog.getWindow().getAttributes().windowAnimations = R.style.tipsDialogAnimation;

        // Saved values override the defaults a re-created fragment gets from the no-argument
        // constructor. A missing string keeps the current non-null field. A missing type reads as
        // 0.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("title") != null) {
                title = savedInstanceState.getString("title");
            }
            if (savedInstanceState.getString("body") != null) {
                body = savedInstanceState.getString("body");
            }
            type = savedInstanceState.getInt("type");
        }

        dialog.getWindow().setDimAmount(0.8f);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setContentView(R.layout.app_tips);

        TextView titleText = dialog.findViewById(R.id.tips_title);
        // An empty title leaves whatever text the layout already has.
        if (!title.isEmpty()) {
            titleText.setText(title);
        }
        TextView content = dialog.findViewById(R.id.tips_content);
        if (content != null) {
            content.setText(body);
        }
        if (type == 1) {
            View moreTips = dialog.findViewById(R.id.more_tips);
            if (moreTips != null) {
                moreTips.setVisibility(View.GONE);
            }
        }

        View closeButton = dialog.findViewById(R.id.tips_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    // Moves the queue on, so the next pending dialog appears only after this one
                    // is closed.
                    DialogQueue.showPending(getActivity().getSupportFragmentManager());
                }
            });
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreateDialog.
        outState.putString("title", title);
        outState.putString("body", body);
        outState.putInt("type", type);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fades the decor view from transparent to opaque over TimingConfig.defaultDelayMs, on top
        // of the window animation style set in onCreateDialog.
        ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(getDialog().getWindow().getDecorView(), PropertyValuesHolder.ofFloat("alpha", 0f, 1f));
        oa.setDuration(TimingConfig.defaultDelayMs);
        oa.start();
    }

}
