/*
 * Shows every graphable PID from the live data logger as its own line series on one shared time
 * axis, each series with a hidden y-axis scaled to that PID's custom range. The view registers
 * itself as a logging listener whenever rebuildChart() completes. Each new sample is posted to the
 * UI thread and appended to its PID's data adapter, which drops its oldest point once it spans the
 * rolling window, while the x-axis tick spacing widens as elapsed time grows. Tapping the
 * transparent overlay pauses: the listener is removed, the chart is rebuilt with full history and
 * the control buttons appear, and resuming rebuilds again in live mode. Shared fields such as
 * paused, rollingWindow, dataStartTime and the tick index decide how samples are filtered and how
 * the time span is computed, so each rebuild resets part of that state before recomputing it.
 */
package com.sybedor.miravik.graphing;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.BDWidgetUtils;
import com.sybedor.miravik.utils.ChartDataPoint;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.vehicle.BDPid;
import com.rentavan.charts.Axis;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.ChartStyle;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.CrosshairStyle;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.DefaultTooltipView;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.Series;
import com.rentavan.charts.SeriesStyle.FillStyle;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.Tooltip;

import app.logging.LiveDataLogger;
import app.logging.LoggingListener;
import app.logging.ThrottledDataAdapter;

import adapters.PidListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the logger, click, tooltip and gesture callbacks itself; among the gesture callbacks
 * only onPinch() does any work.
 */
public class MultiGraphView extends FrameLayout implements LoggingListener, View.OnClickListener, ShinobiChart.OnTrackingInfoChangedForTooltipListener, ShinobiChart.OnGestureListener {
    /**
     * Span in milliseconds above which tickForSpan() switches to one-minute ticks, e.g. a 200000
     * ms span gets 60000 ms ticks.
     */
    final double LONG_SPAN_THRESHOLD = 180000.0;
    /**
     * Width in milliseconds of the rolling window: addSample() trims a series once it spans this
     * much, and getSamplesForPid() keeps only the trailing 120000 ms when rollingWindow is set.
     */
    final int ROLLING_WINDOW = 120000;
    /**
     * Parallel to tickFrequencies: the first step that a span does not exceed picks the tick at
     * the same index, and any span past the last step uses the last index; e.g. 25000 ms exceeds
     * 10000 and 20000 but not 30000, so index 2 gives 5000 ms ticks.
     */
    final double[] spanSteps = new double[]{10000.0, 20000.0, 30000.0, 60000.0, 90000.0};
    final double[] tickFrequencies = new double[]{1000.0, 2000.0, 5000.0, 10000.0, 15000.0};
    /**
     * Index into spanSteps for the live chart; nothing here ever decreases it, so live tick
     * spacing only widens over the view's lifetime.
     */
    int _spanIndex = 0;
    /**
     * Tick frequency last applied to the x-axis by updateTickFrequency(); it stays zero until the
     * first change.
     */
    double _tickFrequency = 0;
    boolean gradientEnabled = true;
    boolean paused;
    /**
     * Set by rebuildChart() or addSample() once the data spans ROLLING_WINDOW; it switches
     * getSamplesForPid() from the dataStartTime filter to the trailing-window filter.
     */
    boolean rollingWindow = false;
    boolean needsRedraw = false;
    PidListAdapter listAdapter;
    /**
     * Maps each PID id to that PID's series adapter; it is null until rebuildChart() finds
     * graphable PIDs, and while it is null incoming samples are ignored.
     */
    HashMap _seriesAdapters;
    /**
     * When true, the end time comes from the newest sample instead of the wall clock, and
     * getSamplesForPid() returns every point; resumeUpdates() clears it when Utils.isBTConnected()
     * is true.
     */
    boolean liveTimeline = false;
    /**
     * Allows a single retry of rebuildChart() after an IllegalStateException; nothing resets it.
     */
    boolean retriedAfterError = false;
    /**
     * Offset subtracted in currentEndTime(); 0.0 means not yet computed, which makes
     * currentEndTime() call updateDataStart().
     */
    double dataStartTime = 0.0;
    /**
     * Sentinel value for time fields that have not been set yet.
     */
    double unsetTime = -1;
    double _pausedStartTime = unsetTime;
    /**
     * Last computed end time; it stays frozen while paused, so the paused chart's span does not
     * keep growing.
     */
    double _currentTime = unsetTime;
    private ChartView chartView;
    private ShinobiChart chart;
    private ListView pidListView;
    private LinearLayout pauseOverlay;
    private ImageButton playButton;
    private LinearLayout controlsLayout;
    ImageButton resumeButton;
    ImageButton listToggleButton;
    ImageButton fillToggleButton;
    ImageButton exitButton;
    /**
     * PID whose series the crosshair is tracking; onTrackingInfoChanged() finds it and
     * updateTooltip() reads it.
     */
    private BDPid selectedPid;
    ExitListener exitListener;

    /**
     * Create landscape graph view
     * @param listener ExitListener
     * @param c Context
     * @param inflater LayoutInflater
     */
    public MultiGraphView(ExitListener listener, Context c, LayoutInflater inflater) {
        super(c);
        exitListener = listener;
        LvmLogger.debugTrace("Creating Landscape Chart");
        setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
        setClickable(false);
        setFocusable(false);
        // Clears any children first, so only the inflated layout and the pause overlay end up
        // attached.
        removeAllViews();

        View view = inflater.inflate(R.layout.landscape_graph_layout, null);
        chartView = (ChartView) view.findViewById(R.id.shinobiGraphLayout);
        chart = chartView.getShinobiChart();
        initPidList(view);

        // Styling and the first rebuild run before the listeners are set; rebuildChart() also
        // registers this view with LiveDataLogger, so samples may be posted from this point on.
        styleChart();
        styleCrosshair();
        rebuildChart();

        chart.setOnTrackingInfoChangedForTooltipListener(this);
        chart.setOnGestureListener(this);
        // initControls() creates pauseOverlay, so it must run before the overlay is added below.
        initControls(view);

        addView(view);
        // Added after the inflated layout, so the overlay sits on top and catches taps on the
        // chart while the chart is live.
        addView(pauseOverlay);
    }

    /**
     * Chart background styling
     */
    private void styleChart() {
        ChartStyle style = chart.getStyle();
        style.setBackgroundColor(Color.TRANSPARENT);
        style.setCanvasBackgroundColor(Color.TRANSPARENT);
        style.setPlotAreaBackgroundColor(Color.TRANSPARENT);
    }

    private void styleCrosshair() {
        CrosshairStyle crosshairStyle = chart.getCrosshair().getStyle();
        crosshairStyle.setLineColor(Color.WHITE);
        crosshairStyle.setTooltipBorderColor(Color.WHITE);
        crosshairStyle.setTooltipTextColor(Color.WHITE);
        crosshairStyle.setTooltipBackgroundColor(getResources().getColor(R.color.tooltip_background_color));
        crosshairStyle.setTooltipTypeface(Utils.getBebasNeue());
    }

    /**
     * Controls Layout Initialization
     */
    private void initControls(View view) {
        controlsLayout = (LinearLayout) view.findViewById(R.id.controls_ll);
        resumeButton = (ImageButton) view.findViewById(R.id.resume_chart_button);
        resumeButton.setOnClickListener(this);
        listToggleButton = (ImageButton) view.findViewById(R.id.toggle_data_list_button);
        listToggleButton.setOnClickListener(this);
        fillToggleButton = (ImageButton) view.findViewById(R.id.fill_line_toggle_button);
        fillToggleButton.setOnClickListener(this);
        exitButton = (ImageButton) view.findViewById(R.id.landscapeGraphExitButton);
        exitButton.setOnClickListener(this);
        // The play button and the full-size overlay are built in code; the overlay's id lets
        // onClick() send a tap on it to pauseChart().
        playButton = new ImageButton(getContext());
        pauseOverlay = new LinearLayout(this.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        pauseOverlay.setId(R.id.pause_ll);
        pauseOverlay.setLayoutParams(params);
        pauseOverlay.setOnClickListener(this);
        // Centres the play button on the touch point, e.g. a 68-pixel-wide button touched at x 300
        // is placed at 266; returning false leaves the event unconsumed, so the overlay's click
        // listener still fires and starts the pause.
        pauseOverlay.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                playButton.setX(event.getX() - playButton.getWidth() / 2);
                playButton.setY(event.getY() - playButton.getHeight() / 2);
                return false;
            }
        });
        playButton.setOnClickListener(this);
        playButton.setId(R.id.pause_resume_button);
        playButton.setBackgroundColor(getResources().getColor(R.color.half_transparent_black));
        playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_white));
        // Starts fully transparent; pauseChart() raises the alpha only for the length of its flash
        // animation.
        playButton.setAlpha(0f);
        playButton.setMaxWidth(68);
        playButton.setMaxHeight(68);

        // paused is false at construction, so this call shows the overlay and hides the controls.
        updatePauseOverlay();
        pauseOverlay.addView(playButton);
    }

    /**
     * Initialize PID List
     */
    private void initPidList(View view) {
        pidListView = (ListView) view.findViewById(R.id.graphPIDScrollView);
        pidListView.setAdapter(new PidListAdapter(this.getContext(), this.getGraphablePids()));
    }

    /**
     * Toggles Fill style to and from gradient automatically
     * uses chart.redrawChart();
     */
    private void toggleFillStyle() {
        // Each series is flipped from its own current fill style; gradientEnabled is toggled
        // separately in onClick() and is the value rebuildChart() applies to new series.
        for (int i = 0; i < chart.getSeries().size(); i++) {
            LineSeries series = (LineSeries) chart.getSeries().get(i);
            LineSeriesStyle style = series.getStyle();
            if (style.getFillStyle() == FillStyle.GRADIENT) {
                style.setFillStyle(FillStyle.NONE);
            } else {
                style.setFillStyle(FillStyle.GRADIENT);
            }
        }
        chart.redrawChart();
    }

    /**
     * chart recovers from a pause and returns to live logging
     */
    private void resumeChart() {
        // paused is cleared before the rebuild, so getSamplesForPid() filters by window again and
        // computeTickFrequency() goes back to the live index.
        paused = false;
        rebuildChart();
        // keep the displayed range of each x-axis on updates
        if (rollingWindow) {
            for (Axis xaxis : chart.getAllXAxes()) {
                xaxis.setCurrentDisplayedRangePreservedOnUpdate(true);
            }
        }
    }

    /**
     * Changes visibilities of play button toggle + control layout
     */
    private void updatePauseOverlay() {
        // paused, so show the controls
        if (paused) {
            // Hiding the overlay while paused lets touches reach the chart for panning and
            // zooming, while the controls fade in.
            Animation ani = AnimationUtils.loadAnimation(this.getContext(), R.anim.fadein);
            controlsLayout.setVisibility(VISIBLE);
            controlsLayout.startAnimation(ani);
            playButton.setVisibility(GONE);
            pauseOverlay.setVisibility(GONE);
        } else { // not paused, show the pause overlay and hide the controls
            playButton.setVisibility(VISIBLE);
            pauseOverlay.setVisibility(VISIBLE);
            Animation ani = AnimationUtils.loadAnimation(this.getContext(), R.anim.fadeout);
            controlsLayout.startAnimation(ani);
            controlsLayout.setVisibility(GONE);
        }
    }

    /**
     * update data stream start time
     */
    private void updateDataStart() {
        ArrayList<BDPid> graphablePids = getGraphablePids();

        // Keeps the largest first-sample time across the graphable PIDs, e.g. first samples at
        // 1500 and 3200 give 3200; a PID with no samples returns 0 and never raises it, and the
        // value only grows until rebuildChart() resets it.
        for (BDPid pid : graphablePids) {
            double first = firstSampleTime(pid.getId());
            if (dataStartTime < first) {
                dataStartTime = first;
            }
        }
    }

    /**
     * update the chart's tick frequency
     */
    private void updateTickFrequency() {
        // currentEndTime() supplies the elapsed span, which can only move the index forward;
        // computeTickFrequency() repeats the same walk.
        double span = currentEndTime();

        while ((span > spanSteps[_spanIndex]) && _spanIndex < spanSteps.length - 1) {
            _spanIndex++;
        }
        double newFrequency = computeTickFrequency();
        // The axis is touched only when the frequency changes, e.g. moving from index 1 to index 2
        // sets 5000 ms ticks once.
        if (_tickFrequency != newFrequency) {
            _tickFrequency = newFrequency;
            ((NumberAxis) chart.getXAxis()).setMajorTickFrequency(_tickFrequency);
        }
    }

    /**
     * pause the chart, animates the view
     */
    private void pauseChart() {
        LvmLogger.debugTrace("SHIN: Pause clicked");
        // A second tap while the chart is already paused does nothing.
        if (!paused) {
            // Fades the play button in over 500 ms and, with one reversed repeat, back out again,
            // so the flash lasts about one second.
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(500L);
            anim.setRepeatCount(1);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // The view alpha was left at 0 in initControls(), so it is raised here to make
                    // the flash visible.
                    playButton.setAlpha(1.0f);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    playButton.setAlpha(0.0f);
                    // By this point pauseDataStream() has set paused, so this call shows the
                    // controls and hides the overlay.
                    updatePauseOverlay();
                }
            });
            playButton.startAnimation(anim);
            // Runs right after the animation starts rather than at its end, so the chart freezes
            // as soon as it is tapped.
            pauseDataStream();
        }
    }

    /**
     * Shared by the resume and exit buttons; it does nothing when the chart is already live.
     */
    private void resumeIfPaused() {
        if (paused) {
            resumeChart();
            updatePauseOverlay();
        }
    }

    /**
     * Xaxis init + tick styling
     */
    private void createXAxis() {
        NumberAxis xAxis = new NumberAxis();
        xAxis.getStyle().getTickStyle().setMajorTicksShown(true);
        xAxis.getStyle().getTickStyle().setMinorTicksShown(false);
        xAxis.getStyle().getTickStyle().setLineColor(Color.WHITE);
        xAxis.getStyle().setLineColor(Color.WHITE);
        xAxis.getStyle().getTickStyle().setLabelColor(Color.WHITE);
        xAxis.getStyle().getTickStyle().setLabelTextShadowColor(Color.DKGRAY);
        // Uses the tick spacing for the span at build time; later changes come from
        // updateTickFrequency() and onPinch().
        xAxis.setMajorTickFrequency(computeTickFrequency());
        xAxis.setLabelFormat(new BDWidgetUtils.BDTimeFormatter());
        xAxis.getStyle().getTickStyle().setLabelTypeface(Utils.getBebasNeue());
        // Keeps panning within the axis default range.
        xAxis.allowPanningOutOfDefaultRange(false);
        enableAxisGestures(xAxis, true);
        chart.setXAxis(xAxis);
    }

    /**
     * Y-Axis init + tick styling
     */
    private void createYAxis() {
        NumberAxis yAxis = new NumberAxis();
        yAxis.getStyle().getTickStyle().setMajorTicksShown(false);
        yAxis.getStyle().getTickStyle().setMinorTicksShown(false);
        yAxis.getStyle().getTickStyle().setLineColor(Color.TRANSPARENT);
        chart.setYAxis(yAxis);
    }

    /**
     * Creates a hidden y-axis scaled to the PID's range
     *
     * @param pid BDPid
     * @return the axis for the PID's series
     */
    private NumberAxis createPidAxis(BDPid pid) {
        NumberAxis pidAxis = new NumberAxis();
        AxisStyle pidAxisStyle = pidAxis.getStyle();
        pidAxisStyle.getTickStyle().setMajorTicksShown(false);
        pidAxisStyle.getTickStyle().setMinorTicksShown(false);
        pidAxisStyle.getTickStyle().setLabelsShown(false);
        // Each PID plots on its own axis, with the PID's custom min and max as the default range,
        // so series in different units share one plot area.
        pidAxis.setDefaultRange(new NumberRange(pid.getCustomMinValue(), pid.getCustomMaxValue()));
        enableAxisGestures(pidAxis, true);
        return pidAxis;
    }

    /**
     * Compute the appropriate tick frequency for the current timespan
     * @return tick frequency
     */
    private double computeTickFrequency() {
        // Calls currentEndTime(), which may itself compute dataStartTime first.
        double span = currentEndTime();

        // While paused, the spacing is computed fresh from the span, so it can shrink again or
        // reach 60000 ms past LONG_SPAN_THRESHOLD, and _spanIndex is left alone.
        if (paused) {
            return tickForSpan(span);
        }

        while ((span > spanSteps[_spanIndex]) && _spanIndex < spanSteps.length - 1) {
            _spanIndex++;
        }
        // Either branch yields tickFrequencies[_spanIndex]; e.g. a 45000 ms span moves the index
        // to 3 and returns 10000 ms.
        if (_tickFrequency != tickFrequencies[_spanIndex]) {
            return tickFrequencies[_spanIndex];
        } else {
            return _tickFrequency;
        }
    }

    /**
     * Tick spacing for a given span
     * @param span double
     * @return tick spacing
     */
    private double tickForSpan(double span) {
        // Stateless walk over spanSteps from index 0, used for the paused chart and for pinch
        // zoom; the bound check stops at the last index, so spans past 90000 ms get 15000 ms until
        // LONG_SPAN_THRESHOLD overrides that.
        int index = 0;

        while ((span > spanSteps[index]) && index < spanSteps.length - 1) {
            index++;
        }

        if (span > LONG_SPAN_THRESHOLD) {
            return 60000.0;
        } else {
            return tickFrequencies[index];
        }
    }

    /**
     * Get the current end time
     * @return Current end time according to the LiveDataLogger
     */
    private double currentEndTime() {
        // dataStartTime is filled in lazily the first time it is needed after a reset.
        if (dataStartTime == 0.0) {
            updateDataStart();
        }

        // save the start time while not paused
        if (_pausedStartTime == unsetTime && !paused) {
            _pausedStartTime = LiveDataLogger.getInstance().getStartTime();
        }

        // current time starts out unset, or is the last time set before a pause
        if (_currentTime == unsetTime || !paused) {
            // Milliseconds since the logger start minus the data offset, recomputed on every live
            // call; e.g. 50000 ms since start with dataStartTime 2000 gives 48000.
            _currentTime = System.currentTimeMillis() - LiveDataLogger.getInstance().getStartTime() - dataStartTime;
        }

        // need the latest sample time for full time span graphing left -> right
        if (liveTimeline) {
            // Overrides the wall-clock value even while paused; with no graphable PIDs the result
            // is unsetTime, and with PIDs but no samples it is 0.
            _currentTime = latestSampleTime();
        }
        return _currentTime;
    }

    /**
     * @return an ArrayList of the supported selected pids that support graphing
     */
    private ArrayList getGraphablePids() {
        ArrayList<BDPid> selectedPids = new ArrayList<>();
        ArrayList<BDPid> graphable = new ArrayList<BDPid>();
        // Copies the logger's list before filtering and keeps its order.
        selectedPids.addAll(LiveDataLogger.getInstance().getSupportedSelectedPids());

        for (BDPid pid : selectedPids) {
            if (pid.supportsGraphing()) {
                graphable.add(pid);
            }
        }
        return graphable;
    }

    /**
     * Last known timestamp
     * @param pid_id String
     * @return The last sample timestamp
     */
    private double lastSampleTime(String pid_id) {
        List<ChartDataPoint> dataList = new ArrayList<ChartDataPoint>();
        dataList.addAll(LiveDataLogger.getInstance().getPoints(pid_id));
        // A PID with no points reports 0.
        if (dataList.size() > 0) {
            return dataList.get(dataList.size() - 1).getX();
        }
        return 0;
    }

    /**
     * Value of latest sample time
     * @return double latest sample time
     */
    private double latestSampleTime() {
        // Starts at unsetTime, so any PID's sample time, even 0, wins.
        double latest = unsetTime;
        ArrayList<BDPid> pids = getGraphablePids();

        for (BDPid pid : pids) {
            double sampleTime = lastSampleTime(pid.getId());

            if (sampleTime > latest) {
                latest = sampleTime;
            }
        }
        return latest;
    }

    /**
     * Samples of a PID to graph
     * @param pid_id String
     * @return list of samples for the PID
     */
    private List getSamplesForPid(String pid_id) {
        List<ChartDataPoint> dataList = new ArrayList<ChartDataPoint>();
        // The paused view and the live-timeline view get the PID's whole history.
        if (paused || liveTimeline) {
            dataList.addAll(LiveDataLogger.getInstance().getPoints(pid_id));
            return dataList;
        }
        // Milliseconds since the logger started, measured by the wall clock rather than by sample
        // time.
        double latestSample = System.currentTimeMillis() - LiveDataLogger.getInstance().getStartTime();
        List<ChartDataPoint> windowedData = new ArrayList<ChartDataPoint>();
        dataList.addAll(LiveDataLogger.getInstance().getPoints(pid_id));

        if (!dataList.isEmpty()) {
            for (ChartDataPoint point : dataList) {
                // Before the rolling window starts, points earlier than dataStartTime are dropped;
                // after it starts, only points within the last 120000 ms are kept, e.g. at 300000
                // ms elapsed, points with x of at least 180000 stay.
                if (!rollingWindow) {
                    if(point.getX() >= dataStartTime) {
                        windowedData.add(point);
                    }
                } else {
                    if(point.getX() >= latestSample - ROLLING_WINDOW) {
                        windowedData.add(point);
                    }
                }

            }
        }
        return windowedData;
    }

    /**
     * First timestamp for a given id
     * @param pid_id String
     * @return first timestamp
     */
    private double firstSampleTime(String pid_id) {
        List<ChartDataPoint> dataList = new ArrayList<ChartDataPoint>();
        dataList.addAll(LiveDataLogger.getInstance().getPoints(pid_id));
        if (dataList.size() > 0) {
            return dataList.get(0).getX();
        }
        return 0;
    }

    /**
     * Disable data stream to the graph view
     */
    private void pauseDataStream() {
        // paused is set first, so the rebuild loads full history and uses tickForSpan(); the
        // listener is removed after rebuildChart() because the rebuild registers it again.
        paused = true;
        rebuildChart();
        LiveDataLogger.getInstance().removeListener(this);
    }

    /**
     * individual sample with timestamp x & y values to be updated
     * @param tooltip Tooltip
     * @param center DataPoint
     * @param value String
     */
    private void updateTooltip(Tooltip tooltip, DataPoint center, String value) {
        DefaultTooltipView tooltipView = (DefaultTooltipView) tooltip.getView();
        Series trackedSeries = tooltip.getTrackedSeries();
        NumberAxis xAxis = (NumberAxis) trackedSeries.getXAxis();
        NumberAxis yAxis = (NumberAxis) trackedSeries.getYAxis();

        String xString = BDWidgetUtils.formatTime((Double) center.getX(), false);
        String format;

        // The centre point's y is in the units named by getUnitsString() and is converted below
        // when needed.
        Double yVal = (Double) center.getY();
        String units = selectedPid.getUnitsString();

        // Imperial units apply when the PID supports them and neither metric nor PSI is selected;
        // PSI applies to those same PIDs when PSI is selected and converts from kPa; otherwise the
        // value is shown as stored.
        if (selectedPid.supportsImperial() && !selectedPid.isMetricInUse() && !selectedPid.isPsiInUse()) {
            yVal = UnitConverter.toImperial(selectedPid.getImperialUnits(), selectedPid.getUnitsString(), yVal);
            units = selectedPid.getImperialUnits();
            // Builds a format such as %.1f %s (%s) from the decimal places, so the text shows the
            // value, then its units, then the formatted time in brackets.
            format = "%." + selectedPid.getDecimalPlacesImperial() + "f %s (%s)";
        } else if ((selectedPid.supportsImperial() && !selectedPid.isMetricInUse() && selectedPid.isPsiInUse())) {
            yVal = UnitConverter.kpaToPsi(yVal);
            units = selectedPid.getPsiUnits();
            format = "%." + selectedPid.getDecimalPlacesPsi() + "f %s (%s)";
        } else {
            format = "%." + selectedPid.getDecimalPlaces() + "f %s (%s)";
        }

        String yString = String.format(format, yVal, units, xString);
        tooltipView.setText(yString);
    }

    /**
     * Set enabled for zooming + panning on a given axis
     * @param axis (x or y)
     * @param enabled boolean
     */
    private void enableAxisGestures(Axis axis, boolean enabled) {
        axis.enableGesturePanning(enabled);
        axis.enableGestureZooming(enabled);
        axis.enableMomentumPanning(enabled);
        axis.enableMomentumZooming(enabled);
    }

    // ===========================================================
    // LoggingListener
    // ===========================================================

    @Override
    public void onPidUpdated(BDPid pid) {
    }

    /**
     * Called by the logger for each new sample; the work is posted to the view's thread and
     * skipped entirely until the first rebuild has created the adapter map.
     */
    @Override
    public void onPidPointAdded(BDPid pid, ChartDataPoint dataPoint) {
        if (_seriesAdapters != null) {
            post(new SampleAddTask(this, pid.getId(), dataPoint));
        }
    }

    // Adds a sample on the UI thread without holding the view strongly
    private static final class SampleAddTask implements Runnable {
        /**
         * A weak reference lets a queued task run after the view is discarded without keeping it
         * in memory; such a task then drops its sample.
         */
        private final WeakReference viewRef;
        private final String pidId;
        private final ChartDataPoint dataPoint;

        public SampleAddTask(MultiGraphView viewRef, String pidId, ChartDataPoint dataPoint) {
            this.viewRef = new WeakReference<>(viewRef);
            this.pidId = pidId;
            this.dataPoint = dataPoint;
        }

        @Override
        public void run() {
            MultiGraphView view = (MultiGraphView) viewRef.get();

            if (view != null) {
                view.addSample(pidId, dataPoint);
            }
        }
    }

    /**
     * Appends a sample to the series of the given PID
     * @param pidId id of the PID
     * @param point sample to add
     */
    public void addSample(String pidId, ChartDataPoint point) {
        // Null ids or null points are ignored without touching the tick frequency or the list.
        if (_seriesAdapters != null && pidId != null && point != null) {
            ThrottledDataAdapter adapter = (ThrottledDataAdapter) _seriesAdapters.get(pidId);

            // A missing adapter is never appended to here. An empty one (its PID had no sample
            // yet at the last rebuildChart()) takes its first point without the window check.
            if (adapter != null && adapter.isEmpty()) {
                adapter.add(point);
            } else if (adapter != null) {
                try {
                    Double lastTime = (Double) adapter.get(adapter.size() - 1).getX();
                    Double firstTime = (Double) adapter.get(0).getX();

                    // once the series spans the rolling window, drop the oldest point
                    if (lastTime - firstTime >= ROLLING_WINDOW) {
                        // Setting rollingWindow here makes later rebuilds load only the trailing
                        // window; one point is removed for each point added, so a full series
                        // keeps its length, e.g. with first 0 and last 120000 the point at 0 is
                        // removed before the new one is appended.
                        rollingWindow = true;
                        adapter.remove(0);
                    }
                    adapter.add(point);
                } catch (IndexOutOfBoundsException ie) {
                    // Any failure while trimming or appending rebuilds the whole chart from the
                    // logger and returns before the tick and list updates.
                    LvmLogger.logError("MultiGV threw IndexOutOfBoundsException exception: " + ie.getMessage());
                    rebuildChart();
                    return;
                } catch (Exception e) {
                    LvmLogger.logError("MultiGV threw exception: " + e.getMessage());
                    rebuildChart();
                    return;
                }
            }
            // Also runs for an id with no adapter, so the time axis keeps advancing.
            updateTickFrequency();

            // listAdapter is set only by updatePidList(); the adapter created in initPidList() is
            // not refreshed here.
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds Chart
     */
    public void rebuildChart() {
        // Does nothing until the constructor has obtained the chart.
        if (chart == null) {
            return;
        }

        try {
            chartView.onPause();

            // remove all of the series
            while (chart.getSeries().size() > 0) {
                LineSeries series = (LineSeries) chart.getSeries().get(0);
                // Each series' own y-axis is removed with it, so axes from createPidAxis() do not
                // pile up; index 0 is read again on each pass because removal shifts the list.
                chart.removeYAxis(chart.getYAxisForSeries(series));
                chart.removeSeries(series);
            }

            // When there are PIDs, this result is overwritten below, because dataStartTime is
            // reset and then recomputed through currentEndTime().
            updateDataStart();

            ArrayList pids = getGraphablePids();

            // With no graphable PIDs, no axes are created and _seriesAdapters keeps its previous
            // value, but the listener is still registered.
            if (!pids.isEmpty()) {
                createXAxis();
                createYAxis();

                // A fresh map replaces the old one, so later samples go only to the new adapters.
                _seriesAdapters = new HashMap<String, DataAdapter>();
                rollingWindow = false;
                dataStartTime = 0.0;

                // Starts in rolling mode if the elapsed span already reaches 120000 ms, so
                // getSamplesForPid() loads only the trailing window.
                if (currentEndTime() >= ROLLING_WINDOW) {
                    rollingWindow = true;
                }
                // loop over PIDs
                for (BDPid pid : (ArrayList<BDPid>) pids) {

                    // A PID not supported this session gets no series and no adapter entry, so
                    // addSample() never appends its samples.
                    if (pid.isSupportedThisSession()) {
                        // Series
                        LineSeries series = new LineSeries();
                        series.setTitle(pid.getDescription());
                        series.setCrosshairEnabled(true);

                        // DataAdapter
                        DataAdapter dataAdapter = new ThrottledDataAdapter();
                        // Seeds the series with the history that getSamplesForPid() selects for
                        // the current pause and window state.
                        dataAdapter.addAll(getSamplesForPid(pid.getId()));
                        series.setDataAdapter(dataAdapter);

                        // Line Style
                        LineSeriesStyle style = series.getStyle();
                        style.setAreaColor(pid.getColor());
                        style.setAreaLineColor(pid.getColor());
                        style.setLineColor(pid.getColor());
                        style.setAreaColorGradientBelowBaseline(Color.TRANSPARENT);
                        style.setAreaColorBelowBaseline(pid.getColor());
                        style.setAreaColorGradient(Color.TRANSPARENT);

                        // With the gradient off, the fill style is left at the series default.
                        if (gradientEnabled) {
                            style.setFillStyle(FillStyle.GRADIENT);
                        }
                        _seriesAdapters.put(pid.getId(), dataAdapter);

                        // Add Data Series to chart. Add axes for data on each pid
                        chart.addSeries(series, chart.getXAxis(), createPidAxis(pid));
                    }
                }
            }
            // needsRedraw is cleared and this view is registered as a listener only when the
            // rebuild gets this far without an IllegalStateException.
            chartView.onResume();
            needsRedraw = false;
            LiveDataLogger.getInstance().addListener(this);
        } catch (IllegalStateException ise) {
            LvmLogger.logError("MGV: " + ise.getMessage());
            // Retries at most once in the view's lifetime; any later failure is only logged.
            if (!retriedAfterError) {
                retriedAfterError = true;
                rebuildChart();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.resume_chart_button:
                resumeIfPaused();
                break;
            case R.id.toggle_data_list_button:
                if (pidListView != null) {
                    // Toggles between INVISIBLE and VISIBLE; any other state, such as GONE,
                    // becomes INVISIBLE.
                    int visibility = pidListView.getVisibility() == INVISIBLE ? VISIBLE : INVISIBLE;
                    pidListView.setVisibility(visibility);
                }
                break;
            case R.id.fill_line_toggle_button:
                // The flag decides the fill on the next rebuild, while toggleFillStyle() updates
                // the existing series now.
                gradientEnabled = !gradientEnabled;
                toggleFillStyle();
                break;
            case R.id.landscapeGraphExitButton:
                // The listener is told first, and then a paused chart is resumed.
                exitListener.onShareClicked();
                resumeIfPaused();
                break;
            // A tap on the overlay and a tap on the play button both pause the chart.
            case R.id.pause_ll:
            case R.id.pause_resume_button:
                pauseChart();
                break;
        }
    }

    @Override
    public void onTrackingInfoChanged(Tooltip tooltip, DataPoint dataPoint, DataPoint secondPoint, DataPoint centerPoint) {
        LineSeries series = (LineSeries) tooltip.getTrackedSeries();

        List<BDPid> allPids = new ArrayList<>();
        // Searches every logger PID, not only the graphable ones.
        allPids.addAll(LiveDataLogger.getInstance().getPids());

        selectedPid = null;
        for (BDPid pid : allPids) {
            // The series title must equal the PID description, and the last matching PID wins.
            // If none match, selectedPid stays null and the tooltip is not updated.
            if (series.getTitle().equals(pid.getDescription())) {
                selectedPid = pid;
            }
        }

        // The tooltip is moved to the centre point even when no PID matches.
        tooltip.setCenter(centerPoint);
        if (selectedPid != null) {
            updateTooltip(tooltip, centerPoint, selectedPid.getActiveUnitsString());
        }
    }

    @Override
    public void onSingleTouchDown(ShinobiChart shinobiChart, PointF pointF) {

    }

    @Override
    public void onSingleTouchUp(ShinobiChart shinobiChart, PointF pointF) {

    }

    @Override
    public void onDoubleTapDown(ShinobiChart shinobiChart, PointF pointF) {

    }

    @Override
    public void onDoubleTapUp(ShinobiChart shinobiChart, PointF pointF) {

    }

    @Override
    public void onLongTouchDown(ShinobiChart shinobiChart, PointF pointF) {

    }

    @Override
    public void onLongTouchUp(ShinobiChart shinobiChart, PointF pointF) {

    }

    @Override
    public void onSwipe(ShinobiChart shinobiChart, PointF pointF, PointF pointF1) {

    }

    @Override
    public void onSwipeEnd(ShinobiChart shinobiChart, PointF pointF, boolean b, PointF pointF1) {

    }

    @Override
    public void onSecondTouchDown(ShinobiChart shinobiChart, PointF pointF, PointF pointF1) {

    }

    @Override
    public void onPinch(ShinobiChart shinobiChart, PointF pointF, PointF pointF1, PointF pointF2) {
        // Recomputes the spacing from the span now on screen, so zooming out to 240000 ms gives
        // 60000 ms ticks and zooming in to 15000 ms gives 2000 ms ticks.
        double newFrequency = tickForSpan(chart.getXAxis().getCurrentDisplayedRange().getSpan());
        ((NumberAxis) chart.getXAxis()).setMajorTickFrequency(newFrequency);
    }

    @Override
    public void onPinchEnd(ShinobiChart shinobiChart, PointF pointF, boolean b, PointF pointF1) {

    }

    @Override
    public void onSecondTouchUp(ShinobiChart shinobiChart, PointF pointF, PointF pointF1) {

    }

    /**
     * Measure the width of PID list
     * Measures each item; if measuring throws a NullPointerException,
     * falls back to three times the default item width
     * @param context Context
     * @param adapter PidListAdapter
     * @return width
     */
    public int measureListWidth(Context context, PidListAdapter adapter) {
        // An empty adapter gives a width of 0.
        if (adapter.getCount() > 0) {
            int maxWidth = 0;
            View view = null;
            try {
                int nbrOfItems = adapter.getCount();

                for (int i = 0; i < nbrOfItems; i++) {
                    // Each row is built fresh with no parent and measured without constraints, and
                    // the widest row wins.
                    view = adapter.getView(i, null, null);
                    if (view != null) {
                        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

                        int w = view.getMeasuredWidth();
                        if (w > maxWidth) {
                            maxWidth = w;
                        }
                    }
                }
            } catch (NullPointerException npe) {
                LvmLogger.logError("NullPointerException Thrown!!");
                return BDWidgetUtils.getDefaultWidth(getContext()) * 3;
            }
            // Adds a quarter to the widest row, e.g. a 200-pixel widest row gives 250.
            return Math.round(maxWidth * 1.25f);
        } else {
            return 0;
        }
    }

    /**
     * Pauses updating the chart's live data feed
     */
    public void pauseUpdates() {
        // Unlike pauseDataStream(), this neither rebuilds nor changes the overlay or controls; it
        // only pauses the chart view and removes the listener.
        if (null != chart) {
            chartView.onPause();
        }
        paused = true;
        LiveDataLogger.getInstance().removeListener(this);
    }

    /**
     * Resumes updating the chart's live data feed
     */
    public void resumeUpdates() {
        if (null != chart) {
            chartView.onResume();
        }
        // No rebuild happens here, so samples that arrived while paused are not loaded into the
        // series.
        paused = false;
        LiveDataLogger.getInstance().addListener(this);

        // When Utils.isBTConnected() is true, the end time goes back to the wall-clock mode.
        if (Utils.isBTConnected()) {
            liveTimeline = false;
        }
    }

    /**
     * Update Chart's PID list
     */
    public void updatePidList() {
        // Stored in listAdapter so that addSample() can notify it of new data.
        listAdapter = new PidListAdapter(getContext(), getGraphablePids());
        pidListView.setAdapter(listAdapter);
        // The list's layout params must be RelativeLayout params, or this cast throws.
        RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) pidListView.getLayoutParams();
        par.width = measureListWidth(getContext(), listAdapter);
        pidListView.setLayoutParams(par);
    }

    /**
     * Listener to exit
     */
    public interface ExitListener {
        /**
         * Called when the exit button is tapped.
         */
        void onShareClicked();
    }
}
