/*
 * Value part of a repair report, holding its data, output and template name.
 */
package com.sybedor.miravik.reports.model.repair_report.firebase

data class RepairReportValue(
	val accessKey: String? = null,
	val data: RepairReportValueData? = null,
	val output: String? = null,
	val templateName: String? = null,
)
