/*
 * Builds Android share intents for reports. `createShareIntent` fills an `ACTION_SEND` intent
 * whose MIME type, subject and body depend on the report type code. Apart from the -1 text case,
 * it attaches a `FileProvider` content URI for the file named by `data`.
 * `createChooserWithStreams` wraps an intent in a system chooser and grants read access to any
 * attached stream. Each call to `createShareIntent` also sets the vehicle settings' rating
 * reminder.
 */
package app.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.FileProvider
import com.sybedor.miravik.utils.LvmLogger
import com.sybedor.miravik.vehicle.VehicleSettings
import java.io.File

/**
 * Helpers for constructing share intents for PDF and text-based reports.
 */
object ReportShareIntents {

    /**
     * Creates a chooser intent and, when the target intent carries a stream URI,
     * grants read permission on it to every activity that can handle the chooser.
     */
    fun createChooserWithStreams(activity: Activity, intent: Intent?, title: String?): Intent {
        val chooser = Intent.createChooser(intent, title)

        // `Intent.createChooser` stores the wrapped intent under `EXTRA_INTENT`, which is where
        // the stream URI is read back from.
        if (chooser.hasExtra(Intent.EXTRA_INTENT)) {
            val targetIntent = chooser.extras!![Intent.EXTRA_INTENT] as Intent?
            if (targetIntent != null && targetIntent.extras != null &&
                targetIntent.extras!![Intent.EXTRA_STREAM] != null
            ) {
                // Only activities matching the chooser with `MATCH_DEFAULT_ONLY` get a grant. Each
                // of them receives read permission on the same URI.
                val resInfoList = activity.packageManager.queryIntentActivities(chooser,
                        PackageManager.MATCH_DEFAULT_ONLY)
                for (resInfo in resInfoList) {
                    activity.grantUriPermission(resInfo.activityInfo.packageName,
                            targetIntent.extras!![Intent.EXTRA_STREAM] as Uri?,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
        }

        // If the intent has no stream, the chooser is returned without any grants.
        return chooser
    }

    // -1 shares [data] as plain text and -2 shares an image from the app's files;
    // every other type attaches the report file at the path [data].
    fun createShareIntent(context: Context, reportType: Int, data: String): Intent {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)

        // This side effect happens on every call, whatever the report type.
        VehicleSettings.getInstance().setRatingReminder(true)

        // These flags decide the later steps: a text report skips the file attachment, and the
        // HTML flag picks `text/html` over PDF.
        var createdHtmlReport = false
        var isTextReport = false

        // A code not listed here adds no subject or body, but it still gets a PDF attachment
        // below.
        when (reportType) {
            -1 -> {
                sendIntent.type = "text/plain"
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                sendIntent.putExtra(Intent.EXTRA_TEXT, data)

                isTextReport = true
            }
            -2 -> {
                sendIntent.type = "image/*"

                // `getFileStreamPath` resolves `data` as a name in the app's private files
                // directory. `FileProvider` throws if that location is not covered by the provider
                // registered under this authority.
                val fileUri = FileProvider.getUriForFile(
                    context,
                    "com.sybedor.miravik.package",
                    context.getFileStreamPath(data)
                )

                sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri)

                // Setting this flag keeps the block below from overwriting the image type and
                // stream.
                isTextReport = true
            }
            -4 -> {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "My MiraVik Scan Result Report")
                sendIntent.putExtra(Intent.EXTRA_TEXT, "My MiraVik Scan Result Report is attached.")
            }
            -3 -> {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "My MiraVik Repair Report")
                sendIntent.putExtra(Intent.EXTRA_TEXT, "My MiraVik Repair Report is attached.")
            }
            -6 -> {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "My MiraVik Smog Check Report")
                sendIntent.putExtra(Intent.EXTRA_TEXT, "My MiraVik Smog Check Report is attached.")
            }
            -10 -> {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "My MiraVik Data Logs")
                sendIntent.putExtra(Intent.EXTRA_TEXT, "My MiraVik Data Logs are attached.")

                // -10 is the only code sent as HTML.
                createdHtmlReport = true
            }
            -7 -> {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "My MiraVik Vehicle Info Report")
                sendIntent.putExtra(Intent.EXTRA_TEXT, "My MiraVik Vehicle Info Report is attached.")
            }
            -5 -> {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "My MiraVik Freeze Frame Report")
                sendIntent.putExtra(Intent.EXTRA_TEXT, "My MiraVik Freeze Frame Report is attached.")
            }
            -8 -> {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "My MiraVik MIL Status Report")
                sendIntent.putExtra(Intent.EXTRA_TEXT, "My MiraVik MIL Status Report is attached.")
            }
            -9 -> {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "My MiraVik Mode 6 Report")
                sendIntent.putExtra(Intent.EXTRA_TEXT, "My MiraVik Mode 6 Report is attached.")
            }
        }

        // This block runs for every code except -1 and -2.
        if (!isTextReport) {

            if (createdHtmlReport) {
                sendIntent.type = "text/html"
            } else {
                sendIntent.type = "application/pdf"
            }

            // Here `data` is used as a full file path, not a name in the files directory.
            val fileUri = FileProvider.getUriForFile(
                context,
                "com.sybedor.miravik.package",
                File(data)
            )

            LvmLogger.debugTrace("URI PATH: " + fileUri.path)
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri)

        }

        return sendIntent
    }
}
