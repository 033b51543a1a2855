/*
 * Builds the settings screen from segmented radio groups, each tied to one VehicleSettings value:
 * tips shown, tip reset, metric units, single-PID landscape mode, keeping the screen on, and a
 * privacy-statement row. onCreate looks up the views and restores each group's checked state from
 * VehicleSettings. Only then does it attach that group's listener, so restoring state writes
 * nothing back. Each listener reads the group's checked id and stores the matching setting, mostly
 * only when it differs from the stored value. An account row opens sign-up or account editing
 * depending on whether the user is anonymous, and the options menu adds a license screen.
 */
package com.sybedor.miravik.activities.more;

import app.miravik.reports.AppContainer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.R;
import com.sybedor.miravik.auth.AuthenticationRepository;
import com.sybedor.miravik.editaccount.EditAccountActivity;
import com.sybedor.miravik.signup.view.SignUpActivity;
import info.hoang8f.android.segmented.SegmentedGroup;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.VehicleQueryBuilder;
import com.sybedor.miravik.vehicle.BDPid;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;

import java.util.ArrayList;
import java.util.Iterator;

public class SettingsActivity extends ActivityWithMenu {


    View accountRow;

    /**
     * Taken from AppContainer.instance when the activity object is constructed, so the container
     * must exist before this screen is created.
     */
    AuthenticationRepository authenticationRepository = AppContainer.instance.getAuthenticationRepository();

    SegmentedGroup resetTipsGroup;
    SegmentedGroup showTipsGroup;
    SegmentedGroup metricGroup;
    SegmentedGroup singlePidModeGroup;
    SegmentedGroup keepScreenAliveGroup;
    SegmentedGroup privacyGroup;

    private ImageView singleModeImage;

    Context hostActivity;

    private void setSettingsIcon() {
        ImageView settingsImage;
        settingsImage = findViewById(R.id.settingsIcon);
        settingsImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings));
    }

    /**
     * Sets white text on ten radio buttons across the tips, reset, screen, metric and single-PID
     * groups.
     */
    private void colorRadioButtons() {
        RadioButton rb = findViewById(R.id.showTipsB);
        rb.setTextColor(Color.WHITE);
        rb = findViewById(R.id.keepScreenN);
        rb.setTextColor(Color.WHITE);
        rb = findViewById(R.id.keepScreenY);
        rb.setTextColor(Color.WHITE);
        rb = findViewById(R.id.showTipsR);
        rb.setTextColor(Color.WHITE);
        rb = findViewById(R.id.showTipsY);
        rb.setTextColor(Color.WHITE);
        rb = findViewById(R.id.tipsResetR);
        rb.setTextColor(Color.WHITE);
        rb = findViewById(R.id.metricY);
        rb.setTextColor(Color.WHITE);
        rb = findViewById(R.id.metricN);
        rb.setTextColor(Color.WHITE);
        rb = findViewById(R.id.singlePidY);
        rb.setTextColor(Color.WHITE);
        rb = findViewById(R.id.singlePidN);
        rb.setTextColor(Color.WHITE);

    }


    private void setupAccountRow() {
        bindAccountRowClick();
    }

    private void bindAccountRowClick() {
        accountRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAccountClick(SettingsActivity.this);


            }
        });
    }


    private void hideAccountRowIfLoggedIn() {
        // The test is the hide-North-American-features flag; when it is set, both the account row
        // and the single-mode image are removed from the layout.
        if(VehicleSettings.getInstance().isHideNorthAmericanFeatures()) {
            accountRow.setVisibility(View.GONE);
            singleModeImage.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the header icon. Single-PID mode shows the single-PID icon and hides the settings
     * icon; otherwise the settings icon is shown with its drawable reloaded and the single-PID
     * icon is hidden.
     */
    private void updatePidModeImage(boolean isEnabled) {
        ImageView settings = findViewById(R.id.settingsIcon);
        ImageView pidMode = findViewById(R.id.singlePidModeIcon);

        if (isEnabled) {
            pidMode.setVisibility(View.VISIBLE);
            settings.setVisibility(View.GONE);
        } else {
            settings.setVisibility(View.VISIBLE);
            setSettingsIcon();
            pidMode.setVisibility(View.GONE);
        }
    }

    private void openAccountScreen() {
        // Anonymous users are sent to sign-up; any other user goes to account editing.
        if(authenticationRepository.isAnonymousUser()) {
            startActivity(new Intent(this, SignUpActivity.class));
        } else {
            startActivity(new Intent(this, EditAccountActivity.class));
        }
    }


    @Override
    public String getTitleText() {
        return "Settings";
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        hostActivity = this;
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_settings);
        setLayoutResId(R.menu.share_menu);

        accountRow = findViewById(R.id.account_row);
        singleModeImage = findViewById(R.id.singleModeImage);
        resetTipsGroup = findViewById(R.id.resetTipsRG);
        showTipsGroup = findViewById(R.id.showTipsRG);
        metricGroup = findViewById(R.id.metricRG);
        singlePidModeGroup = findViewById(R.id.singlePidModeRG);
        keepScreenAliveGroup = findViewById(R.id.keepScreenAliveRG);
        privacyGroup = findViewById(R.id.privacyStatementRG);

        hideAccountRowIfLoggedIn();
        setupAccountRow();

        bindResetTipsListener();

        colorRadioButtons();

        ((RadioButton) showTipsGroup.getChildAt(0)).setChecked(!VehicleSettings.getInstance().shouldShowTips());
        ((RadioButton) showTipsGroup.getChildAt(1)).setChecked(VehicleSettings.getInstance().shouldShowTips());

        // The group was restored above with child 0 meaning tips off and child 1 tips on; from
        // here, a checked showTipsY stores true and any other id stores false.
        showTipsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                boolean shouldShow = radioGroup.getCheckedRadioButtonId() == R.id.showTipsY;
                LvmLogger.debugTrace("Show Tips selected: " + shouldShow);
                VehicleSettings.getInstance().setShowTips(shouldShow);
            }
        });

        ((RadioButton) metricGroup.getChildAt(0)).setChecked(VehicleSettings.getInstance().isActiveUnits());
        ((RadioButton) metricGroup.getChildAt(1)).setChecked(!VehicleSettings.getInstance().isActiveUnits());

        // The metric group is restored with child 0 as metric before its listener is bound, so the
        // restore does not trigger the per-PID rewrite.
        bindMetricListener();


        boolean isSinglePid = VehicleSettings.getInstance().isSinglePidsLandscape();
        ((RadioButton) singlePidModeGroup.getChildAt(0)).setChecked(isSinglePid);
        ((RadioButton) singlePidModeGroup.getChildAt(1)).setChecked(!isSinglePid);
        // Sets the header icon to match the stored mode before any user change.
        updatePidModeImage(isSinglePid);

        singlePidModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                boolean isSinglePid = radioGroup.getCheckedRadioButtonId() == R.id.singlePidY;
                LvmLogger.debugTrace("Single PID mode selected : " + isSinglePid);
                // Writes only on a real change, but the icon is refreshed on every check change.
                if (isSinglePid != VehicleSettings.getInstance().isSinglePidsLandscape()) {
                    VehicleSettings.getInstance().setSinglePidsLandscape(isSinglePid);
                }
                applySingleModeVisibility(SettingsActivity.this,isSinglePid);
            }
        });
        boolean shouldKeepScreenAlive = VehicleSettings.getInstance().isKeepScreenOn();
        ((RadioButton) keepScreenAliveGroup.getChildAt(0)).setChecked(shouldKeepScreenAlive);
        ((RadioButton) keepScreenAliveGroup.getChildAt(1)).setChecked(!shouldKeepScreenAlive);

        keepScreenAliveGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                boolean shouldKeepScreenAlive = radioGroup.getCheckedRadioButtonId() == R.id.keepScreenY;
                LvmLogger.debugTrace("Should Keep Screen Alive : " + shouldKeepScreenAlive);
                if (shouldKeepScreenAlive != VehicleSettings.getInstance().isKeepScreenOn()) {
                    VehicleSettings.getInstance().setKeepScreenOn(shouldKeepScreenAlive);
                }
            }
        });


        // The privacy group acts as a button: any check change logs the press, unchecks its first
        // child so the row does not stay selected, and opens the privacy statement.
        privacyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                Intent intent = new Intent(getApplicationContext(), PrivacyStatementActivity.class);
                VehicleQueryBuilder.logButtonPress(PrivacyStatementActivity.class.getName());
                ((RadioButton) privacyGroup.getChildAt(0)).setChecked(false);
                startActivity(intent);
            }
        });
    }

    /**
     * Forwards to updatePidModeImage on the given activity; the single-PID listener calls it with
     * the newly chosen mode.
     */
    static void applySingleModeVisibility(SettingsActivity settingsActivity, boolean applyForVisible) {
        settingsActivity.updatePidModeImage(applyForVisible);

    }

    private void bindResetTipsListener() {
        resetTipsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup radioGroup, int checkedId) {
                LvmLogger.debugTrace("Reset Tips selected");

                // Only the reset button does anything here. The later clearCheck fires this
                // listener again with no checked button, which fails this test, so the reset runs
                // once per tap.
                if (radioGroup.getCheckedRadioButtonId() == R.id.tipsResetR) {
                    // Clears the record of tips already shown and resets the common flag, so tips
                    // appear again.
                    VehicleSettings.getInstance().clearTipsShown();
                    VehicleSettings.getInstance().setCommonShown(false);

                    // After 100 ms the check is cleared so the reset button can be tapped again,
                    // and the isFinishing test skips this if the screen is closing. new Handler()
                    // binds to the current thread's looper, here the UI thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LvmLogger.debugTrace("Posted delayed clear");
                            if (!isFinishing())
                                radioGroup.clearCheck();
                        }
                    }, 100);

                }

            }
        });
    }

    private void bindMetricListener() {
        metricGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                boolean useMetric = radioGroup.getCheckedRadioButtonId() == R.id.metricY;
                LvmLogger.debugTrace("Metric selected : " + useMetric);
                // Only a real unit change rewrites the PIDs. Each PID from VehicleManager gets the
                // new unit flag and saves its own preference, so per-PID stored units follow the
                // global setting.
                if (useMetric != VehicleSettings.getInstance().isActiveUnits()) {
                    VehicleSettings.getInstance().setActiveUnits(useMetric);

                    ArrayList<BDPid> pids = VehicleManager.getOrCreateInstance().getAllPids();

                    Iterator<BDPid> pidIterator = pids.iterator();
                    while (pidIterator.hasNext()) {
                        BDPid cur = pidIterator.next();
                        cur.setMetricInUse(useMetric);
                        cur.savePidPrefrence();
                    }

                }

            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Starts the license screen; break, not return, so the item still goes on to the base
            // class handler.
            case R.id.licence_menu_item: {
                startActivity(new Intent(this, LicenseActivity.class));
                break;
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static forwarder used by the account row's click listener.
     */
    static void handleAccountClick(SettingsActivity activity) {
        activity.openAccountScreen();
    }

}
