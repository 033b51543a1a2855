/*
 * Builds alert or progress dialogs whose content comes entirely from strings that the static
 * factories store in the fragment's argument Bundle. onCreateDialog reads those keys back and
 * chooses a branch: a progress dialog when the "progress" flag is true, otherwise an AlertDialog
 * that shows a title, message, item list and buttons only for the keys present. Button and item
 * clicks are forwarded to a NoticeDialogListener, which is taken from setListener or, as a
 * fallback, from the host when the fragment attaches. onStart fades the window in, the nested
 * builder recolours the title divider once the dialog shows, and the nested adapter renders an
 * optional disabled header row above the items.
 */
package com.sybedor.miravik.activities.scan;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.config.TimingConfig;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.LvmLogger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 *
 * This DialogFragment is a generic engine for message dialogs. Dialog presents a title, a message, and up to two buttons. It can also show
 * a list of items below the message, or a progress dialog.
 */

public class NoticeDialogFragment extends DialogFragment {

    /**
     * Receives the dialog's user actions, and every callback gets this fragment so one host can
     * tell several dialogs apart. onItemClick2 receives the index within the caller's items array,
     * with any header row already subtracted.
     */
    public interface NoticeDialogListener {
        public void onPositiveClick(DialogFragment dialog);

        public void onNegativeClick(DialogFragment dialog);

        public void onItemClick2(DialogFragment dialog, int position);

    }

    /**
     * Target for every click callback, set either by setListener or by onAttach from the host; it
     * stays null when neither source supplies one.
     */
    NoticeDialogListener listener;

    /**
     * Resolves both string ids through the application resources and passes the text to
     * createMessage, which gives a dialog with no title and only a positive button.
     */
    public static NoticeDialogFragment newMessage(int messageId, int positiveId) {
        return createMessage(BDApplication.getAppResources().getString(messageId), BDApplication.getAppResources().getString(positiveId));
    }

    /**
     * Same resolution as newMessage, with a title resource added.
     */
    public static NoticeDialogFragment newTitledMessage(int titleId, int messageId, int positiveId) {
        return createTitledMessage(BDApplication.getAppResources().getString(titleId), BDApplication.getAppResources().getString(messageId),
                BDApplication.getAppResources().getString(positiveId));
    }

    /**
     * Resolves four ids for a dialog with a title, a message and both buttons.
     */
    public static NoticeDialogFragment newFullMessage(int titleId, int messageId, int positiveId, int negativeId) {
        return createFullMessage(BDApplication.getAppResources().getString(titleId), BDApplication.getAppResources().getString(messageId),
                BDApplication.getAppResources().getString(positiveId), BDApplication.getAppResources().getString(negativeId));
    }

    /**
     * Values go into the arguments Bundle rather than fields so the framework can restore them
     * when it recreates the fragment; onCreateDialog reads back the same keys.
     */
    public static NoticeDialogFragment createMessage(String message, String positiveBtnStr) {
        NoticeDialogFragment f = new NoticeDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("positiveBtnStr", positiveBtnStr);
        f.setArguments(args);
        return f;
    }

    public static NoticeDialogFragment createTitledMessage(String title, String message, String positiveBtnStr) {
        NoticeDialogFragment f = new NoticeDialogFragment();
        Bundle args = new Bundle();

        args.putString("title", title);
        args.putString("message", message);
        args.putString("positiveBtnStr", positiveBtnStr);
        f.setArguments(args);
        return f;
    }

    /**
     * Of the factories here, only this one sets negativeBtnStr, so it is the only one that
     * produces a two-button dialog.
     */
    public static NoticeDialogFragment createFullMessage(String title, String message, String positiveBtnStr, String negativeBtnStr) {
        NoticeDialogFragment f = new NoticeDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positiveBtnStr", positiveBtnStr);
        args.putString("negativeBtnStr", negativeBtnStr);
        f.setArguments(args);
        return f;
    }

    // Use this instance of the interface to deliver action events
    public NoticeDialogFragment setListener(NoticeDialogListener listener) {
        // Returns this so the call can be chained onto a factory, for example createMessage(text,
        // ok).setListener(host).
        this.listener = listener;
        return this;
    }

    // Override the Fragment.onAttach() method to instantiate the NoticeDialogListener
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A listener set explicitly wins, and the host is used only as a fallback. If the host
        // does not implement the interface, the cast failure is logged and the listener stays
        // null.
        if (this.listener == null) {
            // Verify that the host activity implements the callback interface
            try {
                // Instantiate the NoticeDialogListener so we can send events to the host
                this.listener = (NoticeDialogListener) activity;
            } catch (ClassCastException e) {
                // The activity doesn't implement the interface, log the error
                LvmLogger.logErrorWithThrowable(activity.toString() + " must implemment NoticeDialogListener", e);
            }
        }
    }

    // Override the DialogFragment.onCreateDialog() method to instantiate an AlertDialog
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        // Extract our custom arguments
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String positiveBtnStr = getArguments().getString("positiveBtnStr");
        String negativeBtnStr = getArguments().getString("negativeBtnStr");
        // Absent keys come back as null strings, or as false for the progress flag, and each null
        // simply leaves that part out of the dialog below.
        boolean progress = getArguments().getBoolean("progress", false);
        String[] items = getArguments().getStringArray("items");

        if (!progress) {
            AlertDialog.Builder builder = new NoticeAlertBuilder(getActivity(), R.style.Theme_AppCompat_Dialog_Alert);
            if (title != null) {
                builder.setTitle(title);
            }
            // With items present, the message is placed in row 0 of the list rather than set as
            // the dialog message, and hasHeader records that shift for the click handler and the
            // adapter.
            if (items != null) {
                ArrayList<String> noticeItems = new ArrayList<String>();
                final boolean hasHeader = message != null;
                if (hasHeader) {
                    noticeItems.add(message);
                }
                noticeItems.addAll(Arrays.asList(items));
                LvmLogger.debugLog("CLEAR: setting items");
                // Passes -1 as the layout because the adapter's getView inflates its own layouts
                // and never uses this value.
                NoticeItemAdapter noticeAdapter = new NoticeItemAdapter(getActivity(), -1, noticeItems);
                noticeAdapter.hasHeader = hasHeader;
                builder.setAdapter(noticeAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        int offset = hasHeader ? 1 : 0;
                        // Maps the list position back to the caller's index: with a header,
                        // tapping position 3 reports item 2, and the header at position 0 reports
                        // nothing.
                        if (which >= offset) {
                            listener.onItemClick2(NoticeDialogFragment.this, which - offset);
                        }
                    }
                });
            } else if (message != null) {
                builder.setMessage(message);
            }


            // Each button is added only when its label was supplied, and its click forwards to the
            // listener along with this fragment.
            if (positiveBtnStr != null) {
                builder.setPositiveButton(positiveBtnStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onPositiveClick(NoticeDialogFragment.this);
                    }
                });
            }
            if (negativeBtnStr != null) {
                builder.setNegativeButton(negativeBtnStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onNegativeClick(NoticeDialogFragment.this);
                    }
                });
            }
            // Create the AlertDialog object and return it
            return builder.create();
        } else {
            // Progress dialogs are non-cancelable by default, so back does nothing unless the
            // "cancelable" argument is true; a touch outside never cancels.
            boolean cancelable = getArguments().getBoolean("cancelable", false);

            LvmLogger.debugTrace("New progress dialog");
            ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.Theme_AppCompat_Dialog_Alert);
            progressDialog.setCancelable(cancelable);
            progressDialog.setCanceledOnTouchOutside(false);
            if (message != null) {
                progressDialog.setMessage(message);
            }
            // The negative button is the only button the progress branch can show.
            if (negativeBtnStr != null) {
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeBtnStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegativeClick(NoticeDialogFragment.this);
                    }
                });
            }
            return progressDialog;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the window fades from transparent to opaque over
        // TimingConfig.defaultDelayMs each time the dialog becomes visible.
        ObjectAnimator alphaAnim = ObjectAnimator.ofPropertyValuesHolder(getDialog().getWindow().getDecorView(),
                PropertyValuesHolder.ofFloat("alpha", 0f, 1f));
        alphaAnim.setDuration(TimingConfig.defaultDelayMs);
        alphaAnim.start();
    }

    /**
     * Builder whose created dialogs tint the platform title divider once they are shown.
     */
    public class NoticeAlertBuilder extends AlertDialog.Builder {

        public NoticeAlertBuilder(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        public AlertDialog create() {
            final AlertDialog dialog = super.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // The divider is looked up by its name in the android package only at show
                    // time, after the window's views exist. When the theme has no such view,
                    // findViewById returns null and nothing is changed.
                    int dividerId = getContext().getResources().getIdentifier("titleDivider", "id", "android");
                    View divider = dialog.findViewById(dividerId);
                    if (divider != null) {
                        divider.setBackgroundColor(
                                getContext().getResources().getColor(R.color.blue_dark));
                    }
                }
            });
            return dialog;
        }
    }


    /**
     * List adapter whose row 0, when hasHeader is set, is a disabled header in the accent colour.
     * The other rows use the generic item layout.
     */
    class NoticeItemAdapter extends ArrayAdapter implements ListAdapter {
        /**
         * Defaults to true, but onCreateDialog overwrites it right after construction to match
         * whether a message was supplied.
         */
        boolean hasHeader = true;
        Context context;
        int resource;
        ArrayList items;

        public NoticeItemAdapter(Context context, int resource, ArrayList items) {
            super(context, resource, items);
            this.context = context;
            this.resource = resource;
            this.items = items;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disables only the header row so the list ignores taps on it: with hasHeader true,
            // position 0 gives false and position 1 gives true; without a header every row is
            // enabled.
            return !hasHeader || position != 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list consult isEnabled for each position, and it does so
            // even when there is no header.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh view on every call and ignores convertView, so a recycled header
            // view can never be reused for an item row, or the reverse, even though the two use
            // different layouts.
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewItem;
            if (hasHeader && position == 0) {
                viewItem = layoutInflater.inflate(R.layout.item_custom_alert_notice, parent, false);
                TextView textView = (TextView) viewItem.findViewById(R.id.text);
                textView.setText((CharSequence) items.get(position));
                textView.setTextColor(NoticeDialogFragment.this.getResources().getColor(R.color.app_blue));
                viewItem.setClickable(false);
                viewItem.setEnabled(false);
                viewItem.setFocusable(false);
            } else {
                viewItem = layoutInflater.inflate(R.layout.item_alert_generic, parent, false);
                TextView textView = (TextView) viewItem.findViewById(R.id.text1);
                textView.setText((CharSequence) items.get(position));
                textView.setTextColor(NoticeDialogFragment.this.getResources().getColor(R.color.black_light));
            }
            return viewItem;
        }
    }
}
