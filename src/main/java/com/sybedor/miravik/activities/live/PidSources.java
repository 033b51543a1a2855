/*
 * Lets the user choose which vehicle PIDs are selected for live data, showing them grouped in an
 * expandable list under one of three sources: selected, supported, or all displayable PIDs.
 * onCreate wires up the source radio group and the search box. setFilterMode then rebuilds
 * displayedPids from VehicleManager and re-sets the search text, whose watcher narrows the list by
 * search terms and hands it to showGroupedPids for grouping by mode and PID number. Clicking a
 * row's selector toggles that PID's selection, position and colour, and may raise a one-time
 * warning above five selections. finish compares the selection with the snapshot taken in onCreate
 * and drops deselected PIDs from LiveDataLogger.
 */
package com.sybedor.miravik.activities.live;

import app.adapters.PidListAdapter;
import connection.ConnectionManager;
import app.logging.LiveDataLogger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.TipsDialog;
import com.sybedor.miravik.activities.scan.NoticeDialogFragment;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.BDWidgetUtils;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.vehicle.BDPid;
import com.sybedor.miravik.vehicle.VehicleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PidSources extends ActivityWithMenu implements View.OnClickListener {

    /**
     * Position handed to each toggled PID. It starts at -1 and drops by one after every click, so
     * the first toggle gets -1, the next -2, and so on.
     */
    private int positionCounter;
    /**
     * Static, so it outlives the activity instance. -1 means no mode has been chosen yet in this
     * process, and nothing in this class sets it back to -1, so a later launch reuses the last
     * mode instead of reading the ST extra. 0 means selected, 1 supported, and any other value
     * shows all displayable PIDs.
     */
    private static int filterMode = -1;
    /**
     * PIDs of the current source. The search watcher filters this list, and shows it unchanged
     * when the search box is empty.
     */
    ArrayList displayedPids;
    /**
     * Snapshot of the PIDs that were selected when onCreate ran. finish compares it with the live
     * selection, and checkEmptySource tests whether it is empty.
     */
    ArrayList initialSelection;
    /**
     * Set once the limit warning has been shown. Only onCreate clears it, so the warning appears
     * at most once per creation of the activity.
     */
    private boolean limitWarningShown;
    /**
     * Selected count after the previous toggle, used to tell whether a click raised or lowered the
     * count.
     */
    private int previousSelectedCount;
    private boolean canWarn;

    private ToggleButton[] toggleButtons = new ToggleButton[3];
    private EditText searchBox;
    private ListView pidListView;
    RadioGroup sourceGroup;

    public PidSources() {
        positionCounter = -1;
    }

    /**
     * Appends the PID to the list stored under a four-hex-digit key built from its mode and PID
     * number, creating the list on first use. For example, mode 1 and PID 0x0C give key "010C", so
     * PIDs that share both numbers land in one group.
     */
    private void addToGroup(HashMap pidGroups, BDPid showingPid) {
        String pidId = String.format("%02X%02X", showingPid.getMode(), showingPid.getPid());

        if (pidGroups.containsKey(pidId)) {
            ((ArrayList) pidGroups.get(pidId)).add(showingPid);
        } else {
            ArrayList groupPids = new ArrayList();
            groupPids.add(showingPid);
            pidGroups.put(pidId, groupPids);
        }
    }

    /**
     * Applies the same displayability and filterMode rules as filterPids, so an already filtered
     * list, such as search results, is checked again against the current mode before grouping. An
     * empty input yields an empty map.
     */
    private HashMap groupFilteredPids(ArrayList requestedPids) {
        Iterator it = requestedPids.iterator();
        HashMap pidsDisplay = new HashMap();

        while (it.hasNext()) {
            BDPid showingPid = (BDPid) it.next();
            if (!showingPid.isDisplayable()) {
                continue;
            }

            switch (filterMode) {
                case 0:
                    if (showingPid.isSelected()) {
                        addToGroup(pidsDisplay, showingPid);
                    }
                    break;
                case 1:
                    if (showingPid.isSupported()) {
                        addToGroup(pidsDisplay, showingPid);
                    }

                    break;
                default:
                    addToGroup(pidsDisplay, showingPid);
            }
        }

        return pidsDisplay;
    }


    /**
     * Picks the first enabled button in the order selected, supported, all, and applies its mode;
     * whenever one is enabled, this replaces the mode read from the ST extra. setFilterMode writes
     * to searchBox, so setupSearchBox must run first.
     */
    private void selectDefaultSource() {

        RadioButton radio_selected = (RadioButton) findViewById(R.id.lv_selected_source);
        RadioButton radio_supported = (RadioButton) findViewById(R.id.lv_supported_source);
        RadioButton radio_allbdpids = (RadioButton) findViewById(R.id.lv_allbdpids_source);

        // Select the proper source based on what is enabled
        if (radio_selected.isEnabled()) {
            setFilterMode(0);
        } else if (radio_supported.isEnabled()) {
            setFilterMode(1);
        } else if (radio_allbdpids.isEnabled()) {
            setFilterMode(2);
        }

    }

    /**
     * Counts selections across every PID in VehicleManager, including PIDs that are not
     * displayable or not in the current source.
     */
    private int countSelected() {
        ArrayList pids = VehicleManager.getOrCreateInstance().getAllPids();
        Iterator it = pids.iterator();
        int selectedCount = 0;

        while (it.hasNext()) {
            BDPid showingPid = (BDPid) it.next();
            if (showingPid.isSelected()) {
                selectedCount++;
            }
        }

        return selectedCount;
    }

    /**
     * Groups the given PIDs and installs a new PidListAdapter, which also acts as the group click
     * listener. The branch below only writes stored setting flags. The Bluetooth flag wins when
     * Bluetooth is down in supported mode. The no-selection flag also fires when a search in
     * selected mode matches nothing, because pids is the list passed in rather than the full
     * source.
     */
    private void showGroupedPids(final ArrayList pids) {
        final ExpandableListView exList = (ExpandableListView) findViewById(R.id.bd_pidgroupsVIEW);
        HashMap pidGroups = this.groupFilteredPids(pids);
        LvmLogger.debugTrace("PID MAP LENGTH: " + pidGroups.size());
        final PidListAdapter pidList = new PidListAdapter(this, this, pidGroups);


        exList.setOnGroupClickListener(pidList);

        exList.setGroupIndicator(null);
        exList.setDivider(null);

        // Show alerts about lack of bluetooth
        if (!Utils.isBTConnected() && filterMode == 1)
            BDApplication.setIntSetting(R.string.key_nocache_nobt_noselected, true);
            // If we have no selected PIDs show warning
        else if (pids.isEmpty() && filterMode == 0)
            BDApplication.setIntSetting(R.string.key_nocache_noselected, true);

        // runOnUiThread runs the block at once when already on the UI thread, as it is from
        // onCreate or the text watcher, and queues it otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                exList.setAdapter(pidList);
            }
        });


    }

    /**
     * Builds a fresh list of the displayable PIDs that pass the static filterMode: selected ones
     * for 0, supported ones for 1, and all of them for any other value.
     */
    private ArrayList filterPids(int mode) {
        ArrayList allPids = VehicleManager.getOrCreateInstance().getAllPids();
        ArrayList newPids = new ArrayList();
        Iterator it = allPids.iterator();

        while (it.hasNext()) {
            BDPid showingPid = (BDPid) it.next();
            if (!showingPid.isDisplayable()) {
                continue;
            }

            switch (filterMode) {
                case 0:
                    if (showingPid.isSelected()) {
                        newPids.add(showingPid);
                    }
                    break;
                case 1:
                    if (showingPid.isSupported()) {
                        newPids.add(showingPid);
                    }

                    break;
                default:
                    newPids.add(showingPid);
            }
        }

        return newPids;
    }


    /**
     * Sets the text of all three source buttons to white.
     */
    private void colorSourceButtons() {

        RadioButton radio_selected = (RadioButton) findViewById(R.id.lv_selected_source);
        radio_selected.setTextColor(Color.WHITE);
        RadioButton radio_supported = (RadioButton) findViewById(R.id.lv_supported_source);
        radio_supported.setTextColor(Color.WHITE);
        RadioButton radio_allbdpids = (RadioButton) findViewById(R.id.lv_allbdpids_source);
        radio_allbdpids.setTextColor(Color.WHITE);
    }

    /**
     * Needs initialSelection to be filled already. When nothing was selected at launch, it checks
     * a source that is not empty instead: the all-PIDs button when no connection is alive, and the
     * supported button when one is. Checking a button fires the group listener, which calls
     * setFilterMode.
     */
    private void checkEmptySource() {

        RadioButton supportedSource = (RadioButton) findViewById(R.id.lv_supported_source);
        RadioButton selectedSource = (RadioButton) findViewById(R.id.lv_allbdpids_source);

        if (!ConnectionManager.getInstance().isConnectionAlive()) {
            if (this.initialSelection.size() == 0) {
                selectedSource.setChecked(true);
            }
        } else {
            if (this.initialSelection.size() == 0) {
                supportedSource.setChecked(true);
            }
        }
    }


    /**
     * Maps the checked button's position within the group (0, 1 or 2) to the filter mode of the
     * same number. A child at any other index changes nothing.
     */
    private void setupSourceGroup() {
        sourceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                View filterSource = sourceGroup.findViewById(checkedId);
                switch (sourceGroup.indexOfChild(filterSource)) {
                    case 0:
                        setFilterMode(0);
                        break;
                    case 1:
                        setFilterMode(1);
                        break;
                    case 2:
                        setFilterMode(2);
                        break;
                }

            }
        });
    }



    /**
     * Looks up the same view as showGroupedPids, here as a plain ListView. Tapping a row takes
     * focus away from the search box.
     */
    private void setupListView() {
        pidListView = (ListView) findViewById(R.id.bd_pidgroupsVIEW);
        pidListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                if (searchBox != null) {
                    searchBox.clearFocus();
                    searchBox.setSelected(false);
                }
            }
        });
    }

    /**
     * Turns off suggestions for the box. Each text change rebuilds the shown list from
     * displayedPids, and the key and focus listeners hide the soft keyboard.
     */
    private void setupSearchBox() {
        searchBox = (EditText) findViewById(R.id.live_searchbox);
        searchBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchBox.addTextChangedListener(new TextWatcher() {
            // Returns false on the first term that s does not contain. An empty term array matches
            // every string.
            private boolean matchesAllTerms(String[] matchTerms, String s) {
                int i = 0;

                while (i < matchTerms.length) {
                    if (!s.contains(matchTerms[i])) {
                        return false;
                    }
                    i++;
                }

                LvmLogger.debugTrace("LIVE: Match: " + s);
                return true;
            }


            @Override
            public void afterTextChanged(Editable s) {
                // Also runs when setFilterMode re-sets the same text, which is how a change of
                // source redraws the list.
                if (searchBox.getText().length() != 0) {
                    ArrayList resultsPids = new ArrayList();
                    // The query is lowercased and split on single spaces, and a PID matches when
                    // its searchable string contains every term; for "fuel trim", both "fuel" and
                    // "trim" must appear. Doubled or leading spaces add an empty term, which every
                    // string contains. A query made only of spaces splits into no terms, so every
                    // PID matches.
                    String searchText = searchBox.getText().toString().toLowerCase();
                    String[] breakTerms = searchText.split(" ");

                    int i = 0;

                    while (i < displayedPids.size()) {
                        if (matchesAllTerms(breakTerms, ((BDPid) displayedPids.get(i)).getSearchableString())) {
                            resultsPids.add((BDPid) displayedPids.get(i));
                        }
                        i += 1;
                    }

                    LvmLogger.debugTrace("SEARCH: setting results adapter");
                    showGroupedPids(resultsPids);
                } else {
                    LvmLogger.debugTrace("SEARCH: setting normal adapter");
                    showGroupedPids(displayedPids);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        searchBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false leaves Enter to its default handling after the keyboard is
                // hidden.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    ((InputMethodManager) PidSources.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                return false;
            }
        });
        // Hides the keyboard both when the box gains focus and when it loses it.
        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ((InputMethodManager) PidSources.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
    }


    @Override
    public String getTitleText() {
        return "Live Data";
    }


    // If any PIDs were removed from the list, then cancel and remove any PIDs from live stream
    @Override
    public void finish() {

        // Only removals are sent to LiveDataLogger; newly selected PIDs are not added here.
        // Membership is tested with ArrayList.contains, which uses BDPid.equals.
        ArrayList afterSelection = new ArrayList();
        ArrayList pids = VehicleManager.getOrCreateInstance().getAllPids();

        //create a new list of the currently selected pids.
        Iterator it = pids.iterator();
        while (it.hasNext()) {
            BDPid currPID = (BDPid) it.next();
            if (currPID.isSelected()) {
                afterSelection.add(currPID);
            }
        }

        //go through the list of intially selected pids and
        // If the cached list does not contain a pid from the original list, then
        // remove it from logging.
        it = this.initialSelection.iterator();
        while (it.hasNext()) {
            BDPid currPID = (BDPid) it.next();
            if (!afterSelection.contains(currPID)) {
                LiveDataLogger.getInstance().removePid(currPID.getId());
            }
        }


        LvmLogger.debugTrace("LIVE: Calling finish");
        // Returns RESULT_OK with an empty intent before the superclass finishes the activity.
        setResult(Activity.RESULT_OK, new Intent());
        super.finish();
    }

    /**
     * The order matters. displayedPids must be rebuilt before setText, because re-setting the
     * current text triggers afterTextChanged, which redraws from displayedPids and keeps any
     * search applied. searchBox must already exist.
     */
    private void setFilterMode(int mode) {
        LvmLogger.debugTrace("LIVE: fixing menu");
        filterMode = mode;
        displayedPids = filterPids(mode);
        searchBox.setText(searchBox.getText().toString());
    }


    @Override
    public void onClick(View v) {

        // The tag holds a PID id that is looked up in VehicleManager. Both the knob indicator and
        // the action group toggle selection.
        if (v.getId() == R.id.bd_knob_indicator || v.getId() == R.id.pid_action_group) {
            if (v.getTag() != null) {
                String tag = (String) v.getTag();
                LvmLogger.debugTrace("LIVE: Clicked chkbox with tag: " + tag);

                BDPid selVehicle = VehicleManager.getOrCreateInstance().getPidById(tag);
                selVehicle.toggleSelected();
                // Post-decrement: this PID gets the current counter value, and the counter then
                // drops by one.
                selVehicle.setPosition(this.positionCounter--);

                // If color is the default select one
                if (selVehicle.getColor() == Color.BLACK) {
                    selVehicle.setColor(BDWidgetUtils.pickColor());
                }

                // Check the number selected vs number previously selected
                int pidCount = countSelected();
                if (pidCount > 5
                        && pidCount > previousSelectedCount
                        && canWarn && !limitWarningShown) {
                    canWarn = false;
                    LvmLogger.debugTrace("Multiple selected");
                    NoticeDialogFragment.newMessage(R.string.WARNING_CAPTION, R.string.MAX_PIDS_WARNING).show(getSupportFragmentManager(), "pidcount");
                    canWarn = false;
                    limitWarningShown = true;
                } else if ((pidCount > 5) && (pidCount < previousSelectedCount)) {
                    canWarn = true;
                }

                // Redraws the visible rows to show the new state and colour. previousSelectedCount
                // is updated only after the check, so the next click compares against this one.
                pidListView.invalidateViews();
                previousSelectedCount = pidCount;


            }
        } else if (v.getId() == R.id.pid_detail) {
            if (v.getTag() != null) {
                String tag = (String) v.getTag();
                LvmLogger.debugTrace("LIVE: Clicked setup with tag: " + tag);

                // Opens the detail screen for the tagged PID id.
                Intent intent = new Intent(this, DataDetailActivity.class);
                intent.putExtra(DataDetailActivity.pidExtraKey, tag);
                startActivity(intent);
            }
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pid_sources_view);
        setLayoutResId(R.menu.menu_common_liveactivity);

        colorSourceButtons();

        // The counter and warning flags start fresh on each creation. previousSelectedCount begins
        // at the current selection, so the first click compares against it.
        this.previousSelectedCount = countSelected();
        this.canWarn = true;
        this.limitWarningShown = false;

        Bundle ext = this.getIntent().getExtras();

        // Initial launch state, kept static so the source doesn't switch on rotation
        if (ext != null && filterMode == -1) {
            // ST defaults to 1 (supported) when the extras lack it. Without extras, filterMode
            // stays as it was.
            filterMode = ext.getInt("ST", 1);
        }

        sourceGroup = (RadioGroup) findViewById(R.id.rg_source_group);

        // setupSearchBox must run before selectDefaultSource, because setFilterMode writes to the
        // search box.
        setupListView();    //configure the listview
        setupSourceGroup(); //pids selection source
        setupSearchBox();   //configure search box

        selectDefaultSource();
        // Repeats the draw that setFilterMode already triggered through the watcher. When no
        // source button is enabled, this is the only draw.
        displayedPids = filterPids(filterMode);
        showGroupedPids(displayedPids);

        TipsDialog.showTipIgnoringFlag(this, "Tap the '>' button to the right of each data source to configure its settings.", Boolean.TRUE);

        // The snapshot must be taken before checkEmptySource and finish, which both read it.
        this.initialSelection = new ArrayList<BDPid>();
        ArrayList pids = VehicleManager.getOrCreateInstance().getAllPids();
        Iterator it = pids.iterator();
        while (it.hasNext()) {
            BDPid currPID = (BDPid) it.next();
            if (currPID.isSelected()) {
                this.initialSelection.add(currPID);
            }
        }

        checkEmptySource();
    }

}
