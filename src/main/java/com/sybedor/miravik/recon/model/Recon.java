package com.sybedor.miravik.recon.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One reconnaissance pass over a vehicle: for each pass type ("init" after the connection set-up,
 * "cel", "cdl" or "enh" with a trouble-code scan) the requests whose answers tell which OBD
 * services and PIDs the vehicle supports. name and serialNumber identify the pass once it has run
 * (VehicleSettings.addReconKey / hasReconKey).
 */
public class Recon {
    private final String name;
    private final String serialNumber;
    private final Map<String, List<String>> commandsByType;

    public Recon(String name, String serialNumber, Map<String, List<String>> commandsByType) {
        this.name = name;
        this.serialNumber = serialNumber;
        this.commandsByType = new LinkedHashMap<>(commandsByType);
    }

    public String getName() {
        return name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * The requests of one pass type; empty for a type the recon does not know.
     */
    public List<String> getCommands(String type) {
        List<String> commands = commandsByType.get(type);
        return commands == null ? Collections.<String>emptyList() : commands;
    }
}
