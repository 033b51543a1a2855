/*
 * Loads MIL reports from JSON files in the app's files directory. load keeps the given names
 * containing "MIL", reads each one with readMilReport, and pairs the result with its name.
 * readMilReport logs and returns null when the file is missing, cannot be opened or fails to
 * parse, and mapNotNull then drops that name.
 */
package app.report.loader

import com.google.gson.GsonBuilder
import com.sybedor.miravik.BDApplication
import com.sybedor.miravik.reports.legacy.MILReport
import com.sybedor.miravik.utils.LvmLogger
import retriever.LegacyReportRetriever
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader

class MilReportLoader : LegacyReportRetriever<MILReport>() {

    override suspend fun load(allFileNames: List<String>): List<Pair<String, MILReport>> =
        filterMilNames(allFileNames).mapNotNull { fileName ->
            readMilReport(fileName)?.let { Pair(fileName, it) }
        }

    fun filterMilNames(allFileNames: List<String>): List<String> =
        allFileNames.filter { it.contains("MIL") }

    private fun readMilReport(fileName: String): MILReport? {
        val file = File(BDApplication.getAppContext().filesDir, fileName)
        if (file.exists()) {
            return try {
                // use closes the reader on every path, including when Gson throws.
                BufferedReader(FileReader(file)).use { jsonReader ->
                val gson = GsonBuilder().create()
                when {
                    fileName.contains("MIL") -> {
                        // Any exception thrown here, such as one from malformed JSON, falls to the
                        // generic catch below and becomes null.
                        val milReport = gson.fromJson(jsonReader, MILReport::class.java) as MILReport
                        LvmLogger.debugTrace(String.format("MIL REPORT: %s", milReport.xmlData))
                        milReport
                    }
                    else -> null
                }
                }
            } catch (e: FileNotFoundException) {
                // FileNotFoundException is a subclass of Exception, so it must be caught first to
                // get this separate message.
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
