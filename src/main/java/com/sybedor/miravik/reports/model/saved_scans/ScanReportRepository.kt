/*
 * Stores scan reports through the shared ReportRepository, passing it the key scans and the
 * factory, authentication, index, database and legacy storage it receives. On top of the inherited
 * behaviour it adds one call that ties a scan to a health check report.
 */
package com.sybedor.miravik.reports.model.saved_scans

import app.index.IndexRepository
import app.reports.ReportRepositoryFactory
import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.legacyreportmigration.LegacyReportStorage
import com.sybedor.miravik.reports.common.ReportRepository
import com.sybedor.miravik.reports.common.firebase.FirebaseDatabaseWrapper

class ScanReportRepository(
    private val referenceBuilder: ReportRepositoryFactory,
    private val authenticationRepository: AuthenticationRepository,
    private val reportIndexer: IndexRepository,
    private val firebaseDatabaseWrapper: FirebaseDatabaseWrapper,
    private val legacyReportStorage: LegacyReportStorage
) : ReportRepository<ScanReport>(
    "scans",
    referenceBuilder,
    authenticationRepository,
    reportIndexer,
    firebaseDatabaseWrapper,
    legacyReportStorage
) {
    /**
     * Delegates straight to the database wrapper without checking either id.
     */
    suspend fun linkHealthCheckReport(reportId: String, healthCheckPdfId: String) {
        firebaseDatabaseWrapper.linkReportWithHealthCheckReport(reportId, healthCheckPdfId)
    }
}
