/*
 * Base fragment that is retained across configuration changes and takes part in the options menu.
 * It logs its lifecycle and builds share intents for reports, data logs, screenshots and plain
 * text. It can also show a confirmation dialog before a subclass action. inflateView records the
 * view type and layout id as it inflates. On confirmation, showConfirmDialog stops the live data
 * log and passes the tapped view's id to the onConfirmAction hook, which is empty here.
 */
package com.sybedor.miravik;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.ResultListener;

import app.logging.LiveDataLogger;

import java.io.File;

public class BDFragment extends Fragment implements ResultListener {

    protected Menu menu;
    /**
     * Both are set by inflateView on each call, and the view is inflated from the same layoutId.
     */
    int layoutId, viewType;

    /**
     * The ResultListener callbacks only write a trace line here.
     */
    @Override
    public void onSuccess() {
        LvmLogger.debugTrace("MiraVik initialized");
    }

    @Override
    public void onFailure() {
        LvmLogger.debugTrace("MiraVik disconnected");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LvmLogger.debugTrace(this.getClass().getSimpleName());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both flags are set before super.onCreate: the instance survives activity recreation and
        // receives options-menu callbacks.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        LvmLogger.debugTrace(this.getClass().getSimpleName());
        super.onDestroy();
    }

    @Override
    public void onPause() {
        LvmLogger.debugTrace(this.getClass().getSimpleName());
        super.onPause();
    }

    @Override
    public void onResume() {
        LvmLogger.debugTrace(this.getClass().getSimpleName());
        super.onResume();

    }

    // -4: data logs, -3: repair report, -2: screenshot, -1: plain text
    public Intent createShareIntent(int id, Object data) {
        // Every branch starts from this ACTION_SEND intent carrying FLAG_ACTIVITY_NEW_DOCUMENT. An
        // id outside -4 to -1 returns it with no type or extras.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        switch (id) {
            case -3:
                send.setType("text/html");
                // For -4 to -2, data must be a String file path. It is turned into a content URI
                // through the FileProvider authority so the receiving app can read the file. A
                // path outside the provider's configured roots makes getUriForFile throw
                // IllegalArgumentException.
                Uri reportUri = FileProvider.getUriForFile(
                        getContext(),
                        "com.sybedor.miravik.package",
                        new File((String) data));
                LvmLogger.debugTrace("URI PATH: " + reportUri.getPath());
                send.putExtra(Intent.EXTRA_STREAM, reportUri); // attachment
                send.putExtra(Intent.EXTRA_SUBJECT, "My MiraVik Repair Report"); // title tag
                send.putExtra(Intent.EXTRA_TEXT, "My MiraVik Repair Report is attached."); // body
                break;

            case -4:
                send.setType("text/html");

                Uri uri = FileProvider.getUriForFile(
                        getContext(),
                        "com.sybedor.miravik.package",
                        new File((String) data));
                LvmLogger.debugTrace("URI PATH: " + uri.getPath());
                send.putExtra(Intent.EXTRA_STREAM, uri); // attachment
                send.putExtra(Intent.EXTRA_SUBJECT, "My MiraVik Data Logs"); // title tag
                send.putExtra(Intent.EXTRA_TEXT, "My MiraVik Data Logs are attached."); // body
                break;
            case -2:
                send.setType("image/*");
                Uri image = FileProvider.getUriForFile(
                        getContext(),
                        "com.sybedor.miravik.package",
                        new File((String) data));

                LvmLogger.debugTrace("URI PATH: " + image.getPath());
                send.putExtra(Intent.EXTRA_STREAM, image); // attachment
                break;

            case -1:
                send.setType("text/plain");

                send.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                // For -1, data must be a String; any other type fails the cast with
                // ClassCastException.
                send.putExtra(Intent.EXTRA_TEXT, (String) data);
                break;
        }

        return send;
    }

    public View inflateView(int type, int layoutId, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LvmLogger.debugTrace(this.getClass().getSimpleName());
        viewType = type;
        this.layoutId = layoutId;

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(layoutId, container, false);
    }

    /**
     * Empty hook that subclasses override to act on the confirmed view id.
     */
    protected void onConfirmAction(int id) {
    }

    protected void showConfirmDialog(final View v) {
        // Only the id is captured by the click listener, so the dialog does not hold the view
        // itself.
        final int id = v.getId();

        new AlertDialog
                .Builder(new ContextThemeWrapper(getActivity(), R.style.AlertCustom))
                .setMessage(R.string.clearDTCsWarning)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The live data log is stopped before the subclass action runs. Cancel has
                        // a null listener, so it only closes the dialog.
                        LiveDataLogger.getInstance().stopLog();
                        onConfirmAction(id);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }
}
