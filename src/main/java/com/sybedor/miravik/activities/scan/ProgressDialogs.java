package com.sybedor.miravik.activities.scan;

import android.app.ProgressDialog;
import android.content.Context;

import com.sybedor.miravik.R;

public abstract class ProgressDialogs {

    /**
     * @param context - the context in which the ProgressDialog will be spawned
     * @return a styled ProgressDialog showing the given message
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        // The style is applied at construction, and the window background and message are set
        // afterwards.
        ProgressDialog pd = new ProgressDialog(context, R.style.PleaseWaitProgressDialog);

        pd.getWindow().setBackgroundDrawableResource(2131099678);
        pd.setMessage(message);

        // The dialog is returned without being shown; the caller calls show().
        return pd;
    }

}
