/*
 * Binds the generic ReportRepository to the "freezeframe" node. Its FirebaseDatabaseWrapper gets a
 * builder that splits a FreezeFrameReport into the raw metadata and value pair stored there. The
 * metadata half holds the vehicle fields: date, make, year, vin and odometer. The value half holds
 * the render request: access key, template and output names, and a data object with the readings.
 */
package com.sybedor.miravik.reports.model.freeze_frame

import app.index.FirebaseReportBuilder
import app.index.IndexRepository
import app.reports.ReportRepositoryFactory
import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.legacyreportmigration.LegacyReportStorage
import com.sybedor.miravik.reports.common.ReportRepository
import com.sybedor.miravik.reports.common.firebase.FirebaseDatabaseWrapper
import com.sybedor.miravik.reports.model.freeze_frame.firebase.FreezeFrameData
import com.sybedor.miravik.reports.model.freeze_frame.firebase.FreezeFrameDataItem
import com.sybedor.miravik.reports.model.freeze_frame.firebase.FreezeFrameMetadata
import com.sybedor.miravik.reports.model.freeze_frame.firebase.FreezeFrameValue
import com.sybedor.miravik.reports.model.freeze_frame.firebase.RawFirebaseFreezeFrameReport
import com.sybedor.miravik.utils.DateUtils

/**
 * Stores freeze-frame reports under "freezeframe". The builder below is the reverse of
 * FreezeFrameReportModelBuilder: what it writes, that builder reads back.
 */
class FreezeFrameReportRepository(
    private val referenceBuilder: ReportRepositoryFactory,
    private val authenticationRepository: AuthenticationRepository,
    private val reportIndexer: IndexRepository,
    private val legacyReportStorage: LegacyReportStorage
) : ReportRepository<FreezeFrameReport>(
    "freezeframe",
    referenceBuilder,
    authenticationRepository,
    reportIndexer,
    FirebaseDatabaseWrapper(
        authenticationRepository,
        reportIndexer,
        object : FirebaseReportBuilder<FreezeFrameReport> {
            override fun buildForFirebase(report: FreezeFrameReport): RawFirebaseFreezeFrameReport {
                // One formatted date text feeds both the metadata and the data object, so the two
                // dates stored for a report always match.
                val formattedDate = DateUtils.formatDisplayDate(report.date)

                // isIosLegacy is always false for reports written by this builder.
                val metadata = FreezeFrameMetadata(
                    date = formattedDate,
                    isIosLegacy = false,
                    make = report.make,
                    odometer = report.odometer,
                    vin = report.vin,
                    year = report.year
                )

                // Readings are copied item by item in list order. An odometer of 1234.5 becomes
                // "1234.5 Km" here while the metadata keeps the number 1234.5. A null odometer
                // gives an empty string rather than null.
                val value = FreezeFrameValue(
                    accessKey = report.accessKey,
                    data = FreezeFrameData(
                        date = formattedDate,
                        ffdata = report.ffData.map { FreezeFrameDataItem(it.description, it.pid, it.value) },
                        odometer = report.odometer?.let { "$it Km" } ?: "",
                        vehicleinfo = report.vehicleInfo,
                        vin = report.vin
                    ),
                    outputName = report.outputName,
                    templateName = report.templateName
                )

                return RawFirebaseFreezeFrameReport(metadata, value)
            }
        }
    ),
    legacyReportStorage
)
