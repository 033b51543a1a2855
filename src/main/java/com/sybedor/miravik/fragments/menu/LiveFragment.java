/*
 * Live-data tab that shows the selected vehicle readings as a widget list in portrait or as a
 * multi-line graph in landscape, and drives the live data logger. onCreateView builds both views
 * inside one ConstraintLayout. refreshLayout runs then, again from onResume, and when the tab
 * becomes visible. It restarts logging, switches which view updates for the current orientation,
 * and calls updateViewState so that exactly one of list, graph or placeholders is shown. Lifecycle
 * callbacks pause updates and pair the listener and back-press receiver registrations, and the
 * share action stops the log and exports it through a chooser.
 */
package com.sybedor.miravik.fragments.menu;

import app.share.DataLogExporter;

import app.lifecycle.ForegroundTracker;

import app.adapters.WidgetAdapter;

import app.logging.LiveDataLogger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.BDFragment;
import com.sybedor.miravik.MainActivity;
import com.sybedor.miravik.R;
import com.sybedor.miravik.graphing.MultiGraphView;
import com.sybedor.miravik.recycler.BDWidgetRecycler;
import com.sybedor.miravik.utils.BDWidgetUtils;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.utils.LogFileReport;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.BDPid;
import com.sybedor.miravik.vehicle.VehicleManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LiveFragment extends BDFragment implements MultiGraphView.ExitListener {
    /**
     * Created in onCreateView before the first refreshLayout; expandRecycler and the landscape
     * branch of refreshLayout use it without a null check.
     */
    private BDWidgetRecycler recyclerView;

    // views
    private MultiGraphView graphView;

    // placeholder views
    private View noDataView;
    private View placeholderView;

    private ConstraintLayout container;
    private LayoutInflater inflater;

    /**
     * Holds the last setUserVisibleHint value; refreshLayout and onSuccess touch logging only
     * while it is true.
     */
    private boolean visibleToUser;

    /**
     * Chosen by updateViewState, and each state maps to one visible group: PORTRAIT the widget
     * list, LANDSCAPE the graph, NO_DATA both placeholder views.
     */
    private enum LiveViewState
    {
        NO_DATA,
        PORTRAIT,
        LANDSCAPE
    }

    /**
     * Created in onStart and unregistered in onStop, so each start registers a fresh receiver.
     */
    private BroadcastReceiver logReceiver;

    // The most recently shared export, kept until the next share so the share target can read it.
    private static File lastSharedFile;

    /**
     * Passes this fragment as the graph's exit listener along with the stored inflater, so it must
     * run after onCreateView has set inflater and container.
     */
    private void createGraphView() {
        this.graphView = new MultiGraphView(this, this.getContext(), this.inflater);
        container.addView(this.graphView);
    }

    /**
     * Both views are looked up inside container, the root inflated from the live_data_frame
     * layout.
     */
    private void findPlaceholderViews() {
        this.noDataView = this.container.findViewById(R.id.view_nodata);
        this.placeholderView = this.container.findViewById(R.id.view_placeholder);
    }

    /**
     * Builds the widget list in code, wires it to a WidgetAdapter that also holds the recycler,
     * and adds it to container alongside the graph.
     */
    private void createRecyclerView() {
        this.recyclerView = new BDWidgetRecycler(this.getContext());
        this.recyclerView.setupLayoutManager();

        WidgetAdapter adapter = new WidgetAdapter(this.getContext(), this.recyclerView);
        this.recyclerView.setAdapter(adapter);

        container.addView(this.recyclerView);
    }

    /**
     * The null checks let this run from onPause, onStop or onFailure even if a view was never
     * created.
     */
    private void pauseUpdates()
    {
        if(this.recyclerView!=null)
        {
            this.recyclerView.pauseAdapter();
        }

        if(this.graphView!=null)
        {
            this.graphView.pauseUpdates();
        }
    }

    /**
     * Reloads the graph's pid list, rebuilds the chart from it and resumes drawing; does nothing
     * before the graph exists.
     */
    private void resetGraph()
    {
        if(this.graphView!=null)
        {
            this.graphView.updatePidList();
            this.graphView.rebuildChart();
            this.graphView.resumeUpdates();
        }
    }

    /**
     * Resets the adapter, stretches the list to fill its parent, then resumes the adapter so
     * updates restart on the new layout.
     */
    private void expandRecycler()
    {
        this.recyclerView.resetAdapter();
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        this.recyclerView.setLayoutParams(layoutParams);
        this.recyclerView.resumeAdapter();
    }

    /**
     * The pid list is reloaded on every call; the log restarts only when Bluetooth is connected
     * and at least one pid is loaded, with startNew passed through to restartLog.
     */
    private void updateLogging(boolean startNew)
    {
        LiveDataLogger.getInstance().reloadPids();
        if(Utils.isBTConnected())
        {
            if(!LiveDataLogger.getInstance().getPids().isEmpty())
            {
                LiveDataLogger.getInstance().restartLog(startNew);
            }
        }
    }

    /**
     * Shows one of the two placeholder prompts, ptConnectBtn when Bluetooth is connected and
     * scanVehicleBtn otherwise, after first hiding both.
     */
    private void showPlaceholder()
    {
        ConstraintLayout ptConnectBtn = this.noDataView.findViewById(R.id.view_nodata);
        ConstraintLayout scanVehicleBtn = this.placeholderView.findViewById(R.id.view_placeholder);
        ptConnectBtn.setVisibility(View.GONE);
        scanVehicleBtn.setVisibility(View.GONE);
        if(Utils.isBTConnected())
        {
            ptConnectBtn.setVisibility(View.VISIBLE);
            scanVehicleBtn.setVisibility(View.GONE);
        }
        else
        {
            ptConnectBtn.setVisibility(View.GONE);
            scanVehicleBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs recyclerView already created and a MainActivity host, since both are used without null
     * checks.
     */
    private void refreshLayout()
    {
        if(visibleToUser) // If we are on the Live Data tab
        {
            // Connected but not yet logging starts a new log; every other case restarts without
            // starting a new one.
            if(Utils.isBTConnected() && !LiveDataLogger.getInstance().isLogging())
            {
                updateLogging(true);
            }
            else
            {
                updateLogging(false);
            }
        }

        MainActivity parentActivity = (MainActivity) getActivity();
        // Three layouts. Portrait with matching orientation shows the full-size list and pauses
        // the graph. Portrait otherwise rebuilds and resumes the graph. Landscape rebuilds the
        // graph and pauses the list. Only the first shows the action-bar content.
        if(BDWidgetUtils.isPortrait())
        {
            if(BDApplication.isOrientationMatching())
            {
                this.expandRecycler();
                if(this.graphView!=null)
                {
                    this.graphView.pauseUpdates();
                }
                parentActivity.showActionBarContent();
            }
            else
            {
                // Pausing and then calling resetGraph still leaves the graph rebuilt and running,
                // because resetGraph ends with resumeUpdates.
                if (this.graphView != null) {
                    this.graphView.pauseUpdates();
                }
                this.resetGraph();
                parentActivity.hideActionBarContent();
            }
        }
        else
        {
            this.resetGraph();
            this.recyclerView.pauseAdapter();
            parentActivity.hideActionBarContent();
        }

        // Runs last so visibility reflects the pid list that updateLogging may have just reloaded.
        this.updateViewState();
    }

    private void updateViewState() {
        boolean isPortrait = BDWidgetUtils.isPortrait();
        // True when no pids are selected; while disconnected, portrait shows the list only when
        // this is false.
        boolean validPID = LiveDataLogger.getInstance().getSelectedPids().isEmpty();
        boolean isbtc = false;
        boolean isGraphable = false;
        // Copy of the logger's pid list; both scans below read this copy.
        List<BDPid> pidsToGraph = new ArrayList<>();
        pidsToGraph.addAll(LiveDataLogger.getInstance().getPids());
        // isGraphable needs one pid that is both graphable and supported, while isbtc needs just
        // one supported pid; an empty list leaves both false.
        for (BDPid pid: pidsToGraph) {
            if (pid.supportsGraphing() && pid.isSupported()) {
                isGraphable = true;
                break;
            }
        }

        for (BDPid pid : pidsToGraph) {
            if (pid.isSupported()) {
                isbtc = true;
                break;
            }
        }

        // Example: portrait, connected, pids [A unsupported, B supported] gives PORTRAIT;
        // landscape with supported pids none of which can be graphed gives NO_DATA.
        LiveViewState nextState = LiveViewState.NO_DATA;
        if(isPortrait)
        {
            if(Utils.isBTConnected() && isbtc)
            {
                nextState = LiveViewState.PORTRAIT;
            }
            else if(!Utils.isBTConnected() && !validPID)
            {
                nextState = LiveViewState.PORTRAIT;
            }
            else
            {
                nextState = LiveViewState.NO_DATA;
            }
        }
        else
        {
            if(isGraphable)
            {
                nextState = LiveViewState.LANDSCAPE;
            }
            else
            {
                nextState = LiveViewState.NO_DATA;
            }
        }

        // Each view is shown only for its own state, so one group is visible at a time; the null
        // checks cover views not yet created.
        if(this.recyclerView!=null)
        {
            this.recyclerView.setVisibility(nextState==LiveViewState.PORTRAIT?View.VISIBLE:View.GONE);
        }

        if(this.graphView!=null)
        {
            this.graphView.setVisibility(nextState==LiveViewState.LANDSCAPE?View.VISIBLE:View.GONE);
        }

        if(this.noDataView!=null)
        {
            this.noDataView.setVisibility(nextState==LiveViewState.NO_DATA?View.VISIBLE:View.GONE);
        }

        if(this.placeholderView!=null)
        {
            this.placeholderView.setVisibility(nextState==LiveViewState.NO_DATA?View.VISIBLE:View.GONE);
        }

        // Picks which placeholder prompt appears inside the no-data views.
        if(nextState==LiveViewState.NO_DATA)
        {
            this.showPlaceholder();
        }
    }

    /**
     * Starts a new log only when the app is in the foreground and this tab is visible; otherwise
     * does nothing.
     */
    @Override
    public void onSuccess() {
        if (ForegroundTracker.isInForeground()) {
            if(visibleToUser)
            {
                updateLogging(true);
            }
        }
    }

    /**
     * Pauses list and graph updates, then stops an active log; a non-null result from stopLog is
     * traced as a saved log.
     */
    @Override
    public void onFailure() {
        LvmLogger.debugTrace("Disconnected!");
        this.pauseUpdates();
        if(LiveDataLogger.getInstance().isLogging())
        {
            if(LiveDataLogger.getInstance().stopLog()!=null)
            {
                LvmLogger.debugTrace("Log saved upon disconnection");
            }
        }
    }

    /**
     * Stops the log, exports it to a file, and opens an Intent to share it.
     * If there is nothing to share, shows appropriate alert dialogs.
     */
    @Override
    public void onShareClicked()
    {
        LvmLogger.debugTrace("LIVE: Clicked share");
        // With open log files the user confirms first; with none, only the not-connected message
        // is shown.
        if(LiveDataLogger.getInstance().hasOpenFiles())
        {
            AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AppTheme_AlertDialogStyle))
                    .setMessage(R.string.export_share_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A non-null result from stopLog means a log was closed and can be
                            // reported; null shows the start-log-first dialog instead.
                            if(LiveDataLogger.getInstance().stopLog()!=null)
                            {
                                LogFileReport report = LiveDataLogger.getInstance().getReport();
                                DataLogExporter exporter = new DataLogExporter();
                                // A null file from the exporter skips sharing, leaves logging
                                // stopped and keeps lastSharedFile as it was.
                                File sharedFile = exporter.exportToFile(report);
                                if (sharedFile != null) {
                                    Intent sendIntent;
                                    // Create an intent to share the exported file
                                    sendIntent = createShareIntent(-4, sharedFile.getAbsolutePath());
                                    startActivity(Intent.createChooser(sendIntent, "How would you like to share?"));
                                    // Restarts logging with a new log through updateLogging, which
                                    // happens only if Bluetooth is still connected and pids are
                                    // loaded.
                                    setLogging(LiveFragment.this, true);
                                    // The previous export is removed now and this one is kept
                                    // until the next share, so the share target can still read it
                                    // after the chooser closes.
                                    if (lastSharedFile != null && !lastSharedFile.equals(sharedFile)) {
                                        lastSharedFile.delete();
                                    }
                                    lastSharedFile = sharedFile;
                                    // File.deleteOnExit asks the JVM to remove the kept export at
                                    // normal shutdown as well.
                                    sharedFile.deleteOnExit();
                                }
                            }
                            else
                            {
                                AlertDialog startLogDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AppTheme_AlertDialogStyle))
                                        .setMessage(R.string.start_log_first)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            // Empty handler: pressing the button only dismisses
                                            // the dialog, as with the cancel and not-connected
                                            // buttons.
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).create();
                                startLogDialog.show();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).create();
            dialog.show();
        }
        else
        {
            AlertDialog emptyList = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AppTheme_AlertDialogStyle))
                    .setMessage(R.string.not_connected_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
            emptyList.show();
        }
    }

    /**
     * Ignores requestCode and resultCode; any returning activity, including the pid setup started
     * with 0xBEEF, just rebuilds the options menu.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        this.getActivity().invalidateOptionsMenu();
    }

    /**
     * In landscape nothing is inflated, so the toolbar shows no live icons there.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(BDWidgetUtils.isPortrait())
        {
            inflater.inflate(R.menu.toolbar_icons_live, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.inflateView(2131689480, R.layout.live_data_frame, inflater, container, savedInstanceState);

        // Stored for createGraphView; the root must be a ConstraintLayout because it is cast to
        // one.
        this.inflater = inflater;
        this.container = (ConstraintLayout)rootView;

        // Views are built before refreshLayout, which uses recyclerView without a null check.
        this.createRecyclerView();
        this.createGraphView();

        this.findPlaceholderViews();

        this.refreshLayout();

        // Registered here and removed in onDestroyView, so callbacks stop with the view.
        VehicleManager vm = VehicleManager.getOrCreateInstance();
        vm.addListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        VehicleManager vm = VehicleManager.getOrCreateInstance();
        vm.removeListener(this);

        // Detaches the graph from the logger's listeners before clearing its child views.
        if(this.graphView != null)
        {
            LiveDataLogger.getInstance().removeListener(this.graphView);
            this.graphView.removeAllViews();
        }

        super.onDestroyView();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Ends list edit mode, then requests the pid setup screen by intent action; its return
            // lands in onActivityResult.
            case R.id.set_selections:
                if(recyclerView!=null)
                {
                    recyclerView.endEditMode();
                }
                LvmLogger.debugTrace("LIVE: Clicked setup");
                Intent intent = new Intent();
                intent.setAction("com.sybedor.miravik.REQUEST_PIDS");
                intent.putExtra("ST", 1);
                startActivityForResult(intent, 0xBEEF);
                return true;
            case R.id.live_share_button:
                onShareClicked();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        this.pauseUpdates();

        super.onPause();
    }

    @Override
    public void onResume() {
        // Rebuilds layout and logging every time the fragment resumes, for example after returning
        // from the pid setup screen.
        this.refreshLayout();

        super.onResume();
    }

    @Override
    public void onStart() {
        // A local BACK_PRESSED broadcast ends the list's edit mode if it is active; any exception,
        // such as one from a null recycler, is logged instead of thrown.
        logReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try
                {
                    if (getRecycler(LiveFragment.this).isEditMode())
                        getRecycler(LiveFragment.this).endEditMode();
                }
                catch (Exception e)
                {
                    LvmLogger.logError(e.getMessage());
                }
            }
        };
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).registerReceiver(logReceiver,
                new IntentFilter("BACK_PRESSED"));

        super.onStart();
    }

    @Override
    public void onStop() {
        // Unregisters the receiver created in onStart, keeping the registrations paired.
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).unregisterReceiver(logReceiver);
        this.pauseUpdates();

        super.onStop();
    }

    /**
     * Can run before the view exists, so refreshLayout waits until recyclerView is set; becoming
     * visible also lets the activity rotate freely with the sensor.
     */
    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);

        this.visibleToUser = visible;

        if(visible)
        {
            Activity parentActivity = getActivity();
            if(parentActivity!=null)
            {
                parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }

        if (this.visibleToUser && this.recyclerView!=null) {
            LvmLogger.debugTrace("this fragment is now visible");
            this.refreshLayout();
        } else {
            LvmLogger.debugTrace("this fragment is now invisible");
        }
    }

    /**
     * Static accessors let the anonymous receiver and dialog listener reach private members
     * through an explicit fragment reference.
     */
    static BDWidgetRecycler getRecycler(LiveFragment liveFragment) {
        return liveFragment.recyclerView;
    }

    static void setLogging(LiveFragment liveFragment, boolean newState) {
        liveFragment.updateLogging(newState);
    }
}
