/*
 * Shows and edits the settings of one vehicle PID, looked up by the string under the "PID" intent
 * extra. It covers the title, whether the PID is supported this session, its hex code, its units,
 * its range, a custom min/max, its display type and its colour. The PID object is the shared
 * state: the unit buttons, the display-type selector, the seek bars, the custom-value dialog and
 * the colour carousel all write to it, and most of them then call updatePidViews or refreshPager
 * to redraw. Limits are stored in metric and converted to imperial or psi only for display; typed
 * input is converted back before it is stored. onCreate must inflate the layout first, then build
 * unitsGroup, the seek bars, the display selector and viewPager, because updatePidViews uses all
 * of them.
 */
package com.sybedor.miravik.activities.live;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.R;
import com.sybedor.miravik.adapters.carousel.MyPagerAdapter;
import com.sybedor.miravik.utils.BDWidgetUtils;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.vehicle.BDPid;
import com.sybedor.miravik.vehicle.VehicleManager;

import info.hoang8f.android.segmented.SegmentedGroup;

public class DataDetailActivity extends ActivityWithMenu implements View.OnClickListener {

    /**
     * Set in onCreate to the same object as pid, so the PID being edited can be read statically.
     */
    public static BDPid currentPid;

    public static String pidExtraKey = "PID";
    /**
     * Palette size, used in onPageSelected to wrap a pager position onto a palette index.
     */
    public static final int colorCount = BDWidgetUtils.getColors().length;
    public ViewPager viewPager;
    public MyPagerAdapter pagerAdapter;
    SegmentedGroup unitsGroup;
    RadioButton metricButton;
    RadioButton imperialButton;
    RadioButton psiButton;
    SegmentedGroup displayTypeGroup;
    private BDPid pid;
    private SeekBar minSeekBar;
    private SeekBar maxSeekBar;
    /**
     * Read once from the PID in setupDisplayTypeSelector and passed to the adapter by
     * refreshPager; the selector listener updates the PID but does not change this field.
     */
    private int displayType;

    /**
     * Becomes true in updatePidViews only when the PID supports imperial units; until then onClick
     * skips the unit switch and only redraws.
     */
    boolean unitsSelectorEnabled;

    /**
     * Opens a numeric input dialog for the custom max (max true) or the custom min. The title
     * shows the allowed range in the active units: for the max it runs from the current custom min
     * up to the full max, and for the min from the full min up to the current custom max.
     */
    private void showCustomValueDialog(final boolean max) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (max) {
            builder.setTitle(String.format("Enter a custom maximum value between %.2f and %.2f", getCustomMinValueDisplay(), getMaxValueDisplay()));
        } else {
            builder.setTitle(String.format("Enter a custom minimum value between %.2f and %.2f", getMinValueDisplay(), getCustomMaxValueDisplay()));
        }

        // Set up the input
        final EditText input = new EditText(this);
        input.setSelected(true);
        // Allows a sign and decimals, so entries such as -40 or 12.5 can be typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    double value = Double.parseDouble(input.getText().toString());

                    // Typed values are in the displayed units, so convert them back to the metric
                    // value that the PID stores. For example, 30 typed while psi is active is
                    // stored through psiToKpa.
                    if (!pid.isMetricInUse() && !pid.isPsiInUse()) {
                        value = UnitConverter.toMetric(pid.getImperialUnits(), pid.getUnitsString(), value);
                    } else if (!pid.isMetricInUse() && pid.isPsiInUse()) {
                        value = UnitConverter.psiToKpa(value);
                    }

                    // Values outside the range are ignored without any message. A new max must be
                    // strictly above the custom min and no more than the full max; a new min must
                    // be strictly below the custom max and no less than the full min.
                    if (max) {
                        if (value > pid.getCustomMinValue() && value <= pid.getMaxValue()) {
                            pid.setCustomMaxValue(value);
                        }
                    } else {
                        if (value < pid.getCustomMaxValue() && value >= pid.getMinValue()) {
                            pid.setCustomMinValue(value);
                        }
                    }
                    // Syncs the seek bars first, then the text views, so both show the stored
                    // value.
                    updateSeekBarProgress();
                    updatePidViews(pid);
                } catch (NumberFormatException e) {
                    LvmLogger.logErrorWithThrowable("Error formatting number", e);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Linear search of the palette; returns the index of the first exact ARGB match, or -1 when
     * the colour is not in it.
     */
    private int findColorIndex(int colorToFind) {
        int[] colors = BDWidgetUtils.getColors();
        for (int i = 0; i < colors.length; i++) {
            if (colorToFind == colors[i]) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getTitleText() {
        return "Data Details";
    }

    /**
     * Handles taps on the unit buttons. The tapped view is cast to RadioButton, and its id picks
     * metric, imperial or psi; the choice is saved with savePidPrefrence. The pager is rebuilt so
     * its widgets use the new units, and the text views are refreshed even when the selector is
     * disabled.
     */
    @Override
    public void onClick(View v) {
        LvmLogger.debugTrace("On click");
        //do nothing if the units selector is not enabled.
        if (unitsSelectorEnabled) {
            boolean checked = ((RadioButton) v).isChecked();
            // Check which radio button was clicked
            switch (v.getId()) {
                case R.id.det_seg_metric:
                    if (checked) {
                        LvmLogger.debugTrace("LIVE: Metric Units selected");
                        pid.setMetricInUse(true);
                        pid.savePidPrefrence();
                    }
                    break;
                case R.id.det_seg_imperial:
                    if (checked) {
                        LvmLogger.debugTrace("LIVE: Imperial Units selected");
                        pid.setMetricInUse(false);
                        pid.savePidPrefrence();
                    }
                    break;
                case R.id.det_seg_psi:
                    if (checked) {
                        LvmLogger.debugTrace("LIVE: PSI Units selected");
                        pid.setPsiInUse();
                        pid.savePidPrefrence();
                    }
                    break;
            }
            refreshPager();
        }
        updatePidViews(pid);
    }

    /**
     * The next four methods turn a stored metric limit into the active units. Imperial conversion
     * is used when imperial is supported and neither metric nor psi is in use; psi conversion when
     * psi is in use instead of metric; otherwise the raw stored value is returned.
     */
    private double getCustomMaxValueDisplay() {
        if (pid.supportsImperial() && !pid.isMetricInUse() && !pid.isPsiInUse()) {
            return UnitConverter.toImperial(pid.getImperialUnits(), pid.getUnitsString(), pid.getCustomMaxValue());
        } else if (pid.supportsImperial() && !pid.isMetricInUse() && pid.isPsiInUse()) {
            return UnitConverter.kpaToPsi(pid.getCustomMaxValue());
        } else {
            return pid.getCustomMaxValue();
        }
    }

    private double getMaxValueDisplay() {
        if (pid.supportsImperial() && !pid.isMetricInUse() && !pid.isPsiInUse()) {
            return UnitConverter.toImperial(pid.getImperialUnits(), pid.getUnitsString(), pid.getMaxValue());
        } else if (pid.supportsImperial() && !pid.isMetricInUse() && pid.isPsiInUse()) {
            return UnitConverter.kpaToPsi(pid.getMaxValue());
        } else {
            return pid.getMaxValue();
        }
    }

    private double getCustomMinValueDisplay() {
        if (pid.supportsImperial() && !pid.isMetricInUse() && !pid.isPsiInUse()) {
            return UnitConverter.toImperial(pid.getImperialUnits(), pid.getUnitsString(), pid.getCustomMinValue());
        } else if (pid.supportsImperial() && !pid.isMetricInUse() && pid.isPsiInUse()) {
            return UnitConverter.kpaToPsi(pid.getCustomMinValue());
        } else {
            return pid.getCustomMinValue();
        }
    }

    private double getMinValueDisplay() {
        if (pid.supportsImperial() && !pid.isMetricInUse() && !pid.isPsiInUse()) {
            return UnitConverter.toImperial(pid.getImperialUnits(), pid.getUnitsString(), pid.getMinValue());
        } else if (pid.supportsImperial() && !pid.isMetricInUse() && pid.isPsiInUse()) {
            return UnitConverter.kpaToPsi(pid.getMinValue());
        } else {
            return pid.getMinValue();
        }
    }

    /**
     * Reassigns the adapter so the pager rebuilds its pages with the current display type.
     * setAdapter moves the pager back to its first page, so the current page is saved beforehand
     * and restored afterwards. Calls before setupViewPager has run return early.
     */
    private void refreshPager() {
        if (this.pagerAdapter == null) {
            return;
        }
        this.pagerAdapter.setCurrentPosition(displayType);
        int currentItem = viewPager.getCurrentItem();

        this.viewPager.setAdapter(this.pagerAdapter);

        //refresh the pager
        this.viewPager.setCurrentItem(currentItem);
    }

    /**
     * Updates the views to match the currently selected PID on start and after an onClick
     */
    private void updatePidViews(BDPid newPid) {
        //Title
        TextView pidTitle = findViewById(R.id.det_title);
        String title = newPid.getDescription();
        // Adds the short description in brackets only when it is non-null and non-empty.
        if (newPid.getShortDescription() != null && !newPid.getShortDescription().isEmpty()) {
            title += " (" + newPid.getShortDescription() + ")";
        }
        pidTitle.setText(title);

        //Supported
        TextView supported = findViewById(R.id.det_tv_supported);
        // The session support result is shown only after VehicleManager is initialized; before
        // that a separate "not initialized" message appears. Only the supported branch changes the
        // text colour.
        if (VehicleManager.getOrCreateInstance().isInitialized()) {
            if (newPid.isSupportedThisSession()) {
                supported.setText(R.string.det_supported_this_session);
                supported.setTextColor(getResources().getColor(R.color.supported_yes));
            } else {
                supported.setText(R.string.det_supported_not_this_session);
            }
        } else {
            supported.setText(R.string.det_supported_not_initialized);
        }

        //hex code
        TextView pidNumber = findViewById(R.id.det_tv_hex);
        // Two or more uppercase hex digits, so a PID of 12 shows as "0C".
        pidNumber.setText(String.format("%02X", newPid.getPid()));


        TextView unitsIn = findViewById(R.id.det_tv_metric_in_use);

        metricButton = findViewById(R.id.det_seg_metric);
        imperialButton = findViewById(R.id.det_seg_imperial);
        psiButton = findViewById(R.id.det_seg_psi);
        // PIDs with imperial support show their active units string; the others show their fixed
        // units string.
        if (newPid.supportsImperial()) {
            unitsIn.setText(newPid.getActiveUnitsString());
        } else {
            unitsIn.setText(newPid.getUnitsString());
        }
        // Listeners are attached on every redraw. The psi button is wired only when the PID also
        // supports psi, which matches the layout that onCreate chose.
        if (newPid.supportsImperial() && !newPid.supportsPsi()) {
            unitsGroup.setVisibility(View.VISIBLE);
            metricButton.setOnClickListener(this);
            imperialButton.setOnClickListener(this);
            unitsSelectorEnabled = true;
        }
        if (newPid.supportsImperial() && newPid.supportsPsi()) {
            unitsGroup.setVisibility(View.VISIBLE);
            metricButton.setOnClickListener(this);
            imperialButton.setOnClickListener(this);
            psiButton.setOnClickListener(this);
            unitsSelectorEnabled = true;
        }

        // The decimal places follow the active units, so the imperial, psi and metric branches
        // each format both limits with their own precision. The custom values below reuse the same
        // precision.
        int decimalPlaces;
        String minString;
        String maxString;
        if (newPid.supportsImperial() && !newPid.isMetricInUse() && !newPid.isPsiInUse()) {
            decimalPlaces = newPid.getDecimalPlacesImperial();
            double min = UnitConverter.toImperial(newPid.getImperialUnits(), newPid.getUnitsString(), newPid.getMinValue());
            double max = UnitConverter.toImperial(newPid.getImperialUnits(), newPid.getUnitsString(), newPid.getMaxValue());

            minString = UnitConverter.formatNumber(min, decimalPlaces);
            maxString = UnitConverter.formatNumber(max, decimalPlaces);
        } else if (newPid.supportsImperial() && !newPid.isMetricInUse() && newPid.isPsiInUse()) {
            decimalPlaces = newPid.getDecimalPlacesPsi();
            double min = UnitConverter.kpaToPsi(newPid.getMinValue());
            double max = UnitConverter.kpaToPsi(newPid.getMaxValue());

            minString = UnitConverter.formatNumber(min, decimalPlaces);
            maxString = UnitConverter.formatNumber(max, decimalPlaces);
        } else {
            decimalPlaces = newPid.getDecimalPlaces();
            minString = UnitConverter.formatNumber(newPid.getMinValue(), decimalPlaces);
            maxString = UnitConverter.formatNumber(newPid.getMaxValue(), decimalPlaces);
        }
        TextView tvMinValue = findViewById(R.id.det_tv_min_value);
        TextView tvMinValueAlt = findViewById(R.id.det_tv_min_value_alt);
        tvMinValue.setText(minString);
        // The same text goes to the primary and alternate views, so both positions in the layout
        // stay in sync.
        tvMinValueAlt.setText(minString);

        TextView tvMaxValue = findViewById(R.id.det_tv_max_value);
        TextView tvMaxValueAlt = findViewById(R.id.det_tv_max_value_alt);
        tvMaxValue.setText(maxString);
        tvMaxValueAlt.setText(maxString);


        TextView tvCustomMinValue = findViewById(R.id.det_tv_custom_min_value);
        // Same three-way unit choice as getCustomMinValueDisplay and getCustomMaxValueDisplay,
        // written inline.
        double customMin =
                (newPid.supportsImperial() && !newPid.isMetricInUse() && !newPid.isPsiInUse()) ? UnitConverter.toImperial(newPid.getImperialUnits(), newPid.getUnitsString(), newPid.getCustomMinValue())
                        : (newPid.supportsImperial() && !newPid.isMetricInUse() && newPid.isPsiInUse()) ? UnitConverter.kpaToPsi(newPid.getCustomMinValue()) :
                        newPid.getCustomMinValue();
        double customMax =
                (newPid.supportsImperial() && !newPid.isMetricInUse() && !newPid.isPsiInUse()) ? UnitConverter.toImperial(newPid.getImperialUnits(), newPid.getUnitsString(), newPid.getCustomMaxValue())
                        : (newPid.supportsImperial() && !newPid.isMetricInUse() && newPid.isPsiInUse()) ? UnitConverter.kpaToPsi(newPid.getCustomMaxValue()) :
                        newPid.getCustomMaxValue();
        tvCustomMinValue.setText(UnitConverter.formatNumber(customMin, decimalPlaces));
        tvCustomMinValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomValueDialog(false);
            }
        });

        TextView tvCustomMaxValue = findViewById(R.id.det_tv_custom_max_value);
        tvCustomMaxValue.setText(UnitConverter.formatNumber(customMax, decimalPlaces));
        tvCustomMaxValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomValueDialog(true);
            }
        });

        // Skips the carousel sync when the colour equals 0xFF000000. Otherwise the pager scrolls
        // to that colour's palette index; a colour that is not in the palette leaves the pager
        // where it is.
        if (newPid.getColor() != 0xFF000000) {
            int index = findColorIndex(pid.getColor());
            if (index > -1) {
                viewPager.setCurrentItem(index);
            }
        }
    }


    /**
     * The psi button is only looked up when the PID supports psi, because that is the only case in
     * which onCreate inflates the layout that holds it.
     */
    private void setRadioTextColorsWhite() {
        RadioButton tv = findViewById(R.id.det_seg_metric);
        tv.setTextColor(Color.WHITE);
        tv = findViewById(R.id.det_seg_imperial);
        tv.setTextColor(Color.WHITE);
        tv = findViewById(R.id.det_seg_type_guage);
        tv.setTextColor(Color.WHITE);
        tv = findViewById(R.id.det_seg_type_graph);
        tv.setTextColor(Color.WHITE);
        tv = findViewById(R.id.det_seg_type_text);
        tv.setTextColor(Color.WHITE);
        if (pid.supportsPsi()) {
            tv = findViewById(R.id.det_seg_psi);
            tv.setTextColor(Color.WHITE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayoutResId(2131689480);

        Intent intent = getIntent(); // gets the previously created intent
        Bundle extras;
        extras = intent.getExtras();
        // Without extras, pid stays null and is dereferenced by the setup calls that follow.
        if (extras != null) {
            pid = VehicleManager.getOrCreateInstance().getPidById(extras.getString(DataDetailActivity.pidExtraKey));
            currentPid = pid;
        }

        // Two layouts exist, one with the psi button and one without; every later findViewById
        // depends on this choice.
        if (pid.supportsPsi()){
            setContentView(R.layout.activity_data_detail_scrollview);
        } else{
            setContentView(R.layout.activity_data_detail_scrollview_no_psi);
        }
        // This order matters. unitsGroup, the seek bars and viewPager must exist before
        // updatePidViews runs, and setupDisplayTypeSelector runs before setupViewPager, so
        // refreshPager returns early while the initial selection is checked.
        setupUnitsSelector();

        hideGraphIfUnsupported();

        setupSeekBars();

        setupDisplayTypeSelector();

        setupViewPager();

        setRadioTextColorsWhite();

        if (this.pid != null) {
            updatePidViews(this.pid);
        } else {
            LvmLogger.logError("No PID was passed");
        }
    }

    @Override
    protected void onStart() {
        // Restores the saved unit choice by position in the segmented group, with child 2 for psi
        // and child 1 for imperial. Changing the order of the buttons in the layout would check
        // the wrong one. When metric is in use, nothing is checked here.
        if (pid != null && pid.supportsPsi() && pid.isPsiInUse()) {
            RadioButton pidButton = (RadioButton) unitsGroup.getChildAt(2);
            pidButton.setChecked(true);
        } else if (pid != null && !pid.isMetricInUse()) {
            RadioButton pidButton = (RadioButton) unitsGroup.getChildAt(1);
            pidButton.setChecked(true);
        }
        super.onStart();
    }

    /**
     * Maps each custom limit to a 0–100 position along the full range. For example, with min 0,
     * max 200 and custom min 50: (50 - 0) * 100 / 200 = 25. The cast to int truncates, so 24.9
     * becomes 24.
     */
    private void updateSeekBarProgress() {
        double range = this.pid.getMaxValue() - this.pid.getMinValue();

        int minProgress = (int) (((this.pid.getCustomMinValue() - this.pid.getMinValue()) * 100) / range);
        this.minSeekBar.setProgress(minProgress);
        LvmLogger.debugTrace("Min progress: " + minProgress);

        int maxProgress = (int) (((this.pid.getCustomMaxValue() - this.pid.getMinValue()) * 100) / range);
        this.maxSeekBar.setProgress(maxProgress);
        LvmLogger.debugTrace("Max progress: " + maxProgress);
    }

    private void setupViewPager() {
        viewPager = findViewById(R.id.det_view_pager);
        // The adapter gets this PID and the full colour palette; it also acts as the page
        // transformer.
        pagerAdapter = new MyPagerAdapter(this, getSupportFragmentManager(), this.pid, BDWidgetUtils.getColors());
        this.pagerAdapter.setCurrentPosition(displayType);
        viewPager.setPageTransformer(false, this.pagerAdapter);

        // Keeps three pages on each side alive so the overlapping neighbours stay drawn.
        viewPager.setOffscreenPageLimit(3);
        Display display = getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        int windowWidth = displaySize.x;
        // Each page is 150dp wide in pixels. The negative margin is 1.4 times that, capped at the
        // window width minus one page width, which makes neighbouring pages overlap. For example,
        // at density 2 a page is 300px, 1.4 × 300 = 420, and on a 1080px-wide screen the cap is
        // 780, so the margin is -420.
        float pageWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());

        int windowMargin = (int) (pageWidth * 1.4);
        windowMargin = Math.min(windowMargin, windowWidth - (int) pageWidth);
        viewPager.setPageMargin(-1 * windowMargin);
        viewPager.setAdapter(this.pagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The selected page sets the PID colour from the palette, with the position
                // wrapped by colorCount.
                pid.setColor(BDWidgetUtils.getColors()[position % colorCount]);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void hideGraphIfUnsupported() {
        //hide this view if the pid supports neither graphing nor round gauge
        if (!this.pid.supportsGraphing() && !this.pid.supportsRoundGauge()) {
            findViewById(2131362914).setVisibility(View.GONE);
        }
    }

    /**
     * Both bars are filled from the stored custom values before any listener is attached, so this
     * first sync does not write anything back to the PID.
     */
    private void setupSeekBars() {
        minSeekBar = findViewById(R.id.det_seekbar_min_view);
        maxSeekBar = findViewById(R.id.det_seekbar_view_max);

        updateSeekBarProgress();

        minSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the min bar at or below the max bar; moves past it are pushed back and not
                // stored.
                if (progress >= maxSeekBar.getProgress()) {
                    seekBar.setProgress(maxSeekBar.getProgress());
                    return;
                }

                // Only user drags write to the PID, which keeps programmatic setProgress calls
                // from feeding back. Progress maps linearly onto the range: with min 0, max 200
                // and progress 25, the result is 0 + 2 × 25 = 50.
                if (fromUser) {

                    double range = pid.getMaxValue() - pid.getMinValue();
                    pid.setCustomMinValue(pid.getMinValue() + (range / 100) * progress);
                    updatePidViews(pid);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        maxSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Mirror of the min bar: the max bar cannot go at or below the min bar.
                if (progress <= minSeekBar.getProgress()) {
                    seekBar.setProgress(minSeekBar.getProgress());
                    return;
                }
                if (fromUser) {
                    double range = pid.getMaxValue() - pid.getMinValue();
                    pid.setCustomMaxValue(pid.getMinValue() + (range / 100) * progress);
                    updatePidViews(pid);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
    }

    private void setupDisplayTypeSelector() {
        this.displayType = pid.getDisplayType();
        //hide the display type selector if pid supports neither round gauges nor graphs
        if (!this.pid.supportsGraphing() && !this.pid.supportsRoundGauge()) {
            findViewById(R.id.det_layout_display).setVisibility(View.GONE);
        }

        displayTypeGroup = findViewById(R.id.det_segment_display);
        // Maps the checked button to the stored display type and rebuilds the pager so its pages
        // use the new type.
        this.displayTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                LvmLogger.debugTrace("Type selector changed");
                if (checkedId == R.id.det_seg_type_text) {
                    LvmLogger.debugTrace("Setting display type Digital");
                    pid.setDisplayType(2);
                } else if (checkedId == R.id.det_seg_type_guage) {
                    LvmLogger.debugTrace("Setting display type Gauge");
                    pid.setDisplayType(1);
                } else if (checkedId == R.id.det_seg_type_graph) {
                    LvmLogger.debugTrace("Setting display type Graph");
                    pid.setDisplayType(0);
                }
                refreshPager();
            }
        });
        // display types: 0 graph, 1 gauge, 2 digital
        switch (displayType) {
            case 0:
                ((RadioButton) findViewById(R.id.det_seg_type_graph)).setChecked(true);
                break;
            case 1:
                ((RadioButton) findViewById(R.id.det_seg_type_guage)).setChecked(true);
                break;
            case 2:
                ((RadioButton) findViewById(R.id.det_seg_type_text)).setChecked(true);
                break;
            default:
                findViewById(R.id.det_layout_display).setVisibility(View.GONE);
        }
    }

    private void setupUnitsSelector() {
        unitsGroup = findViewById(R.id.det_segment_units);
        // A PID with an empty units string hides the whole units section. A PID without imperial
        // support hides only the segmented group, and the units label stays visible.
        if (pid.getUnitsString().equals("")) {
            findViewById(R.id.det_units_layout).setVisibility(View.GONE);
        } else {
            if (pid.supportsImperial()) {
                unitsGroup.setOnClickListener(this);
            } else {
                unitsGroup.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
