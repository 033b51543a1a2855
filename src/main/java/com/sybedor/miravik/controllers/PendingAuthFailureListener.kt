/*
 * Logs the failure of a pending Firebase sign-in as a debug exception; checkPendingAuth attaches
 * it.
 */
package com.sybedor.miravik.controllers

import com.google.android.gms.tasks.OnFailureListener
import com.sybedor.miravik.utils.LvmLogger

class PendingAuthFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        LvmLogger.debugException("checkPending:onFailure", e)
    }
}
