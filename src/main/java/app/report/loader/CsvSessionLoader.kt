/*
 * Builds a LogFileReport for each .csv file in the app's files directory, taking the vehicle
 * identifier and session time from the file name. load ignores the names it is given and calls
 * loadSessions. loadSessions lists the files through listCsvFiles, strips the extension, and keeps
 * only the names that loadSession can turn into a report, pairing each with its ".csv" name.
 * loadSession fills the fields in a set order: file, VIN, timestamp, then an odometer reading that
 * needs both, then a display title chosen from the VIN.
 */
package app.report.loader

import com.sybedor.miravik.BDApplication
import com.sybedor.miravik.utils.LvmLogger
import com.sybedor.miravik.utils.LogFileReport
import com.sybedor.miravik.utils.OdometerReader
import com.sybedor.miravik.vehicle.VinInfoManager
import factory.DefaultFactory
import retriever.LegacyReportRetriever
import java.io.File
import java.util.Arrays
import java.util.Calendar

class CsvSessionLoader : LegacyReportRetriever<LogFileReport>() {

    override suspend fun load(allFileNames: List<String>): List<Pair<String, LogFileReport>> =
        loadSessions()

    private fun loadSessions(): List<Pair<String, LogFileReport>> {
        val allFileNames = listCsvFiles()
        // replace removes every ".csv" occurrence in the name, not only a trailing one, and
        // loadSession adds the extension back when it builds the File.
        val cleanNames = allFileNames.map { it.replace(".csv", "") }
        return cleanNames.mapNotNull { fileName ->
            loadSession(fileName)?.let { session -> Pair(fileName + ".csv", session) }
        }
    }

    private fun loadSession(name: String): LogFileReport? {
        val fileName = if (name.endsWith(".csv")) name else "$name.csv"
        val logFile = File(BDApplication.getAppContext().filesDir, fileName)
        if (!logFile.exists()) {
            LvmLogger.logError("File does not exist: $name")
            return null
        }

        // Session names are "<VIN>_<timestamp in millis>"
        val base = name.split("_").let { it.take(it.indexOfLast { s -> s.isNotEmpty() } + 1) }
        val millis = base.getOrNull(1)?.toLongOrNull()
        if (millis == null) {
            LvmLogger.logError("Invalid session file name: $name")
            return null
        }
        val loadedSession = LogFileReport(name, DefaultFactory.INSTANCE.create().toEpochMilliseconds(), base[0])
        loadedSession.file = logFile
        loadedSession.fileName = "$name.csv"

        loadedSession.vin = base[0]
        val cal = Calendar.getInstance()
        // The part after the first "_" must parse as a Long. Otherwise this file is skipped.
        cal.timeInMillis = millis
        loadedSession.timestamp = cal.time

        // This must run after vin and timestamp are set, because the reading is looked up by both.
        loadedSession.odometer = OdometerReader.getReading(loadedSession.vin, loadedSession.timestamp)
        val vin = loadedSession.vin
        when {
            // Example: the VIN "QQAB+CD" gives the title "AB/CD"; the two-letter prefix is dropped
            // and every "+" becomes "/".
            vin.startsWith("QQ") -> {
                loadedSession.SessionTitle = vin.substring(2)
                if (loadedSession.SessionTitle.contains("+")) {
                    loadedSession.SessionTitle = loadedSession.SessionTitle.replace("+", "/")
                }
            }
            vin.equals("Unknown", ignoreCase = true) -> {
                loadedSession.SessionTitle = "Unknown Vehicle"
            }
            else -> {
                // A model year of 0 gives a title that is the category alone; any other year is
                // joined to the category with a space, as in "<year> <category>".
                if (VinInfoManager.getInstance().getModelYearFromVin(vin) == 0) {
                    loadedSession.SessionTitle = VinInfoManager.getInstance().getCategory(vin)
                } else {
                    loadedSession.SessionTitle = VinInfoManager.getInstance().getModelYearFromVin(vin).toString() + " " + VinInfoManager.getInstance().getCategory(vin)
                }
            }
        }
        return loadedSession
    }

    private fun listCsvFiles(): List<String> {
        val logsDir = BDApplication.getAppContext().filesDir
        return if (logsDir.exists()) {
            // Only names ending in ".csv" are returned, and an empty directory gives an empty
            // list.
            val allFileNames = logsDir.list { _, name ->
                name!!.endsWith(".csv")
            }
            Arrays.asList(*allFileNames)
        } else {
            arrayListOf()
        }
    }
}
