/*
 * Stands in for the OBD-II sensor (the MiraVik ELM327-style Bluetooth adapter): the vehicle that
 * ElmSensor answers for. There is no library for the sensor, so this lives in its own package.
 */
package sensor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * A vehicle as the sensor sees it: VIN, OBD protocol, live mode 01 values (fixed or changing),
 * readiness monitors, one freeze frame, Mode 06 results and its control modules, each with stored,
 * pending and permanent codes. ElmSensor computes every reply from this object, and clear requests
 * change it.
 *
 * <pre>
 * VehicleProfile car = new VehicleProfile("1FTFW1ET5DFC10312", 6).firmware("MiraVik v2.45");
 * car.obdModule("ECM", "7E0", "7E8").stored("P0420").pending("P0171").permanent("P0420");
 * car.module("ABS", "760", "768").stored("C0035");
 * car.pid(0x0C, 0x1A, 0xF8).pid(0x0D, () -&gt; new int[] {speed.get()});
 * car.monitor(VehicleProfile.Monitor.CATALYST, false).freezeFrame("P0420");
 * </pre>
 */
public class VehicleProfile {

    /** Readiness monitors of PID 01 01: continuous ones in byte B, the others in bytes C/D. */
    public enum Monitor {
        MISFIRE(true, 0), FUEL_SYSTEM(true, 1), COMPONENTS(true, 2),
        CATALYST(false, 0), HEATED_CATALYST(false, 1), EVAP(false, 2), SECONDARY_AIR(false, 3),
        AC_REFRIGERANT(false, 4), O2_SENSOR(false, 5), O2_SENSOR_HEATER(false, 6), EGR(false, 7);

        final boolean continuous;
        final int bit;

        Monitor(boolean continuous, int bit) {
            this.continuous = continuous;
            this.bit = bit;
        }
    }

    private final String vin;
    private final int protocol;
    /** The sensor's flash: a firmware update writes it (see ElmSensor's boot loader). */
    private volatile String firmware = "MiraVik v2.45";
    private boolean legacyFirmware;
    private boolean compressionIgnition;
    private final Map<Integer, Supplier<int[]>> pids = new TreeMap<>();
    private final Map<Monitor, Boolean> monitors = new EnumMap<>(Monitor.class);
    private final List<Module> modules = new ArrayList<>();
    private final List<int[]> mode06 = new ArrayList<>();
    private String freezeFrameCode;
    private final Map<Integer, int[]> freezeFrame = new TreeMap<>();

    /**
     * @param vin      17 characters, or null for a vehicle that does not report one
     * @param protocol the sensor's protocol number, 1 to 9 (6 is CAN 11 bit 500 kbaud)
     */
    public VehicleProfile(String vin, int protocol) {
        this.vin = vin;
        this.protocol = protocol;
    }

    /** The text ATI / LMI answers with, e.g. "MiraVik v2.45"; the app reads the "vN.NN" part. */
    public VehicleProfile firmware(String version) {
        this.firmware = version;
        return this;
    }

    /** A sensor with the old firmware: AT commands only, and ATI carries the old-protocol mark. */
    public VehicleProfile legacyFirmware() {
        this.legacyFirmware = true;
        return this;
    }

    public VehicleProfile diesel() {
        this.compressionIgnition = true;
        return this;
    }

    /** A mode 01 PID with fixed data bytes. */
    public VehicleProfile pid(int pid, int... bytes) {
        int[] copy = bytes.clone();
        pids.put(pid, () -> copy);
        return this;
    }

    /** A mode 01 PID whose data bytes are read anew for every request. */
    public VehicleProfile pid(int pid, Supplier<int[]> bytes) {
        pids.put(pid, bytes);
        return this;
    }

    /** A supported monitor and whether its test has completed since the last clear. */
    public VehicleProfile monitor(Monitor monitor, boolean complete) {
        monitors.put(monitor, complete);
        return this;
    }

    /** One Mode 06 test result: monitor id, test id, unit/scaling id, value and limits. */
    public VehicleProfile mode06(int mid, int tid, int unitAndScaling, int value, int min, int max) {
        mode06.add(new int[] {mid, tid, unitAndScaling, value, min, max});
        return this;
    }

    /** Stores a freeze frame for the code, holding the mode 01 values of this moment. */
    public VehicleProfile freezeFrame(String code) {
        freezeFrameCode = code;
        freezeFrame.clear();
        for (Map.Entry<Integer, Supplier<int[]>> e : pids.entrySet()) {
            if (e.getKey() % 0x20 != 0 && e.getKey() != 0x01) {
                freezeFrame.put(e.getKey(), e.getValue().get().clone());
            }
        }
        return this;
    }

    /** An emissions (OBD) control module: it answers the OBD services as well as UDS/KWP. */
    public Module obdModule(String name, String requestId, String responseId) {
        Module module = new Module(name, requestId, responseId, true);
        modules.add(module);
        return module;
    }

    /** An enhanced-only control module, reached after ATSH with its request id. */
    public Module module(String name, String requestId, String responseId) {
        Module module = new Module(name, requestId, responseId, false);
        modules.add(module);
        return module;
    }

    /**
     * The battery ECU of a VW/VAG car (UDS at 710/77A). Its adaptation channel 2A31 holds the
     * registered battery: capacity in Ah, the manufacturer's code (0 unknown, 1 Banner, ... 5
     * Exide, 9 Varta, in the order of the app's VAG lookup table) and the 10-character serial.
     * A registration (service 2E in the extended session) rewrites it, the programming date F199
     * and the repair shop code F198 (copied from the workshop fingerprint F1A5).
     */
    public Module vagBattery(int capacityAh, int manufacturerCode, String serial) {
        int[] adaptation = new int[12];
        adaptation[0] = capacityAh;
        adaptation[1] = manufacturerCode;
        for (int i = 0; i < 10; i++) {
            adaptation[2 + i] = serial.charAt(i);
        }
        return module("Battery", "710", "77A").did(0x2A31, adaptation)
                .did(0xF1A5, 0x00, 0x01, 0x2C, 0x00, 0x4D, 0x21).writable(0x2A31, 0xF198, 0xF199);
    }

    /** The battery capacity (Ah) the battery ECU holds; see vagBattery. */
    public int getBatteryCapacity() {
        return getModule("Battery").dids.get(0x2A31)[0];
    }

    /** The battery manufacturer's code the battery ECU holds. */
    public int getBatteryManufacturer() {
        return getModule("Battery").dids.get(0x2A31)[1];
    }

    /** The battery serial the battery ECU holds. */
    public String getBatterySerial() {
        StringBuilder serial = new StringBuilder();
        int[] adaptation = getModule("Battery").dids.get(0x2A31);
        for (int i = 2; i < adaptation.length; i++) {
            serial.append((char) adaptation[i]);
        }
        return serial.toString();
    }

    public Module getModule(String name) {
        for (Module m : modules) {
            if (m.name.equals(name)) {
                return m;
            }
        }
        return null;
    }

    public List<Module> getModules() {
        return Collections.unmodifiableList(modules);
    }

    public String getVin() {
        return vin;
    }

    public int getProtocol() {
        return protocol;
    }

    public String getFirmware() {
        return firmware;
    }

    public boolean isLegacyFirmware() {
        return legacyFirmware;
    }

    public boolean isCan() {
        return protocol >= 6 && protocol <= 9;
    }

    /** MIL is lit while any emissions module holds a stored code. */
    public boolean isMilOn() {
        for (Module m : modules) {
            if (m.obd && !m.storedCodes().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Completion of a supported monitor, null when the vehicle lacks it. */
    public Boolean getMonitor(Monitor monitor) {
        return monitors.get(monitor);
    }

    public String getFreezeFrameCode() {
        return freezeFrameCode;
    }

    // --- used by ElmSensor ---

    Map<Integer, Supplier<int[]>> pids() {
        return pids;
    }

    Map<Monitor, Boolean> monitors() {
        return monitors;
    }

    boolean compressionIgnition() {
        return compressionIgnition;
    }

    List<int[]> mode06Results() {
        return mode06;
    }

    Map<Integer, int[]> freezeFrameValues() {
        return freezeFrame;
    }

    /**
     * Service 04 on one emissions module: its stored and pending codes, the freeze frame and the
     * monitor results go; permanent codes stay (the ECU drops them only after passing drives).
     */
    void clearEmissions(Module module) {
        module.clear();
        freezeFrameCode = null;
        freezeFrame.clear();
        for (Monitor m : monitors.keySet()) {
            monitors.put(m, false);
        }
    }

    /** A control module: its addresses, codes, diagnostic sessions and data identifiers. */
    public static class Module {
        /** UDS status bits (ISO 14229): test failed, pending, confirmed, warning lamp. */
        public static final int TEST_FAILED = 0x01;
        public static final int PENDING = 0x04;
        public static final int CONFIRMED = 0x08;
        public static final int WARNING_INDICATOR = 0x80;

        final String name;
        final String requestId;
        final String responseId;
        final boolean obd;
        final Map<String, Integer> codes = new LinkedHashMap<>();
        final Set<String> permanent = new LinkedHashSet<>();
        final Set<Integer> sessions = new LinkedHashSet<>();
        final Map<Integer, int[]> dids = new TreeMap<>();
        final Set<Integer> writable = new LinkedHashSet<>();
        /** The diagnostic session service 10 last opened (01 default). */
        int activeSession = 0x01;

        Module(String name, String requestId, String responseId, boolean obd) {
            this.name = name;
            this.requestId = requestId.toUpperCase();
            this.responseId = responseId.toUpperCase();
            this.obd = obd;
            sessions.add(0x01);
            sessions.add(0x03);
        }

        /** A confirmed (stored) code, e.g. "P0420" or with a failure type byte "C0035-1C". */
        public Module stored(String code) {
            return code(code, CONFIRMED | TEST_FAILED | (obd ? WARNING_INDICATOR : 0));
        }

        public Module pending(String code) {
            return code(code, PENDING);
        }

        public Module permanent(String code) {
            permanent.add(code.toUpperCase());
            return this;
        }

        /** A code with its UDS status byte. */
        public Module code(String code, int udsStatus) {
            codes.put(code.toUpperCase(), udsStatus);
            return this;
        }

        /** Diagnostic sessions (service 10) besides default 01 and extended 03, e.g. 0x90. */
        public Module session(int... ids) {
            for (int id : ids) {
                sessions.add(id);
            }
            return this;
        }

        /** Data for service 22 (read data by identifier). */
        public Module did(int id, int... bytes) {
            dids.put(id, bytes.clone());
            return this;
        }

        /** Data identifiers service 2E may write (in a non-default session). */
        public Module writable(int... ids) {
            for (int id : ids) {
                writable.add(id);
            }
            return this;
        }

        public String getName() {
            return name;
        }

        public List<String> storedCodes() {
            return withStatus(CONFIRMED);
        }

        public List<String> pendingCodes() {
            return withStatus(PENDING);
        }

        public List<String> permanentCodes() {
            return new ArrayList<>(permanent);
        }

        List<String> withStatus(int mask) {
            List<String> list = new ArrayList<>();
            for (Map.Entry<String, Integer> e : codes.entrySet()) {
                if ((e.getValue() & mask) != 0) {
                    list.add(e.getKey());
                }
            }
            return list;
        }

        /** Service 14 (or 04): stored and pending codes go. */
        void clear() {
            codes.clear();
        }
    }
}
