/*
 * Marks the one-shot outcomes of a share request that the trouble-codes screen reacts to.
 */
package com.sybedor.miravik.trouble_codes.viewmodel

sealed class TroubleCodesEvent {
    data object DisplayPendingDialog : TroubleCodesEvent()
    data object ShareFile : TroubleCodesEvent()
    data object ShareHealthCheckPdf : TroubleCodesEvent()
}
