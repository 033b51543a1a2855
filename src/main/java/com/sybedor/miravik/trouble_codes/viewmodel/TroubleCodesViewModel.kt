/*
 * Turns share clicks and odometer submissions on the trouble-codes screen into health-check API
 * calls and report-repository updates, all run in viewModelScope. A share click looks up the saved
 * report, then picks the shared file, the health-check PDF or a pending dialog. Each outcome is
 * passed to the caller's Consumer first and then emitted on the events flow. Scan-state callbacks
 * only write messages to the Bluetooth log.
 */
package com.sybedor.miravik.trouble_codes.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.bluetooth.logging.BluetoothConnectionLogger
import com.sybedor.miravik.health_check.log_request.HealthCheckApiWrapper
import com.sybedor.miravik.reports.model.saved_scans.ScanReportRepository
import java.io.File
import java.util.function.Consumer
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class TroubleCodesViewModel(
    private val savedReportRepository: ScanReportRepository,
    private val healthCheckApiWrapper: HealthCheckApiWrapper,
    private val bluetoothLogger: BluetoothConnectionLogger,
) : ViewModel() {

    /**
     * Created with no replay and no buffer, so an emit while nothing collects is dropped, and it
     * suspends while a collector is still handling an earlier event.
     */
    private val _eventFlow = MutableSharedFlow<TroubleCodesEvent>()
    val events: SharedFlow<TroubleCodesEvent> = _eventFlow

    private val _liveData = MutableLiveData<TroubleCodesEvent>()
    val liveData: LiveData<TroubleCodesEvent> = _liveData

    /**
     * The callback runs before the emit, so the caller gets the event even when no collector is
     * attached.
     */
    private suspend fun sendShareFile(onComplete: Consumer<TroubleCodesEvent>) {
        onComplete.accept(TroubleCodesEvent.ShareFile)
        _eventFlow.emit(TroubleCodesEvent.ShareFile)
    }

    private suspend fun sendDisplayPendingDialog(onComplete: Consumer<TroubleCodesEvent>) {
        onComplete.accept(TroubleCodesEvent.DisplayPendingDialog)
        _eventFlow.emit(TroubleCodesEvent.DisplayPendingDialog)
    }

    private suspend fun sendShareHealthCheckPdf(onComplete: Consumer<TroubleCodesEvent>) {
        onComplete.accept(TroubleCodesEvent.ShareHealthCheckPdf)
        _eventFlow.emit(TroubleCodesEvent.ShareHealthCheckPdf)
    }

    /**
     * Links the report only when the logged health check returns a non-null uri and status 200.
     * Any other status, or a null uri, leaves the report unchanged and gives no feedback.
     */
    fun handleOdometerSubmission(healthCheckBody: JSONObject, reportId: String) {
        viewModelScope.launch {
            val response = healthCheckApiWrapper.logHealthCheck(healthCheckBody)

            val vin = response.uri
            if (vin == null) {
                return@launch
            }

            when (response.status) {
                200 -> {
                    savedReportRepository.linkHealthCheckReport(reportId, vin)
                }
            }
        }

    }

    fun onScanWhileNotConnected() {
        bluetoothLogger.logMessage("User attempted to scan while not connected")
    }

    fun onScanFinished() {
        bluetoothLogger.logMessage("Scan Finished")
    }

    /**
     * A null reportId returns at once without calling onComplete. A report that is not found is
     * handled like one with no health check.
     */
    fun handleShareClick(
        reportId: String?,
        destinationFile: File,
        onComplete: Consumer<TroubleCodesEvent>
    ) {
        if (reportId == null) {
            return
        }

        // The lookup runs on the calling thread before the coroutine starts. Only the launched
        // block waits on the network.
        val report = savedReportRepository.getReport(reportId)

        val healthCheckId = report?.healthCheckId
        viewModelScope.launch {
            // Without a linked health check only the raw scan file can be shared
            if (healthCheckId == null) {
                sendShareFile(onComplete)
                return@launch
            }

            // The API call writes the PDF into destinationFile. Status 200 shares it and 202 shows
            // the pending dialog. Any other status sends no event and never calls onComplete.
            val status = healthCheckApiWrapper.getHealthCheckPdf(healthCheckId, destinationFile)

            when (status) {
                200 -> {
                    sendShareHealthCheckPdf(onComplete)
                }

                202 -> {
                    sendDisplayPendingDialog(onComplete)
                }
            }
        }
    }
}
