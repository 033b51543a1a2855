package com.sybedor.miravik.prirora

/**
 * One-shot events from the scan tool screen. As data objects, each has a single instance with
 * value equality and a readable toString, so `when` can match them exhaustively.
 */
sealed class PriroRaEvent {

    data object NavigateToVehicleInfo: PriroRaEvent()

    data object NavigateToMode6: PriroRaEvent()

    data object NavigateToReadCodes: PriroRaEvent()

    data object NavigateToClearCodes: PriroRaEvent()

    data object NavigateToMilStatus: PriroRaEvent()

    data object NavigateToFreezeFrame: PriroRaEvent()

    data object NavigateToService: PriroRaEvent()

    data object NavigateToSavedReports: PriroRaEvent()

    data object NavigateToSmogCheck: PriroRaEvent()

    data object DisplayScanAccessExpired: PriroRaEvent()

    data object DisplayScanAccessDenied: PriroRaEvent()

    data object ShowSignUpThanksPrompt: PriroRaEvent()

    data object StartBluetooth: PriroRaEvent()

    data object ToggleFlashlight: PriroRaEvent()

    data object ShowDeclineBtPermissionWarning: PriroRaEvent()

}
