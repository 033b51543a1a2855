package app.report.loader

import com.google.gson.GsonBuilder
import com.sybedor.miravik.BDApplication
import com.sybedor.miravik.reports.legacy.ModeSixReport
import com.sybedor.miravik.utils.LvmLogger
import retriever.LegacyReportRetriever
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader

/**
 * Loads Mode 6 reports from JSON files whose names contain "MODE6". Files that are missing or fail
 * to parse are logged and skipped.
 */
class ModeSixReportLoader : LegacyReportRetriever<ModeSixReport>() {

    override suspend fun load(allFileNames: List<String>): List<Pair<String, ModeSixReport>> =
        filterModeSixNames(allFileNames).mapNotNull { fileName ->
            readModeSixReport(fileName)?.let { Pair(fileName, it) }
        }

    fun filterModeSixNames(allFileNames: List<String>): List<String> =
        allFileNames.filter { it.contains("MODE6") }

    private fun readModeSixReport(fileName: String): ModeSixReport? {
        val file = File(BDApplication.getAppContext().filesDir, fileName)
        // Each failure yields null instead of throwing, so one bad file does not stop the others
        // from loading.
        if (file.exists()) {
            return try {
                BufferedReader(FileReader(file)).use { jsonReader ->
                val gson = GsonBuilder().create()
                when {
                    // When reached through load this always holds, because filterModeSixNames
                    // applied the same test.
                    fileName.contains("MODE6") -> {
                        val modeSixReport = gson.fromJson(jsonReader, ModeSixReport::class.java) as ModeSixReport
                        LvmLogger.debugTrace(String.format("M6 REPORT: %s", modeSixReport.xmlData))
                        modeSixReport
                    }
                    else -> null
                }
                }
            } catch (e: FileNotFoundException) {
                LvmLogger.logError("Report not found: $fileName")
                null
            } catch (e: Exception) {
                LvmLogger.logError("Error processing Report file " + e.message)
                null
            }
        } else {
            LvmLogger.logError("Report file does not exist: $fileName")
            return null
        }
    }
}
