/*
 * Stores live data reports by giving the shared report repository base the "livedata" type key and
 * its collaborators. The same authentication and indexing objects go both to the base and to the
 * Firebase wrapper built here, whose adapter turns each report into the raw Firebase shape.
 */
package com.sybedor.miravik.reports.model.livedata

import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.legacyreportmigration.LegacyReportStorage
import com.sybedor.miravik.reports.common.ReportRepository
import com.sybedor.miravik.reports.common.firebase.FirebaseDatabaseWrapper
import com.sybedor.miravik.reports.model.livedata.firebase.RawFirebaseLiveData
import com.sybedor.miravik.reports.model.livedata.firebase.RawFirebaseLiveDataMetaData
import com.sybedor.miravik.utils.DateUtils
import app.index.FirebaseReportBuilder
import app.index.IndexRepository
import app.reports.ReportRepositoryFactory

class LiveDataReportRepository(
    private val referenceBuilder: ReportRepositoryFactory,
    private val authenticationRepository: AuthenticationRepository,
    private val reportIndexer: IndexRepository,
    private val legacyReportStorage: LegacyReportStorage,
) : ReportRepository<LiveDataReport>(
    reportTypeKey = "livedata",
    referenceBuilder = referenceBuilder,
    authenticationRepository = authenticationRepository,
    reportIndexer = reportIndexer,
    firebaseDatabaseWrapper = FirebaseDatabaseWrapper(
        authenticationRepository = authenticationRepository,
        reportIndexer = reportIndexer,
        dataAdapter = object : FirebaseReportBuilder<LiveDataReport> {
            /**
             * Splits a report into a metadata record and a value that carries the raw CSV text
             * unchanged. The date is stored as formatted display text, not as epoch millis.
             */
            override fun buildForFirebase(report: LiveDataReport): RawFirebaseLiveData {
                // The metadata arguments are positional, so their order must match the parameter
                // order of RawFirebaseLiveDataMetaData. Swapping make and model, both strings,
                // would still compile.
                return RawFirebaseLiveData(
                    metadata = RawFirebaseLiveDataMetaData(
                        DateUtils.formatDisplayDate(report.date),
                        report.engine,
                        false,
                        report.make,
                        report.model,
                        report.odometer,
                        report.vin,
                        report.year
                    ),
                    value = report.rawCsvData,
                )
            }
        }
    ),
    legacyReportStorage = legacyReportStorage,
)
