/*
 * Defines the MIL report repository under the "mil" key by passing the factory, authentication,
 * indexer and legacy storage to ReportRepository, along with a FirebaseDatabaseWrapper. The
 * wrapper gets an inline FirebaseReportBuilder that splits each MilReport into a
 * RawFirebaseMilReport with two parts: metadata, which keeps typed vehicle fields, and a value,
 * which holds display strings, an output file name and a fixed template name.
 */
package com.sybedor.miravik.reports.model.mil

import app.index.FirebaseReportBuilder
import app.index.IndexRepository
import app.reports.ReportRepositoryFactory
import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.data.parsers.MilStatusJsonParser
import com.sybedor.miravik.legacyreportmigration.LegacyReportStorage
import com.sybedor.miravik.reports.common.ReportRepository
import com.sybedor.miravik.reports.common.firebase.FirebaseDatabaseWrapper
import com.sybedor.miravik.reports.model.mil.firebase.MilMetaData
import com.sybedor.miravik.reports.model.mil.firebase.MilValue
import com.sybedor.miravik.reports.model.mil.firebase.MilValueData
import com.sybedor.miravik.reports.model.mil.firebase.RawFirebaseMilReport
import com.sybedor.miravik.utils.DateUtils

class MilReportRepository(
    private val referenceBuilder: ReportRepositoryFactory,
    private val authenticationRepository: AuthenticationRepository,
    private val reportIndexer: IndexRepository,
    private val legacyReportStorage: LegacyReportStorage
) : ReportRepository<MilReport>(
    "mil",
    referenceBuilder,
    authenticationRepository,
    reportIndexer,
    FirebaseDatabaseWrapper(
        authenticationRepository,
        reportIndexer,
        object : FirebaseReportBuilder<MilReport> {
            override fun buildForFirebase(report: MilReport): RawFirebaseMilReport {
                // Converted only to derive the output file name below.
                val milHistoryDate = DateUtils.toJavaDate(report.date)
                // The same display string goes into both metadata and value data, so the two dates
                // always match.
                val formattedDate = DateUtils.formatDisplayDate(report.date)

                // Odometer and year stay numeric here, and isIosLegacy is always false for reports
                // built by this code.
                val metadata = MilMetaData(
                    date = formattedDate,
                    engine = report.engine,
                    isIosLegacy = false,
                    make = report.make,
                    model = report.model,
                    odometer = report.odometer,
                    vin = report.vin,
                    year = report.year
                )

                // Arguments are positional, so their order must match the MilValueData
                // constructor. Odometer 12345.0 becomes "12345.0 Km" and null stays null. Year
                // 2015, make "Ford" and no model give vehicle info "2015 Ford " with a trailing
                // space, and all three null give an empty string.
                val value = MilValue(
                    "YOUR_ACCESS_KEY",
                    MilValueData(
                        formattedDate,
                        report.distancelighton,
                        report.distancesinceclear,
                        report.milicon,
                        report.milstatus,
                        report.odometer?.let { "$it Km" },
                        report.runtime,
                        report.timelighton,
                        report.timesinceclear,
                        // Each known part is followed by a space; missing parts are skipped
                        (report.year?.let { "$it " } ?: "") + (report.make?.let { "$it " } ?: "") +
                            (report.model?.let { "$it " } ?: ""),
                        report.vin
                    ),
                    MilStatusJsonParser.getMILStatusOutputFileName(milHistoryDate),
                    "mil_status_new_design.docx"
                )

                return RawFirebaseMilReport(metadata, value)
            }
        }
    ),
    legacyReportStorage
)
