/*
 * Logs a completed pending Firebase sign-in at debug level; checkPendingAuth registers it, and it
 * does not finish the login flow itself.
 */
package com.sybedor.miravik.controllers

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.AuthResult
import com.sybedor.miravik.utils.LvmLogger

class PendingAuthSuccessListener : OnSuccessListener<AuthResult> {
    override fun onSuccess(authResult: AuthResult) {
        LvmLogger.debugTrace("checkPending:onSuccess:$authResult")
    }
}
