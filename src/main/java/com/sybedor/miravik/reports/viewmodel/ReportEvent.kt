package com.sybedor.miravik.reports.viewmodel

import com.sybedor.miravik.reports.model.mode_six.ModeSixReport
import com.sybedor.miravik.reports.model.smog.SmogReport
import java.util.Date

/**
 * Sealed, so a `when` over these events must cover every subclass, and adding one forces each
 * handler to change.
 */
sealed class ReportEvent {
    /**
     * Every target field may be null; only the upload flag is always set.
     */
    data class NavigateToReportActivity(
        val id: String?,
        val dtc: String?,
        val vin: String?,
        val odometer: Double?,
        val moduleAcronym: String?,
        val shouldUploadOnReportGenerated: Boolean
    ) : ReportEvent()

    data class NavigateToTroubleCodesActivity(val id: String) : ReportEvent()

    /**
     * Carries no data, so one shared data object serves every deletion failure.
     */
    data object DisplayReportDeletionFailure : ReportEvent()

    data class PromptSharingModeSixReport(val report: ModeSixReport): ReportEvent()

    data class PromptSharingMilReport(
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
    data class PromptSharingSmogReport(
        val report: SmogReport
    ): ReportEvent()
    data class PromptSharingFreezeFrameReport(
        val date: Date?,
        val vin: String?,
        val timestamp: Date?,
        val odometer: Double?,
        val pids: List<DtcFreezeFrameDto>
    ): ReportEvent()

    data class PromptSharingLiveDataReport(
        val fileName: String,
        val data: String
    ): ReportEvent()
}
