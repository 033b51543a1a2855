/*
 * Builds the app's custom alert dialogs from an argument bundle holding a title, a message and an
 * optional list of option labels. The static factories fill that bundle, and onCreateDialog later
 * reads it back. A few titles, matched as text, select fixed layouts with their own buttons. Any
 * other title gets a generic layout that fills up to five option slots. Every button reports its
 * zero-based index to the listener attached from the host context, then dismisses the dialog. Each
 * time it starts, the dialog fades in, and show refuses to add a second fragment under a tag
 * already in use.
 */
package com.sybedor.miravik.activities.scan;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.config.TimingConfig;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.LvmLogger;

public class BDDialogFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Assigned in onAttach from the host context; it stays null when the host does not implement
     * BDDialogListener, and only bindOptionButton checks for that.
     */
    BDDialogListener listener;

    /**
     * The which argument is the zero-based index of the pressed button, as assigned by each
     * builder method.
     */
    public interface BDDialogListener{
        void onOptionSelected(androidx.fragment.app.DialogFragment dialog, int which);
    }

    /**
     * Inner class so it can reach getContext(); its create adds a show listener that recolours the
     * platform title divider when present.
     */
    public class AlertBuilder extends AlertDialog.Builder {
        public AlertBuilder(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        public AlertDialog create() {
            final AlertDialog dialog = super.create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // Get the resources of the dialog
                    Resources dialogResources = getContext().getResources();

                    // Get title divider. Test to see if it is null because on some systems
                    // it is not always present and will cause the app to crash if you set
                    // the color of it.
                    int dividerId = dialogResources.getIdentifier("titleDivider", "id", "android");
                    // getIdentifier returns 0 when no such platform id exists, and findViewById
                    // then yields null, which the check below handles.
                    View divider = dialog.findViewById(dividerId);
                    if(divider != null) {
                        divider.setBackgroundColor(getContext().getResources().getColor(R.color.bd_blue));
                    }
                }
            });

            return dialog;
        }
    }

    /**
     * Strings are resolved immediately, so the bundle holds text rather than resource ids;
     * onCreateDialog compares titles as text.
     */
    public static BDDialogFragment createWithResIds(int titleStrId, int messageStrId, String[] options){
        BDDialogFragment frag = new BDDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", BDApplication.getAppResources().getString(titleStrId));
        args.putString("message", BDApplication.getAppResources().getString(messageStrId));
        args.putStringArray("options", options);

        frag.setArguments(args);

        return frag;
    }

    /**
     * The title must not be null, because onCreateDialog calls equals on it before choosing a
     * layout.
     */
    public static BDDialogFragment createWithStrings(String titleStr, String subtitleStr, String[] options){
        BDDialogFragment frag = new BDDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", titleStr);
        args.putString("message", subtitleStr);
        args.putStringArray("options", options);

        frag.setArguments(args);

        return frag;
    }

    /**
     * Maps a slot index to its icon and button, shows both and wires the click; index 0 uses
     * optIcon1 and optButton1, and index 2 uses optIcon3 and optButton3.
     */
    private Button bindOptionButton(View dialogView, int idx){
        Button optionButton = null;
        ImageView optionIcon = null;

        switch(idx){
            case 0:
                optionIcon = (ImageView)dialogView.findViewById(R.id.optIcon1);
                optionButton = (Button)dialogView.findViewById(R.id.optButton1);
                break;
            case 1:
                optionIcon = (ImageView)dialogView.findViewById(R.id.optIcon2);
                optionButton = (Button)dialogView.findViewById(R.id.optButton2);
                break;
            case 2:
                optionIcon = (ImageView)dialogView.findViewById(R.id.optIcon3);
                optionButton = (Button)dialogView.findViewById(R.id.optButton3);
                break;
            case 3:
                optionIcon = (ImageView)dialogView.findViewById(R.id.optIcon4);
                optionButton = (Button)dialogView.findViewById(R.id.optButton4);
                break;
            case 4:
                optionIcon = (ImageView)dialogView.findViewById(R.id.optIcon5);
                optionButton = (Button)dialogView.findViewById(R.id.optButton5);
                break;
        }

        // The layout only has five option slots; callers skip the rest
        if(optionButton == null || optionIcon == null){
            return null;
        }

        final int index = idx;

        optionIcon.setVisibility(View.VISIBLE);
        optionButton.setVisibility(View.VISIBLE);
        // The click reports this slot's index first and dismisses afterwards, so the listener runs
        // while the dialog is still showing.
        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onOptionSelected(BDDialogFragment.this, index);
                }
                BDDialogFragment.this.getDialog().dismiss();
            }
        });

        return optionButton;
    }

    /**
     * Generic layout used when no fixed title matched; title and message texts come straight from
     * the bundle.
     */
    private AlertDialog createDialogFromArgs(Bundle args){
        if(args == null){
            return null;
        }

        Context context = getActivity();
        AlertBuilder builder = new AlertBuilder(getActivity(), R.style.AlertDialogCustom);

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_layout, null);
        TextView title = (TextView)dialogView.findViewById(R.id.dialogMainTitle);
        TextView subtitle = (TextView)dialogView.findViewById(R.id.dialogDesc);

        title.setText(args.getString("title"));
        subtitle.setText(args.getString("message"));

        // An options array takes precedence. The positiveBtnStr and negativeBtnStr keys are read
        // only when it is absent, and they go to slots 0 and 1.
        String[] options = args.getStringArray("options");
        if(options != null){
            // Labels beyond the fifth are skipped; with seven options, slots 0 to 4 are labelled
            // and indexes 5 and 6 return null.
            for(int i = 0; i < options.length; i++){
                Button optionButton = bindOptionButton(dialogView, i);
                if(optionButton != null){
                    optionButton.setText(options[i]);
                }
            }
        }
        else {
            if(args.getString("positiveBtnStr") != null) {
                Button positiveButton = bindOptionButton(dialogView, 0);
                positiveButton.setText(args.getString("positiveBtnStr"));
            }
            if(args.getString("negativeBtnStr") != null) {
                Button negativeButton = bindOptionButton(dialogView, 1);
                negativeButton.setText(args.getString("negativeBtnStr"));
            }
        }

        builder.setView(dialogView);

        return builder.create();
    }

    /**
     * Fixed four-button layout whose title and message arguments are not applied. Indexes follow
     * the wiring order, not the view names: btnSecondary reports 0, btnPrimary 1, btnTertiary 2
     * and btnQuaternary 3.
     */
    private AlertDialog createMultiChoiceDialog() {
        final int[] selected = new int[1];

        Context context = getActivity();

        AlertBuilder builder = new AlertBuilder(getActivity(), R.style.AlertDialogCustom);

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_multi_choice_layout, null);

        Button button1 = (Button)dialogView.findViewById(R.id.btnSecondary);
        Button button2 = (Button)dialogView.findViewById(R.id.btnPrimary);
        Button button3 = (Button)dialogView.findViewById(R.id.btnTertiary);
        Button button4 = (Button)dialogView.findViewById(R.id.btnQuaternary);

        button1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selected[0]=0;
                listener.onOptionSelected(BDDialogFragment.this, 0);
                BDDialogFragment.this.getDialog().dismiss();
            }
        });
        button2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selected[0]=1;
                listener.onOptionSelected(BDDialogFragment.this, 1);
                BDDialogFragment.this.getDialog().dismiss();
            }
        });
        button3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selected[0]=2;
                listener.onOptionSelected(BDDialogFragment.this, 2);
                BDDialogFragment.this.getDialog().dismiss();
            }
        });
        button4.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selected[0]=3;
                listener.onOptionSelected(BDDialogFragment.this, 3);
                BDDialogFragment.this.getDialog().dismiss();
            }
        });
        builder.setView(dialogView);

        return builder.create();
    }

    /**
     * Fixed layout for the clear-codes title: clearCodesBtn1 to clearCodesBtn3 report 0 to 2, and
     * its btnQuaternary reports 3; bundle texts are not applied.
     */
    private AlertDialog createClearCodesDialog(){
        final int[] selected = new int[1];

        Context context = getActivity();

        AlertBuilder builder = new AlertBuilder(getActivity(), R.style.AlertDialogCustom);

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_clear_codes_layout, null);

        Button button1 = (Button)dialogView.findViewById(R.id.clearCodesBtn1);
        Button button2 = (Button)dialogView.findViewById(R.id.clearCodesBtn2);
        Button button3 = (Button)dialogView.findViewById(R.id.clearCodesBtn3);
        Button button4 = (Button)dialogView.findViewById(R.id.btnQuaternary);

        button1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selected[0]=0;
                listener.onOptionSelected(BDDialogFragment.this, 0);
                BDDialogFragment.this.getDialog().dismiss();
            }
        });
        button2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selected[0]=1;
                listener.onOptionSelected(BDDialogFragment.this, 1);
                BDDialogFragment.this.getDialog().dismiss();
            }
        });
        button3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selected[0]=2;
                listener.onOptionSelected(BDDialogFragment.this, 2);
                BDDialogFragment.this.getDialog().dismiss();
            }
        });
        button4.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selected[0]=3;
                listener.onOptionSelected(BDDialogFragment.this, 3);
                BDDialogFragment.this.getDialog().dismiss();
            }
        });

        builder.setView(dialogView);

        return builder.create();
    }

    /**
     * Fixed three-button layout; btnPositive reports 0, btnNegative 1 and btnNeutral 2.
     */
    private AlertDialog createLoveMiraVikDialog() {
        final int[] selected = new int[1];

        Context context = getActivity();

        AlertBuilder builder = new AlertBuilder(getActivity(), R.style.AlertDialogCustom);

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_love_bd_layout, null);

        Button button1 = (Button)dialogView.findViewById(R.id.btnPositive);
        Button button2 = (Button)dialogView.findViewById(R.id.btnNegative);
        Button button3 = (Button)dialogView.findViewById(R.id.btnNeutral);

        button1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selected[0]=0;
                listener.onOptionSelected(BDDialogFragment.this, 0);
                BDDialogFragment.this.getDialog().dismiss();
            }
        });
        button2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selected[0]=1;
                listener.onOptionSelected(BDDialogFragment.this, 1);
                BDDialogFragment.this.getDialog().dismiss();
            }
        });
        button3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selected[0]=2;
                listener.onOptionSelected(BDDialogFragment.this, 2);
                BDDialogFragment.this.getDialog().dismiss();
            }
        });
        builder.setView(dialogView);

        return builder.create();
    }

    /**
     * Uses the layout's own texts; btnPositive reports 0 and btnNegative 1.
     */
    private AlertDialog createInvalidVinDialog() {
        final int[] selected = new int[1];

        Context context = getActivity();

        AlertBuilder builder = new AlertBuilder(getActivity(), R.style.AlertDialogCustom);

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_vin_features_layout, null);

        Button button1 = (Button)dialogView.findViewById(R.id.btnPositive);
        Button button2 = (Button)dialogView.findViewById(R.id.btnNegative);

        button1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selected[0]=0;
                listener.onOptionSelected(BDDialogFragment.this, 0);
                BDDialogFragment.this.getDialog().dismiss();
            }
        });
        button2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selected[0]=1;
                listener.onOptionSelected(BDDialogFragment.this, 1);
                BDDialogFragment.this.getDialog().dismiss();
            }
        });

        builder.setView(dialogView);

        return builder.create();
    }

    /**
     * Reuses the same layout as createInvalidVinDialog but overrides its title, description and
     * labels, so Retry reports 0 and Continue reports 1.
     */
    private AlertDialog createInvalidVinLengthDialog() {
        final int[] selected = new int[1];

        Context context = getActivity();

        AlertBuilder builder = new AlertBuilder(getActivity(), R.style.AlertDialogCustom);

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_vin_features_layout, null);

        TextView title = (TextView)dialogView.findViewById(R.id.dialogMainTitle);
        TextView subtitle = (TextView)dialogView.findViewById(R.id.dialogDesc);

        title.setText(R.string.vin_length_invalid);
        subtitle.setText(R.string.vin_length_invalid_msg);

        Button button1 = (Button)dialogView.findViewById(R.id.btnPositive);
        Button button2 = (Button)dialogView.findViewById(R.id.btnNegative);

        button1.setText(R.string.common_retry);
        button2.setText(R.string.common_continue);

        button1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selected[0]=0;
                listener.onOptionSelected(BDDialogFragment.this, 0);
                BDDialogFragment.this.getDialog().dismiss();
            }
        });
        button2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selected[0]=1;
                listener.onOptionSelected(BDDialogFragment.this, 1);
                BDDialogFragment.this.getDialog().dismiss();
            }
        });

        builder.setView(dialogView);

        return builder.create();
    }

    /**
     * A host that does not implement the interface is only logged, not rejected, so the dialog
     * still shows with a null listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try{
            listener = (BDDialogListener)context;
        }
        catch(ClassCastException ccE){
            LvmLogger.logErrorWithThrowable(context.toString() + " must implemment BDDialogListener", ccE);
        }
    }

    /**
     * The first title is compared against a localized string and the rest against fixed English
     * text. The love title matches by contains, so any title including it selects that layout.
     * "Invalid VIN Length" fails the exact "Invalid VIN" comparison and reaches its own branch.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires arguments with a non-null title, as set by either factory.
        String title = getArguments().getString("title");

        if(title.equals(getString(R.string.confirm_multi_choice))) {
            return createMultiChoiceDialog();
        }
        if(title.equals("Clear Trouble Codes")) {
            return createClearCodesDialog();
        }
        if(title.contains("Love MiraVik?")) {
            return createLoveMiraVikDialog();
        }
        if(title.equals("Invalid VIN")) {
            return createInvalidVinDialog();
        }
        if(title.equals("Invalid VIN Length")) {
            return createInvalidVinLengthDialog();
        }
        return createDialogFromArgs(getArguments());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fades the whole window from transparent to opaque; because this runs in onStart, it
        // replays whenever the dialog becomes visible again.
        final ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(getDialog().getWindow().getDecorView(),
                PropertyValuesHolder.ofFloat("alpha", 0, 1));
        objectAnimator.setDuration(TimingConfig.defaultDelayMs);
        objectAnimator.start();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A fragment already registered under the same tag makes this call a logged no-op, so a
        // repeated "ERROR" or "CERT" notice is not stacked.
        Fragment prevFrag = manager.findFragmentByTag(tag);
        if(prevFrag == null) {
            super.show(manager, tag);
        }
        else{
            LvmLogger.logError("Attempted to display a dialog which already exists");
        }
    }
}
