/*
 * Moves reports from seven per-type repositories to the current user in two phases.
 * cacheReportsForMigration refreshes each repository and keeps copies of its reports in private
 * lists. migrateAnonymousReportsToCurrentUser later uploads those copies type by type and purges
 * each repository's legacy reports. The lists are the only state shared between the two calls, so
 * caching must run first; if it has not, the migration uploads nothing but still purges.
 */
package com.sybedor.miravik.reports.model

import com.sybedor.miravik.reports.common.ReportRepository
import com.sybedor.miravik.reports.model.freeze_frame.FreezeFrameReport
import com.sybedor.miravik.reports.model.freeze_frame.FreezeFrameReportRepository
import com.sybedor.miravik.reports.model.livedata.LiveDataReport
import com.sybedor.miravik.reports.model.livedata.LiveDataReportRepository
import com.sybedor.miravik.reports.model.mil.MilReport
import com.sybedor.miravik.reports.model.mil.MilReportRepository
import com.sybedor.miravik.reports.model.mode_six.ModeSixReport
import com.sybedor.miravik.reports.model.mode_six.ModeSixReportRepository
import com.sybedor.miravik.reports.model.repair_report.RepairReport
import com.sybedor.miravik.reports.model.repair_report.RepairReportRepository
import com.sybedor.miravik.reports.model.saved_scans.ScanReport
import com.sybedor.miravik.reports.model.saved_scans.ScanReportRepository
import com.sybedor.miravik.reports.model.smog.SmogReport
import com.sybedor.miravik.reports.model.smog.SmogReportRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * A class for handling migrating reports saved for an anonymous user to the current user.
 */
class ReportMigrator(
    private val scanReportRepository: ScanReportRepository,
    private val freezeFrameReportRepository: FreezeFrameReportRepository,
    private val liveDataReportRepository: LiveDataReportRepository,
    private val milReportRepository: MilReportRepository,
    private val modeSixReportRepository: ModeSixReportRepository,
    private val repairReportRepository: RepairReportRepository,
    private val smogReportRepository: SmogReportRepository
) {

    /**
     * Filled only by cacheReportsForMigration and read only by
     * migrateAnonymousReportsToCurrentUser.
     */
    private val scanReports = ArrayList<ScanReport>()
    private val freezeFrameReports = ArrayList<FreezeFrameReport>()
    private val liveDataReports = ArrayList<LiveDataReport>()
    private val milReports = ArrayList<MilReport>()
    private val modeSixReports = ArrayList<ModeSixReport>()
    private val repairReports = ArrayList<RepairReport>()
    private val smogReports = ArrayList<SmogReport>()

    /**
     * Runs before caching so that repeated caching does not duplicate entries, and after migration
     * so that a second migration does not upload the same reports again.
     */
    private fun clearCache() {
        scanReports.clear()
        freezeFrameReports.clear()
        liveDataReports.clear()
        milReports.clear()
        modeSixReports.clear()
        repairReports.clear()
        smogReports.clear()
    }

    // Uploads all reports in parallel, then purges the repository's legacy reports.
    private suspend fun <T : Report> migrate(reports: List<T>, reportRepository: ReportRepository<T>) {
        // Starts one async upload per report, each in a new IO scope that is not a child of the
        // caller, so the uploads run at once; three reports start three jobs.
        val reportUploads = reports.map { report ->
            CoroutineScope(Dispatchers.IO).async { reportRepository.upload(report) }
        }
        // Rethrows the first failed upload, so the purge runs only when every upload succeeds; an
        // empty list returns at once.
        reportUploads.awaitAll()
        // Starts only after all uploads have finished, so legacy reports are removed only once
        // their data has been uploaded.
        val legacyReportDeletions = CoroutineScope(Dispatchers.IO).async {
            reportRepository.purgeAllLegacyReports()
        }
        legacyReportDeletions.await()
    }

    suspend fun cacheReportsForMigration() {
        clearCache()
        // Each suspend call finishes before the next starts, so every repository is refreshed
        // before getAllReports reads it.
        scanReportRepository.fetchAll()
        freezeFrameReportRepository.fetchAll()
        liveDataReportRepository.fetchAll()
        milReportRepository.fetchAll()
        modeSixReportRepository.fetchAll()
        repairReportRepository.fetchAll()
        smogReportRepository.fetchAll()

        // Stores each report's copy() result rather than the repository's own instance.
        scanReports.addAll(scanReportRepository.getAllReports().map { it.copy() })
        freezeFrameReports.addAll(freezeFrameReportRepository.getAllReports().map { it.copy() })
        liveDataReports.addAll(liveDataReportRepository.getAllReports().map { it.copy() })
        milReports.addAll(milReportRepository.getAllReports().map { it.copy() })
        modeSixReports.addAll(modeSixReportRepository.getAllReports().map { it.copy() })
        repairReports.addAll(repairReportRepository.getAllReports().map { it.copy() })
        smogReports.addAll(smogReportRepository.getAllReports().map { it.copy() })
    }

    /**
     * Uploads the cached reports of every report type through their repositories, purges the legacy
     * reports of each repository, and then clears the cache.
     */
    suspend fun migrateAnonymousReportsToCurrentUser() {
        // Types run one after another; a failure stops the later types and skips clearCache, so
        // the cached reports stay available for another call.
        migrate(scanReports, scanReportRepository)
        migrate(freezeFrameReports, freezeFrameReportRepository)
        migrate(liveDataReports, liveDataReportRepository)
        migrate(milReports, milReportRepository)
        migrate(modeSixReports, modeSixReportRepository)
        migrate(repairReports, repairReportRepository)
        migrate(smogReports, smogReportRepository)
        clearCache()
    }
}
