/*
 * Writes reports and health-check links to the Firebase Realtime Database under per-user paths,
 * and turns Firebase task callbacks into suspend results. upload converts the report with the
 * builder, makes a push key under reportType/uid, sets an index flag for that key, then writes the
 * data and resumes with the key or null. linkReportWithHealthCheckReport writes one healthCheckId
 * field under scans/uid/scanID/value and resumes with true or false. Both return at once with null
 * or false when no uid is available.
 */
package com.sybedor.miravik.reports.common.firebase

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.sybedor.miravik.auth.AuthenticationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import app.index.FirebaseReportBuilder
import app.index.IndexRepository

class FirebaseDatabaseWrapper(
    private val authenticationRepository: AuthenticationRepository,
    private val reportIndexer: IndexRepository,
    private val dataAdapter: FirebaseReportBuilder<*>
) {
    val databaseReference: DatabaseReference

    init {
        databaseReference = Firebase.database.reference
    }

    /**
     * Uploads passed [report] and returns the id of the report
     */
    suspend fun upload(reportType: String, report: Any): String? = suspendCancellableCoroutine {
        // The star-projected builder is cast so an Any report can be passed; the report is
        // converted before the uid check runs.
        val data = (dataAdapter as FirebaseReportBuilder<Any>).buildForFirebase(report)
        val uid = authenticationRepository.getUid() ?: return@suspendCancellableCoroutine it.resume(null)
        // push() makes a new unique child key, which becomes the returned report id.
        val id = databaseReference.child(reportType).child(uid).push().key
        if (id != null) {
            // The work runs in a new IO scope not tied to the caller, so cancelling upload stops
            // only the resumption, not the write.
            CoroutineScope(Dispatchers.IO).launch {
                reportIndexer
                    .setIndexFlag(
                        reportType,
                        id,
                        true
                    )
                // Each listener checks isActive, so only the first callback to fire resumes the
                // continuation.
                databaseReference
                    .child(reportType)
                    .child(uid)
                    .child(id)
                    .setValue(data)
                    .addOnCompleteListener { resumption ->
                        if (it.isActive) it.resume(if (resumption.isSuccessful) id else null)
                    }
                    .addOnCanceledListener {
                        if (it.isActive) it.resume(null)
                    }
                    .addOnFailureListener { failure ->
                        if (it.isActive) it.resume(null)
                    }
            }
        } else {
            it.resume(null)
        }
    }


    suspend fun linkReportWithHealthCheckReport(scanID: String, healthCheckID: String) : Boolean = suspendCancellableCoroutine {
        val uid = authenticationRepository.getUid() ?: return@suspendCancellableCoroutine it.resume(false)
        CoroutineScope(Dispatchers.IO).launch{
            databaseReference
                .child("scans")
                .child(uid)
                .child(scanID)
                .child("value")
                .child("healthCheckId")
                .setValue(healthCheckID)
                .addOnCompleteListener { resumption ->
                    if (it.isActive) it.resume(resumption.isSuccessful)
                }
                .addOnCanceledListener {
                    if (it.isActive) it.resume(false)
                }
                .addOnFailureListener { failure ->
                    if (it.isActive) it.resume(false)
                }

        }
    }
}
