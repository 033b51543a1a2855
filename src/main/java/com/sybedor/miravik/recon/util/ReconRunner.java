package com.sybedor.miravik.recon.util;

import com.sybedor.miravik.recon.model.Recon;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one pass type of a recon: sends its requests one after another on a worker thread through
 * VehicleManager and keeps each answer. A pass already run for this sensor (the recon's serial
 * number) and vehicle is skipped, and so is a vehicle whose VIN is not known yet. finish stops the
 * pass, logs what was gathered and records the pass as done.
 */
public class ReconRunner {
    private Recon recon;
    private String type;
    private final Map<String, String> answers = new LinkedHashMap<>();
    private volatile boolean stopped;
    private boolean recorded;
    private String vin;

    /**
     * Remembers the recon and pass type for a later start().
     */
    public ReconRunner configure(Recon recon, String type) {
        this.recon = recon;
        this.type = type;
        return this;
    }

    public ReconRunner start(Recon recon, String type) {
        configure(recon, type);
        start();
        return this;
    }

    public void start() {
        if (recon == null) {
            return;
        }
        vin = VehicleSettings.getInstance().getLastConnectVehicleVin();
        if (vin == null || vin.isEmpty() || vin.equalsIgnoreCase("Unknown")
                || VehicleSettings.getInstance().hasReconKey(keyName(), recon.getSerialNumber())) {
            recon = null;
            return;
        }
        final List<String> commands = recon.getCommands(type);
        Thread worker = new Thread(() -> {
            for (String command : commands) {
                if (stopped) {
                    return;
                }
                String answer = VehicleManager.getOrCreateInstance().sendCommand(command);
                synchronized (answers) {
                    answers.put(command, answer);
                }
            }
            finish();
        });
        worker.start();
    }

    /**
     * Stops the pass. The pass counts as done only when every request was answered.
     */
    public synchronized void finish() {
        stopped = true;
        if (recon == null || recorded) {
            return;
        }
        synchronized (answers) {
            for (Map.Entry<String, String> entry : answers.entrySet()) {
                LvmLogger.logInfo("Recon " + type + " " + entry.getKey() + ": " + entry.getValue());
            }
            if (answers.size() == recon.getCommands(type).size()) {
                VehicleSettings.getInstance().addReconKey(keyName(), recon.getSerialNumber());
                recorded = true;
            }
        }
    }

    private String keyName() {
        return recon.getName() + ":" + type + ":" + vin;
    }

}
