/*
 * Reads freeze-frame reports stored as JSON files in the app's files directory. load keeps the
 * given names containing "FF" (case-sensitive) and passes each to readFreezeFrame, which parses
 * the file with Gson and pairs the result with its file name. A file that is missing or fails to
 * parse is logged and dropped, so the result can be shorter than the filtered list.
 */
package app.report.loader

import com.google.gson.GsonBuilder
import com.sybedor.miravik.BDApplication
import com.sybedor.miravik.reports.legacy.FreezeFrameReport
import com.sybedor.miravik.utils.LvmLogger
import retriever.LegacyReportRetriever
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader

class FreezeFrameLoader : LegacyReportRetriever<FreezeFrameReport>() {

    override suspend fun load(allFileNames: List<String>): List<Pair<String, FreezeFrameReport>> =
        filterFreezeFrameNames(allFileNames).mapNotNull(::readFreezeFrame)

    fun filterFreezeFrameNames(allFileNames: List<String>): List<String> =
        allFileNames.filter { it.contains("FF") }

    private fun readFreezeFrame(fileName: String): Pair<String, FreezeFrameReport>? {
        val file = File(BDApplication.getAppContext().filesDir, fileName)
        if (!file.exists()) {
            LvmLogger.logError("Report file does not exist: $fileName")
            return null
        }
        return try {
            // use closes the reader whether parsing succeeds or throws.
            BufferedReader(FileReader(file)).use { jsonReader ->
            val gson = GsonBuilder().create()
            when {
                // Names that reach this point through load always contain "FF"; any other name
                // yields null.
                fileName.contains("FF") -> {
                    val ffReport = gson.fromJson(jsonReader, FreezeFrameReport::class.java)
                    LvmLogger.debugTrace(String.format("FF REPORT: %s", ffReport.xmlData))
                    ffReport
                }
                else -> null
            }
            }
        } catch (e: FileNotFoundException) {
            // This handler comes before the generic one so that a file that cannot be opened after
            // the exists check gets its own message.
            LvmLogger.logError("Report not found: $fileName")
            null
        } catch (e: Exception) {
            LvmLogger.logError("Error processing Report file " + e.message)
            null
        }?.let {
            // A null from any failure skips this pairing, so mapNotNull in load drops the file.
            Pair(fileName, it)
        }
    }

}
