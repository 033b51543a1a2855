/*
 * Runs the scan tool screen. Tile taps and menu picks go to a ScanToolViewModel shared with the
 * host activity. The view model answers in two ways: a state LiveData that only drives the loading
 * spinner, and a flow of one-shot UI actions. This fragment turns those actions into activity
 * launches, dialogs, torch toggles or a Bluetooth start. onCreateView must assign the binding
 * before onViewCreated starts collecting, binds listeners and hands connectivity and
 * permission-preference helpers to the view model. A single dialogShowing flag lets only one of
 * the two dialogs be open at a time.
 */
package com.sybedor.miravik.scantool

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.sybedor.miravik.BDApplication
import com.sybedor.miravik.R
import com.sybedor.miravik.activities.scan.FreezeFrameActivity
import com.sybedor.miravik.activities.scan.MilStatusActivity
import com.sybedor.miravik.activities.scan.ReportActivity
import com.sybedor.miravik.activities.scan.ServiceActivity
import com.sybedor.miravik.activities.scan.SmogCheckActivity
import com.sybedor.miravik.activities.scan.TroubleCodesActivity
import com.sybedor.miravik.activities.scan.VehicleInfoActivity
import com.sybedor.miravik.modesix.ModeSixActivity
import com.sybedor.miravik.scantool.ScanToolEvent.*
import com.sybedor.miravik.utils.Flashlight
import com.sybedor.miravik.utils.Utils
import com.sybedor.miravik.vehicle.VehicleSettings

import connection.ConnectionManager

import bindings.ContentBinding

import app.miravik.reports.AppContainer

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import app.connection.ConnectionStateProvider

import permissions.PermissionPreferences

class ScanToolFragment : Fragment() {

    /**
     * Holds the flashlight menu item so the ToggleFlashlight handler can change its icon. It is
     * set only when that item is tapped, and stays null until then, so the icon update is skipped
     * through the safe call.
     */
    private var connectMenuItem: MenuItem? = null

    /**
     * Scoped to the host activity, so other fragments of the same activity get the same instance.
     * The factory runs only when that activity has no view model yet.
     */
    private val viewModelLazy = activityViewModels<ScanToolViewModel> {
        createViewModelFactory()
    }

    /**
     * The first read creates the view model through the lazy delegate.
     */
    private val viewModel: ScanToolViewModel
        get() = viewModelLazy.value

    /**
     * Assigned in onCreateView. The !! in getBinding throws NullPointerException if it is called
     * before that.
     */
    private var binding: ContentBinding? = null
    private fun getBinding(): ContentBinding {
        return binding!!
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_main_activity, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true)
        // attachToRoot is false because the fragment manager attaches the returned root to the
        // container itself.
        binding = DataBindingUtil.inflate(layoutInflater, R.layout.fragment_scan_tool, container, false)
        return binding!!.root
    }

    /**
     * Every item returns true, unknown ones included, so the selection is always reported as
     * handled.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.miravik_connect -> {
            // The argument is the negation of Utils.hasNoBluetoothConnectPermission for the
            // current activity.
            viewModel.handleConnectClick(
                !Utils.hasNoBluetoothConnectPermission(activity)
            )
            true
        }
        R.id.flashlightBtn -> {
            // The item is stored before the view model call so it is in place when the resulting
            // ToggleFlashlight action arrives.
            connectMenuItem = item
            viewModel.handleFlashlightClick()
            true
        }
        else -> true
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from any activity this fragment launched.
        viewModel.handleResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The collector runs in the view lifecycle's scope, so it is cancelled in onDestroyView
        // and restarted when a new view is created.
        observeViewModelActions()
        bindClickListeners()
        viewModel.state.observe(viewLifecycleOwner, ::onStateChanged)
        // The connectivity service and the private USER_PERMISSIONS preferences are both read from
        // the application context, then wrapped before they go to the view model.
        val connectivityManager: ConnectivityManager? =
            activity?.applicationContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val sharedPref =
            activity?.applicationContext?.getSharedPreferences("USER_PERMISSIONS", Context.MODE_PRIVATE)
        // Called on each view creation, so the activity-scoped view model receives fresh wrappers
        // after every view recreation.
        viewModel.savePermissions(ConnectionStateProvider(connectivityManager!!), PermissionPreferences(sharedPref!!))
    }

    /**
     * Only Success is handled, and the when is a statement, so other state types leave the spinner
     * untouched.
     */
    private fun onStateChanged(state: ScanToolState) {
        when (state) {
            is ScanToolState.Success -> {
                val progress = getBinding().progressBar
                if (state.isLoadingSpinnerVisible) {
                    progress.visibility = View.VISIBLE
                } else {
                    // GONE, not INVISIBLE, so the hidden spinner takes no layout space.
                    progress.visibility = View.GONE
                }
            }
        }
    }

    private fun observeViewModelActions() {
        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest cancels an unfinished handler when a newer action arrives. None of
            // these handlers suspend, so each one runs to completion.
            viewModel.uiActions.collectLatest { uiAction ->
                when (uiAction) {
                    ToggleFlashlight -> {
                        // The icon shows the state being switched to. For example, with the torch
                        // on, the icon becomes torch_off and the torch is then turned off.
                        if (Flashlight.isTorchOn()) {
                            connectMenuItem?.setIcon(R.drawable.ic_action_torch_off)
                            Flashlight.turnTorchOff()
                        } else {
                            connectMenuItem?.setIcon(R.drawable.ic_action_torch_on)
                            Flashlight.turnTorchOn()
                        }
                    }
                    ShowSignUpThanksPrompt -> showConfirmDialog()
                    DisplayScanAccessDenied -> showPermissionDialog()
                    // An expired-access action is received but produces no visible response.
                    DisplayScanAccessExpired -> {}
                    NavigateToService -> {
                        val serviceTile = Intent(requireActivity(), ServiceActivity::class.java)
                        startActivity(serviceTile)
                    }
                    NavigateToSavedReports -> {
                        val savedReportTile =
                            Intent(requireActivity(), ReportActivity::class.java)
                        startActivity(savedReportTile)
                    }
                    NavigateToMode6 -> {
                        val mode6 = Intent(requireActivity(), ModeSixActivity::class.java)
                        startActivity(mode6)
                    }
                    NavigateToVehicleInfo -> {
                        val vehicleInfoTile =
                            Intent(
                                requireActivity(),
                                VehicleInfoActivity::class.java
                            )
                        startActivity(vehicleInfoTile)
                    }
                    NavigateToFreezeFrame -> {
                        val freezeFrameTile =
                            Intent(
                                requireActivity(),
                                FreezeFrameActivity::class.java
                            )
                        startActivity(freezeFrameTile)
                    }
                    NavigateToReadCodes -> {
                        val codesTile = Intent(requireActivity(), TroubleCodesActivity::class.java)
                        // Read and clear both open TroubleCodesActivity; only the CLEAR_MODE extra
                        // tells them apart (false here, true for clear).
                        codesTile.putExtra(
                            "CLEAR_MODE",
                            false
                        )
                        startActivity(codesTile)
                    }
                    NavigateToClearCodes -> {
                        val codesTile = Intent(requireActivity(), TroubleCodesActivity::class.java)
                        codesTile.putExtra(
                            "CLEAR_MODE",
                            true
                        )

                        startActivity(codesTile)
                    }
                    NavigateToMilStatus -> {
                        val milStatus = Intent(requireActivity(), MilStatusActivity::class.java)
                        startActivity(milStatus)
                    }
                    NavigateToSmogCheck -> {
                        val smogCheck = Intent(requireActivity(), SmogCheckActivity::class.java)
                        startActivity(smogCheck)
                    }
                    ShowDeclineBtPermissionWarning -> {
                        val dialog = Utils.showDeclineBTPermissionWarning(requireActivity())
                        // Shown through the parent fragment manager under the tag BT_PERMISSION.
                        dialog.show(parentFragmentManager, "BT_PERMISSION")
                    }
                    StartBluetooth -> BDApplication.getBluetoothController().startBluetooth()
                }
            }
        }
    }

    /**
     * View names do not follow tile order, for example firstView is CLEAR_CODES and eighthView is
     * SMOG_CHECK. Every tap goes to handleTileClick, and any navigation comes back later as a UI
     * action.
     */
    private fun bindClickListeners() {
        val binding = getBinding()
        binding.eighthView.setOnClickListener { viewModel.handleTileClick(TileType.SMOG_CHECK) }
        binding.fifthView.setOnClickListener { viewModel.handleTileClick(TileType.READ_CODES) }
        binding.firstView.setOnClickListener { viewModel.handleTileClick(TileType.CLEAR_CODES) }
        binding.fourthView.setOnClickListener { viewModel.handleTileClick(TileType.MODE_6) }
        binding.ninthView.setOnClickListener { viewModel.handleTileClick(TileType.VEHICLE_INFO) }
        binding.secondView.setOnClickListener { viewModel.handleTileClick(TileType.FREEZE_FRAME) }
        binding.sixthView.setOnClickListener { viewModel.handleTileClick(TileType.SAVED_REPORTS) }
        binding.thirdView.setOnClickListener { viewModel.handleTileClick(TileType.MII_STATUS) }
        binding.seventhView.setOnClickListener { viewModel.handleTileClick(TileType.SERVICE) }
    }

    // Keeps more than one dialog from being shown at the same time
    private var dialogShowing = false

    private fun showConfirmDialog() {
        // Both dialogs share this flag, so while either is open a second prompt of either kind is
        // dropped, not queued. It is cleared when the dialog is dismissed.
        if (dialogShowing) return
        // The flag is set before the dialog is built, so an action handled later on the main
        // thread sees it as taken.
        dialogShowing = true
        val confirmDialogBuilder =
            AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialogStyle)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.signupthankyou_message))
                .setCancelable(true)
                .setOnDismissListener { dialogShowing = false }
                .setPositiveButton(
                    getString(R.string.general_OK)
                ) { dialogInterface, _ ->
                    viewModel.clearSession()
                    dialogShowing = false
                    // Dismissing also fires the dismiss listener, which resets the already-cleared
                    // flag a second time.
                    dialogInterface.dismiss()
                }
        val confirmDialog = confirmDialogBuilder.create()
        confirmDialog.show()
        // Called after show: taps outside the dialog no longer dismiss it, while back still
        // cancels it because the dialog is cancelable.
        confirmDialog.setCanceledOnTouchOutside(false)
    }

    /**
     * Has the same guard and flag handling as showConfirmDialog, but its OK button only closes the
     * dialog.
     */
    private fun showPermissionDialog() {
        if (dialogShowing) return
        dialogShowing = true
        val confirmDialogBuilder =
            AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialogStyle)
                .setTitle("Permission Required")
                .setMessage("This account does not have permission to use MiraVik Max devices. Please contact support@company.example")
                .setCancelable(true)
                .setOnDismissListener { dialogShowing = false }
                .setPositiveButton(
                    getString(R.string.general_OK)
                ) { dialogInterface, _ ->
                    dialogShowing = false
                    dialogInterface.dismiss()
                }
        val confirmDialog = confirmDialogBuilder.create()
        confirmDialog.show()
        confirmDialog.setCanceledOnTouchOutside(false)
    }

    /**
     * Called only by the activityViewModels delegate when the view model has to be created. It
     * passes the ConnectionManager and VehicleSettings singletons to AppContainer, whose
     * createDeviceStateMonitor returns the factory.
     */
    private fun createViewModelFactory(): ViewModelProvider.Factory {
        val appContainer = AppContainer
        val bluetoothController = ConnectionManager.getInstance()
        val vehicleSettings = VehicleSettings.getInstance()
        return appContainer.createDeviceStateMonitor(bluetoothController, vehicleSettings)
    }
}
