/*
 * Names a freeze frame report's PDF "FreezeFrame-<timestamp>.pdf" from its date; the shared
 * request pieces come from DocmosisJsonHelper.
 */
package com.sybedor.miravik.data.parsers;

import com.sybedor.miravik.utils.DateUtils;

import java.util.Date;

/**
 * Render-request pieces for freeze frame reports.
 */
public class FreezeFrameJsonParser extends DocmosisJsonHelper {

    public static String getFFOutputFileName(Date date) {
        return String.format("FreezeFrame-%s.pdf", DateUtils.INSTANCE.formatFileTimestamp(date));
    }
}
