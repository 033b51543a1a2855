/*
 * Keeps one cached Report for a single database node. The persistent listener from init and the
 * one-shot read in awaitReport both map the snapshot to rawFirebaseClassType, build a Report with
 * the builder and store it through setReport; getReport returns whatever was stored last.
 * fetchReport does not read anything: it deletes the node, which the live listener then reports as
 * a null snapshot value.
 */
package app.reports

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.sybedor.miravik.reports.model.Report
import com.sybedor.miravik.utils.FileLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Caches the Report at <reportType>/<uid>/<reportId>, kept current by a listener attached at
 * construction and removed by release().
 */
class ReportRepository2(
    private val reportType: String,
    private val uid: String,
    private val reportId: String,
    private val rawFirebaseClassType: Class<*>,
    private val reportModelBuilder: ReportModelBuilder<*, *>
) {
    private val reference: DatabaseReference = FirebaseDatabase.getInstance().getReference()
    private var report: Report? = null
    private val stateFlow = MutableStateFlow<Report?>(null)
    private val flow: StateFlow<Report?> = stateFlow
    /**
     * Kept so release() can detach the exact instance attached in init; assigned once.
     */
    private val listener: ValueEventListener


    // automatically set up when created
    init {
        // Attaching starts delivery at once; the first onDataChange carries the node's current
        // value.
        listener = reference.child(reportType).child(uid).child(reportId)
            .addValueEventListener(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    FileLogger.error(
                        "FirebaseDatabaseReferenceWrapper",
                        "$reportId listener cancelled: ${error.message}"
                    )


                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    var report: Report? = null
                    try {
                        // Gives null when the node is absent, so a deleted report is cached as
                        // null.
                        val modelObject: Any? = snapshot.getValue(rawFirebaseClassType)
                        modelObject?.let {
                            // The unchecked cast lets the untyped model be handed to the builder;
                            // if the builder expects another type, the ClassCastException is
                            // caught below. A null snapshot key is passed as "".
                            report = (reportModelBuilder as ReportModelBuilder<Any, *>).buildFromFirebase(snapshot.key ?: "", modelObject) as Report
                        }
                        // A null result is stored too, so the cache clears when the node
                        // disappears.
                        setReport(report)
                    } catch (e: Exception) {
                        // On a conversion error the previous cached report is kept unchanged.
                        FileLogger.error(
                            "FirebaseDatabaseReferenceWrapper",
                            "${snapshot.key} conversion failed: " + e
                        )
                    }
                }
            })
    }

    /**
     * Removes the listener attached at construction; called when this repository is discarded.
     */
    fun release() {
        // Must use the same path as in init, since the listener is removed from that location.
        reference.child(reportType).child(uid).child(reportId).removeEventListener(listener)
    }

    private fun setReport(newReport: Report?) {

        report =  newReport

    }

    // Removes the report node from the database
    suspend fun fetchReport(): Boolean = suspendCancellableCoroutine { continuation ->

        reference.child(reportType).child(uid).child(reportId).removeValue()
            .addOnCompleteListener { task ->
                if (continuation.isActive) continuation.resume(task.isSuccessful)
            }.addOnFailureListener {
                // The complete listener may already have resumed; the isActive check avoids a
                // second resume.
                if (continuation.isActive) continuation.resume(false)
            }.addOnCanceledListener {
                if (continuation.isActive) continuation.resume(false)
            }
    }

    /**
     * Reads the node once and updates the cache the same way as the live listener, then resumes;
     * callers read the result through getReport().
     */
    suspend fun awaitReport(): Unit = suspendCancellableCoroutine { continuation ->

        reference.child(reportType).child(uid).child(reportId)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    FileLogger.error(
                        "FirebaseDatabaseReferenceWrapper",
                        "$reportId read cancelled: ${error.message}"
                    )
                    // Resumes even on a cancelled read so the caller never hangs; the cache keeps
                    // its earlier value.
                    if (continuation.isActive) continuation.resume(Unit)


                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    var report: Report? = null
                    try {
                        val modelObject: Any? = snapshot.getValue(rawFirebaseClassType)
                        modelObject?.let {
                            report = (reportModelBuilder as ReportModelBuilder<Any, *>).buildFromFirebase(snapshot.key ?: "", modelObject) as Report
                        }
                        setReport(report)
                    } catch (e: Exception) {
                        FileLogger.error(
                            "FirebaseDatabaseReferenceWrapper",
                            "${snapshot.key} conversion failed: " + e
                        )
                    }
                  // Resumes even after a conversion error, so finishing this call does not mean
                  // the cache changed.
                  if (continuation.isActive) continuation.resume(Unit)
                }
            })
        }

    /**
     * Null before any snapshot has arrived, after the node is deleted, or when its value was null.
     */
    fun getReport(): Report? {
        return report
    }


}
