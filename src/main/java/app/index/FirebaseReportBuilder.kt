package app.index

/**
 * Turns a report model into the object written to the Realtime Database; FirebaseDatabaseWrapper
 * writes whatever this returns at <type>/<uid>/<id>.
 */
interface FirebaseReportBuilder<T> {
    fun buildForFirebase(report: T): Any
}
