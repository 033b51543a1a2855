/*
 * Keeps the signed-in user's reports of one type, combining uploaded reports held as per-id
 * references with legacy reports from local storage. fetchAll clears everything, loads ids from
 * the index, waits for each reference to load its report, then adds legacy reports. Reads rebuild
 * a map from both sources on every call, so a legacy entry wins over a reference with the same id.
 * Uploads and deletes keep references and index in step, and the callback wrappers run them on IO.
 */
package com.sybedor.miravik.reports.common

import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.legacyreportmigration.LegacyReportStorage
import com.sybedor.miravik.reports.common.firebase.FirebaseDatabaseWrapper
import com.sybedor.miravik.reports.model.Report
import app.index.IndexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.reports.ReportRepository2
import app.reports.ReportRepositoryFactory

abstract class ReportRepository<T : Report>(
    private val reportTypeKey: String,
    private val referenceBuilder: ReportRepositoryFactory,
    private val authenticationRepository: AuthenticationRepository,
    private val reportIndexer: IndexRepository,
    private val firebaseDatabaseWrapper: FirebaseDatabaseWrapper,
    private val legacyReportStorage: LegacyReportStorage
) {
    /**
     * Keyed by report id; a reference is released whenever it is replaced or removed.
     */
    private var reportReferences = java.util.concurrent.ConcurrentHashMap<String, ReportRepository2>()
    private val legacyReports = java.util.concurrent.CopyOnWriteArrayList<T>()

    init {
        // Drop all cached reports whenever the user is logged out.
        CoroutineScope(Dispatchers.Main).launch {
            authenticationRepository.loggedInState.collectLatest { isLoggedIn ->
                if (!isLoggedIn) {
                    clearCaches()
                }
            }
        }
    }

    internal fun clearCaches() {
        reportReferences.values.forEach { it.release() }
        reportReferences.clear()
        legacyReports.clear()
        buildReportMap().clear()
    }

    private fun getUserId() = authenticationRepository.getUid()

    fun addReportId(id: String) {
        // Without a signed-in uid the id is dropped and nothing is created.
        val userId = getUserId() ?: return
        val newItem = referenceBuilder.create(
            reportTypeKey,
            userId,
            id
        )
        // A repeated id replaces the earlier reference, which is released.
        reportReferences.put(id, newItem)?.release()
    }

    private fun buildReportMap(): HashMap<String, T> {
        val reports = HashMap<String, T>()
        // References whose report has not loaded yet are skipped.
        reportReferences.forEach { (key, ref) -> ref.getReport()?.let{reports[key] = it as T} }
        legacyReports.forEach { reports[it.id] = it }
        return reports
    }

    suspend fun fetchAll() {
        val userId = getUserId() ?: return
        // Releasing old references first keeps a refetch from mixing in ids that left the index.
        clearCaches()
        fetchFromFirebase(userId);
        val nonLegacyReports = reportReferences.values.mapNotNull { it.getReport() }
        val nonLegacyReportsTimestamps = nonLegacyReports.map{it.timestampMillis}
        // Only keep legacy reports that have no uploaded counterpart with the same timestamp.
        legacyReports.addAll(
            legacyReportStorage.getUnmigratedReports().map { it as T }.mapNotNull {
                // Example: with uploaded timestamps 1000 and 2000, a legacy report at 2000 is
                // dropped and one at 1500 is kept.
                if (!nonLegacyReportsTimestamps.contains(it.timestampMillis)) it
                else null
            }
        );
    }

    private suspend fun fetchFromFirebase(userId: String) {
        reportIndexer.queryKeys(reportTypeKey, userId).forEach { addReportId(it) }

        // Each reference loads on its own IO coroutine, and awaitAll suspends until all are done,
        // rethrowing the first failure.
        val deferrables = reportReferences.values.map { fetchable ->
            val network = CoroutineScope(Dispatchers.IO)
            network.async {
                fetchable.awaitReport()
            }
        }
        deferrables.awaitAll()
    }

    suspend fun upload(report: T): String? {
        // A null id leaves the cache untouched and is passed straight back.
        val id = firebaseDatabaseWrapper.upload(reportTypeKey, report)
        id?.let { addReportId(it) }
        return id
    }

    fun uploadJavaWrapper(report: T, onComplete: (String?) -> Unit) {
        // onComplete is called on the IO thread, not on the caller's.
        CoroutineScope(Dispatchers.IO).launch {
            val id = upload(report)
            onComplete(id)
        }
    }

    suspend fun deleteReport(reportId: String): Boolean {
        // On the legacy path the cached copy and the stored file are removed; true if either was
        // there.
        return if (!reportReferences.containsKey(reportId)) {
            val foundLegacyReport = legacyReports.removeIf {it.id == reportId}
            val foundUnmigratedReport = legacyReportStorage.deleteReport(reportId)
            foundLegacyReport || foundUnmigratedReport
        } else {
            // The result of this branch is whatever setIndexFlag returns.
            reportReferences[reportId]?.fetchReport()
            reportReferences.remove(reportId)?.release()
            reportIndexer.setIndexFlag(reportTypeKey, reportId, false)
        }
    }

    fun deleteReportJavaWrapper(id: String, onComplete: (Boolean) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val success = deleteReport(id)
            onComplete(success)
        }
    }

    /**
     * Every call builds a new map, so the list is a snapshot.
     */
    fun getAllReports(): List<T> = buildReportMap().values.toList()

    fun getReport(id: String): T? = buildReportMap()[id]

    fun getReportIds(): List<String> = buildReportMap().keys.toList()

    /**
     * Ids that also have a reference take the reference path in deleteReport, not the legacy one.
     */
    suspend fun purgeAllLegacyReports() {
        for (legacyReport in legacyReportStorage.getUnmigratedReports()) {
            deleteReport((legacyReport as Report).id)
        }
    }
}
