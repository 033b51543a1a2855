/*
 * Reads trouble codes whose presence is reported as bits, one page at a time. isEnabled needs a
 * baud_hex setting in the module extras and returns false without it. It sends so10, "LMKB" +
 * baud, a one-time 5-second wait and "LMIF8" + request id. It then sends each page number from the
 * CodeBank under dtcBitKey and maps every set bit of the one-byte reply to an entry. The number of
 * pages that gave a readable reply is stored as mitsu_pos. isCommon runs a similar setup, sends
 * "FC", so11 and kb28, and always returns true.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.CodeBank;
import com.sybedor.core.vehicle.EnhancedModule;
import obd.ObdUtils;
import obd.elm.ElmCommands;

import java.util.HashMap;
import java.util.Iterator;

public class MitsubishiBitModule extends DiagnosticCodeParser {
    /**
     * Static and initially true, so only the first isEnabled call across all instances waits 5
     * seconds before "LMIF8".
     */
    public static boolean needsInitialWait = true;

    public MitsubishiBitModule(EnhancedModule module) {
        super(module);
    }

    @Override
    public boolean isEnabled() {
        HashMap settings = module.getExtras();
        String baudSetting = (String)settings.get("baud_hex");
        if (baudSetting == null) {
            return false;
        } else {
            this.isCommandSupported(ElmCommands.so10Command);
            String command = ObdUtils.formatString("%s%s", new Object[]{"LMKB", baudSetting});
            this.isCommandSupported(command);
            if (needsInitialWait) {
                needsInitialWait = false;
                logInfo("Performing Kline 5 sec wait...");
                ObdUtils.sleepIfEnabled(5000);
            }

            command = "LMIF8" + module.getRequestId();
            this.isCommandSupported(command);
            CodeBank dtcKey = (CodeBank)module.getExtraObject("dtcBitKey");
            Iterator iterator = CodeBank.listPages(dtcKey).iterator();

            // Each page answers with one byte; every set bit maps to a code
            int counter;
            boolean messageRelevant;
            // The counter goes up only after a page whose reply was readable. For example, three
            // pages where the last answers NO DATA leave a counter of 2.
            for (counter = 0; iterator.hasNext(); counter = messageRelevant ? counter + 1 : counter) {
                messageRelevant = true;
                int code = (Integer)iterator.next();
                ObdUtils.sleepIfEnabled(100);
                // The page number is sent as two upper-case hex digits, so page 26 is sent as
                // "1A". A 100 ms pause comes before each request.
                String byteValue = this.sendCommand(ObdUtils.formatString("%02X", new Object[]{code}));
                if (byteValue != null && !byteValue.contains("NO DATA")) {
                    String[] bytes = ObdUtils.splitResponse(byteValue);
                    if (bytes.length != 0 && bytes[0].length() != 0) {
                        int bitstring;
                        try {
                            // Only the first token of the reply is used. A non-hex token is
                            // treated as 0, so no bits are set and the page is not counted.
                            bitstring = Integer.parseInt(bytes[0], 16);
                        } catch (NumberFormatException e) {
                            logInfo("Invalid message!!");
                            bitstring = 0;
                            messageRelevant = false;
                        }

                        // Bits are scanned from lowest to highest. For example, a reply of "05" is
                        // 0b101, which looks up the entries for bit 0 and bit 2 of this page.
                        for (int bit = 0; bit < 8; ++bit) {
                            if ((bitstring >> bit & 1) == 1) {
                                CodeBank.CodeEntry entry = dtcKey.getEntry(bit, code);
                                // An entry with an empty code is skipped, and a code already in
                                // the list is added only once, even if another bit or page maps to
                                // it. Each accepted entry adds one element to each of the three
                                // lists, keeping them the same length.
                                if (!entry.code.isEmpty() && !codes.contains(entry.code)) {
                                    codes.add(entry.code);
                                    statuses.add(entry.extra);
                                    descriptions.add(entry.status);
                                }
                            }
                        }
                    } else {
                        logInfo("Invalid message length!!");
                        messageRelevant = false;
                    }
                } else {
                    messageRelevant = false;
                }
            }

            // The count is written to getExtras() as a decimal string.
            this.getExtras().put("mitsu_pos", Integer.toString(counter));
            this.isCommandSupported(ElmCommands.so11Command);
            logInfo("5 Sec Wait");
            ObdUtils.sleepIfEnabled(5000);
            module.setCodeList(codes);
            module.setDescriptionList(descriptions);
            module.setStatusList(statuses);
            return codes.size() > 0;
        }
    }

    @Override
    public boolean isCommon() {
        this.isCommandSupported(ElmCommands.kr1Command);
        this.isCommandSupported(ElmCommands.so10Command);
        HashMap settings = module.getExtras();
        String baudSetting = (String)settings.get("baud_hex");
        if (baudSetting == null) {
            return false;
        } else {
            String command = ObdUtils.formatString("%s%s", new Object[]{"LMKB", baudSetting});
            this.isCommandSupported(command);
            // This wait runs on every call, unlike the one-time wait in isEnabled.
            ObdUtils.sleepIfEnabled(5000);
            command = "LMIF8" + module.getRequestId();
            this.isCommandSupported(command);
            String req2 = "FC";
            this.sendCommand(req2);
            this.isCommandSupported(ElmCommands.so11Command);
            this.isCommandSupported(ElmCommands.kb28Command);
            return true;
        }
    }
}
