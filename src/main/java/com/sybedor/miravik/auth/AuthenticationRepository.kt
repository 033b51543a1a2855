/*
 * Tracks the signed-in user's state on top of a Firebase-style auth helper and a separate sign-in
 * API. It keeps one boolean flag per sign-in provider and a StateFlow that reports whether a
 * current user exists. The constructor restores the flags from the current user's provider data.
 * The Apple, Google, Microsoft and email sign-in handlers then set their flag and call
 * emitLoginState, which pushes the fresh signed-in value on an IO coroutine. isLoggedIn combines
 * the flags with the current user, and logout clears every flag before signing out.
 */
package com.sybedor.miravik.auth

import auth.AuthHelper
import com.google.firebase.auth.AuthResult
import com.sybedor.miravik.auth.authapiwrapper.AuthApiWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import app.auth.GoogleCredentialFactory
import signupresult.AuthResult2

class AuthenticationRepository(
    private val authenticationApiWrapper: AuthApiWrapper,
    private val firebaseAuthWrapper: AuthHelper,
    private val googleAuthProviderWrapper: GoogleCredentialFactory,
) {
    private var signedInEmail: String? = null

    /**
     * Seeded synchronously from the current user, so collectors have a value before any coroutine
     * runs.
     */
    private val loggedInFlow = MutableStateFlow(isUserSignedIn())
    val loggedInState: StateFlow<Boolean> = loggedInFlow

    private var isAnonymous = false
    private var isMicrosoft = false
    private var isApple = false
    private var isGoogle = false
    private var isPassword = false

    init {
        // Restore the sign-in provider flags from the current Firebase user.
        val user = firebaseAuthWrapper.getCurrentUser()
        // A null user gives an empty list, so no provider branch matches and every flag stays
        // false.
        val providers = user?.providerData?.map { it.providerId } ?: emptyList()

        // Only the first matching branch runs, checked in the order anonymous, Microsoft, Apple,
        // Google, password. A user linked to several providers gets only one flag.
        when {
            firebaseAuthWrapper.getCurrentUser()?.isAnonymous == true -> {
                isAnonymous = true
            }
            "microsoft.com" in providers -> {
                isMicrosoft = true
            }
            "apple.com" in providers -> {
                isApple = true
            }
            "google.com" in providers -> {
                isGoogle = true
            }
            "password" in providers -> {
                isPassword = true
            }
        }

        // StateFlow skips a value equal to the current one, so this emit notifies collectors only
        // if the signed-in state changed since the initial value.
        CoroutineScope(Dispatchers.IO).launch {
            loggedInFlow.emit(isUserSignedIn())
        }
    }

    private fun emitLoginState() {
        // isUserSignedIn is read when the coroutine runs, not when this method is called.
        CoroutineScope(Dispatchers.IO).launch {
            loggedInFlow.emit(isUserSignedIn())
        }
    }

    /**
     * Bridges the delete Task into a suspend call. On success it first logs out, which clears the
     * flags and re-emits, then resumes true; failure, cancellation or an unsuccessful completion
     * resume false. The isActive checks skip a second resume when both the complete and failure
     * listeners fire. Without a current user, the elvis branch resumes false at once.
     */
    suspend fun deleteAccount(): Boolean {
        return suspendCancellableCoroutine { continuation ->
            firebaseAuthWrapper.getCurrentUser()?.delete()
                ?.addOnCompleteListener { deleteTask ->
                    if (deleteTask.isSuccessful) {
                        logout()
                        if (continuation.isActive) continuation.resume(true)
                    } else {
                        if (continuation.isActive) continuation.resume(false)
                    }
                }
                ?.addOnFailureListener {
                    if (continuation.isActive) continuation.resume(false)
                }
                ?.addOnCanceledListener {
                    if (continuation.isActive) continuation.resume(false)
                } ?: continuation.resume(false)
        }
    }

    fun getEmail(): String? {
        return firebaseAuthWrapper.getCurrentUser()?.email
    }

    fun getDisplayName(): String?{
        return firebaseAuthWrapper.getFirstName()
    }

    fun getProviderName(): String?{
        return firebaseAuthWrapper.getLastName()
    }

    fun getUid(): String?{
        return firebaseAuthWrapper.getCurrentUser()?.uid
    }
    fun handleAppleSignIn(result : AuthResult?) {
        // A null result or user leaves the flags and the flow unchanged; other provider flags are
        // not cleared.
        if(result?.user!=null){
            isApple = true
            isAnonymous = false
            emitLoginState()
        }
    }
    suspend fun signInWithGoogle(idToken: String, accessToken: String?) {
        val credential =
            googleAuthProviderWrapper.createCredential(idToken, accessToken)
        val result = firebaseAuthWrapper.signInWithCredential(credential)
        // On success Google is set and anonymous cleared; on failure anonymous becomes true and
        // Google false. The flow is re-emitted either way.
        isAnonymous = !result.isSuccessful
        isGoogle = result.isSuccessful
        emitLoginState()
    }
    suspend fun handleMicrosoftSignIn(result: AuthResult?) {
        val user = result?.user

        // Same effect as handleAppleSignIn, but it requires a non-null uid.
        if (user?.uid != null) {
            isMicrosoft = true
            isAnonymous = false
            emitLoginState()
        }
    }
    fun isEmailVerified(): Boolean {
        return firebaseAuthWrapper.isEmailVerified()
    }
    // Email/password accounts count as logged in only once the email is verified.
    fun isLoggedIn(): Boolean {
        // Example: an Apple user counts once any current user exists. With no provider flag and
        // not anonymous (including all flags false), the user must also have a verified email.
        return if (isApple || isGoogle || isMicrosoft) {
            firebaseAuthWrapper.getCurrentUser() != null
        } else {
            if (isAnonymous) {
                firebaseAuthWrapper.getCurrentUser() != null
            } else {
                firebaseAuthWrapper.getCurrentUser() != null &&
                        firebaseAuthWrapper.isEmailVerified()
            }
        }
    }
    fun isUserSignedIn(): Boolean {
        // Ignores flags and verification; this is the value loggedInFlow carries.
        return firebaseAuthWrapper.getCurrentUser() != null
    }

    fun isAnonymousUser(): Boolean {
        return isAnonymous
    }
    fun isAppleUser(): Boolean {
        return isApple
    }
    fun isPasswordUser() : Boolean{
        return isPassword
    }
    fun isGoogleUser(): Boolean {
        return isGoogle
    }
    fun logout() {
        // Flags are cleared before signOut, so the emit below sees the signed-out user.
        isPassword = false
        isApple = false
        isGoogle = false
        isMicrosoft = false
        isAnonymous = false
        firebaseAuthWrapper.signOut()
        CoroutineScope(Dispatchers.IO).launch {
            loggedInFlow.emit( isUserSignedIn())
        }
    }

    suspend fun resetPassword(
        email: String,
        oldPassword: String,
        newPassword: String
    ): Boolean {
        val result = firebaseAuthWrapper.changePassword(
            email,
            oldPassword,
            newPassword
        )

        val isSuccessful : Boolean = result.isSuccessful
        return isSuccessful
    }

    suspend fun signInWithEmailAndPassword(email: String, password: String): Boolean {
        return firebaseAuthWrapper.updateDisplayName(email, password)
    }
    suspend fun signInAnonymously() {
        val result = firebaseAuthWrapper.signInAnonymously()
        // Does not emit, so loggedInState updates only on a later emit.
        isAnonymous = result.isSuccessful
    }
    suspend fun signInWithEmail(email: String, password: String): String? {
        val response = authenticationApiWrapper.requestSignIn(email, password)
        signedInEmail = response.authData.email
        // isAnonymous is the inverse of the response's success, while isPassword comes from
        // whether a current user exists, not from the response.
        isAnonymous = !response.isSuccessful
        isPassword = this.isUserSignedIn()
        emitLoginState()
        return signedInEmail
    }
    suspend fun signUpWithEmail(firstName: String, lastName: String, email: String, password: String): AuthResult2 {
        val result: AuthResult2 = authenticationApiWrapper.signup(firstName, lastName, email, password)
        val idToken = result.idToken
        // A code is sent only when the status is 200 and an id token is present. The result is
        // returned unchanged either way, and flags and flow are untouched.
        if (result.statusCode == 200 && idToken != null) {
            authenticationApiWrapper.sendCode(email, idToken)
        }
        return result
    }
}
