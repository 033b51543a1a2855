/*
 * Shows the PIDs selected in LiveDataLogger as widget rows, one per PID, and lets the user
 * reorder, resize and remove them. getItemCount reloads and sorts the PID list whenever
 * needsReload is set, and onCreateViewHolder picks a layout from each PID's display type.
 * bindHolder configures the widget, records the holder in the static holders list and subscribes
 * it to LiveDataLogger. moveItem and swapItems reorder pids and holders by the same indices and
 * persist positions through BDWidgetUtils.savePositions. All touches go through one
 * GestureDetector: a long press fires the callback or starts a drag, and a double tap in drag mode
 * cycles the selected widget's size.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.bdwidget.BDWidgetSize;
import com.sybedor.miravik.bdwidget.BDWidgetType;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.BDWidgetUtils;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.vehicle.BDPid;

import callbacks.WidgetCallbacks;
import app.gauge.GaugeWidgetView;
import app.holder.WidgetHolder;
import app.logging.ChartHelper;
import app.logging.LiveDataLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WidgetAdapter extends RecyclerView.Adapter<WidgetHolder> {
    /**
     * Static, so it is shared by every adapter instance; each constructor call reassigns it to
     * LiveDataLogger.getInstance().
     */
    private static LiveDataLogger manager;
    /**
     * Static list of PIDs in display order; getItemCount replaces it on reload, so all adapters
     * see the list from the latest reload.
     */
    private static ArrayList<BDPid> pids = new ArrayList<>();
    /**
     * Static list of bound holders; bindHolder removes one earlier holder tagged with the same id
     * before appending the new one.
     */
    private static ArrayList<WidgetHolder> holders = new ArrayList<>();
    /**
     * Sentinel index meaning not found; removeHolder also stores it as a removed PID's position.
     */
    private final int noPosition = -1;
    private Context context;
    /**
     * Stays true until the next getItemCount rebuilds pids; the constructor and clearAll set it.
     */
    private boolean needsReload = false;
    /**
     * Most recently touched holder; the gesture callbacks and applySelectedSize act on it.
     */
    private WidgetHolder selectedHolder;
    private View.OnLongClickListener longClickListener;
    private View.OnDragListener dragListener;
    private GestureDetector gestureDetector;
    /**
     * Switches a long press from the click callback to a drag, and enables double-tap resizing.
     */
    private boolean dragEnabled = false;

    /**
     * A type outside the four listed cases yields -1.
     */
    private int getLayoutId(BDWidgetType widgetType) {
        switch (widgetType) {
            case DIGITAL:
                return R.layout.tvwidget_layout;
            case GAUGE:
                return R.layout.gaugewidget_layout;
            case GRAPH:
                return R.layout.graphwidget_layout;
            case TEXTUAL:
                return R.layout.textwidget_layout;
        }
        return -1;
    }

    /**
     * Stable ids are enabled here, so getItemId must give each PID a consistent id; needsReload
     * makes the first getItemCount load the PID list.
     */
    public WidgetAdapter(Context context, WidgetCallbacks callbacks) {
        manager = LiveDataLogger.getInstance();
        gestureDetector = new GestureDetector(context, new GestureListener());
        this.longClickListener = callbacks.getLongClickListener();
        this.dragListener = callbacks.getDragActionListener();
        this.context = context;
        this.needsReload = true;
        setHasStableIds(true);
    }

    /**
     * Scans every holder and keeps the last match, returning the index of the final holder whose
     * widget pidId equals pid, or -1 when none does. The index is into holders, not pids.
     */
    public int indexOfPid(String pid) {
        int result = -1;
        for (int i = 0; i < holders.size(); i++) {
            WidgetHolder h = holders.get(i);
            if (h.widget.pidId.equals(pid)) result = i;
        }
        return result;
    }

    /**
     * Returns -1 when nothing is selected or the selected holder is no longer in holders.
     */
    public int getSelectedPosition() {
        return holders.indexOf(selectedHolder);
    }

    /**
     * The PID object's hashCode serves as the stable id required by setHasStableIds(true).
     */
    @Override
    public long getItemId(int pos) {
        BDPid p = pids.get(pos);
        return p.hashCode();
    }

    @Override
    public void onBindViewHolder(@NonNull WidgetHolder widgetHolder, int i) {
        bindHolder(widgetHolder, i);
    }

    /**
     * Moves the entry at from to position to in both holders and pids, updates the moved PID's
     * position for the current orientation, and saves the order. Example: moving 0 to 2 on [A,B,C]
     * gives [B,C,A], with A's position set to 2; the other PIDs' stored positions are left as they
     * were. Any exception is logged, and the save and refresh are then skipped.
     */
    public void moveItem(int from, int to) {
        LvmLogger.debugTrace("WVAdapter: Moving view from position " + from + " to position " + to);
        try {
            synchronized (holders) {
                WidgetHolder holder = holders.remove(from);
                holders.add(to, holder);
                BDPid pid = pids.remove(from);
                pid.setPosition(to, BDApplication.isOrientationMatching());
                pids.add(to, pid);
            }
            saveWidgetOrder();
            notifyDataSetChanged();
        } catch (Exception ex) {
            LvmLogger.logError(ex.getMessage());
        }
    }

    /**
     * Update a widget to the most recent values of its PID.
     * <p>
     * This includes making sure the PID's color is set, and adds the WidgetHolder as a listener on LiveDataLogger
     */
    public void bindHolder(WidgetHolder holder, int i) {
        BDPid pid = pids.get(i);
        String id = pid.getId();
        holder.setLabel(id);
        // The tag carries the PID id so that findHolderById and removeHolder can later match this
        // view to its PID.
        holder.itemView.setTag(R.id.bd_data_pid, id);
        // A PID whose color is Color.BLACK gets the next color from BDWidgetUtils before the gauge
        // or chart below reads it.
        if (pid.getColor() == Color.BLACK) {
            pid.setColor(BDWidgetUtils.nextColor());
        }
        // Only GAUGE and GRAPH widgets need extra setup from the PID; other types skip this
        // switch.
        switch (holder.getWidgetType()) {
            case GAUGE: {
                GaugeWidgetView gauge = (GaugeWidgetView) holder.widget;
                gauge.attachGauge(BDWidgetUtils.createGauge(context, pid), pid);

            }
            break;
            case GRAPH: {
                LvmLogger.debugTrace("WVAdapter: Creating graph for pid " + id);
                holder.itemView.setPadding(2, 0, 2, 0);
                ChartHelper.initChart(holder.itemView, new Pair<>(pid.getCustomMinValue(), pid.getCustomMaxValue()), pid.getColor());
            }
            break;
        }

        // With Bluetooth connected, bind(pid) is skipped, but the holder is still registered as a
        // LiveDataLogger listener below.
        if (!Utils.isBTConnected()) {
            holder.bind(pid);
        }
        // The stored size for the current orientation is used only when it is specified and
        // allowed for this widget; otherwise the holder's current size is reapplied.
        BDWidgetSize sizeFromPid = BDWidgetUtils.sizeFromOrdinal(pid.getDisplaySize(BDApplication.isOrientationMatching()));
        if (sizeFromPid == BDWidgetSize.UNSPECIFIED || !holder.widget.allowedSizes.contains(sizeFromPid)) {
            sizeFromPid = holder.getWidgetSize();
        }
        // Always apply the PID's size to the holder
        holder.changeSize(sizeFromPid);
        // Dropping an earlier holder with this id before appending keeps holders from gaining
        // another entry each time the same PID is rebound.
        WidgetHolder existingHolder = findHolderById(id);
        if (existingHolder != null) {
            LvmLogger.debugTrace("WVAdapter: Existing view removed for pid " + id);
            holders.remove(existingHolder);
        }
        LvmLogger.debugTrace("WVAdapter: Adding new view for pid " + id);
        attachTouchListeners(holder, id);
        holders.add(holder);
        manager.addListener(holder);
    }

    /**
     * The PID's display type number becomes the view type, which onCreateViewHolder converts back
     * with typeFromOrdinal.
     */
    @Override
    public int getItemViewType(int position) {
        int type = pids.get(position).getDisplayType();
        return type;
    }

    @NonNull
    @Override
    public WidgetHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        BDWidgetType widgetType = BDWidgetUtils.typeFromOrdinal(i);
        int layout = getLayoutId(widgetType);
        View v = inflater.inflate(layout, viewGroup, false);
        WidgetHolder holder = new WidgetHolder(v, widgetType);
        return holder;
    }

    /**
     * Replaces pids with the given list and sorts it in place by each PID's stored position for
     * the current orientation. Example: PIDs at positions 3, 0 and 1 end up in the order 0, 1, 3.
     */
    private void setSortedPids(ArrayList<BDPid> currentPids) {
        pids = currentPids;
        Collections.sort(pids, new Comparator<BDPid>() {
            public int compareByPosition(BDPid pidA, BDPid pidB) {
                boolean isPortrait = BDApplication.isOrientationMatching();
                return pidA.getPosition(isPortrait) - pidB.getPosition(isPortrait);
            }

            @Override
            public int compare(BDPid pidA, BDPid pidB) {
                return compareByPosition(pidA, pidB);
            }
        });
    }

    /**
     * Every row gets the shared drag listener, and each touch sets selectedHolder before it is
     * passed to the gesture detector.
     */
    private void attachTouchListeners(WidgetHolder holder, final String pid) {
        holder.itemView.setOnDragListener(dragListener);

        if (holder.getWidgetType() == BDWidgetType.GRAPH) {
            // A full-size overlay on the graph receives the touch events
            ImageView view = holder.itemView.findViewById(R.id.selection_handler);
            boolean created = false;
            // The overlay is created only once per item view; on later binds the existing overlay
            // is reused and only its touch listener is replaced.
            if (view == null) {
                view = new ImageView(context);
                ViewGroup.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setLayoutParams(params);
                view.setId(R.id.selection_handler);
                created = true;
            }

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    selectedHolder = holder;
                    return gestureDetector.onTouchEvent(motionEvent);
                }
            });
            // The overlay is added only when it was created here, so rebinding never adds a second
            // one.
            if (created) ((ViewGroup) holder.itemView).addView(view);
        } else {
            holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    selectedHolder = holder;
                    return gestureDetector.onTouchEvent(motionEvent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Loading here means the first layout pass, and the first pass after clearAll, rebuild
        // pids. With Bluetooth connected only the supported selected PIDs are shown; otherwise all
        // selected PIDs are shown.
        if (needsReload || pids == null) {
            needsReload = false;
            ArrayList<BDPid> currentPids = new ArrayList<>();
            if (Utils.isBTConnected()) currentPids.addAll(manager.getSupportedSelectedPids());
            else currentPids.addAll(manager.getSelectedPids());
            setSortedPids(currentPids);
        }
        return pids.size();
    }

    /**
     * Shows or hides a handle on each holder currently in holders; holders bound later get no
     * handle until this is called again.
     */
    public void setResizeHandlesVisible(boolean shouldBeVisible) {
        if (shouldBeVisible) {
            for (WidgetHolder h : holders) {
                ImageView v = h.itemView.findViewById(R.id.resize_handler);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                    v.bringToFront();
                } else {
                    // The new handle is 30dp square with a 10dp top and left margin.
                    int dimen = BDWidgetUtils.dpToPx(30);
                    int offset = BDWidgetUtils.dpToPx(10);
                    ImageView finalV = new ImageView(context);
                    finalV.setId(R.id.resize_handler);
                    finalV.setImageResource(R.drawable.ic_resize_handle);
                    ViewGroup.MarginLayoutParams layoutParams = new RecyclerView.LayoutParams(dimen, dimen);
                    finalV.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    layoutParams.setMargins(offset, offset, 0, 0);
                    finalV.setLayoutParams(layoutParams);
                    ViewGroup parentView = (ViewGroup) h.itemView;
                    // Touching the handle removes the widget from the grid through removeHolder.
                    finalV.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            removeHolder(h);
                            return true;
                        }
                    });
                    parentView.addView(finalV);
                }
            }
        } else {
            // INVISIBLE keeps the handle's space and its view, so showing the handles again reuses
            // the view instead of adding a new one.
            for (WidgetHolder h : holders) {
                ImageView v = h.itemView.findViewById(R.id.resize_handler);
                if (v != null) v.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns the last holder whose view tag, set in bindHolder, equals id, or null if there is
     * none.
     */
    private WidgetHolder findHolderById(String id) {
        WidgetHolder result = null;
        for (WidgetHolder h : holders) {
            if (id.equals(h.itemView.getTag(R.id.bd_data_pid))) result = h;
        }
        return result;
    }

    /**
     * noPosition is -1, so index > noPosition means the holder's PID was found.
     */
    private void removeHolder(WidgetHolder h) {
        Object holderId = h.itemView.getTag(R.id.bd_data_pid);
        int index = noPosition;
        // The last PID with a matching id wins.
        for (int i = 0; i < pids.size(); i++) {
            if (pids.get(i).getId().equals(holderId)) index = i;
        }
        if (index > noPosition) {
            BDPid pid = pids.remove(index);
            String id = pid.getId();
            // The logger's own PID object is deselected and its position reset to -1 before the
            // PID is dropped from the logger and the holder stops listening.
            BDPid managerPid = manager.getPid(id);
            managerPid.setSelected(false);
            managerPid.setPosition(noPosition, BDApplication.isOrientationMatching());
            manager.removeListener(h);
            manager.removePid(id);
            holders.remove(h);
            // The notified index is the PID's index in pids, not the holder's index in holders.
            notifyItemRemoved(index);
        } else {
            LvmLogger.debugTrace("Attempt to remove holder for PID " + h.widget.pidId + " failed - could not find index");
        }

    }

    /**
     * Locks on the current pids object while saving; getItemCount replaces that object on reload,
     * so the lock belongs to one list instance.
     */
    private void saveWidgetOrder() {
        synchronized (pids) {
            BDWidgetUtils.savePositions(pids);
        }
    }

    /**
     * Pauses the holder found for each PID and unregisters it from LiveDataLogger.
     */
    public void releaseHolders() {
        for (BDPid pid : pids) {
            WidgetHolder h = findHolderById(pid.getId());
            if (h != null) h.pause();
            manager.removeListener(h);
        }
    }

    /**
     * Counterpart of releaseHolders: re-registers and resumes every holder in holders.
     */
    public void attachHolders() {
        for (WidgetHolder h : holders) {
            manager.addListener(h);
            h.resume();
        }
    }

    /**
     * Unsubscribes every holder, saves the current order and empties holders; pids stays as it is
     * until the next getItemCount reloads it, because needsReload is set.
     */
    public void clearAll() {
        needsReload = true;
        for (WidgetHolder holder : holders) {
            manager.removeListener(holder);
        }
        saveWidgetOrder();
        holders = new ArrayList<>();
    }


    /**
     * Drag mode also controls the handles: turning it on shows them and turning it off hides them.
     */
    public void setDragMode(boolean dragMode) {
        this.dragEnabled = dragMode;
        setResizeHandlesVisible(dragMode);
    }

    /**
     * Exchanges the entries at two indices in holders and pids and gives each PID the other's
     * position for the current orientation. The indices are first ordered so that from is the
     * larger one, which keeps the lower index valid after the first removal. Example: swapItems(1,
     * 3) on [A,B,C,D] sets from=3 and to=1; removing 3 and then 1 leaves [A,C], and adding D at 1
     * and B at 3 gives [A,D,C,B]. Negative or equal indices do nothing.
     */
    public void swapItems(int from, int to) {
        if (from > noPosition && to > noPosition && from != to) {
            LvmLogger.debugTrace("WVAdapter: Moving holder from position " + from + " to position " + to);
            if (from <= to) {
                int num = to;
                to = from;
                from = num;
            }
            try {
                synchronized (holders) {
                    WidgetHolder holder = holders.remove(from);
                    WidgetHolder holder2 = holders.remove(to);
                    holders.add(to, holder);
                    holders.add(from, holder2);
                    BDPid pid = pids.remove(from);
                    BDPid pid2 = pids.remove(to);
                    boolean isPortrait = BDApplication.isOrientationMatching();
                    pid2.setPosition(from, isPortrait);
                    pid.setPosition(to, isPortrait);
                    pids.add(to, pid);
                    pids.add(from, pid2);
                }
                saveWidgetOrder();
                notifyDataSetChanged();
            } catch (Exception e) {
                LvmLogger.logError(e.getMessage());
            }
        }
    }

    /**
     * Advances the selected widget to the next size for its type, stores that size on the PID at
     * the same index for the current orientation, and applies it to the holder. The PID is looked
     * up by the holder's index in holders, so the two lists must be in the same order. Any
     * display_pid tag is cleared first.
     */
    private void applySelectedSize() {
        if (selectedHolder == null) return;
        int index = holders.indexOf(selectedHolder);
        if (index > noPosition) {
            WidgetHolder holder = holders.get(index);
            if (holder == null) {
                return;
            } else {
                BDPid pid = pids.get(index);
                if (selectedHolder.itemView.getTag(R.id.display_pid) != null) {
                    selectedHolder.itemView.setTag(R.id.display_pid, null);
                }
                BDWidgetSize size = BDWidgetUtils.nextSize(holder.getWidgetSize(), holder.getWidgetType());
                pid.setDisplaySize(size.ordinal(), BDApplication.isOrientationMatching());
                holder.setSize(size);
            }
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true from onDown lets the detector go on to report long presses and double
         * taps.
         */
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            // Outside drag mode the long press goes to the callbacks' long-click listener. In drag
            // mode the row is dragged with the holder passed as local state, which the drag
            // listener can read.
            if (!dragEnabled) {
                longClickListener.onLongClick(selectedHolder.itemView);
            } else {
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(selectedHolder.itemView);
                selectedHolder.itemView.startDrag(null, shadowBuilder, selectedHolder, 0);

                if (pids.size() != 1) {
                    // Hide the dragged view only when it isn't the only widget
                    selectedHolder.itemView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap resizes only in drag mode, and the event is always consumed.
            if (dragEnabled && selectedHolder != null) {
                applySelectedSize();
            }
            return true;
        }
    }
}
