/*
 * Builds ReportsViewModel instances for ViewModelProvider by passing on the seven report
 * repositories and the connection state provider held by the factory, plus a ReportListBuilder and
 * a DataLogExporter made fresh on each create call. create ignores modelClass and extras, so it
 * returns a ReportsViewModel whatever class is asked for, cast to T.
 */
package app.miravik.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.connection.ConnectionStateProvider
import app.prefs.UserSessionPrefs
import app.share.DataLogExporter
import com.sybedor.miravik.reports.model.freeze_frame.FreezeFrameReportRepository
import com.sybedor.miravik.reports.model.livedata.LiveDataReportRepository
import com.sybedor.miravik.reports.model.mil.MilReportRepository
import com.sybedor.miravik.reports.model.mode_six.ModeSixReportRepository
import com.sybedor.miravik.reports.model.repair_report.RepairReportRepository
import com.sybedor.miravik.reports.model.saved_scans.ScanReportRepository
import com.sybedor.miravik.reports.model.smog.SmogReportRepository
import com.sybedor.miravik.reports.view.ReportListBuilder
import com.sybedor.miravik.reports.viewmodel.ReportsViewModel
import kotlinx.datetime.TimeZone

/**
 * The UserSessionPrefs held as userExperienceRepository never reaches the view model directly; it
 * is only handed to the ReportListBuilder.
 */
class ReportsViewModelFactory(
    private val freezeFrameReportRepository: FreezeFrameReportRepository,
    private val liveDataReportRepository: LiveDataReportRepository,
    private val milReportRepository: MilReportRepository,
    private val modeSixReportRepository: ModeSixReportRepository,
    private val repairReportRepository: RepairReportRepository,
    private val scanReportRepository: ScanReportRepository,
    private val smogReportRepository: SmogReportRepository,
    private val userExperienceRepository: UserSessionPrefs,
    private val connectionStateProvider: ConnectionStateProvider,
) : ViewModelProvider.Factory {

    /**
     * T is picked by the caller while the built type is fixed, so the cast cannot be checked here,
     * and a wrong T fails only where the caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // The system time zone is read on each call, so a view model created after the device zone
        // changes gets a ReportListBuilder using the new zone.
        return ReportsViewModel(
            freezeFrameReportRepository,
            liveDataReportRepository,
            milReportRepository,
            modeSixReportRepository,
            repairReportRepository,
            scanReportRepository,
            smogReportRepository,
            ReportListBuilder(TimeZone.currentSystemDefault(), userExperienceRepository),
            DataLogExporter(),
            connectionStateProvider,
        ) as T
    }
}
