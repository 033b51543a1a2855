/*
 * Stands in for the OBD-II sensor (the MiraVik ELM327-style Bluetooth adapter): it parses each
 * command the app writes and builds the reply from a VehicleProfile. There is no library for the
 * sensor, so this lives in its own package.
 */
package sensor;

import com.sybedor.miravik.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The adapter side of the link. The app writes commands ending in CR to getOutputStream() and
 * reads replies ending in the '>' prompt from getInputStream(); on a scrambled link both go
 * through Utils.scrambleData, as BluetoothConnection does on its side. serve() pumps another pair
 * of streams (e.g. a Robolectric BluetoothSocket's) the same way.
 *
 * <p>Commands: AT or LM prefix (the app's ElmCommands switch between them) for Z, WS, D, I, E0/1,
 * H0/1, L0/1, S0/1, RP0/1 (replies with or without the service/PID echo of modes 01, 02, 06 and
 * 09), CAF0/1, X0/1, DP, SP/TP, SM, SH, CF/CRA, CM, AR, the sensor's TC/TCP/TCA (decoded codes),
 * CC (clear), V (VIN text) and UAT (which OBD addresses answer a service), plus the sensor's setup
 * switches (IF, KR, SO, KB, CT, CD, CR, IFP, CL), which only answer OK. Hex requests: OBD services
 * 01 (with the 00/20/40... support bitmaps and 01 readiness), 02, 03, 04, 06, 07, 09 and 0A to the
 * emissions modules, and 10, 3E, 13, 14, 18, 19, 22 and 2E to the module the header selects; other
 * services get 7F xx 11. A longer message the app frames itself (ISO-TP first and consecutive
 * frames) reaches that module once its last frame is in. Anything else is "?".
 *
 * <p>Firmware update (UpdateFWActivity's new-hardware update): the knock-out "jk [" CR, sent
 * unscrambled, starts the boot loader, which answers S, takes the image in packets (a K for each
 * 15 bytes written, D once the image is in, see bootLoader) and then restarts the sensor into the
 * new firmware: serve() ends, so the link drops, and the sensor the app dials next reports the new
 * version.
 *
 * <p>CAN replies: headers on give "7E8 06 41 00 BE 3F A8 13"; a multi-frame message shows the
 * header on its first frame only, "7E8 10 14 49 02 01 31 46 41" then "21 ..." lines padded to eight
 * bytes, which is the layout the app's ResponseParser and ObdResponseParser join. Headers off drop
 * the header, and in a single frame also the length byte (CAN auto-format).
 */
public class ElmSensor {

    /** Marks the old firmware in the ATI reply; VehicleManager looks for this byte. */
    private static final char OLD_PROTOCOL_MARK = 25;

    /** The firmware's order to restart into the boot loader, which comes unscrambled. */
    private static final String KNOCK_OUT = "jk [\r";

    /** Bytes of an image the boot loader writes at a time, each acknowledged with a K. */
    private static final int BLOCK = 15;

    private final VehicleProfile vehicle;
    private final boolean scrambled;
    private final ByteQueue toApp = new ByteQueue();
    private final StringBuilder line = new StringBuilder();
    private final OutputStream fromApp = new OutputStream() {
        @Override
        public void write(int b) {
            receive(new byte[] {(byte) b});
        }

        @Override
        public void write(byte[] b, int off, int len) {
            byte[] chunk = new byte[len];
            System.arraycopy(b, off, chunk, 0, len);
            receive(chunk);
        }
    };

    private boolean echo;
    private boolean headers;
    private boolean linefeeds;
    private boolean spaces;
    private boolean respondWithPid;
    private boolean canAutoFormat;
    private boolean streaming;
    private boolean autoProtocol;
    private int selectedProtocol;
    private String header;
    private String filter;
    /** A message the app sends as ISO-TP frames of its own, while its frames arrive. */
    private List<Integer> segment;
    private int segmentLength;
    private int segmentSequence;
    /** The image the boot loader takes after the knock-out; null while the firmware runs. */
    private ByteArrayOutputStream image;
    /** Set once an image is in: the sensor restarts into it, which drops the link. */
    private volatile boolean restarting;

    public ElmSensor(VehicleProfile vehicle) {
        this(vehicle, true);
    }

    /**
     * @param scrambled whether the link runs through Utils.scrambleData, as the app's Bluetooth
     *                  connections do for everything but firmware packets
     */
    public ElmSensor(VehicleProfile vehicle, boolean scrambled) {
        this.vehicle = vehicle;
        this.scrambled = scrambled;
        defaults();
    }

    /** What the app reads: replies, each ending in the prompt. */
    public InputStream getInputStream() {
        return toApp;
    }

    /** What the app writes: commands, each ending in CR. */
    public OutputStream getOutputStream() {
        return fromApp;
    }

    /**
     * Answers the commands read from in on out, on a daemon thread, until in ends; for streams
     * handed in from elsewhere, such as a BluetoothSocket's under Robolectric.
     */
    public Thread serve(final InputStream in, final OutputStream out) {
        Thread pump = new Thread(() -> {
            InputStream replies = getInputStream();
            byte[] buffer = new byte[256];
            try {
                int n;
                while (!restarting && (n = read(in, buffer, image != null)) > 0) {
                    fromApp.write(buffer, 0, n);
                    int available;
                    while ((available = replies.available()) > 0) {
                        int r = replies.read(buffer, 0, Math.min(available, buffer.length));
                        out.write(buffer, 0, r);
                    }
                    out.flush();
                }
            } catch (IOException ignored) {
                // the other side closed the link
            }
        }, "ElmSensor");
        pump.setDaemon(true);
        pump.start();
        return pump;
    }

    /**
     * A read from the app's side that outlives the app's threads: a java.io pipe (Robolectric's
     * BluetoothSocket) fails once the thread that wrote last has ended, which a Bluetooth link
     * does not do, so the sensor keeps listening until the link closes or it is interrupted.
     * Such a pipe also wakes its reader only once a second unless the writer flushes, which the
     * app does not; the boot loader (prompt) takes each packet as it comes.
     */
    private static int read(InputStream in, byte[] buffer, boolean prompt) throws IOException {
        while (true) {
            try {
                if (!prompt || in.available() > 0) {
                    return in.read(buffer);
                }
            } catch (IOException e) {
                if (!"Write end dead".equals(e.getMessage()) && !"Pipe broken".equals(e.getMessage())) {
                    throw e;
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }

    /** Ends the link: a blocked read returns -1. */
    public void close() {
        toApp.close();
    }

    // --- link ---

    private synchronized void receive(byte[] chunk) {
        if (image != null) {
            bootLoader(chunk);
            return;
        }
        if (new String(chunk, StandardCharsets.ISO_8859_1).endsWith(KNOCK_OUT)) {
            line.setLength(0);
            image = new ByteArrayOutputStream();
            toApp.put(new byte[] {'S'});
            return;
        }
        byte[] plain = scrambled ? Utils.scrambleData(chunk) : chunk;
        for (byte b : plain) {
            char c = (char) (b & 0xFF);
            if (c == '\r') {
                String command = line.toString();
                line.setLength(0);
                String reply = reply(command);
                byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
                toApp.put(scrambled ? Utils.scrambleData(bytes) : bytes);
            } else if (c != '\n') {
                line.append(c);
            }
        }
    }

    /**
     * The boot loader: writes the image as it comes (unscrambled), a K for each block written, and
     * once the length its first two bytes give is in, D; then the sensor restarts into the new
     * firmware, which answers ATI with the identity the image holds.
     */
    private void bootLoader(byte[] chunk) {
        StringBuilder acks = new StringBuilder();
        for (byte b : chunk) {
            image.write(b);
            if (image.size() % BLOCK == 0) {
                acks.append('K');
            }
        }
        byte[] taken = image.toByteArray();
        if (taken.length > 2 && taken.length >= ((taken[0] & 0xFF) << 8 | (taken[1] & 0xFF))) {
            String text = new String(taken, 2, taken.length - 2, StandardCharsets.ISO_8859_1);
            vehicle.firmware(text.substring(0, text.indexOf('\r')));
            acks.append('D');
            restarting = true;
        }
        toApp.put(acks.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private String reply(String command) {
        String eol = linefeeds ? "\r\n" : "\r";
        StringBuilder out = new StringBuilder();
        if (echo) {
            out.append(command).append(eol);
        }
        List<String> lines = execute(command.trim());
        for (String l : lines) {
            out.append(l).append(eol);
        }
        return out.append('>').toString();
    }

    private void defaults() {
        boolean legacy = vehicle.isLegacyFirmware();
        echo = legacy;
        headers = false;
        linefeeds = false;
        spaces = true;
        respondWithPid = legacy;
        canAutoFormat = true;
        streaming = false;
        autoProtocol = false;
        selectedProtocol = vehicle.getProtocol();
        header = null;
        filter = null;
        segment = null;
    }

    // --- commands ---

    private List<String> execute(String command) {
        List<String> out = new ArrayList<>();
        if (command.isEmpty()) {
            return out;
        }
        String compact = command.replace(" ", "");
        String upper = compact.toUpperCase(Locale.US);
        if (upper.startsWith("AT") || upper.startsWith("LM")) {
            if (upper.startsWith("LM") && vehicle.isLegacyFirmware() && !upper.equals("LMI")) {
                out.add("?");
                return out;
            }
            return adapterCommand(upper.substring(2), out);
        }
        if (!upper.matches("([0-9A-F]{2})+")) {
            out.add("?");
            return out;
        }
        int[] request = new int[upper.length() / 2];
        for (int i = 0; i < request.length; i++) {
            request[i] = Integer.parseInt(upper.substring(2 * i, 2 * i + 2), 16);
        }
        if (autoProtocol) {
            autoProtocol = false;
            out.add("SEARCHING...");
        }
        if (vehicle.isCan() != (selectedProtocol >= 6 && selectedProtocol <= 9)) {
            out.add("NO DATA");
            return out;
        }
        List<String> frames = isoTpFrame(request);
        if (frames == null) {
            frames = request(request);
        }
        if (frames.isEmpty()) {
            out.add("NO DATA");
        } else {
            out.addAll(frames);
        }
        return out;
    }

    private List<String> adapterCommand(String c, List<String> out) {
        if (c.equals("Z") || c.equals("WS")) {
            defaults();
            out.add(vehicle.getFirmware());
            return out;
        }
        if (c.equals("I")) {
            out.add((vehicle.isLegacyFirmware() ? String.valueOf(OLD_PROTOCOL_MARK) : "") + vehicle.getFirmware());
            out.add("OK");
            return out;
        }
        if (c.equals("D")) {
            defaults();
        } else if (c.matches("E[01]")) {
            echo = c.endsWith("1");
        } else if (c.matches("H[01]")) {
            headers = c.endsWith("1");
        } else if (c.matches("L[01]")) {
            linefeeds = c.endsWith("1");
        } else if (c.matches("S[01]")) {
            spaces = c.endsWith("1");
        } else if (c.matches("RP[01]")) {
            respondWithPid = c.endsWith("1");
        } else if (c.matches("CAF[01]")) {
            canAutoFormat = c.endsWith("1");
        } else if (c.matches("X[01]")) {
            streaming = c.endsWith("1");
        } else if (c.equals("DP") || c.equals("DPN")) {
            out.add(Integer.toString(selectedProtocol));
        } else if (c.matches("[ST]PA?[0-9A-C]") || c.matches("SP[<;:]")) {
            char p = c.charAt(c.length() - 1);
            autoProtocol = p == '0' || c.contains("A");
            if (Character.isDigit(p) && p != '0') {
                selectedProtocol = p - '0';
            } else if (p == '0') {
                selectedProtocol = vehicle.getProtocol();
            }
        } else if (c.matches("SM[0-9A-F]{2}")) {
            // protocol class and variant: kept by the sensor, nothing to answer
        } else if (c.matches("SH([0-9A-F]{2}|[0-9A-F]{3}|[0-9A-F]{6}|[0-9A-F]{8})")) {
            header = c.substring(2);
        } else if (c.matches("(CF|CRA)([0-9A-F]{3}|[0-9A-F]{8})")) {
            filter = c.substring(c.startsWith("CF") ? 2 : 3);
        } else if (c.matches("CM[0-9A-F]{3}|CM[0-9A-F]{8}") || c.equals("AR")) {
            if (c.equals("AR")) {
                filter = null;
            }
        } else if (c.equals("TC") || c.equals("TCP") || c.equals("TCA")) {
            Set<String> codes = new LinkedHashSet<>();
            for (VehicleProfile.Module m : vehicle.getModules()) {
                if (m.obd) {
                    codes.addAll(c.equals("TC") ? m.storedCodes() : c.equals("TCP") ? m.pendingCodes() : m.permanentCodes());
                }
            }
            out.addAll(codes);
        } else if (c.equals("CC")) {
            for (VehicleProfile.Module m : vehicle.getModules()) {
                if (m.obd) {
                    vehicle.clearEmissions(m);
                }
            }
        } else if (c.equals("V")) {
            if (vehicle.getVin() == null) {
                out.add("NO DATA");
                return out;
            }
            out.add(vehicle.getVin());
        } else if (c.matches("UAT[0-9A-F]{2}")) {
            int service = Integer.parseInt(c.substring(3), 16);
            for (VehicleProfile.Module m : vehicle.getModules()) {
                // asking whether 04 would be answered must not clear anything
                if (m.obd && (service == 0x04 || !obdService(m, new int[] {service}).isEmpty())) {
                    out.add(spaced(responseHeader(m)));
                }
            }
            if (out.isEmpty()) {
                out.add("NO DATA");
            }
            return out;
        } else if (c.matches("(IF|KR|SO|KB|CT|CD|CR|CL|IFP|ST|AT|AL|M)[0-9A-FY]*")) {
            // the sensor's bus and timing switches: accepted, no effect on the replies here
        } else {
            out.add("?");
            return out;
        }
        out.add("OK");
        return out;
    }

    // --- requests to the vehicle ---

    private List<String> request(int[] req) {
        List<String> lines = new ArrayList<>();
        boolean functional = header == null || header.equals("7DF") || header.equals("18DB33F1")
                || header.equals("686AF1") || header.equals("C133F1");
        for (VehicleProfile.Module m : vehicle.getModules()) {
            if (filter != null && !filter.equals(responseHeader(m))) {
                continue;
            }
            List<List<Integer>> messages;
            if (functional) {
                messages = m.obd ? obdService(m, req) : new ArrayList<>();
            } else if (addressed(m)) {
                messages = m.obd && req[0] <= 0x0A ? obdService(m, req) : enhancedService(m, req);
            } else {
                continue;
            }
            for (List<Integer> message : messages) {
                lines.addAll(format(m, message));
            }
        }
        return lines;
    }

    /**
     * A frame the app framed itself (ISO 15765-2, PCI byte first), sent as it is to the module the
     * header addresses: a first frame 1L LL fills all eight bytes, which an auto-formatted request
     * (seven at most) never does, and the module answers it with flow control 30 00 00 (send the
     * rest, no gap); the consecutive frames 2n that follow add to the message, and the last one
     * gets the module's reply to the whole message. Null for any other request.
     */
    private List<String> isoTpFrame(int[] frame) {
        List<String> lines = new ArrayList<>();
        if (frame.length == 8 && (frame[0] & 0xF0) == 0x10 && header != null) {
            segmentLength = (frame[0] & 0x0F) << 8 | frame[1];
            segment = new ArrayList<>();
            for (int i = 2; i < 8; i++) {
                segment.add(frame[i]);
            }
            segmentSequence = 1;
            for (VehicleProfile.Module m : vehicle.getModules()) {
                if (addressed(m) && (filter == null || filter.equals(responseHeader(m)))) {
                    lines.add((headers ? responseHeader(m) + sep() : "") + hex(Arrays.asList(0x30, 0x00, 0x00)));
                }
            }
            return lines;
        }
        if (segment == null || frame[0] != (0x20 | (segmentSequence & 0x0F))) {
            return null;
        }
        segmentSequence++;
        for (int i = 1; i < frame.length && segment.size() < segmentLength; i++) {
            segment.add(frame[i]);
        }
        if (segment.size() < segmentLength) {
            return lines;
        }
        int[] message = new int[segmentLength];
        for (int i = 0; i < message.length; i++) {
            message[i] = segment.get(i);
        }
        segment = null;
        return request(message);
    }

    private boolean addressed(VehicleProfile.Module m) {
        String h = header;
        String id = m.requestId;
        return h.equals(id) || h.equals("18DA" + id + "F1")
                || (h.length() == 6 && id.length() == 2 && h.substring(2, 4).equals(id))
                || (h.length() == 2 && h.equals(id));
    }

    private String responseHeader(VehicleProfile.Module m) {
        String id = m.responseId;
        if (vehicle.isCan() && id.length() == 2) {
            return "18DAF1" + id;
        }
        return id;
    }

    /** The OBD-II services of an emissions module; an empty list when it stays silent. */
    private List<List<Integer>> obdService(VehicleProfile.Module m, int[] req) {
        List<List<Integer>> out = new ArrayList<>();
        boolean engine = firstObd() == m;
        int service = req[0];
        List<Integer> msg = new ArrayList<>();
        msg.add(service + 0x40);
        switch (service) {
            case 0x01:
                if (req.length < 2) {
                    return out;
                }
                for (int i = 1; i < req.length; i++) {
                    int[] data = engine ? mode01(req[i]) : (req[i] == 0x00 ? new int[] {0x80, 0, 0, 0}
                            : req[i] == 0x01 ? readiness(m) : null);
                    if (data != null) {
                        msg.add(req[i]);
                        add(msg, data);
                    }
                }
                if (msg.size() == 1) {
                    return out;
                }
                break;
            case 0x02:
                if (!engine || req.length < 2 || vehicle.getFreezeFrameCode() == null
                        || (req.length > 2 && req[2] != 0)) {
                    return out;
                }
                int[] ff = freezeFrame(req[1]);
                if (ff == null) {
                    return out;
                }
                msg.add(req[1]);
                msg.add(0);
                add(msg, ff);
                break;
            case 0x03:
            case 0x07:
            case 0x0A:
                List<String> codes = service == 0x03 ? m.storedCodes()
                        : service == 0x07 ? m.pendingCodes() : m.permanentCodes();
                if (!vehicle.isCan()) {
                    return nonCanCodes(service, codes);
                }
                msg.add(codes.size());
                for (String code : codes) {
                    int[] b = dtcBytes(code);
                    msg.add(b[0]);
                    msg.add(b[1]);
                }
                break;
            case 0x04:
                vehicle.clearEmissions(m);
                break;
            case 0x06:
                if (!engine || req.length < 2) {
                    return out;
                }
                int mid = req[1];
                if (mid % 0x20 == 0) {
                    Set<Integer> mids = new LinkedHashSet<>();
                    for (int[] t : vehicle.mode06Results()) {
                        mids.add(t[0]);
                    }
                    int[] map = bitmap(mids, mid);
                    if (map == null) {
                        return out;
                    }
                    msg.add(mid);
                    add(msg, map);
                } else {
                    for (int[] t : vehicle.mode06Results()) {
                        if (t[0] == mid) {
                            add(msg, new int[] {mid, t[1], t[2], t[3] >> 8 & 0xFF, t[3] & 0xFF,
                                    t[4] >> 8 & 0xFF, t[4] & 0xFF, t[5] >> 8 & 0xFF, t[5] & 0xFF});
                        }
                    }
                    if (msg.size() == 1) {
                        return out;
                    }
                }
                break;
            case 0x09:
                if (!engine || req.length < 2 || vehicle.getVin() == null) {
                    return out;
                }
                byte[] vin = vehicle.getVin().getBytes(StandardCharsets.US_ASCII);
                if (req[1] == 0x00) {
                    msg.add(0x00);
                    add(msg, vehicle.isCan() ? new int[] {0x40, 0, 0, 0} : new int[] {0x60, 0, 0, 0});
                } else if (req[1] == 0x01 && !vehicle.isCan()) {
                    msg.add(0x01);
                    msg.add(5);
                } else if (req[1] == 0x02) {
                    if (!vehicle.isCan()) {
                        // five messages of four bytes, the first padded with three zeros
                        int[] padded = new int[20];
                        for (int i = 0; i < vin.length; i++) {
                            padded[3 + i] = vin[i];
                        }
                        for (int n = 0; n < 5; n++) {
                            List<Integer> part = new ArrayList<>();
                            part.add(0x49);
                            part.add(0x02);
                            part.add(n + 1);
                            for (int i = 0; i < 4; i++) {
                                part.add(padded[n * 4 + i]);
                            }
                            out.add(part);
                        }
                        return out;
                    }
                    msg.add(0x02);
                    msg.add(0x01);
                    for (byte b : vin) {
                        msg.add((int) b);
                    }
                } else {
                    return out;
                }
                break;
            default:
                return out;
        }
        out.add(msg);
        return out;
    }

    private VehicleProfile.Module firstObd() {
        for (VehicleProfile.Module m : vehicle.getModules()) {
            if (m.obd) {
                return m;
            }
        }
        return null;
    }

    private int[] mode01(int pid) {
        Map<Integer, Supplier<int[]>> pids = vehicle.pids();
        if (pid % 0x20 == 0) {
            Set<Integer> supported = new LinkedHashSet<>(pids.keySet());
            supported.add(0x01);
            return bitmap(supported, pid);
        }
        if (pid == 0x01) {
            return readiness(firstObd());
        }
        Supplier<int[]> value = pids.get(pid);
        return value == null ? null : value.get();
    }

    /**
     * A support bitmap for base (00, 20, ...): bit 7 of the first byte is base+1, and the last bit
     * says the next range holds something. Null when nothing lies above base.
     */
    private static int[] bitmap(Set<Integer> ids, int base) {
        boolean any = base == 0;
        int[] map = new int[4];
        for (int id : ids) {
            if (id > base) {
                any = true;
            }
            int offset = id - base - 1;
            if (offset >= 0 && offset < 32) {
                map[offset / 8] |= 0x80 >> (offset % 8);
            }
            if (id > base + 0x20) {
                map[3] |= 0x01;
            }
        }
        return any ? map : null;
    }

    /** PID 01 01 (SAE J1979): MIL and code count, then monitor support and completion. */
    private int[] readiness(VehicleProfile.Module m) {
        int count = m.storedCodes().size();
        int a = (count & 0x7F) | (vehicle.isMilOn() && m == firstObd() ? 0x80 : 0);
        int b = vehicle.compressionIgnition() ? 0x08 : 0;
        int c = 0;
        int d = 0;
        if (m == firstObd()) {
            for (Map.Entry<VehicleProfile.Monitor, Boolean> e : vehicle.monitors().entrySet()) {
                VehicleProfile.Monitor mon = e.getKey();
                boolean incomplete = !e.getValue();
                if (mon.continuous) {
                    b |= 1 << mon.bit;
                    if (incomplete) {
                        b |= 0x10 << mon.bit;
                    }
                } else {
                    c |= 1 << mon.bit;
                    if (incomplete) {
                        d |= 1 << mon.bit;
                    }
                }
            }
        }
        return new int[] {a, b, c, d};
    }

    private int[] freezeFrame(int pid) {
        Map<Integer, int[]> values = vehicle.freezeFrameValues();
        if (pid % 0x20 == 0) {
            Set<Integer> ids = new LinkedHashSet<>(values.keySet());
            ids.add(0x02);
            return bitmap(ids, pid);
        }
        if (pid == 0x02) {
            return dtcBytes(vehicle.getFreezeFrameCode());
        }
        return values.get(pid);
    }

    /** Non-CAN 03/07/0A: three codes per message, no count byte, padded with 00 00. */
    private List<List<Integer>> nonCanCodes(int service, List<String> codes) {
        List<List<Integer>> out = new ArrayList<>();
        int i = 0;
        do {
            List<Integer> msg = new ArrayList<>();
            msg.add(service + 0x40);
            for (int k = 0; k < 3; k++, i++) {
                int[] b = i < codes.size() ? dtcBytes(codes.get(i)) : new int[] {0, 0};
                msg.add(b[0]);
                msg.add(b[1]);
            }
            out.add(msg);
        } while (i < codes.size());
        return out;
    }

    /** UDS and KWP2000 services of the module the header selects. */
    private List<List<Integer>> enhancedService(VehicleProfile.Module m, int[] req) {
        List<List<Integer>> out = new ArrayList<>();
        int service = req[0];
        List<Integer> msg = new ArrayList<>();
        msg.add(service + 0x40);
        switch (service) {
            case 0x10:
                if (req.length < 2 || !m.sessions.contains(req[1])) {
                    return negative(out, service, req.length < 2 ? 0x13 : 0x12);
                }
                m.activeSession = req[1];
                msg.add(req[1]);
                if (req[1] < 0x80) {
                    add(msg, new int[] {0x00, 0x32, 0x01, 0xF4});
                }
                break;
            case 0x3E:
                if (req.length > 1 && (req[1] & 0x80) != 0) {
                    return out;
                }
                msg.add(req.length > 1 ? req[1] : 0x00);
                break;
            case 0x19:
                if (req.length < 3 || (req[1] != 0x01 && req[1] != 0x02)) {
                    return negative(out, service, req.length < 3 ? 0x13 : 0x12);
                }
                msg.add(req[1]);
                msg.add(0xFF);
                int matched = 0;
                for (Map.Entry<String, Integer> e : m.codes.entrySet()) {
                    if ((e.getValue() & req[2]) != 0) {
                        matched++;
                        if (req[1] == 0x02) {
                            int[] b = dtcBytes(e.getKey());
                            add(msg, new int[] {b[0], b[1], b[2], e.getValue()});
                        }
                    }
                }
                if (req[1] == 0x01) {
                    add(msg, new int[] {0x01, matched >> 8, matched & 0xFF});
                }
                break;
            case 0x18:
            case 0x13:
            case 0x17:
                List<Integer> codes = new ArrayList<>();
                int count = 0;
                for (Map.Entry<String, Integer> e : m.codes.entrySet()) {
                    int[] b = dtcBytes(e.getKey());
                    codes.add(b[0]);
                    codes.add(b[1]);
                    if (service == 0x18) {
                        codes.add(kwpStatus(e.getValue()));
                    }
                    count++;
                }
                msg.add(count);
                msg.addAll(codes);
                break;
            case 0x14:
                m.clear();
                if (m.obd) {
                    vehicle.clearEmissions(m);
                }
                if (req.length == 3) {
                    msg.add(req[1]);
                    msg.add(req[2]);
                }
                break;
            case 0x22:
                if (req.length < 3) {
                    return negative(out, service, 0x13);
                }
                int[] data = m.dids.get(req[1] << 8 | req[2]);
                if (data == null) {
                    return negative(out, service, 0x31);
                }
                msg.add(req[1]);
                msg.add(req[2]);
                add(msg, data);
                break;
            case 0x2E:
                if (req.length < 4) {
                    return negative(out, service, 0x13);
                }
                int id = req[1] << 8 | req[2];
                int[] stored = m.dids.get(id);
                if (!m.writable.contains(id)) {
                    return negative(out, service, 0x31);
                }
                if (m.activeSession == 0x01) {
                    return negative(out, service, 0x7F);
                }
                if (stored != null && stored.length != req.length - 3) {
                    return negative(out, service, 0x13);
                }
                m.dids.put(id, Arrays.copyOfRange(req, 3, req.length));
                msg.add(req[1]);
                msg.add(req[2]);
                break;
            default:
                return negative(out, service, 0x11);
        }
        out.add(msg);
        return out;
    }

    private static List<List<Integer>> negative(List<List<Integer>> out, int service, int code) {
        List<Integer> msg = new ArrayList<>();
        msg.add(0x7F);
        msg.add(service);
        msg.add(code);
        out.add(msg);
        return out;
    }

    /** KWP2000 status: 0x80 lamp, bits 6-5 01 stored, 10 pending, 11 failing now. */
    private static int kwpStatus(int uds) {
        int s = (uds & VehicleProfile.Module.WARNING_INDICATOR) != 0 ? 0x80 : 0;
        if ((uds & VehicleProfile.Module.TEST_FAILED) != 0) {
            return s | 0x60;
        }
        return s | ((uds & VehicleProfile.Module.CONFIRMED) != 0 ? 0x20 : 0x40);
    }

    /**
     * "P0133" gives 01 33; the letter takes the top two bits (P 00, C 01, B 10, U 11). A "-1A"
     * suffix is the failure type byte (third byte of a UDS code), 00 without one.
     */
    private static int[] dtcBytes(String code) {
        int letter = "PCBU".indexOf(Character.toUpperCase(code.charAt(0)));
        int value = Integer.parseInt(code.substring(1, 5), 16);
        int ftb = code.length() > 6 && code.charAt(5) == '-' ? Integer.parseInt(code.substring(6), 16) : 0;
        return new int[] {(letter << 6) | (value >> 8 & 0x3F), value & 0xFF, ftb};
    }

    private static void add(List<Integer> msg, int[] data) {
        for (int d : data) {
            msg.add(d & 0xFF);
        }
    }

    // --- reply formatting ---

    private List<String> format(VehicleProfile.Module m, List<Integer> message) {
        List<Integer> data = new ArrayList<>(message);
        int sid = data.get(0);
        boolean dataOnly = !respondWithPid && (sid == 0x41 || sid == 0x42 || sid == 0x46 || sid == 0x49) && data.size() > 2;
        if (dataOnly) {
            // on CAN each Mode 06 test record starts with its MID, so only the service byte is echo
            boolean testRecords = sid == 0x46 && vehicle.isCan() && data.get(1) % 0x20 != 0;
            data = data.subList(testRecords ? 1 : 2, data.size());
        }
        List<String> lines = new ArrayList<>();
        String hdr = responseHeader(m);
        if (!vehicle.isCan()) {
            List<Integer> frame = new ArrayList<>();
            if (headers) {
                boolean kwp = vehicle.getProtocol() >= 4;
                frame.add(kwp ? 0x80 | data.size() : 0x48);
                frame.add(kwp ? 0xF1 : 0x6B);
                frame.add(Integer.parseInt(hdr.substring(hdr.length() - 2), 16));
            }
            frame.addAll(data);
            if (headers) {
                int sum = 0;
                for (int b : frame) {
                    sum += b;
                }
                frame.add(sum & 0xFF);
            }
            lines.add(hex(frame));
            return lines;
        }
        String prefix = headers ? hdr + sep() : "";
        if (data.size() <= 7 || dataOnly && !headers) {
            List<Integer> frame = new ArrayList<>();
            if (headers || !canAutoFormat) {
                frame.add(data.size());
            }
            frame.addAll(data);
            lines.add(prefix + hex(frame));
            return lines;
        }
        List<Integer> first = new ArrayList<>();
        first.add(0x10 | (data.size() >> 8 & 0x0F));
        first.add(data.size() & 0xFF);
        first.addAll(data.subList(0, 6));
        lines.add(prefix + hex(first));
        int seq = 1;
        for (int i = 6; i < data.size(); i += 7, seq++) {
            List<Integer> next = new ArrayList<>();
            next.add(0x20 | (seq & 0x0F));
            for (int k = i; k < i + 7; k++) {
                next.add(k < data.size() ? data.get(k) : 0x00);
            }
            lines.add(hex(next));
        }
        return lines;
    }

    private String sep() {
        return spaces ? " " : "";
    }

    private String hex(List<Integer> bytes) {
        StringBuilder sb = new StringBuilder();
        for (int b : bytes) {
            if (sb.length() > 0) {
                sb.append(sep());
            }
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private String spaced(String id) {
        StringBuilder sb = new StringBuilder();
        String even = id.length() % 2 == 1 ? "0" + id : id;
        for (int i = 0; i < even.length(); i += 2) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(even, i, i + 2);
        }
        return sb.toString();
    }

    /** A blocking byte queue: read waits for a reply until the link is closed. */
    private static final class ByteQueue extends InputStream {
        private final ArrayDeque<Byte> bytes = new ArrayDeque<>();
        private boolean closed;

        synchronized void put(byte[] data) {
            for (byte b : data) {
                bytes.add(b);
            }
            notifyAll();
        }

        @Override
        public synchronized int read() throws IOException {
            while (bytes.isEmpty()) {
                if (closed) {
                    return -1;
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted", e);
                }
            }
            return bytes.poll() & 0xFF;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            int first = read();
            if (first < 0) {
                return -1;
            }
            b[off] = (byte) first;
            int n = 1;
            while (n < len && !bytes.isEmpty()) {
                b[off + n++] = bytes.poll();
            }
            return n;
        }

        @Override
        public synchronized int available() {
            return bytes.size();
        }

        @Override
        public synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
