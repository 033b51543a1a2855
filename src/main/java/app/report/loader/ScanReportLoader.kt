/*
 * Loads ScanData from JSON files whose names end in ".scan". load ignores the names it is given.
 * listScanNames lists the matching names in the application's files directory. readScanData
 * resolves each name against the directory passed to the constructor and parses it with a Gson
 * instance that uses ScanDataDeserializer. On any failure it logs and returns null, so mapNotNull
 * drops that file.
 */
package app.report.loader

import com.google.gson.GsonBuilder
import com.sybedor.miravik.BDApplication
import com.sybedor.miravik.utils.LvmLogger
import com.sybedor.miravik.vehicle.ScanData
import com.sybedor.miravik.vehicle.ScanDataDeserializer
import retriever.LegacyReportRetriever
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.util.Arrays

class ScanReportLoader(private val filesDirectory: File) : LegacyReportRetriever<ScanData>() {
    /**
     * This suffix is matched with endsWith, so it includes the dot and is case-sensitive.
     */
    private val scanSuffix = ".scan"

    override suspend fun load(allFileNames: List<String>): List<Pair<String, ScanData>> =
        listScanNames().mapNotNull { fileName ->
            readScanData(fileName)?.let { Pair(fileName, it) }
        }

    private fun listScanNames(): List<String> =
        BDApplication.getAppContext().filesDir.let { filesDir ->
            if (filesDir.exists()) {
                val allFileNames = filesDir.list { _, name -> name!!.endsWith(scanSuffix) }
                // An empty directory gives an empty list, and a missing directory also gives an
                // empty list through the else branch.
                Arrays.asList(*allFileNames)
            } else {
                arrayListOf()
            }
        }

    private fun readScanData(fileName: String): ScanData? {
        val file = File(filesDirectory, fileName)
        if (file.exists()) {
            return try {
                val jsonReader = BufferedReader(FileReader(file))
                val gsonBuilder = GsonBuilder()
                // Registering this adapter makes ScanDataDeserializer build each ScanData instead
                // of Gson's default reflection.
                gsonBuilder.registerTypeAdapter(ScanData::class.java, ScanDataDeserializer())
                val gson = gsonBuilder.create()
                // use closes the reader after parsing, including when Gson throws.
                jsonReader.use { gson.fromJson(it, ScanData::class.java) }
            } catch (e: FileNotFoundException) {
                LvmLogger.logError("Scan File does not exist: $fileName")
                null
            } catch (e: Exception) {
                LvmLogger.logError("Error processing Scan file " + e.message)
                null
            }
        }
        // This line runs only when the file does not exist, because every path inside the if
        // returns.
        LvmLogger.logError("Scan file does not exist: $fileName")
        return null
    }
}
