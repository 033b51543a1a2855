/*
 * Shared base for modules whose replies list codes as fixed six-digit hex entries after a short
 * header. decodeDtcs parses such a reply into the inherited codes, statuses and descriptions lists
 * and pushes them to the module. It also holds a static table of pin numbers per connector
 * capability.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import com.sybedor.core.vehicle.SensorCapabilities;
import com.google.common.collect.ImmutableMap;
import obd.ObdUtils;

import java.util.Map;

public abstract class DtcDecodingModule extends DiagnosticCodeParser {
    /**
     * Nine- and twelve-pin connectors map to pin 7 and sixteen-pin connectors to pins 8 and 7; the
     * map is immutable.
     */
    public static Map pinsByCapability = ImmutableMap.of(SensorCapabilities.NINE_PIN, new int[]{7}, SensorCapabilities.TWELVE_PIN, new int[]{7}, SensorCapabilities.SIXTEEN_PIN, new int[]{8, 7} );

    public static int pollCount = 0;

    public DtcDecodingModule(EnhancedModule enhancedModule) {
        super(enhancedModule);
    }

    /**
     * bytesPerCode is the header length in bytes and must be 2 or 3, or 0 is returned. After
     * stripping everything but letters and digits, the last header byte gives the count, and each
     * following six characters hold a four-digit code and a two-digit status. Example with 2:
     * 5802123460ABCD20 gives count 02, then code 1234 with status 60 and code ABCD with status 20.
     */
    protected int decodeDtcs(String rawResponse, int bytesPerCode) {
        int codeCount = 0;
        if (rawResponse == null) {
            return 0;
        }
        if (bytesPerCode < 2 || bytesPerCode > 3) {
            return 0;
        }
        String compactResponse = rawResponse.replaceAll("[^A-Za-z0-9]", "");
        if (compactResponse.length() < bytesPerCode + (2 * 3)) {
            return codeCount;
        }
        try {
            // An unparsable count stays 0, so no entries are read, but the lists are still pushed
            // to the module.
            codeCount = Integer.parseInt(compactResponse.substring((bytesPerCode * 2) - 2, bytesPerCode * 2), 16);
        } catch (NumberFormatException ex) {
            logDebug("Error decoding response");
        }
        int dataSectionLength = compactResponse.substring(bytesPerCode * 2).length() / 6;
        String dataSection = compactResponse.substring(bytesPerCode * 2);
        // Reads no more entries than the data holds, so a count larger than the reply is cut short
        // rather than overrunning it.
        int codeReads = Math.min(codeCount, dataSectionLength);
        logInfo(ObdUtils.formatString("Decode String: \n%s\n", dataSection));
        for (int codeIndex = 0; codeIndex < codeReads; codeIndex++) {
            String dtcCode = dataSection.substring(codeIndex * 6, (codeIndex * 6) + 4);
            String dtcStatus = dataSection.substring((codeIndex * 6) + 4, (codeIndex * 6) + 6);
            logInfo(ObdUtils.formatString("Code: %s Status: %s", dtcCode, dtcStatus));
            int statusBits = 0;
            try {
                statusBits = Integer.parseInt(dtcStatus, 16);
            } catch (NumberFormatException ex) {
                logInfo("Error decoding value");
            }
            // Only bits 0x20 and 0x40 matter: 0x00 and 0x20 give HISTORY, 0x40 gives INTERMITTENT
            // and 0x60 gives ACTIVE. An unparsable status counts as 0.
            statusBits &= 0x60;
            String statusDescription = "";
            if (statusBits <= 0x20) {
                statusDescription = "HISTORY";
            } else if (statusBits == 0x40) {
                statusDescription = "INTERMITTENT";
            } else if (statusBits == 0x60) {
                statusDescription = "ACTIVE";
            }
            // Codes FFFF and 0000, and codes already listed, are skipped.
            if (!codes.contains(dtcCode) && !dtcCode.equalsIgnoreCase("FFFF") && !dtcCode.equalsIgnoreCase("0000")) {
                logInfo("Adding code: " + dtcCode);
                codes.add(dtcCode);
                statuses.add(statusDescription);
                descriptions.add(getDefinitions().buildSignature(dtcCode, module.getAcronym()));
            }
        }
        module.setCodeList(codes);
        module.setStatusList(statuses);
        module.setDescriptionList(descriptions);
        // Returns the whole list size, including codes added by earlier calls.
        codeCount = codes.size();
        return codeCount;
    }
}
