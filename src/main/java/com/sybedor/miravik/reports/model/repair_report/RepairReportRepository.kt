/*
 * Stores and queries repair reports by giving the shared ReportRepository base the "repairreport"
 * key, the injected factory, authentication, index and legacy storage dependencies, and a
 * FirebaseDatabaseWrapper. The wrapper gets an inline builder that maps each RepairReport into the
 * raw Firebase shape. The same authentication repository and indexer are passed both to the base
 * class and to the wrapper.
 */
package com.sybedor.miravik.reports.model.repair_report

import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.data.parsers.RepairReportJsonParser
import com.sybedor.miravik.legacyreportmigration.LegacyReportStorage
import com.sybedor.miravik.reports.common.ReportRepository
import com.sybedor.miravik.reports.common.firebase.FirebaseDatabaseWrapper
import com.sybedor.miravik.reports.model.repair_report.firebase.RawFirebaseRepairReport
import com.sybedor.miravik.reports.model.repair_report.firebase.RepairReportMetadata
import com.sybedor.miravik.reports.model.repair_report.firebase.RepairReportValue
import com.sybedor.miravik.reports.model.repair_report.firebase.RepairReportValueData
import com.sybedor.miravik.utils.DateUtils
import app.index.FirebaseReportBuilder
import app.index.IndexRepository
import app.reports.ReportRepositoryFactory

/**
 * A repository for storing and querying repair reports.
 */
class RepairReportRepository(private val referenceBuilder: ReportRepositoryFactory, private val authenticationRepository: AuthenticationRepository, private val reportIndexer: IndexRepository, private val legacyReportStorage: LegacyReportStorage) :
        ReportRepository<RepairReport>("repairreport", referenceBuilder, authenticationRepository, reportIndexer,
                FirebaseDatabaseWrapper(authenticationRepository, reportIndexer, object : FirebaseReportBuilder<RepairReport> {
                    /**
                     * Splits a report into metadata (formatted date, engine, make, model,
                     * odometer, VIN, year and an epoch-millisecond timestamp) and a value. The
                     * value holds the trouble-code data, an output file name built from the report
                     * date, and a fixed template name. A null date gives a null timestamp here,
                     * while RepairReport passes 0 to Report in that case.
                     */
                    override fun buildForFirebase(report: RepairReport): RawFirebaseRepairReport {
                        // The date is used three ways: through DateUtils.formatDisplayDate, as
                        // epoch milliseconds, and converted with DateUtils.toJavaDate for the
                        // output file name. dateString is stored separately as the value data's
                        // date and is not derived from date.
                        return RawFirebaseRepairReport(
                                metadata = RepairReportMetadata(
                                        DateUtils.formatDisplayDate(report.date),
                                        report.engine,
                                        false,
                                        make = report.make,
                                        model = report.model,
                                        odometer = report.odometer,
                                        timestamp = report.date?.toEpochMilliseconds(),
                                        vin = report.vin,
                                        year = report.year
                                ),
                                value = RepairReportValue(
                                        "NzlhZjExYWUtYWMwMi00MmIwLTkxYjAtMTU2Y2RmZWQ2NjQxOjg2MjI3NjQ",
                                        data = RepairReportValueData(
                                                date = report.dateString,
                                                pid = report.troubleCode,
                                                system = report.system
                                        ),
                                        output = RepairReportJsonParser.getRepairReportOutputFileName(DateUtils.toJavaDate(report.date)),
                                        templateName = "RepairReport_new_design.docx"
                                )
                        )
                    }
                }),
                legacyReportStorage
        )
