/*
 * Defines a closed set of events for the report screens, each carrying what its handler needs:
 * opening a report or its trouble codes, a payload-free deletion failure, and share prompts for
 * several report kinds. Because the class is sealed, a `when` over it can be exhaustive without an
 * else branch.
 */
package com.sybedor.miravik.reports.viewmodel

import com.sybedor.miravik.reports.model.freeze_frame.FfData
import com.sybedor.miravik.reports.model.mode_six.ModeSixReport
import com.sybedor.miravik.reports.model.smog.SmogReport
import java.util.Date

sealed class ReportEvent {
    /**
     * Every identifying field may be null, so a receiver must cope with no id, code or vehicle
     * data; the upload flag is the only required value.
     */
    data class NavigateToReport(
        val id: String?,
        val dtc: String?,
        val vin: String?,
        val odometer: Double?,
        val moduleAcronym: String?,
        val shouldUploadOnReportGenerated: Boolean
    ) : ReportEvent()

    data class NavigateToTroubleCodes(val id: String) : ReportEvent()

    data object DisplayReportDeletionFailure : ReportEvent()

    data class PromptSharingModeSix(val report: ModeSixReport): ReportEvent()

    /**
     * All thirteen fields are nullable, so this prompt can be built from a partial readout.
     */
    data class PromptSharingMil(
        val date: Date?,
        val vin: String?,
        val timestamp: Date?,
        val odometer: Double?,
        val milstatus: String?,
        val milicon: String?,
        val timelighton: String?,
        val distancelighton: String?,
        val timesinceclear: String?,
        val distancesinceclear: String?,
        val runtime: String?,
        val pdf: String?,
        val year: Long?
    ): ReportEvent()
    data class PromptSharingSmog(
        val report: SmogReport
    ): ReportEvent()
    data class PromptSharingFreezeFrame(
        val date: Date?,
        val vin: String?,
        val timestamp: Date?,
        val odometer: Double?,
        val pids: List<FfData>
    ): ReportEvent()

    /**
     * Unlike the other share prompts, both the file name and its content are required text.
     */
    data class PromptSharingLiveData(
        val fileName: String,
        val data: String
    ): ReportEvent()
}
