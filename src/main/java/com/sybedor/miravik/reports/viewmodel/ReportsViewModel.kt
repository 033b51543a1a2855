/*
 * Drives a report list screen. It loads seven kinds of saved vehicle reports through their
 * repositories, merges them into one list via ReportListBuilder filtered by four visibility flags,
 * and exposes the result as LiveData of ReportsUiState. One-off actions such as sharing,
 * navigating or reporting a failed delete go out on a separate SharedFlow of ReportEvent. Every
 * state change funnels through publishState, which rebuilds the whole list from the repositories'
 * current contents together with the progress and error flags. onCreate must run first, since
 * onResume does nothing until its load has finished, and setFilePath must be called before live
 * data clicks can emit anything.
 */
package com.sybedor.miravik.reports.viewmodel

import androidx.compose.foundation.lazy.LazyListState
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sybedor.miravik.reports.common.ReportRepository
import com.sybedor.miravik.reports.common.ReportType
import com.sybedor.miravik.reports.model.freeze_frame.FreezeFrameReportRepository
import com.sybedor.miravik.reports.model.livedata.LiveDataReportRepository
import com.sybedor.miravik.reports.model.mil.MilReportRepository
import com.sybedor.miravik.reports.model.mode_six.ModeSixReportRepository
import com.sybedor.miravik.reports.model.repair_report.RepairReportRepository
import com.sybedor.miravik.reports.model.saved_scans.ScanReportRepository
import com.sybedor.miravik.reports.model.smog.SmogReportRepository
import com.sybedor.miravik.reports.view.ReportListBuilder
import com.sybedor.miravik.utils.DateUtils
import app.connection.ConnectionStateProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import app.share.DataLogExporter

/**
 * Holds one repository per report type. repositoryFor and onReportItemClicked pick among them by
 * type, while publishState reads all seven at once.
 */
class ReportsViewModel(
    private val freezeFrameReportRepository: FreezeFrameReportRepository,
    private val liveDataReportRepository: LiveDataReportRepository,
    private val milReportRepository: MilReportRepository,
    private val modeSixReportRepository: ModeSixReportRepository,
    private val repairReportRepository: RepairReportRepository,
    private val scanReportRepository: ScanReportRepository,
    private val smogReportRepository: SmogReportRepository,
    private val reportsListItemFactory: ReportListBuilder,
    private val shareFileBuilder: DataLogExporter,
    private val connectionStateProvider: ConnectionStateProvider
) : ViewModel() {

    private val stateLiveData = MutableLiveData<ReportsUiState>()
    val state: LiveData<ReportsUiState> = stateLiveData
    /**
     * Created with no replay and no buffer, so emit suspends until every current collector takes
     * the event, and an event emitted while nothing collects is lost rather than delivered later.
     */
    private val eventFlow = MutableSharedFlow<ReportEvent>()
    val events: SharedFlow<ReportEvent> = eventFlow

    /**
     * Visibility filters for the list, all on at start. The first three each follow one
     * ReportType, and showOtherReports covers every remaining type.
     */
    private var showScans = true
    private var showLiveData = true
    private var showRepairReports = true
    private var showOtherReports = true
    /**
     * Set only after the initial fetch completes, so onResume cannot publish a list before all
     * seven fetchAll calls have returned.
     */
    private var isCreated = false

    /**
     * Copied into each Success state when it is published; both start off.
     */
    private var showProgress = false
    private var showError = false

    /**
     * Directory prefix joined directly to a generated file name for live data sharing. It stays
     * null until setFilePath is called, and while it is null live data clicks emit nothing.
     */
    private var filePath: String? = null

    fun setFilePath(path: String) {
        filePath = path
    }

    /**
     * One scroll state is reused in every Success state, so republishing after a toggle or delete
     * keeps the list's scroll position.
     */
    private val listState = LazyListState()

    /**
     * FREEZE_FRAME, MIL, MODE_SIX and SMOG fall to the else branch and share showOtherReports, so
     * toggling any one of them flips the visibility of all four. Each call inverts the flag, so
     * two calls with the same type restore the original setting.
     */
    fun onFilterToggled(reportType: ReportType) {
        when (reportType) {
            ReportType.REPAIR_REPORT -> showRepairReports = !showRepairReports
            ReportType.SCANS -> showScans = !showScans
            ReportType.LIVE_DATA -> showLiveData = !showLiveData
            else -> showOtherReports = !showOtherReports
        }
        publishState()
    }

    /**
     * Shows Loading, then starts all seven fetchAll calls concurrently and waits for every one
     * before building the list. If any fetch throws, awaitAll rethrows and isCreated stays false.
     */
    fun onCreate() {
        stateLiveData.value = ReportsUiState.Loading
        viewModelScope.launch {
            listOf(
                async { freezeFrameReportRepository.fetchAll() },
                async { liveDataReportRepository.fetchAll() },
                async { milReportRepository.fetchAll() },
                async { modeSixReportRepository.fetchAll() },
                async { repairReportRepository.fetchAll() },
                async { scanReportRepository.fetchAll() },
                async { smogReportRepository.fetchAll() },
            ).awaitAll()
            isCreated = true
            publishState()
        }
    }

    /**
     * Republishes with the progress flag cleared, so a progress indicator left on by a click is
     * hidden when the screen resumes.
     */
    fun onResume() {
        if (!isCreated) {
            return
        }

        viewModelScope.launch {
            showProgress = false
            publishState()
        }
    }

    /**
     * Runs in viewModelScope so repository lookups and emits can suspend. Freeze frame, MIL, mode
     * six and smog check the connection first and publish an error instead of loading. Otherwise
     * showProgress is turned on and left on; it is cleared later by hideProgress,
     * hideProgressIndicator or onResume. A null report from getReport ends the branch with no
     * event.
     */
    fun onReportItemClicked(id: String, reportType: ReportType) {
        viewModelScope.launch {
            when (reportType) {
                ReportType.FREEZE_FRAME -> {
                    if (!connectionStateProvider.isConnected()) {
                        showError = true
                        publishState()
                    } else {
                        showProgress = true
                        publishState()

                        freezeFrameReportRepository.getReport(id)?.let {
                            eventFlow.emit(
                                ReportEvent.PromptSharingFreezeFrame(
                                    date = DateUtils.toJavaDate(it.date),
                                    vin = it.vin,
                                    timestamp = DateUtils.toJavaDate(it.date),
                                    odometer = it.odometer,
                                    pids = it.ffData
                                )
                            )
                        }
                    }
                }
                ReportType.LIVE_DATA -> {
                    showProgress = true
                    publishState()

                    liveDataReportRepository.getReport(id)?.let {
                        val csvFileName = shareFileBuilder.buildSessionFileName(it)

                        // Needs both filePath and rawCsvData. The path is concatenated with no
                        // separator, so a path of /cache/ and a name of a.csv give /cache/a.csv,
                        // which means the path must carry its own trailing separator.
                        this@ReportsViewModel.filePath?.let { path ->
                            val csvData = it.rawCsvData
                            if (csvData != null) {
                                eventFlow.emit(
                                    ReportEvent.PromptSharingLiveData(
                                        "$path$csvFileName",
                                        csvData
                                    )
                                )
                            }
                        }
                    }
                }
                ReportType.MIL -> {
                    if (!connectionStateProvider.isConnected()) {
                        // Publish the error once, then clear the flag for later states
                        showError = true
                        publishState()
                        showError = false
                    } else {
                        showProgress = true
                        publishState()
                        milReportRepository.getReport(id)?.let {
                            eventFlow.emit(
                                ReportEvent.PromptSharingMil(
                                    date = DateUtils.toJavaDate(it.date),
                                    vin = it.vin,
                                    timestamp = DateUtils.toJavaDate(it.timestamp),
                                    odometer = it.odometer,
                                    milstatus = it.milstatus,
                                    milicon = it.milicon,
                                    timelighton = it.timelighton,
                                    distancelighton = it.distancelighton,
                                    timesinceclear = it.timesinceclear,
                                    distancesinceclear = it.distancesinceclear,
                                    runtime = it.runtime,
                                    pdf = null,
                                    year = it.year
                                )
                            )
                        }
                    }
                }
                ReportType.MODE_SIX -> {
                    if (!connectionStateProvider.isConnected()) {
                        showError = true
                        publishState()
                        showError = false
                    } else {
                        showProgress = true
                        publishState()
                        modeSixReportRepository.getReport(id)?.let {
                            eventFlow.emit(ReportEvent.PromptSharingModeSix(it))
                        }
                    }
                }
                ReportType.REPAIR_REPORT -> {
                    showProgress = true
                    publishState()

                    // Opens the stored report with its own id, trouble code and VIN, with upload
                    // turned off, unlike onNewReportSubmitted.
                    repairReportRepository.getReport(id)?.let {
                        eventFlow.emit(
                            ReportEvent.NavigateToReport(
                                id = id,
                                dtc = it.troubleCode,
                                vin = it.vin,
                                odometer = it.odometer,
                                moduleAcronym = null,
                                shouldUploadOnReportGenerated = false
                            )
                        )
                    }
                }
                // Navigates directly, without setting the progress flag or checking the
                // connection.
                ReportType.SCANS -> {
                    scanReportRepository.getReport(id)?.let {
                        eventFlow.emit(ReportEvent.NavigateToTroubleCodes(it.id))
                    }
                }
                ReportType.SMOG -> {
                    if (!connectionStateProvider.isConnected()) {
                        showError = true
                        publishState()
                        showError = false
                    } else {
                        showProgress = true
                        publishState()
                        smogReportRepository.getReport(id)?.let {
                            eventFlow.emit(ReportEvent.PromptSharingSmog(it))
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the list with Loading before deleting, then always republishes from the
     * repositories, so a failed delete still ends in Success. The failure event is emitted before
     * that republish.
     */
    fun onDeleteReportConfirmed(reportId: String, reportType: ReportType) {
        stateLiveData.value = ReportsUiState.Loading
        viewModelScope.launch {
            val reportRemovedSuccessfully = repositoryFor(reportType).deleteReport(reportId)

            if (!reportRemovedSuccessfully) {
                eventFlow.emit(ReportEvent.DisplayReportDeletionFailure)
            }

            publishState()
        }
    }

    /**
     * Clears only the progress flag and republishes; the error flag keeps its value.
     */
    fun hideProgress() {
        showProgress = false
        publishState()
    }

    /**
     * Builds a manual report request in which id and odometer are null and both inputs are
     * upper-cased, so a VIN typed as 1abc is sent as 1ABC.
     */
    fun onNewReportSubmitted(vinText: String, troubleCodeText: String) {
        viewModelScope.launch {
            eventFlow.emit(
                ReportEvent.NavigateToReport(
                    id = null,
                    dtc = troubleCodeText.uppercase(),
                    vin = vinText.uppercase(),
                    odometer = null,
                    shouldUploadOnReportGenerated = true,
                    moduleAcronym = "manual"
                )
            )
        }
    }

    /**
     * Needed to clear an error set by the freeze frame branch, which, unlike the MIL, mode six and
     * smog branches, does not reset the flag after publishing.
     */
    fun hideError() {
        showError = false
        publishState()
    }

    /**
     * Assigns LiveData.value, which must happen on the main thread. Callers here either run in
     * viewModelScope, whose default dispatcher is the main one, or are public methods that must be
     * called from it. Every call reads all seven repositories again, so the list reflects
     * deletions and filter changes at once.
     */
    private fun publishState() {
        val reportItems = reportsListItemFactory.buildReportItems(
            showSavedReports = showScans,
            showSavedLiveData = showLiveData,
            showRepairReports = showRepairReports,
            showOtherReports = showOtherReports,
            scanReports = scanReportRepository.getAllReports(),
            liveDataReports = liveDataReportRepository.getAllReports(),
            repairReports = repairReportRepository.getAllReports(),
            milReports = milReportRepository.getAllReports(),
            freezeFrameReports = freezeFrameReportRepository.getAllReports(),
            modeSixReports = modeSixReportRepository.getAllReports(),
            smogReports = smogReportRepository.getAllReports()
        )

        stateLiveData.value = ReportsUiState.Success(reportItems, showProgress, showError, listState)
    }

    /**
     * The when has no else branch, so it must name every ReportType, and a new type will not
     * compile until it is mapped here.
     */
    private fun repositoryFor(reportType: ReportType): ReportRepository<*> {
        return when (reportType) {
            ReportType.REPAIR_REPORT -> repairReportRepository
            ReportType.SCANS -> scanReportRepository
            ReportType.LIVE_DATA -> liveDataReportRepository
            ReportType.FREEZE_FRAME -> freezeFrameReportRepository
            ReportType.MODE_SIX -> modeSixReportRepository
            ReportType.MIL -> milReportRepository
            ReportType.SMOG -> smogReportRepository
        }
    }

    /**
     * Same effect as hideProgress: it clears the progress flag and republishes the list.
     */
    fun hideProgressIndicator() {
        showProgress = false
        publishState()
    }
}
