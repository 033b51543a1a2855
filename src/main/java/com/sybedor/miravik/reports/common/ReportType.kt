/*
 * Lists seven report kinds as a fixed set of enum constants.
 */
package com.sybedor.miravik.reports.common

enum class ReportType {
    FREEZE_FRAME,
    LIVE_DATA,
    MIL,
    MODE_SIX,
    REPAIR_REPORT,
    SCANS,
    SMOG
}
