/*
 * Hosts the reports screen. It renders the view model's UI state with Compose and reacts to the
 * view model's one-off events by showing toasts, opening the report or trouble-code screens, or
 * producing a file to share. Live data reports are written here to a cache file and shared at
 * once. The other four report kinds go through LegacyReportWriter, and the kind is remembered in
 * reportType so that onMessage can pick the share request code when a result string arrives. State
 * flows from the view model's LiveData into showUiState, and user actions flow back through
 * callbacks.
 */
package com.sybedor.miravik.reports.view

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.miravik.reports.AppContainer
import androidx.activity.compose.setContent
import extras.ExtraKeys
import app.report.xml.MessageCallback
import app.share.ReportShareIntents
import reports.view.ReportsComposables
import com.sybedor.miravik.activities.scan.ReportActivity
import com.sybedor.miravik.activities.scan.TroubleCodesActivity
import com.sybedor.miravik.reports.common.ReportType
import com.sybedor.miravik.reports.legacy.LegacyReportWriter
import com.sybedor.miravik.reports.viewmodel.ReportEvent
import com.sybedor.miravik.reports.viewmodel.ReportsUiState
import com.sybedor.miravik.reports.viewmodel.ReportsViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileWriter
import java.io.IOException

class ReportsActivity : ComponentActivity(), MessageCallback {
    /**
     * The view model is created lazily on the first access of viewModel, and the factory from
     * AppContainer is asked for only when the provider holds no stored instance for this activity.
     */
    private val viewModelLazy = viewModels<ReportsViewModel> { createViewModelFactory() }
    /**
     * Set only by the four legacy sharing branches and never cleared, so onMessage uses the kind
     * from the most recent legacy request. Before any such request it is null and onMessage shares
     * nothing.
     */
    private var reportType: ReportType? = null

    private val viewModel: ReportsViewModel
        get() = viewModelLazy.value

    private fun createViewModelFactory(): ViewModelProvider.Factory = AppContainer.createReportSync()

    // Generate and display reports
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.onCreate()

        // The path ends with the separator so a file name can be appended directly. If
        // externalCacheDir is null, the template yields the text null followed by the separator.
        viewModel.setFilePath("${baseContext.externalCacheDir}${File.separator}")

        lifecycleScope.launch {
            // collectLatest cancels the handling of an older event when a newer one arrives. Each
            // branch here finishes without suspending, and the live data branch starts its own
            // coroutine in lifecycleScope, which that cancellation does not reach.
            viewModel.events.collectLatest { event ->
                when (event) {

                    ReportEvent.DisplayReportDeletionFailure -> {
                        Toast.makeText(baseContext, "Deletion failed", Toast.LENGTH_SHORT).show()
                    }

                    is ReportEvent.NavigateToReport -> {
                        val newIntent = Intent(baseContext, ReportActivity::class.java)
                        // Trouble code, VIN, odometer and id use literal extra keys, while the
                        // upload flag uses the key from ExtraKeys, so the receiving screen must
                        // read them under these same names.
                        newIntent.putExtra("PASSED_TROUBLE_CODE", event.dtc)
                        newIntent.putExtra("PASSED_VIN", event.vin)
                        newIntent.putExtra("PASSED_ODOMETER", event.odometer)
                        newIntent.putExtra("PASSED_ID", event.id)
                        newIntent.putExtra(ExtraKeys.uploadKey(), event.shouldUploadOnReportGenerated)
                        startActivity(newIntent)
                    }

                    is ReportEvent.NavigateToTroubleCodes -> {
                        val newIntent = Intent(baseContext, TroubleCodesActivity::class.java)
                        // The flag is always true here and travels with the event id as the code.
                        newIntent.putExtra(ExtraKeys.passedFlagKey(), true)
                        newIntent.putExtra(ExtraKeys.passedCodeKey(), event.id)
                        startActivity(newIntent)
                    }

                    is ReportEvent.PromptSharingLiveData -> {
                        lifecycleScope.launch {
                            // The file goes under the internal cache directory, not the external
                            // path given to the view model. mkdirs covers a fileName that contains
                            // subfolders.
                            val file = File(applicationContext.cacheDir, event.fileName)
                            if (file.parentFile?.exists() == false) file.parentFile?.mkdirs()
                            try {
                                // The writer is closed even if append throws. On an IOException
                                // the progress indicator is hidden, the user is told, and the
                                // chooser is not opened.
                                FileWriter(file).use { writer -> writer.append(event.data) }
                            } catch (e: IOException) {
                                viewModel.hideProgress()
                                Toast.makeText(baseContext, "Saving failed", Toast.LENGTH_SHORT).show()
                                // Returning from this launch, not from the collector, stops only
                                // this save while later events keep being handled.
                                return@launch
                            }

                            //Update UI
                            viewModel.hideProgress();

                            //prompt for user sharing plans
                            startActivity(
                                ReportShareIntents.createChooserWithStreams(
                                    this@ReportsActivity,
                                    ReportShareIntents.createShareIntent(
                                        baseContext,
                                        -10,
                                        file.absolutePath
                                    ),
                                    "How would you like to share?"
                                )
                            )
                        }

                    }

                    is ReportEvent.PromptSharingMil  -> {
                        // Setting reportType before the save lets onMessage map the result to the
                        // MIL share request code. The same order holds in the other three legacy
                        // branches.
                        reportType = ReportType.MIL
                        val writer = LegacyReportWriter()
                        // The activity itself is passed as the first argument, and this class also
                        // implements MessageCallback.
                        writer.saveMilReport(this@ReportsActivity, event.date,event.vin,event.timestamp,event.odometer,event.milstatus, event.milicon,event.runtime,event.timelighton,event.distancelighton,event.timesinceclear,event.distancesinceclear,event.pdf)
                    }

                    is ReportEvent.PromptSharingFreezeFrame -> {
                        reportType = ReportType.FREEZE_FRAME
                        val writer = LegacyReportWriter()
                        writer.saveFreezeFrame(this@ReportsActivity, event.date,event.vin,event.timestamp,event.odometer,event.pids)
                    }

                    is ReportEvent.PromptSharingModeSix -> {
                        reportType = ReportType.MODE_SIX
                        val writer = LegacyReportWriter()
                        writer.saveModeSixReport(this@ReportsActivity, event.report)
                    }

                    is ReportEvent.PromptSharingSmog -> {
                        reportType = ReportType.SMOG
                        val writer = LegacyReportWriter()
                        writer.saveSmogReport(this@ReportsActivity, event.report)
                    }
                }
            }
        }

        // Listen for UI Changes (Loading vs Success)
        viewModel.state.observe(this) { uiState ->
            showUiState(uiState)
        }
    }

    override fun onResume() {
        super.onResume()
        // Forwarded on every return to the foreground, including the first one after onCreate.
        viewModel.onResume()
    }

    override fun onMessage(result: String?) {
        // Progress is hidden before the checks below, so it is hidden even when nothing is shared.
        viewModel.hideProgressIndicator()

        // Share request code for the last generated report type
        val requestCode: Int? = when (reportType) {
            ReportType.FREEZE_FRAME -> -5
            ReportType.MIL -> -8
            ReportType.MODE_SIX -> -9
            ReportType.SMOG -> -6
            else -> null
        }

        // A chooser opens only when the report kind is known and a result was delivered. For
        // example, reportType SMOG with a non-null result gives request code -6 and a share intent
        // built from that result.
        if (requestCode != null && result != null) {
            startActivity(
                ReportShareIntents.createChooserWithStreams(
                    this@ReportsActivity,
                    ReportShareIntents.createShareIntent(applicationContext, requestCode, result),
                    "How would you like to share?"
                )
            )
        }
    }

    /**
     * Each new state replaces the whole composition via setContent. Loading shows a shared
     * prebuilt content, while Success builds ReportsContent from the state's fields and routes
     * each user action back to the view model, except onUpdate, which closes the activity.
     */
    private fun showUiState(uiState: ReportsUiState) {
        when (uiState) {
            ReportsUiState.Loading ->                 setContent(content = ReportsComposables.progressIndicatorContent)
            is ReportsUiState.Success -> setContent {
                // Call the stateless content function
                ReportsContent(
                    isGenerateReportProgressIndicatorVisible = uiState.isGenerateReportLoaderVisible,
                    reports = uiState.reportsListItems,
                    onItemClick = { id, reportType -> viewModel.onReportItemClicked(id, reportType)  },
                    onToggleFilter = { viewModel.onFilterToggled(it) },
                    onUpdate = { finish() },
                    onGenerate = { vin, troubleCode -> viewModel.onNewReportSubmitted(vin, troubleCode) },
                    onDelete = { id, reportType -> viewModel.onDeleteReportConfirmed(id, reportType) },
                    isInternetRequiredDialogVisible = uiState.isInternetRequiredDialogVisible,
                    onErrorDismissed = { viewModel.hideError() },
                    pageScrollState = uiState.pageScrollState
                )
            }
        }
    }
}
