/*
 * Builds RepairReport objects from XML report files in the app's files directory, with the newest
 * first and sample reports last. load ignores the names it is given. listRepairFiles finds the
 * files whose names match either pattern, pairs each name with its last-modified date and sorts
 * the list with compareRepairFiles. buildRepairReport then parses each file and copies its VIN,
 * mileage, trouble codes and source into a report dated by that modification time.
 */
package app.report.loader

import com.sybedor.miravik.BDApplication
import com.sybedor.miravik.reports.legacy.RepairReport
import app.report.xml.RepairReportParser
import retriever.LegacyReportRetriever
import java.io.File
import java.util.Collections
import java.util.Date

class RepairReportLoader : LegacyReportRetriever<RepairReport>() {

    override suspend fun load(allFileNames: List<String>): List<Pair<String, RepairReport>> =
        listRepairFiles().map { Pair(it.first, buildRepairReport(it.first, it.second)) }

    private fun listRepairFiles(): ArrayList<Pair<String, Date>> {
        val results = arrayListOf<Pair<String, Date>>()
        val filesDir = BDApplication.getAppContext().filesDir
        // A matching name needs a 17-character identifier followed by a five-character code made
        // of one letter and four hex digits.
        val reportPattern = Regex("report_([a-z|A-Z|0-9]{17})_([a-z|A-Z]{1}[0-9|a-f|A-F]{4}).xml")
        // This accepts everything reportPattern does, plus an optional "_<digits>" before ".xml".
        // Example: "report_<17 chars>_A1b2F_3.xml".
        val numberedReportPattern = Regex("report_([a-z|A-Z|0-9]{17})_([a-z|A-Z]{1}[0-9|a-f|A-F]{4})(?:_([0-9]+))?.xml")
        if (filesDir.exists()) {
            filesDir.listFiles { _, name ->
                reportPattern.matches(name) || numberedReportPattern.matches(name)
            }.forEach {
                // The last-modified time becomes both the report date and the sort key.
                results.add(Pair(it.name, Date(it.lastModified())))
            }
        }
        sortRepairFiles(results)
        return results
    }

    /**
     * Every listed file produces a report here; nothing returns null, so load has nothing to
     * filter out.
     */
    private fun buildRepairReport(filePath: String, fileDate: Date): RepairReport =
        filePath.let {
            val parser = RepairReportParser()
            val parsedReport = parser.parseReport(it)
            RepairReport((fileDate.toInstant().toEpochMilli())).apply {
                vin = parsedReport.getVin()
                date = fileDate
                odometer = parsedReport.mileage
                setDTC(parsedReport.getDtc())
                system = parsedReport.sourceId
            }
        }

    private fun sortRepairFiles(results: ArrayList<Pair<String, Date>>) {
        Collections.sort(results) { s1: Pair<String, Date>, s2: Pair<String, Date> ->
            compareRepairFiles(s1, s2)
        }
    }

    // Sample reports go last, the rest newest first
    private fun compareRepairFiles(s1: Pair<String, Date>, s2: Pair<String, Date>): Int {
        // Example: two "Sample" files compare by date with the newest first, while a "Sample" file
        // against any other gives 1 and so sorts after it; the match on "Sample" is
        // case-sensitive.
        return when {
            s1.first.contains("Sample") -> if (s2.first.contains("Sample")) s2.second.compareTo(s1.second) else 1
            s2.first.contains("Sample") -> -1
            else -> s2.second.compareTo(s1.second)
        }
    }

}
