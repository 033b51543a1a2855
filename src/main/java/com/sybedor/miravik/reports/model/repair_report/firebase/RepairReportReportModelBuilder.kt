/*
 * Maps a raw repair report into a RepairReport, reading vehicle fields from its metadata and the
 * system, date text and trouble code from its value data.
 */
package com.sybedor.miravik.reports.model.repair_report.firebase

import app.reports.ReportModelBuilder

import com.sybedor.miravik.reports.model.repair_report.RepairReport

import java.text.ParseException

class RepairReportReportModelBuilder : ReportModelBuilder<RawFirebaseRepairReport, RepairReport>() {

	/**
	 * Missing metadata or value only leaves the matching fields null; the metadata date goes
	 * through buildInstant, hence the declared ParseException.
	 */
	@Throws(ParseException::class)
	override fun buildFromFirebase(id: String, input: RawFirebaseRepairReport): RepairReport =
		RepairReport(
			id = id,
			year = input.metadata?.year,
			make = input.metadata?.make,
			model = input.metadata?.model,
			engine = input.metadata?.engine,
			date = buildInstant(input.metadata?.date),
			vin = input.metadata?.vin,
			odometer = input.metadata?.odometer,
			system = input.value?.data?.system,
			dateString = input.value?.data?.date,
			troubleCode = input.value?.data?.pid
		)
}
