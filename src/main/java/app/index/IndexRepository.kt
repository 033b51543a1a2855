/*
 * Reads and writes the Realtime Database "index" subtree, turning each callback-style Firebase
 * task into a suspend result. queryKeys lists the child keys under a category and subcategory,
 * while setIndexFlag writes one boolean under index/<category>/<uid>, taking the uid from the
 * authentication repository. Neither call throws on a failed task; each turns failure into a plain
 * value.
 */
package app.index

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.sybedor.miravik.auth.AuthenticationRepository
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class IndexRepository(private val authenticationRepository: AuthenticationRepository) {

    /**
     * Root reference; every path built from it here starts with the "index" child.
     */
    private val indexRef: DatabaseReference = Firebase.database.reference

    private fun getUserId(): String? {
        return authenticationRepository.getUid()
    }

    // Collects the child keys stored under index/<category>/<subcategory>
    suspend fun queryKeys(category: String, subcategory:String): List<String> = suspendCancellableCoroutine { continuation ->
            indexRef.child("index").child(category).child(subcategory).get().addOnSuccessListener { result ->
                val keys: MutableList<String>  = mutableListOf<String>()
                for (child in result.children){
                    child.key?.let { keys.add(it) }
                }
                // The isActive check skips resuming a continuation that was cancelled while the
                // read was pending.
                if (continuation.isActive) continuation.resume(keys)
            }.addOnFailureListener {
                // A failed read gives the same empty list as a node with no children.
                if (continuation.isActive) continuation.resume(emptyList())
            }
    }

    suspend fun setIndexFlag(category: String, flag:String, value:Boolean): Boolean {

        // With no signed-in user, returns false without touching the database.
        val user = getUserId() ?: return false

        return suspendCancellableCoroutine {
            continuation ->
            indexRef.child("index").child(category).child(user).updateChildren(mapOf(flag to value))
                .addOnCompleteListener { task ->
                    if (continuation.isActive) continuation.resume(task.isSuccessful)
                }
                .addOnFailureListener {
                    // The complete listener also fires for a failed task, so this may be a second
                    // resume; the isActive guard stops it from throwing on a finished
                    // continuation.
                    if (continuation.isActive) continuation.resume(false  )
                }
                .addOnCanceledListener {
                    if (continuation.isActive) continuation.resume(false  )
                }
        }

    }

}
