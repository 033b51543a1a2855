/*
 * Wraps Firebase email/password sign-in and sign-up, and the email-verification HTTP API, so
 * callers receive result objects instead of exceptions. Each suspend method awaits its call and
 * catches any exception, turning it into a failure value with code 404 or a false success flag.
 * Sign-up also sets the display name through the injected helper once a uid exists.
 */
package com.sybedor.miravik.auth.authapiwrapper

import confirmcode.ConfirmCodeResponse
import api.ApiProvider
import signupresult.AuthResult2
import auth.AuthHelper
import app.auth.AuthResponse
import app.auth.AuthResponseData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.sybedor.miravik.auth.authapiwrapper.retrofit.ConfirmCodeBody
import com.sybedor.miravik.auth.authapiwrapper.retrofit.SendVerificationEmailBody
import com.sybedor.miravik.auth.authapiwrapper.signup.SignUpFailureReason
import kotlinx.coroutines.tasks.await
import verification.SendVerificationEmailResponse

class AuthApiWrapper (private val firebaseAuthWrapper: AuthHelper) {

    suspend fun confirmCode(email: String, uid: String, code: String): ConfirmCodeResponse {
        return try {
            val confirmCodeResponse = ApiProvider.emailVerificationApi().verifyEmail(ConfirmCodeBody(email, uid, code))
            // A null body, as Retrofit gives on a non-2xx response, reads as not valid with no
            // message.
            ConfirmCodeResponse(confirmCodeResponse.code(), confirmCodeResponse.body()?.valid ?: false, confirmCodeResponse.body()?.message)
        } catch (e: Exception) {
            // Network or parsing failures report 404 with the exception message rather than a real
            // HTTP status.
            ConfirmCodeResponse(404, false, e.message)
        }
    }

    suspend fun requestSignIn(email: String, password: String): AuthResponse {
        return try {
            val authResult = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password).await()
            // Missing user fields become empty strings, so callers should not treat an empty uid
            // as null.
            AuthResponse(AuthResponseData(authResult.user?.email ?: "", authResult.user?.uid ?: "", authResult.credential), true)
        } catch (e: Exception) {
            // The caught exception is kept so callers can inspect the cause.
            AuthResponse(AuthResponseData("", "", null), false, e)
        }
    }

    /**Sends an email verification email to the user*/
    suspend fun sendCode(email: String, uid: String): SendVerificationEmailResponse {
        return try {
            val response = ApiProvider.emailVerificationApi().sendVerificationEmail(SendVerificationEmailBody(email, uid))
            if (response.isSuccessful) {
                SendVerificationEmailResponse(response.code(), null)
            } else {
                // The error body text becomes the message; it can be read only once.
                SendVerificationEmailResponse(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            SendVerificationEmailResponse(404, e.message)
        }
    }

    /**Signs a user up*/
    suspend fun signup(firstName: String, lastName: String, email: String, password: String): AuthResult2 {
        try {
            val authResult = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password).await()

            if (authResult.user?.uid != null) {
                // The display name is set only after the account exists, before 200 is returned.
                firebaseAuthWrapper.updateDisplayName(firstName, lastName)
                return AuthResult2(200, authResult.user?.uid)
            }
        } catch (e: Exception) {
            if (e is FirebaseAuthException) {
                // Firebase error codes map to failure reasons; any unlisted code falls back to
                // GENERIC.
                val result = when(e.errorCode) {
                    "ERROR_EMAIL_ALREADY_IN_USE" -> SignUpFailureReason.EMAIL_IN_USE
                    "ERROR_INVALID_EMAIL" -> SignUpFailureReason.INVALID_EMAIL
                    "ERROR_WEAK_PASSWORD" -> SignUpFailureReason.WEAK_PASSWORD
                    else -> SignUpFailureReason.GENERIC
                }

                return AuthResult2(404, null, result)
            } else {
                // Non-Firebase errors, such as a failed await, carry no specific reason.
                return AuthResult2(404, null, SignUpFailureReason.GENERIC)
            }
        }
        // The account was created without a uid
        return AuthResult2(404, null)
    }
}
