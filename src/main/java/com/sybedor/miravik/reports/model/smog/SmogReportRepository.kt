/*
 * Wires the smog report type into the shared ReportRepository by passing it the "smog" key, its
 * collaborators, the legacy storage and a FirebaseDatabaseWrapper built around an anonymous
 * FirebaseReportBuilder. That builder turns one SmogReport into a RawFirebaseSmogReport. The
 * result has a SmogMetadata of vehicle fields and the formatted date. It also has a SmogValue
 * wrapping a SmogData of display-ready fields, a timestamped report name and a fixed template file
 * name. The wrapper and the base class get the same authenticationRepository and reportIndexer
 * instances.
 */
package com.sybedor.miravik.reports.model.smog

import app.index.FirebaseReportBuilder
import app.index.IndexRepository
import app.reports.ReportRepositoryFactory
import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.data.parsers.SmogCheckJsonParser
import com.sybedor.miravik.legacyreportmigration.LegacyReportStorage
import com.sybedor.miravik.reports.common.ReportRepository
import com.sybedor.miravik.reports.common.firebase.FirebaseDatabaseWrapper
import com.sybedor.miravik.reports.model.smog.firebase.CommonData as FirebaseCommonData
import com.sybedor.miravik.reports.model.smog.firebase.EngineData as FirebaseEngineData
import com.sybedor.miravik.reports.model.smog.firebase.RawFirebaseSmogReport
import com.sybedor.miravik.reports.model.smog.firebase.SmogData
import com.sybedor.miravik.reports.model.smog.firebase.SmogMetadata
import com.sybedor.miravik.reports.model.smog.firebase.SmogValue
import com.sybedor.miravik.utils.DateUtils
import com.sybedor.miravik.utils.VinDecoder

class SmogReportRepository(private val referenceBuilder: ReportRepositoryFactory,
                           private val authenticationRepository: AuthenticationRepository,
                           private val reportIndexer: IndexRepository,
                           private val legacyReportStorage: LegacyReportStorage):
    ReportRepository<SmogReport>("smog", referenceBuilder, authenticationRepository, reportIndexer, FirebaseDatabaseWrapper(authenticationRepository, reportIndexer, object : FirebaseReportBuilder<SmogReport> {
        override fun buildForFirebase(report: SmogReport): RawFirebaseSmogReport {
            // Arguments are positional, so their order must match the SmogMetadata constructor;
            // the date is formatted the same way as displayDate below.
            val metadata = SmogMetadata(DateUtils.formatDisplayDate(report.date), report.engine, false, report.make, report.model, report.odometer, report.vin, report.year)

            // A null list stays null and an empty one becomes an empty list; otherwise each entry
            // is copied, in order, into the Firebase CommonData type, with capacity set to the
            // source size.
            val commonData: ArrayList<FirebaseCommonData>? = report.commonData?.let {
                ArrayList<FirebaseCommonData>(it.size)
                    .apply {
                        it.forEach { commonData -> add(FirebaseCommonData(commonData.icon, commonData.status)) }
                    }
            }
            val confirmedIcon: String? = report.confirmedIcon
            val displayDate: String? = DateUtils.formatDisplayDate(report.date)
            // Same conversion as commonData, but into the Firebase EngineData type.
            val engineData: ArrayList<FirebaseEngineData>? = report.engineData?.let {
                ArrayList<FirebaseEngineData>(it.size)
                    .apply {
                        it.forEach { engineData -> add(FirebaseEngineData(engineData.icon, engineData.status)) }
                    }
            }
            val milIcon: String? = report.milIcon
            val milLightStatus: String? = report.milLightStatus
            val numConfirmed: Long? = report.numConfirmed
            val numPending: Long? = report.numPending
            // Odometer 12000 gives "12000 Km", and a null odometer stays null.
            val odometer: String? = report.odometer?.let { "$it Km" }
            val pendingIcon: String? = report.pendingIcon
            // The raw scanStatus is mapped through the parser's pass-status lookup rather than
            // stored as is.
            val scanStatus: String? = SmogCheckJsonParser.getSmogCheckPassStatus(report.scanStatus)
            val scotImageUrl = report.scanPassedImage
            val smogCheckResult: String? = report.smogCheckString
            // The vehicle description is derived from the VIN, while vinNumber below keeps the raw
            // VIN.
            val vinDetails: String? = VinDecoder.describe(report.vin)
            val vinNumber: String? = report.vin
            // Fifteen positional arguments, most of them Strings; swapping two of the same type
            // would still compile but store values under the wrong fields.
            val smogData = SmogData(commonData, confirmedIcon, displayDate, engineData, milIcon, milLightStatus, numConfirmed, numPending, odometer, pendingIcon, scanStatus, scotImageUrl, smogCheckResult, vinDetails, vinNumber)

            // The !! throws a NullPointerException if toJavaDate returns null, so a report whose
            // date cannot be converted fails here and nothing is built.
            val reportName = "Smog_Report_" + DateUtils.formatFileTimestamp(DateUtils.toJavaDate(report.date)!!)
            // The same fixed identifier string and template file name are stored with every smog
            // report.
            val smogValue = SmogValue("NzlhZjExYWUtYWMwMi00MmIwLTkxYjAtMTU2Y2RmZWQ2NjQxOjg2MjI3NjQ", smogData, reportName, "smog_check_new_design.docx")
            return RawFirebaseSmogReport(metadata, smogValue)
        }

    }), legacyReportStorage)
