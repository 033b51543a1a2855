/*
 * Stores mode six reports under the "modesix" key by handing the ReportRepository base its
 * collaborators and a Firebase wrapper. The wrapper gets an inline builder that turns each
 * ModeSixReport into a RawFirebaseModeSixReport. The builder fills metadata from the vehicle
 * fields and a value holding the formatted date, converted info rows, an odometer string, a
 * vehicle title and an output file name. The same authentication repository and indexer go to both
 * the base and the wrapper.
 */
package com.sybedor.miravik.reports.model.mode_six

import app.index.FirebaseReportBuilder
import app.index.IndexRepository
import app.reports.ReportRepositoryFactory
import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.data.parsers.ModeSixJsonParser
import com.sybedor.miravik.legacyreportmigration.LegacyReportStorage
import com.sybedor.miravik.reports.common.ReportRepository
import com.sybedor.miravik.reports.common.firebase.FirebaseDatabaseWrapper
import com.sybedor.miravik.reports.model.mode_six.firebase.ModeSixMetadata
import com.sybedor.miravik.reports.model.mode_six.firebase.ModeSixValue
import com.sybedor.miravik.reports.model.mode_six.firebase.ModeSixValueData
import com.sybedor.miravik.reports.model.mode_six.firebase.RawFirebaseModeSixReport
import com.sybedor.miravik.utils.DateUtils

class ModeSixReportRepository(
    private val referenceBuilder: ReportRepositoryFactory,
    private val authenticationRepository: AuthenticationRepository,
    private val reportIndexer: IndexRepository,
    private val legacyReportStorage: LegacyReportStorage
): ReportRepository<ModeSixReport>(
    "modesix",
    referenceBuilder,
    authenticationRepository,
    reportIndexer,
    FirebaseDatabaseWrapper(
        authenticationRepository,
        reportIndexer,
        object: FirebaseReportBuilder<ModeSixReport> {
            /**
             * Reads the report and builds a new object in four steps: metadata, converted rows,
             * the data block, then the value wrapper.
             */
            override fun buildForFirebase(report: ModeSixReport): RawFirebaseModeSixReport {
                // The metadata odometer is truncated to a whole number, so 1234.9 becomes 1234,
                // while the data block keeps the decimal text.
                val metaData =  ModeSixMetadata(
                    date = DateUtils.formatDisplayDate(report.date),
                    engine = report.engine,
                    isIosLegacy = false,
                    make = report.make,
                    model = report.model,
                    odometer = report.odometer?.toLong(),
                    vin = report.vin,
                    year = report.year
                )

                // Formats the same date again for the data block, using the same call as the
                // metadata.
                val date = DateUtils.formatDisplayDate(report.date)
                // Copies each row field by field into the Firebase type; date and isCan are not
                // carried over, and an empty list gives an empty list.
                val modeSixInfoFire = report.modeSixInfo.map { modeSixInfo ->
                    com.sybedor.miravik.reports.model.mode_six.firebase.ModeSixInfo(
                        icon = modeSixInfo.icon,
                        max = modeSixInfo.max,
                        middescription = modeSixInfo.middescription,
                        min = modeSixInfo.min,
                        status = modeSixInfo.status,
                        tid = modeSixInfo.tid,
                        mid = modeSixInfo.mid,
                        tiddescription = modeSixInfo.tiddescription,
                        value = modeSixInfo.value
                    )
                }

                // A null odometer stays null. Otherwise 1234.5 gives "1234.5Km".
                val odometer = report.odometer?.let { "${it}Km" }
                // Missing year, make or model are left out of the title
                val testStr = report.year?.let { "$it " }.orEmpty() + report.make?.let { "$it " }.orEmpty() + report.model?.let { "$it " }.orEmpty()

                // vehicleinfo keeps a trailing space, so year 2020, make Mk and no model give
                // "2020 Mk ".
                val value = ModeSixValueData(
                    date = date,
                    modesixinfo = modeSixInfoFire,
                    odometer = odometer,
                    vehicleinfo = testStr,
                    templateName = "mode_six_new_labels.docx"
                )

                // The output file name is derived from the report date after converting it to a
                // Java date.
                val outputFileName = ModeSixJsonParser.getModeSixOutputFileName(DateUtils.toJavaDate(report.date))

                // The template name repeats the one in the data block, and the access key is the
                // same literal for every report.
                val valueParent = ModeSixValue(
                    accessKey = "NzgvRlNxSSFbHHGtTl56OgPvCOvkBaVgSGL5Z8QkARN6StRiOwg7HnE5JkA",
                    data = value,
                    outputName = outputFileName,
                    templateName = "mode_six_new_labels.docx"
                )

                // Metadata and value go into the raw record in that order.
                return RawFirebaseModeSixReport(metaData, valueParent)
            }
        }
    ),
    legacyReportStorage
)
