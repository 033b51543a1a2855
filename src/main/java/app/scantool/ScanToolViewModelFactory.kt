/*
 * Builds the scan tool's view model from the session preferences, Bluetooth state, firmware state
 * and permission repositories handed to the factory. Each `create` call also makes a fresh
 * `FirmwareVersionProvider`. The result is always a `ScanToolViewModel` cast to the requested
 * type.
 */
package app.scantool

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.connection.BluetoothStateProvider
import app.connection.FirmwareStateProvider
import app.firmware.FirmwareVersionProvider
import app.prefs.UserSessionPrefs
import com.sybedor.miravik.permissions.PermissionRepository
import com.sybedor.miravik.scantool.ScanToolViewModel

class ScanToolViewModelFactory(
    private val userExperienceRepository: UserSessionPrefs,
    private val bluetoothStateProvider: BluetoothStateProvider,
    private val firmwareStateProvider: FirmwareStateProvider,
    private val permissionRepository: PermissionRepository
) : ViewModelProvider.Factory {

    /**
     * `modelClass` and `extras` are not read, so every request yields the same kind of view model.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return ScanToolViewModel(
            userExperienceRepository,
            bluetoothStateProvider,
            firmwareStateProvider,
            FirmwareVersionProvider(),
            permissionRepository
        ) as T
    }
}
