/*
 * Writes a log report's text to a CSV file in the app's external cache and returns that file. The
 * file name joins a cleaned, localized timestamp with either the report's VIN or its session
 * title. Any failure is logged and turned into a null result. `buildSessionFileName` makes a
 * separate underscore-joined name for live-data sessions and is not used by `exportToFile`.
 */
package app.share

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import com.sybedor.miravik.BDApplication
import com.sybedor.miravik.reports.model.livedata.LiveDataReport
import com.sybedor.miravik.utils.LvmLogger
import com.sybedor.miravik.utils.LogFileReport
import java.io.File
import java.io.FileOutputStream
import java.text.DateFormat

/**
 * Handles saving DataLog text to external cache and returning the file reference.
 */
class DataLogExporter {

    /**
     * Returns null for a null report or any exception; otherwise returns the written file, or null
     * if writing failed.
     */
    fun exportToFile(report: LogFileReport?): File? {
        if (report == null)
            return null

        return try {
            val fileName = buildFileName(report)
            val content = report.getContent()
            // An existing file with the same name is overwritten, because `FileOutputStream`
            // truncates it.
            writeToExternalCache(fileName, content)
        } catch (e: Exception) {
            LvmLogger.logError("Could not copy file to external share for file." + e.message)
            null
        }
    }

    private fun buildFileName(report: LogFileReport): String {
        // The short date-time format follows the device locale, so the name's layout varies by
        // locale.
        val dateTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            .format(report.timestamp)
        // Dots, colons and slashes are stripped so the timestamp can sit in a file name; for
        // example, "5:06 PM" becomes "506 PM".
        val cleanedDate = dateTime.replace("[.:/]".toRegex(), "")

        // The session title stands in for these VINs, and " / " becomes "-" so the slash cannot
        // split the name into directories.
        return if (report.vin.startsWith("QQ"))
            String.format("BDDataLog %s %s.csv", report.SessionTitle.replace(" / ", "-"), cleanedDate)
        else if (report.vin.equals("Unknown", ignoreCase = true))
            String.format("BDDataLog %s %s.csv", report.SessionTitle, cleanedDate)
        else
            String.format("BDDataLog %s %s.csv", report.vin, cleanedDate)
    }

    private fun writeToExternalCache(fileName: String, content: String): File? {
        return try {
            val context = BDApplication.getAppContext()
            val externalCacheDir = context.externalCacheDir
            val pdfFile = "$externalCacheDir${File.separator}$fileName"
            val newFile = File(pdfFile)
            // Kotlin's `toByteArray` encodes the text as UTF-8.
            val csvResult = content.toByteArray()
            // `use` closes the stream even when the write throws.
            FileOutputStream(newFile).use { outputStream ->
                outputStream.write(csvResult)
            }
            newFile
        } catch (e: Exception) {
            LvmLogger.logError("Could not copy file to external share for file." + e.message)
            null
        }
    }


    /**
     * The local date-time is taken in the device's current time zone, and only colons are removed;
     * for example, a time of 10:15:30 appears as 101530.
     */
    fun buildSessionFileName(session: LiveDataReport): String {
        val stringBuilder = StringBuilder()
        // A missing date is written as "null", as String.valueOf does
        val dateString = session.date?.let {
            it.toLocalDateTime(TimeZone.currentSystemDefault())
        }.toString()



        dateString.forEach { c ->
            if (c != ':') {
                stringBuilder.append(c)
            }
        }



        val fileNameDate = stringBuilder.toString()
        return String.format("BDDataLog_%s_%s.csv", session.vin, fileNameDate)
    }
}
