/*
 * Turns scan-tool screen input into one-shot ScanToolEvent emissions and a ScanToolState LiveData.
 * The click, resume and tile handlers emit events on a SharedFlow from viewModelScope, and
 * observeUiActionInJava forwards them to one UiActionObserver. On firmware 4.0 or later, reading
 * or clearing codes first fetches the scan permission from the permission repository. Meanwhile
 * busy stays true, so the state shows a spinner and further tile clicks are dropped.
 * savePermissions hands that repository its cache and storage and publishes a state.
 */
package com.sybedor.miravik.scantool

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.connection.BluetoothStateProvider
import app.connection.FirmwareStateProvider
import app.prefs.UserSessionPrefs
import app.scantool.UiActionObserver
import app.firmware.FirmwareVersionProvider
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import com.sybedor.miravik.permissions.BdMaxScanPermission
import com.sybedor.miravik.permissions.PermissionRepository
import storage.PermissionStorageWrapper
import app.connection.ConnectionStateProvider

class ScanToolViewModel(
    private val userExperienceRepository: UserSessionPrefs,
    private val bluetoothStateProvider: BluetoothStateProvider,
    private val firmwareStateProvider: FirmwareStateProvider,
    private val firmwareVersionProvider: FirmwareVersionProvider,
    private val permissionRepository: PermissionRepository
) : ViewModel() {
    /**
     * Only ever holds Success, whose spinner flag mirrors busy at the moment of posting.
     */
    private val stateLiveData = MutableLiveData<ScanToolState>()
    val state: LiveData<ScanToolState> = stateLiveData

    // Set while a scan permission check runs; tile clicks are ignored meanwhile
    private var busy: Boolean = false

    /**
     * Uses setValue, which LiveData allows only on the main thread; viewModelScope runs on the
     * main dispatcher, so the posts from tile clicks qualify.
     */
    private fun postState() {
        stateLiveData.value = ScanToolState.Success(isLoadingSpinnerVisible = busy)
    }

    /**
     * No replay or buffer: an event emitted while nothing collects is lost, and a late observer
     * never sees earlier events.
     */
    private val mutableUiActions = MutableSharedFlow<ScanToolEvent>()
    val uiActions: SharedFlow<ScanToolEvent> = mutableUiActions

    /**
     * True starts Bluetooth; false means the user declined the Bluetooth permission, so a warning
     * is emitted instead.
     */
    fun handleConnectClick(connect: Boolean) {
        viewModelScope.launch {
            if (connect) {
                mutableUiActions.emit(ScanToolEvent.StartBluetooth)
            } else {
                mutableUiActions.emit(ScanToolEvent.ShowDeclineBtPermissionWarning)
            }
        }
    }

    fun handleFlashlightClick() {
        viewModelScope.launch {
            mutableUiActions.emit(ScanToolEvent.ToggleFlashlight)
        }
    }

    /**
     * The provider may be null and is passed to setCache as it is.
     */
    fun savePermissions(
        connectionStateProvider: ConnectionStateProvider?,
        permissionStorageWrapper: PermissionStorageWrapper
    ) {
        this.permissionRepository.setCache(connectionStateProvider)
        this.permissionRepository.setStorage(permissionStorageWrapper)
        postState()
    }

    /**
     * The flag is not cleared here, so every resume emits the prompt again until clearSession
     * runs.
     */
    fun handleResume() {
        if (userExperienceRepository.isNewUserSignIn) {
            viewModelScope.launch {
                mutableUiActions.emit(ScanToolEvent.ShowSignUpThanksPrompt)
            }
        }
    }

    fun clearSession() {
        userExperienceRepository.clearNewUserSignIn()
    }

    fun handleTileClick(tileType: TileType) {
        // Drops clicks while a permission check is pending, so at most one spinner-backed check is
        // started per finished result.
        if (busy) return
        viewModelScope.launch {
            // Maps the fetched permission to an event and always resets busy and reposts, so the
            // spinner hides whatever the result. Example: EXPIRED on READ_CODES yields
            // DisplayScanAccessExpired instead of navigation.
            fun scanEvent(approved: ScanToolEvent): ScanToolEvent {
                val event = when (permissionRepository.getPermission()) {
                    BdMaxScanPermission.DENIED -> ScanToolEvent.DisplayScanAccessDenied
                    BdMaxScanPermission.EXPIRED -> ScanToolEvent.DisplayScanAccessExpired
                    BdMaxScanPermission.APPROVED -> approved
                }
                busy = false
                postState()
                return event
            }

            // From firmware 4.0 on, reading and clearing codes first checks the scan permission
            val event = when (tileType) {
                TileType.READ_CODES -> {
                    val version = firmwareVersionProvider.getFirmwareVersion()
                    // Firmware 3.9 navigates at once; 4.0 or above goes through the permission
                    // check.
                    if (version < 4.0) {
                        ScanToolEvent.NavigateToReadCodes
                    } else {
                        // Raising busy and posting before the fetch shows the spinner while the
                        // permission is fetched.
                        busy = true
                        postState()

                        permissionRepository.fetchBdMaxPermission()
                        scanEvent(ScanToolEvent.NavigateToReadCodes)
                    }
                }
                TileType.CLEAR_CODES -> {
                    val version = firmwareVersionProvider.getFirmwareVersion()
                    if (version < 4.0) {
                        ScanToolEvent.NavigateToClearCodes
                    } else {
                        busy = true
                        postState()


                        permissionRepository.fetchBdMaxPermission()
                        scanEvent(ScanToolEvent.NavigateToClearCodes)
                    }
                }
                TileType.SAVED_REPORTS -> ScanToolEvent.NavigateToSavedReports
                TileType.FREEZE_FRAME -> ScanToolEvent.NavigateToFreezeFrame
                TileType.SMOG_CHECK -> ScanToolEvent.NavigateToSmogCheck
                TileType.MODE_6 -> ScanToolEvent.NavigateToMode6
                TileType.MII_STATUS -> ScanToolEvent.NavigateToMilStatus
                TileType.VEHICLE_INFO -> ScanToolEvent.NavigateToVehicleInfo
                TileType.SERVICE -> ScanToolEvent.NavigateToService
            }
            // Emitted after scanEvent has reset busy, so the screen gets the event with the
            // spinner already hidden.
            mutableUiActions.emit(event)
        }
    }

    /**
     * Holds the current observer's collector so a new registration can cancel it.
     */
    private var uiActionJob: Job? = null

    /**
     * The collector lives until the ViewModel is cleared or the next call replaces it, so only the
     * most recently registered observer gets events. collectLatest cancels an unfinished onAction
     * when the next event arrives.
     */
    fun observeUiActionInJava(uiActionObserver: UiActionObserver) {
        // Cancelling first keeps a replaced observer from receiving further events.
        uiActionJob?.cancel()
        uiActionJob = viewModelScope.launch {
            uiActions.collectLatest { uiActionObserver.onAction(it) }
        }
    }
}
