/*
 * Holds the state of the scan tool screen, whose only case is success with a loading spinner
 * visibility flag.
 */
package com.sybedor.miravik.scantool

sealed class ScanToolState {
    data class Success(
        val isLoadingSpinnerVisible: Boolean
    ) : ScanToolState()
}
