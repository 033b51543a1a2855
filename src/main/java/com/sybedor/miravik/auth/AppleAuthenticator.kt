/*
 * Signs a user in to Firebase with Apple OAuth, launching the sign-in flow from the given activity
 * and passing the result to the caller's callbacks.
 */
package com.sybedor.miravik.auth

import android.app.Activity
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FederatedAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.OAuthProvider

class AppleAuthenticator {

    /**
     * A new provider is built on each sign-in and requests the email and name scopes.
     */
    private fun buildFederatedAuthProvider(): FederatedAuthProvider =
        OAuthProvider.newBuilder("apple.com")
            .setScopes(arrayListOf("email", "name"))
            .build()

    fun signIn(
        activity: Activity,
        onSuccess: (AuthResult) -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        // Success delivers the AuthResult and failure delivers the Exception.
        FirebaseAuth.getInstance()
            .startActivityForSignInWithProvider(activity, buildFederatedAuthProvider())
            .addOnSuccessListener { onSuccess.invoke(it) }
            .addOnFailureListener { onFailure.invoke(it) }
    }
}
