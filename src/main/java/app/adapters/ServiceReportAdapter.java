/*
 * Builds the service report's top-level rows from a ServiceReportManager: oil, TPMS, an optional
 * PII row, an optional battery row and an optional transmission row. buildKeys runs once in the
 * constructor and fixes the row count and which row sits at positions 2 to 4. Binding a row stores
 * its holder in a field, so that later "no_data_*" local broadcasts can dim that row and hide its
 * separator. The receiver is registered with LocalBroadcastManager on the application context
 * during construction and stays registered until unregisterReceivers is called. Row clicks are
 * passed to the ReportListener.
 */
package app.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.holder.ItemHolder;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.services.ServiceReport;
import com.sybedor.miravik.services.ServiceReportOption;
import com.sybedor.miravik.vehicle.VehicleSettings;
import com.sybedor.miravik.vehicle.VinInfoManager;
import com.sybedor.core.vehicle.VinDecoder;
import reports.ServiceReportManager;

import java.util.ArrayList;
import java.util.List;

public class ServiceReportAdapter extends RecyclerView.Adapter {
    /**
     * These strings only identify rows inside keys. They are never shown to the user.
     */
    private final String oilKey = "oil_supported";
    private final String tpmsKey = "tpms_supported";
    private final String piiKey = "pii_role";
    private final String batteryKey = "battery_supported";
    private final String transKey = "trans_temp_support";

    /**
     * The row order is oil, TPMS, then PII if supported, then battery if supported, then the
     * transmission row if the report has it, so it holds 2 to 5 entries.
     */
    ArrayList keys = new ArrayList();

    /**
     * Each field holds the last holder bound for its row and stays null until that row is bound.
     * hideEmptyHolder ignores null, so a broadcast that arrives before binding has no effect.
     */
    ItemHolder oilHolder, tpmsHolder, piiHolder, batteryHolder, transHolder;

    ServiceReport report;
    /**
     * Supplies the report, the VIN used for the PII check and the battery-support flag.
     */
    ServiceReportManager vehicle;

    ReportListener listener;

    public ServiceReportAdapter(ServiceReportManager manager, ReportListener listener) {
        this.vehicle = manager;
        this.report = manager.getReport();
        this.listener = listener;

        // The report and manager must be assigned first, because buildKeys reads both. It also has
        // to finish before the RecyclerView asks getItemCount.
        this.buildKeys();

        this.registerReceivers();
    }

    private void registerReceivers() {
        // All four actions go to one receiver instance, so the single unregisterReceiver call in
        // unregisterReceivers removes every one of them.
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).registerReceiver(receiver, new IntentFilter("no_data_tpms"));
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).registerReceiver(receiver, new IntentFilter("no_data_oil"));
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).registerReceiver(receiver, new IntentFilter("no_data_battery"));
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).registerReceiver(receiver, new IntentFilter("no_data_trans"));
    }

    /**
     * Unregisters the {@link BroadcastReceiver} that hides rows whose report has no data.
     */
    public void unregisterReceivers() {
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).unregisterReceiver(receiver);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the four registered actions can arrive, and each one dims its own row. The PII
            // row has no action of its own.
            switch (intent.getAction()) {
                case "no_data_tpms":
                    hideEmptyHolder(tpmsHolder);
                    break;

                case "no_data_oil":
                    hideEmptyHolder(oilHolder);
                    break;

                case "no_data_battery":
                    hideEmptyHolder(batteryHolder);
                    break;

                case "no_data_trans":
                    hideEmptyHolder(transHolder);
                    break;
            }
        }
    };

    public void bindHolder(ItemHolder holder, int position) {
        // Positions 0 and 1 are always oil and TPMS. Positions 2 to 4 depend on which optional
        // keys were added.
        switch (position) {
            case 0:
                // holder for oil
                this.bindOilHolder(holder);
                break;
            case 1:
                // holder for tpms
                this.bindTpmsHolder(holder);
                break;
            case 2:
            case 3:
            case 4:
                this.bindHolderByKey(holder, position);
                break;
        }
    }

    private void bindHolderByKey(ItemHolder holder, int position) {
        // Any key that is not PII or battery is bound as transmission. For example, with PII
        // unsupported, battery supported and transmission options present, keys is oil, tpms,
        // battery, trans, so position 2 binds the battery row and position 3 binds the
        // transmission row.
        if (keys.get(position).equals(piiKey)) {
            // holder for pii
            this.bindPiiHolder(holder);
        } else if (keys.get(position).equals(batteryKey)) {
            // holder for battery
            this.bindBatteryHolder(holder);
        } else {
            this.bindTransHolder(holder);
        }
    }

    private void bindBatteryHolder(ItemHolder holder) {
        batteryHolder = holder;
        this.bindBatteryDetails(holder);
    }

    private void bindPiiHolder(ItemHolder holder) {
        piiHolder = holder;
        this.bindPiiDetails(holder);
    }

    private void bindTransHolder(ItemHolder holder) {
        transHolder = holder;
        this.bindTransDetails(holder);
    }

    private void bindTpmsHolder(ItemHolder holder) {
        tpmsHolder = holder;
        this.bindTpmsDetails(holder);
    }

    private void bindOilHolder(ItemHolder holder) {
        oilHolder = holder;
        this.bindOilDetails(holder);
    }

    private void bindBatteryDetails(ItemHolder holder) {
        holder.iconView.setImageResource(R.drawable.ic_battery);
        holder.titleView.setText(R.string.srs_battery_title);
        holder.valueView.setText(R.string.not_available);
        holder.subtitleView.setText(R.string.srs_description);

        // With no report, the row is dimmed, its separator is hidden and it gets no click
        // listener. A report with null or empty battery options only dims the row, and the row
        // stays clickable.
        if (report != null) {
            List<ServiceReportOption> options = report.batteryOptions;
            if (options == null || options.size() == 0) {
                holder.applyStyle();
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onBatteryClicked();
                }
            });
        } else {
            this.hideEmptyHolder(holder);
        }
    }

    private void bindPiiDetails(ItemHolder holder) {
        holder.iconView.setImageResource(R.drawable.ic_pii);
        holder.titleView.setText(R.string.srs_pii_title);
        holder.valueView.setText(R.string.srs_pii_ready);
        holder.subtitleView.setText(R.string.srs_pii_description);

        // Unlike the other rows, the PII row does not check the report, so it is always clickable.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onPiiClicked();
            }
        });
    }

    private void bindTransDetails(ItemHolder holder) {
        holder.iconView.setImageResource(R.drawable.ic_trans);
        holder.titleView.setText(R.string.srs_trans_title);
        holder.valueView.setText(R.string.tpms_hint_enter_manually);
        holder.subtitleView.setText(R.string.srs_description);

        // The transmission row only exists when the report and its transOptions are non-null. An
        // empty list still adds the row, which is then dimmed here.
        if (report != null) {
            List<ServiceReportOption> options = report.transOptions;
            if (options == null || options.size() == 0) {
                holder.applyStyle();
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onTransClicked();
                }
            });
        } else {
            this.hideEmptyHolder(holder);
        }
    }

    private void bindTpmsDetails(ItemHolder holder) {

        holder.iconView.setImageResource(R.drawable.ic_tpms);
        holder.titleView.setText(R.string.srs_tpms_title);
        holder.valueView.setText(R.string.manual_address);
        holder.subtitleView.setText(R.string.srs_description);

        if (report != null) {
            List<ServiceReportOption> options = report.tpmsOptions;
            if (options == null || options.size() == 0) {
                holder.applyStyle();
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onTpmsClicked();
                }
            });
        } else {
            this.hideEmptyHolder(holder);
        }
    }

    private void bindOilDetails(ItemHolder holder) {
        holder.iconView.setImageResource(R.drawable.ic_oil);
        holder.titleView.setText(R.string.srs_oil_title);
        holder.valueView.setText(R.string.check_report);
        holder.subtitleView.setText(R.string.srs_description);

        if (report != null) {
            List<ServiceReportOption> options = report.oilOptions;
            if (options == null || options.size() == 0) {
                holder.applyStyle();
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onOilClicked();
                }
            });
        } else {
            this.hideEmptyHolder(holder);
        }
    }

    private boolean isPiiSupported() {
        // PII needs both the VehicleSettings flag and a VIN that VinDecoder accepts as valid. If
        // the flag is clear, the VIN is never checked.
        if (VehicleSettings.getInstance().isFlagSet()) {
            VinInfoManager.getInstance();
            return VinDecoder.isValidVin(vehicle.getVin());
        }
        return false;
    }

    private void buildKeys() {
        keys.add(oilKey);
        keys.add(tpmsKey);
        if (isPiiSupported()) {
            keys.add(piiKey);
        }
        // The battery row depends only on the manager and not on whether the report has battery
        // options.
        if (vehicle.isBatterySupported()) {
            keys.add(batteryKey);
        }
        if (report != null && report.transOptions != null) {
            keys.add(transKey);
        }
    }

    private void hideEmptyHolder(ItemHolder holder) {
        // The row stays in the list and in the count. It is only restyled and its separator is
        // hidden.
        if (holder == null) return;
        holder.applyStyle();
        holder.separatorView.setVisibility(View.GONE);
    }

    /**
     * Each method matches one row's click. Every call site checks for a null listener first, so a
     * null listener just turns the clicks into no-ops.
     */
    public interface ReportListener {
        void onOilClicked();

        void onTpmsClicked();

        void onBatteryClicked();

        void onPiiClicked();

        void onTransClicked();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View noResultsLayout = inflater.inflate(R.layout.srs_list_item, parent, false);
        return new ItemHolder(noResultsLayout);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ItemHolder instances.
        this.bindHolder((ItemHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // The count comes from keys, which buildKeys leaves at 2 to 5 entries.
        return keys.size();
    }
}
