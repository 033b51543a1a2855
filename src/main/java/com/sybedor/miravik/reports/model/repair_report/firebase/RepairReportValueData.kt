/*
 * Payload data of a report value; pid becomes the report's trouble code.
 */
package com.sybedor.miravik.reports.model.repair_report.firebase

data class RepairReportValueData(
	val date: String? = null,
	val pid: String? = null,
	val system: String? = null,
)
