/*
 * Builds one ReportRepository2 per report node, handing each the same raw Firebase class and model
 * builder.
 */
package app.reports

class ReportRepositoryFactory(private val rawFirebaseType: Class<*>, private val reportModelBuilder: ReportModelBuilder<*, *>) {

    fun create(reportType: String, uid: String, reportId: String): ReportRepository2 {

        return ReportRepository2(reportType, uid, reportId, rawFirebaseType, reportModelBuilder)
    }
}
