/*
 * Names a MIL status report's PDF "MILStatus-<timestamp>.pdf" from its date; the shared request
 * pieces come from DocmosisJsonHelper.
 */
package com.sybedor.miravik.data.parsers;

import com.sybedor.miravik.utils.DateUtils;

import java.util.Date;

/**
 * Render-request pieces for MIL status reports.
 */
public class MilStatusJsonParser extends DocmosisJsonHelper {

    public static String getMILStatusOutputFileName(Date date) {
        return String.format("MILStatus-%s.pdf", DateUtils.INSTANCE.formatFileTimestamp(date));
    }
}
