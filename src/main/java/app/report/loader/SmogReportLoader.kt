/*
 * Loads smog reports from JSON files in the app's files directory. load keeps the given names
 * containing "_NEW_" and reads each with readSmogReport, which opens the file and passes the
 * reader to readNewSmog or readLegacySmog based on the name. The legacy path parses a
 * SmogCheckReport and converts it with SmogReport.copyFromLegacy. A missing, unreadable or
 * malformed file is logged and becomes null, which mapNotNull drops.
 */
package app.report.loader

import com.google.gson.GsonBuilder
import com.sybedor.miravik.BDApplication
import com.sybedor.miravik.reports.legacy.SmogCheckReport
import com.sybedor.miravik.reports.legacy.SmogReport
import com.sybedor.miravik.utils.LvmLogger
import retriever.LegacyReportRetriever
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader

class SmogReportLoader: LegacyReportRetriever<SmogReport>() {

    override suspend fun load(allFileNames: List<String>): List<Pair<String, SmogReport>> =
        filterNewSmogNames(allFileNames).mapNotNull { fileName ->
            readSmogReport(fileName)?.let { Pair(fileName, it) }
        }

    fun filterNewSmogNames(allFileNames: List<String>): List<String> =
        allFileNames.filter { it.contains("_NEW_") }

    /**
     * Smog reports can be stored in the old format or the new format.
     * Names containing _NEW_ use the new format, other smog files the old one.
     */
    private fun readSmogReport(fileName: String): SmogReport? {
        val file = File(BDApplication.getAppContext().filesDir, fileName)
        if (file.exists()) {
                try {
                    BufferedReader(FileReader(file)).use { jsonReader ->
                    if (fileName.contains("SMOG")) {
                        // use is inline, so this return leaves readSmogReport directly and the
                        // reader is still closed.
                        return if (fileName.contains("_NEW_")) readNewSmog(jsonReader) else readLegacySmog(jsonReader);
                    }
                    }
                } catch (e: FileNotFoundException) {
                    LvmLogger.logError("Report not found: $fileName")
                } catch (e: Exception) {
                    LvmLogger.logError("Error processing Report file " + e.message)
                }
        } else {
            LvmLogger.logError("Report file does not exist: $fileName")
        }
        // Execution reaches this line after a logged failure, after a missing file, or for a name
        // without "SMOG"; that last case writes no log message.
        return null
    }


    private fun readNewSmog(reader: BufferedReader): SmogReport {
        val gson = GsonBuilder().create()
        // Gson maps the JSON directly onto SmogReport, with no conversion step.
        val report     = gson.fromJson(reader, SmogReport::class.java)
        return report
    }

    private fun readLegacySmog(reader: BufferedReader): SmogReport {
        val gson = GsonBuilder().create()
        // Legacy files follow the SmogCheckReport layout, so they are parsed as that type before
        // being converted.
        val legacy = gson.fromJson(reader, SmogCheckReport::class.java)
        return SmogReport.copyFromLegacy(legacy)
    }

}
