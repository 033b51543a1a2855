/*
 * Wraps Firebase Authentication in suspend functions so coroutine callers get one result per
 * operation. Each async method opens a cancellable continuation, attaches listeners to the
 * Firebase Task and resumes from whichever listener fires first; the isActive check stops later
 * listeners from resuming again. The synchronous helpers read the FirebaseAuth singleton's current
 * user on every call, so they reflect whoever is signed in at that moment. The name getters split
 * the display name that updateDisplayName writes as first and last name joined by a space.
 */
package auth

import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class AuthHelper {
    private val tag = AuthHelper::class.java.simpleName

    suspend fun changePassword(email: String, password: String, newPassword: String): FirebaseAuthChangePasswordResult {
        // An empty email fails at once, with no message and no Firebase call.
        if (email.isEmpty()) return FirebaseAuthChangePasswordResult(false)
        return suspendCancellableCoroutine { continuation ->
            val credential = EmailAuthProvider.getCredential(email, password)
            val user = getCurrentUser()
            if (user != null) {
                // Reauthenticating with the old password comes first, so a wrong password ends as
                // "Incorrect password" and the password update is never attempted.
                user.reauthenticate(credential).addOnSuccessListener() {
                    user.updatePassword(newPassword).addOnCompleteListener() { task ->
                        if (continuation.isActive) continuation.resume(
                            if (task.isSuccessful) FirebaseAuthChangePasswordResult(true)
                            else FirebaseAuthChangePasswordResult(false, "Failed to update password")
                        )
                    }.addOnFailureListener() {
                        // On failure both the complete and the failure listener fire, and the
                        // isActive guard lets only the first one resume.
                        if (continuation.isActive) continuation.resume(FirebaseAuthChangePasswordResult(false, "Failed to update password"))
                    }
                }.addOnFailureListener() {
                    if (continuation.isActive) continuation.resume(FirebaseAuthChangePasswordResult(false, "Incorrect password"))
                }
            } else {
                // With no signed-in user, the result is a failure with no message.
                if (continuation.isActive) continuation.resume(FirebaseAuthChangePasswordResult(false))
            }
        }
    }

    suspend fun updateDisplayName(firstName: String, lastName: String): Boolean {
        // For example, "Jo" and "Van Dyke" become "Jo Van Dyke", which getFirstName reads back as
        // "Jo" and getLastName as "Van Dyke".
        val profileUpdates = UserProfileChangeRequest.Builder()
            .setDisplayName("$firstName $lastName")
            .build()
        // When there is no current user, the safe-call chain yields null and the elvis branch
        // resumes with false at once.
        return suspendCancellableCoroutine { continuation ->
            getCurrentUser()?.updateProfile(profileUpdates)?.addOnCompleteListener() { task ->
                if (continuation.isActive) continuation.resume(task.isSuccessful)
            }?.addOnFailureListener() {
                if (continuation.isActive) continuation.resume(false)
            }?.addOnCanceledListener() {
                if (continuation.isActive) continuation.resume(false)
            } ?: continuation.resume(false)
        }
    }

    fun getCurrentUser(): FirebaseUser? {
        return FirebaseAuth.getInstance().currentUser
    }

    fun getFirstName(): String? {
        // This takes the first space-separated token. An empty display name gives "", because
        // split returns one empty element.
        return getCurrentUser()?.displayName?.split(" ")?.first()
    }

    fun getLastName(): String? {
        // This joins every token after the first, so a one-word name gives "".
        return getCurrentUser()?.displayName?.split(" ")?.let { it.subList(1, it.size) }?.joinToString(" ")
    }

    fun isEmailVerified(): Boolean {
        // A missing user counts as unverified.
        return getCurrentUser()?.isEmailVerified ?: false
    }

    fun signOut() {
        FirebaseAuth.getInstance().signOut()
    }

    suspend fun signInAnonymously(): FirebaseAuthSignInResult {
        return suspendCancellableCoroutine { continuation ->
            FirebaseAuth.getInstance().signInAnonymously()
                .addOnCompleteListener() { task ->
                    if (continuation.isActive) continuation.resume(FirebaseAuthSignInResult(task.isSuccessful, false))
                }.addOnCanceledListener() {
                    if (continuation.isActive) continuation.resume(FirebaseAuthSignInResult(false, false))
                }.addOnFailureListener() {
                    if (continuation.isActive) continuation.resume(FirebaseAuthSignInResult(false, false))
                }
        }
    }

    suspend fun signInWithCredential(credential: AuthCredential): FirebaseAuthSignInResult {
        return suspendCancellableCoroutine { continuation ->
            FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener() { task ->
                    if (continuation.isActive) continuation.resume(FirebaseAuthSignInResult(task.isSuccessful, false))
                }.addOnCanceledListener() {
                    if (continuation.isActive) continuation.resume(FirebaseAuthSignInResult(false, false))
                }.addOnFailureListener() {
                    if (continuation.isActive) continuation.resume(FirebaseAuthSignInResult(false, false))
                }
        }
    }
}
