/*
 * Shows one shared dialog explaining the app's use of location. One button hands control to the
 * host to open settings, and another stores a never-show setting. The dialog is kept in a static
 * field, so dismissDialog and closeDialog act on whichever dialog show created last.
 */
package com.sybedor.miravik.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;

public abstract class LocationDialog
{
	private static Dialog dialog;


	static Dialog getDialog() { return dialog; }

	/**
	 * Does nothing when no dialog exists or it is not showing, and keeps the reference either way.
	 */
	public static void dismissDialog()
	{
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}

	/**
	 * Dismisses the dialog and drops the reference so the next show builds a new one; an
	 * IllegalArgumentException from dismiss is logged, and the reference is still cleared.
	 */
	public static void closeDialog()
	{
		try {
			dialog.dismiss();
		}
		catch(IllegalArgumentException e) {
			LvmLogger.logError("Activity is already finished");
		}
		finally {
			dialog = null;
		}
	}
	
	/**
	 * Shows a dialog that explains the apps use of Location Services.
	 */
	public static void show(final LocationDialogHost host)
	{
		// A call while the dialog is showing closes it and returns, so no new dialog is shown on
		// that call.
		if(dialog != null && dialog.isShowing()){
			if(dialog != null) {
				closeDialog();
			}
			LvmLogger.debugTrace("Location services explanation already being displayed...");
			return;
		}
		LvmLogger.debugTrace("Presenting location services explanation...");

		// inflate
		dialog = new Dialog(host.getContext());
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dlg_background);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView((R.layout.fragment_locationdlg));

		// fill info
		TextView tv = (TextView)dialog.findViewById(R.id.locdlg_tvTitle);
		tv.setText(host.getContext().getResources().getString(R.string.locationInfoTitle));
		tv = (TextView)dialog.findViewById(R.id.locdlg_tvBody);
		tv.setText(host.getContext().getResources().getString(R.string.locationInfoBody));

		Button btnClose = (Button) dialog.findViewById(R.id.locdlg_btnFix);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				host.onSettingsRequested();
			}
		});

		Button btnNever = (Button) dialog.findViewById(R.id.btnNeverAgain);
		btnNever.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only stores the never-show flag; show itself does not read it.
				BDApplication.setIntSetting(R.string.set_never_show_location, true);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Implemented by the screen that opens the dialog: it supplies the context for building the
	 * dialog and reacts when the user picks the settings button.
	 */
	public interface LocationDialogHost
	{
		Context getContext();
		void onSettingsRequested();
	}
}
