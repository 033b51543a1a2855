/*
 * A closed set of payload-free events for the scan tool, each a singleton data object, so a
 * receiver can branch on them and compare them by equality.
 */
package com.sybedor.miravik.scantool

/**
 * Since the class is sealed, any exhaustive when over ScanToolEvent must gain a branch whenever a
 * case is added here.
 */
sealed class ScanToolEvent {

    data object NavigateToVehicleInfo: ScanToolEvent()

    data object NavigateToMode6: ScanToolEvent()

    data object NavigateToReadCodes: ScanToolEvent()

    data object NavigateToClearCodes: ScanToolEvent()

    data object NavigateToMilStatus: ScanToolEvent()

    data object NavigateToFreezeFrame: ScanToolEvent()

    data object NavigateToService: ScanToolEvent()

    data object NavigateToSavedReports: ScanToolEvent()

    data object NavigateToSmogCheck: ScanToolEvent()

    data object DisplayScanAccessExpired: ScanToolEvent()

    data object DisplayScanAccessDenied: ScanToolEvent()

    data object ShowSignUpThanksPrompt: ScanToolEvent()

    data object StartBluetooth: ScanToolEvent()

    data object ToggleFlashlight: ScanToolEvent()

    data object ShowDeclineBtPermissionWarning: ScanToolEvent()

}
