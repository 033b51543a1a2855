/*
 * Hosts the app's main screen: a three-page pager tied to a bottom navigation bar, a Compose
 * sign-up sheet laid over it, and a launch sequence that decides which other screens open first.
 * Startup runs in stages. onCreate builds the views and starts collecting view-model events, shows
 * the splash screen, and fetches remote config. Only when that fetch completes are navigation,
 * routing, regional flags and the background task set up. Flags held in the companion object and
 * in BlueToothActivity carry state across launched activities and their results. Receivers are
 * registered in onResume and removed in onPause.
 */
package com.sybedor.miravik

import android.app.ActionBar
import android.app.FragmentTransaction
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sybedor.miravik.activities.SensorSalesmanActivity
import com.sybedor.miravik.activities.account.AccountSplashActivityMain
import com.sybedor.miravik.activities.more.PrivacyStatementActivity
import com.sybedor.miravik.activities.more.UpdateFWActivity
import com.sybedor.miravik.activities.scan.BDDialogFragment
import com.sybedor.miravik.activities.scan.NoticeDialogFragment
import com.sybedor.miravik.activities.scan.TroubleCodesActivity
import com.sybedor.miravik.adapters.NavigationCollectionPagerAdapter
import com.sybedor.miravik.auth.AppleAuthenticator
import com.sybedor.miravik.createaccount.AccountCreationActivity
import com.sybedor.miravik.fragments.AnimatedSplashActivity
import com.sybedor.miravik.main.MainUiEvent
import com.sybedor.miravik.main.MainViewModel
import com.sybedor.miravik.main.SignUpSheetState
import com.sybedor.miravik.scantool.ScanToolViewModel
import com.sybedor.miravik.signin.view.SignInActivity
import com.sybedor.miravik.signup.viewmodel.SignUpEvent
import com.sybedor.miravik.signup.viewmodel.SignUpState
import com.sybedor.miravik.signup.viewmodel.SignUpViewModel
import com.sybedor.miravik.utils.AnalyticsReporter
import com.sybedor.miravik.utils.AppPreferences
import com.sybedor.miravik.utils.VehicleQueryBuilder
import com.sybedor.miravik.utils.ConnectivityStatusReceiver
import com.sybedor.miravik.utils.FileLogger
import com.sybedor.miravik.utils.LvmLogger
import com.sybedor.miravik.utils.Utils
import com.sybedor.miravik.vehicle.VehicleSettings
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import connection.ConnectionManager
import app.miravik.reports.AppContainer
import app.download.DownloadListener
import app.download.DownloadRequest
import app.download.DownloadRequestImpl
import app.download.DownloadTask
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.logging.LiveDataLogger
import app.auth.GoogleSignInStarter
import app.auth.MicrosoftSignInHelper
import app.auth.ConstantHolder
import signup.view.SignUpSheetContent
import signup.view.StackedHeaderBottomSheet
import signup.bottomSheetHeaderContent
import tasks.BackgroundTask
import java.text.SimpleDateFormat

/**
 * Main activity. It also answers tab callbacks from the old action-bar tab API and callbacks from
 * the scan dialogs, and it overrides getActivity2 and getContext to return itself.
 */
class MainActivity
    : BlueToothActivity(), ActionBar.TabListener, BDDialogFragment.BDDialogListener,
    NoticeDialogFragment.NoticeDialogListener {

    // Created lazily through a factory that passes it the shared connection and vehicle-settings
    // singletons.
    private val scanToolViewModel: ScanToolViewModel by viewModels {
        AppContainer.createDeviceStateMonitor(
            ConnectionManager.getInstance(),
            VehicleSettings.getInstance()
        )
    }

    // The factory receives this activity as its context.
    private val mainViewModel: MainViewModel by viewModels {
        AppContainer.createAccountManager(context)
    }

    private val signUpViewModel: SignUpViewModel by viewModels {
        AppContainer.createSignUpViewModelFactory()
    }

    // Handles the download of the message-of-the-day file. It only updates stored settings when
    // the download carries a newer dated message.
    private class MotdCallback : DownloadListener {
        /**
         * On failure only a warning is logged, so the stored message stays as it was.
         */
        override fun onError(errorMessage: String) {
            LvmLogger.logWarn("MOTD FAILED: $errorMessage")
        }

        /**
         * Treats result as a path to the downloaded file. Lines are split on newlines and trailing
         * empty lines are dropped. The file must have more than three lines, and its first line
         * must be a date or "N/A".
         */
        override fun onSuccess(result: String) {
            try {
                val motdFileContent = Utils.getStringFromFile(result)
                val motd = motdFileContent!!.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()

                // The stored date and the file's first line are parsed with the same pattern. The
                // new content is kept only when the file's date is strictly later.
                val previousMotdDateString = VehicleSettings.getInstance().motdDate
                if (motd.size > 3) {
                    val motdDateString = motd[0]
                    if (!motdDateString.equals("N/A", ignoreCase = true)) {
                        val sdf = SimpleDateFormat("yyy-MM-dd")
                        val oldDate = sdf.parse(previousMotdDateString)
                        if (sdf.parse(motdDateString).after(oldDate)) {
                            // All three settings change together: the full text, its date, and a
                            // cleared shown flag, so the new message counts as unseen.
                            VehicleSettings.getInstance().motd = motdFileContent
                            VehicleSettings.getInstance().motdDate = motdDateString
                            VehicleSettings.getInstance().isMotdShown = false
                        }
                    }
                }
            } catch (ex: Exception) {
                LvmLogger.logErrorWithThrowable("ERROR READING MOTD FROM FILE", ex)
                ex.printStackTrace()
            }
        }
    }

    // Draws the sign-up sheet for one Success state. initializeSignUpSheet makes a new instance
    // for each state it observes.
    private class SignUpSheetContent(
        private val state: SignUpState,
        private val activity: MainActivity
    ) {
        @Composable
        fun renderContent() {
            // Fills the whole ComposeView with a transparent, click-absorbing layer with no
            // ripple. While the sheet is visible, taps outside it go nowhere instead of reaching
            // the screen below.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Transparent)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { /* NO-OP: absorb taps behind the sheet */ },
                contentAlignment = Alignment.TopStart
            ) {
                // Holds the sheet at the bottom edge at full width.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color.Transparent),
                    contentAlignment = Alignment.TopStart
                ) {
                    StackedHeaderBottomSheet {
                        with(SignUpSheetBody(state, activity)) { renderSheetBody() }
                    }
                }
            }
        }

        /**
         * Connects each sign-up button to the activity's sign-up view model or to a screen it
         * launches.
         */
        private class SignUpSheetBody(
            private val state: SignUpState,
            private val activity: MainActivity
        ) {
            @Composable
            fun ColumnScope.renderSheetBody() {
                // An unchecked cast. It holds only because renderContent is reached from the
                // Success branch of initializeSignUpSheet; any other state type would throw here.
                val success = state as SignUpState.Success
                val isLoadingVisible = success.isLoadingVisible
                SignUpSheetContent(
                    isLoading = isLoadingVisible,
                    HeaderContent = {
                        SignUpSheetInner(activity).renderInner()
                    },
                    onGoogleSignUpClick = { activity.signUpViewModel.handleGoogleSignUpClick() },
                    onAppleSignUpClick = { activity.signUpViewModel.handleAppleSignUpClick() },
                    onMicrosoftSignUpClick = { activity.signUpViewModel.handleMicrosoftSignUpClick() },
                    onEmailSignUpClick = {
                        activity.signUpViewModel.handleEmailSignUpClick()
                        activity.startActivity(Intent(activity.context, AccountCreationActivity::class.java))
                    },
                    onAnonymousSignInClick = { activity.signUpViewModel.handleAnonymousSignInClick() },
                    onLoginClick = {
                        activity.startActivity(Intent(activity.context, SignInActivity::class.java))
                    },
                    onPrivacyPolicyClick = {
                        activity.startActivity(Intent(activity.context, PrivacyStatementActivity::class.java))
                    }
                )
            }
        }

        /**
         * Supplies the sheet header. Its dismiss action is routed through the view model.
         */
        private class SignUpSheetInner(private val activity: MainActivity) {
            @Composable
            fun renderInner() {
                bottomSheetHeaderContent { dismissSheet() }
            }

            /**
             * Dismissing does not hide the sheet directly. It asks the view model for its
             * rationale dialog, and visibility changes only when signUpSheetState changes.
             */
            private fun dismissSheet() {
                activity.signUpViewModel.showRationaleDialog()
            }
        }
    }

    // Set in onCreate before any observer can call setContent on it.
    private lateinit var composeView: ComposeView
    // Registered in onResume for the "LIVE_DATA_LOGGING_STOPPED" action. When logging stops, it
    // refreshes the title bar through updateTitle.
    private var logoutReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateTitle()
        }
    }

    // Number of taps on the connection button needed to force a disconnect
    private val disconnectTapsRequired = 8
    // The counter goes down once per tap, when the finger touches down, and is reset to
    // disconnectTapsRequired once it reaches zero.
    private var disconnectTapsLeft = 8
    // Set by handleFcmIntent when a notification names a topic. Read and cleared in
    // handleCommunityFcm during onResume, and it makes showSplashIfNeeded skip the splash.
    private var openCommunityOnResume = false
    // Created in onCreate. logLaunchEvent dereferences it with !!, so that must not run before
    // onCreate.
    private var launchTracker: AnalyticsReporter? = null
    // Becomes true the first time page 0 is shown while logged in, and nothing in this class
    // clears it. From then on, an invalid-user token result shows the logged-out dialog instead of
    // the account splash.
    private var signUpPending = false

    // Reflects only Firebase's current user, not the app's own stored logged-in flag.
    private fun isFirebaseUserSignedIn(): Boolean {
        return FirebaseAuth.getInstance().currentUser != null
    }

    // True when the app's settings say logged in but Firebase has no user, meaning the two have
    // drifted apart.
    private fun shouldShowSignInPrompt(): Boolean {
        return VehicleSettings.getInstance().isLoggedIn() && !isFirebaseUserSignedIn()
    }

    // Only sets the hide flag and never clears it. For example, a locale of "DE" hides the North
    // American features, while "US" or "CA" leaves whatever value was already stored.
    private fun applyRegionalSettings() {
        val countryCode = Utils.getLocaleValue()
        if (!countryCode.equals("US", ignoreCase = true) && !countryCode.equals(
                "CA",
                ignoreCase = true
            )
        ) {
            VehicleSettings.getInstance().setHideNorthAmericanFeatures(true)
        }
    }

    // Also hides the scan tool container. refreshCurrentTab makes it visible again.
    private fun hideTabIndicators() {
        findViewById<View>(R.id.tabIndicator0).visibility = View.GONE
        findViewById<View>(R.id.tabIndicator1).visibility = View.GONE
        findViewById<View>(R.id.tabIndicator2).visibility = View.GONE
        findViewById<View>(R.id.scanToolContainer).visibility = View.GONE
    }

    // Each Success emission replaces the ComposeView's content with a sheet built from that state.
    // Other state types leave the current content in place. Whether the sheet is shown is
    // controlled separately, by signUpSheetState in onCreate.
    private fun initializeSignUpSheet() {
        signUpViewModel.state.observe(this) { state ->
            when (state) {
                is SignUpState.Success -> {
                    composeView.setContent {
                        SignUpSheetContent(
                            state = state,
                            activity = this
                        ).renderContent()
                    }
                }
            }
        }
    }

    private fun logLaunchEvent() {
        // Sends the last connected vehicle's VIN with the event name "launch".
        launchTracker!!.trackEvent(VehicleSettings.getInstance().getLastConnectVehicleVin(), "launch")
    }

    // True for two seconds after the first back press. A second press in that window really
    // leaves.
    private var backPressedOnce = false

    lateinit var navigationView: BottomNavigationView

    private var connectivityReceiver: ConnectivityStatusReceiver? = null
    // Assigned on the first back press, which always comes before the second press that cancels
    // it.
    lateinit var mShownToast: Toast

    // When connected, on the Live tab and not logging, the title timer is stopped and the status
    // text reset, and nothing else happens. Otherwise the logging title is shown while logging,
    // and the connection status when not.
    override fun updateTitle() {
        if (bluetoothController.isConnected() && currentTab == TAB_LIVE_INDEX
            && !LiveDataLogger.getInstance().isLogging()
        ) {
            // Posted to the UI thread because updateTitle can also run from a broadcast receiver
            // callback.
            runOnUiThread { finishAndCancelTimer(this@MainActivity) }
            return
        }

        if (LiveDataLogger.getInstance().isLogging()) {
            super.updateTitle()
        } else {
            super.updateConnectionStatus()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set after super.onCreate and before the layout is inflated.
        setTheme(R.style.AppTheme)
        setContentView(R.layout.activity_market_application)

        setupActionBar()

        composeView = findViewById(R.id.home_compose_container)

        connectivityReceiver = ConnectivityStatusReceiver()
        launchTracker = AnalyticsReporter()
        navigationView = findViewById(R.id.navigationView)
        // This first listener only moves the tab indicator to the selected item's index.
        // setupNavigationListener later replaces it with one that also moves the pager.
        navigationView.setOnNavigationItemSelectedListener { item ->
            val itemCount = navigationView.menu.size()
            for (i in 0 until itemCount) {
                if (navigationView.menu.getItem(i) == item) {
                    showTabIndicator(i)
                }
            }
            true
        }

        // Collect one-time events from the sign-up view model.
        lifecycleScope.launch {
            // collectLatest cancels the handling of an event if a newer one arrives while it is
            // still suspended. Only the Microsoft branch suspends, and it does so in its own
            // coroutine.
            signUpViewModel.events.collectLatest { event ->
                when (event) {
                    SignUpEvent.GoogleSignUp -> {
                        GoogleSignInStarter().startSignIn(
                            activity = getActivity2(),
                            webClientId = getString(R.string.google_web_client_id)
                        )
                    }
                    SignUpEvent.AppleSignUp -> {
                        // On Apple sign-in success the result goes to the view model. On failure
                        // the user sees a short toast and the error is logged.
                        AppleAuthenticator()
                            .signIn(
                                activity = getActivity2(),
                                onSuccess = { authResult ->
                                    FileLogger.debug("SignUpBottomSheet", "Apple sign in successful")
                                    signUpViewModel.handleSuccessfulAppleSign(authResult)
                                },
                                onFailure = { ex: Exception ->
                                    FileLogger.debug("SignUpBottomSheet", "Apple sign in failed: ${ex.message}")
                                    Toast.makeText(
                                        context,
                                        "Apple sign in failed",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            )
                    }
                    SignUpEvent.MicrosoftSignUp -> {
                        // The host activity is captured before launching, so the separate
                        // coroutine is not cancelled by a later event reaching collectLatest.
                        val hostActivity = getActivity2()
                        lifecycleScope.launch {
                            val micResult = MicrosoftSignInHelper()
                                .signInWithMicrosoft(hostActivity)
                            signUpViewModel.handleMicrosoftSignInResult(micResult)
                        }
                    }
                    SignUpEvent.Success -> {
                        // After any successful sign-up, the main view model checks authentication
                        // again.
                        mainViewModel.recheckAuthentication()
                    }
                    is SignUpEvent.Failure -> {
                        Toast.makeText(
                            context,
                            event.message,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
        lifecycleScope.launch {
            mainViewModel.events.collectLatest { event ->
                when (event) {
                    is MainUiEvent.ShowMessage -> {
                        Toast.makeText(
                            context,
                            event.message,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
        initializeSignUpSheet()
        // Shows or hides the whole ComposeView. The sheet's contents are set by
        // initializeSignUpSheet.
        mainViewModel.signUpSheetState.observe(this) { signUpState ->
            when (signUpState) {
                is SignUpSheetState.Success -> {
                    composeView.visibility = if (signUpState.isSignUpSheetVisible) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
            }
        }

        // Must come after the observers are set, because it may launch the splash activity
        // straight away.
        showSplashIfNeeded()

        setupViewPager()
        // The rest of startup waits for this fetch to complete.
        fetchRemoteConfig()
    }

    // Reads the "topic" extra as a JSON object. Its "id" and "post_id" fields are stored in the
    // companion, so they outlive this activity instance.
    private fun handleFcmIntent(intent: Intent) {
        LvmLogger.logError("FCM RECEIVED!!!")

        val bundle = intent.extras
        val topicAsString = bundle!!.getString("topic")
        val topic = Gson().fromJson(topicAsString, JsonObject::class.java)

        if (topic != null && topic.get("id") != null) {
            pendingTopicId = topic.get("id").asInt
        }
        if (topic != null && topic.get("post_id") != null) {
            pendingPostId = topic.get("post_id").asInt
        }
        // pendingTopicId keeps -1 until a topic id arrives. Because it is static, an id from an
        // earlier intent also sets the flag.
        if (pendingTopicId != -1) {
            LvmLogger.debugTrace("SHOULD LOAD TOPIC ON RESUME")
            openCommunityOnResume = true
        }
    }

    private fun setupViewPager() {
        viewPager = findViewById(R.id.viewPager)
        pagerAdapter = NavigationCollectionPagerAdapter(this)
        viewPager.setAdapter(pagerAdapter)
        // Keeps the bottom navigation in step with swipes.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Returning to page 0 while logged in checks the Firebase token again, with
                // signUpPending set so that an invalid user gets the logged-out dialog.
                if (position == 0 && VehicleSettings.getInstance().isLoggedIn()) {
                    signUpPending = true
                    checkFirebaseToken()
                }
                selectTab(position)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {
                // Selecting the tab while the pager settles updates the navigation before
                // onPageSelected fires.
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    selectTab(viewPager.currentItem)
                }
            }
        })
    }

    // True when sign-up has not been offered yet, the device has been paired at least once, and
    // the North American features are shown. It is also true whenever shouldShowSignInPrompt is.
    private fun needsSignIn(): Boolean {
        return (!VehicleSettings.getInstance().isAccountSignupOffered()
            && !VehicleSettings.getInstance().isNeverPaired()
            && !VehicleSettings.getInstance().isHideNorthAmericanFeatures())
            || shouldShowSignInPrompt()
    }

    private fun openAccountSplash() {
        val intent = Intent(this@MainActivity, AccountSplashActivityMain::class.java)
        // The title timer flag stays set until onActivityResult receives REQUEST_ACCOUNT_SPLASH.
        BlueToothActivity.titleTimerRunning = true
        startActivityForResult(intent, REQUEST_ACCOUNT_SPLASH)
        logLaunchEvent()
    }

    private fun openFirmwareUpdate() {
        val updateIntent = Intent(this@MainActivity, UpdateFWActivity::class.java)
        startActivity(updateIntent)
    }

    private fun showLoggedOutDialog() {
        NoticeDialogFragment.createFullMessage(
            resources.getString(R.string.logged_out_title),
            resources.getString(R.string.logged_out_detail),
            resources.getString(R.string.log_in_text),
            resources.getString(R.string.cancel)
        ).setListener(object : NoticeDialogFragment.NoticeDialogListener {
            // Choosing to log in opens the account splash.
            override fun onPositiveClick(dialog: DialogFragment) {
                LvmLogger.debugTrace("Logging back in")
                openAccountSplash()
            }

            // Declining clears the stored logged-in flag, so later checks treat the user as logged
            // out.
            override fun onNegativeClick(dialog: DialogFragment) {
                LvmLogger.debugTrace("Not logging back in")
                VehicleSettings.getInstance().setLoggedIn(false)
            }

            override fun onItemClick2(dialog: DialogFragment, which: Int) {}
        }).show(supportFragmentManager, "logged_out")
    }

    // Does nothing without a network connection or a Firebase user. Passing false to getIdToken
    // means no forced refresh, so a still-valid cached token succeeds without contacting the
    // server.
    private fun checkFirebaseToken() {
        if (VehicleSettings.getInstance().isNetworkConnected()) {
            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser
            if (user != null) {
                val task = user.getIdToken(false)
                if (task != null) {
                    // Only failures are handled. The task's exception is rethrown so the catch
                    // clauses can sort it by type.
                    task.addOnCompleteListener { tokenTask: Task<*> ->
                        if (!tokenTask.isSuccessful) {
                            try {
                                // A failed task with no exception gives a NullPointerException
                                // from !!, which the general catch below logs.
                                throw tokenTask.exception!!
                            } catch (invalidUserEx: FirebaseAuthInvalidUserException) {
                                // An invalid user (for example, one deleted or disabled) means the
                                // session is gone. The logged-out dialog is used once page 0 has
                                // set signUpPending; otherwise the account splash opens directly.
                                if (signUpPending) {
                                    showLoggedOutDialog()
                                } else {
                                    openAccountSplash()
                                }
                            } catch (ex: Exception) {
                                LvmLogger.logError(ex.message)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun openSensorSalesman() {
        val sensorSalesman = Intent(this@MainActivity, SensorSalesmanActivity::class.java)
        // Auto-connect stays suppressed until onActivityResult receives REQUEST_SENSOR_SALESMAN.
        BlueToothActivity.suppressAutoConnect = true
        startActivityForResult(sensorSalesman, REQUEST_SENSOR_SALESMAN)
    }

    private fun showSplashIfNeeded() {
        // While a notification topic is pending, the splash, topic handling and tap listener are
        // all skipped here, and the BlueToothActivity resume is told to skip too.
        if (openCommunityOnResume) {
            LvmLogger.debugTrace("SKIPPING SPLASH")
            skipResume = true
            return
        } else if (!splashShown) {
            LvmLogger.debugTrace("SHOWING SPLASH")
            val splash = Intent(this@MainActivity, AnimatedSplashActivity::class.java)
            // Auto-connect is suppressed while the splash runs. Its result sets reconnectOnResume
            // instead.
            BlueToothActivity.suppressAutoConnect = true
            startActivityForResult(splash, REQUEST_ANIMATED_SPLASH)
            splashShown = true
        }
        handleIntentTopic()
        setupDisconnectTapListener()
    }

    private fun refreshCurrentTab() {
        // Undoes hideTabIndicators for the scan tool container and restores the indicator for the
        // current page.
        findViewById<View>(R.id.scanToolContainer).visibility = View.VISIBLE
        selectTab(viewPager.currentItem)
    }

    private fun handleIntentTopic() {
        // Each level is checked before handleFcmIntent runs, because that method dereferences the
        // extras with !!.
        if (intent != null) {
            if (intent.extras != null) {
                if (intent.extras!!.get("topic") != null) {
                    handleFcmIntent(intent)
                }
            }
        }
    }

    // Paired with unregisterReceivers in onPause. Both receivers are registered for this app only,
    // and the logging-stopped broadcast refreshes the title.
    private fun registerConnectivityReceivers() {
        registerReceiver(
            connectivityReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
            Context.RECEIVER_NOT_EXPORTED
        )
        registerReceiver(
            logoutReceiver,
            IntentFilter("LIVE_DATA_LOGGING_STOPPED"),
            Context.RECEIVER_NOT_EXPORTED
        )
    }

    private fun markSignedInState() {
        // Only promotes the stored flag to true when Firebase has a user. A missing user never
        // clears it here.
        if (isFirebaseUserSignedIn()) {
            VehicleSettings.getInstance().setLoggedIn(true)
        }
    }

    // INVISIBLE keeps the other indicators' space in the layout, while hideTabIndicators uses
    // GONE.
    private fun showTabIndicator(index: Int) {
        findViewById<View>(R.id.tabIndicator0).visibility =
            if (index == 0) View.VISIBLE else View.INVISIBLE
        findViewById<View>(R.id.tabIndicator1).visibility =
            if (index == 1) View.VISIBLE else View.INVISIBLE
        findViewById<View>(R.id.tabIndicator2).visibility =
            if (index == 2) View.VISIBLE else View.INVISIBLE
    }

    private fun selectTab(index: Int) {
        // index must be a valid menu position; getItem throws for anything outside the three
        // items.
        navigationView.selectedItemId = navigationView.menu.getItem(index).itemId
        showTabIndicator(index)
    }

    private fun setupDisconnectTapListener() {
        // Each call installs a new listener on the button, replacing the last one. All of them
        // share the disconnectTapsLeft counter.
        val disconnectBtn = findViewById<ImageView>(R.id.btnConnection)
        disconnectBtn.setOnTouchListener { _, event ->
            if (event.action != MotionEvent.ACTION_DOWN) return@setOnTouchListener false
            // Only ACTION_DOWN counts, so a tap is counted once however many move or up events
            // follow. With 8 required, taps one to seven log "7" down to "1", and the eighth
            // disconnects and resets the counter.
            disconnectTapsLeft--
            if (disconnectTapsLeft == 0) {
                // Before disconnecting, the stored "Disconnected" preference is set to false, and
                // any live-data log in progress is stopped.
                AppPreferences.getInstance().setBoolean("Disconnected", false)
                disconnectTapsLeft = disconnectTapsRequired
                if (LiveDataLogger.getInstance().isLogging()) {
                    LiveDataLogger.getInstance().stopLog()
                }
                ConnectionManager.getInstance().setConnected(false)
                ConnectionManager.getInstance().disconnect()
            } else {
                val message = "Disconnecting in %s more tap(s)".format(disconnectTapsLeft)
                LvmLogger.debugTrace(message)
            }
            // Returning false leaves the touch unconsumed, so the button's own click handling
            // still runs.
            false
        }
    }

    private fun startBackgroundTask() {
        // Each call creates and starts a new task. It is called once each time remote config
        // completes.
        val worker = BackgroundTask()
        worker.start()
    }

    private fun fetchMotd() {
        // motdFetched is static, so the download runs at most once per process, even across
        // activity instances.
        if (motdFetched) return
        motdFetched = true
        val motdUrl = "https://app-updates.example/Announcements?os=android&appversion=" +
            VehicleSettings.getInstance().getAppVersion(true)
        val motdRequest: DownloadRequest = DownloadRequestImpl(motdUrl, "motd.tmp")
        val downloadTask = DownloadTask(this, MotdCallback())
        // Runs on the shared thread pool executor so it doesn't wait behind other serial
        // AsyncTasks. MotdCallback handles the result.
        downloadTask.executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            motdRequest
        )
    }

    private fun setupActionBar() {
        // Inflated without a parent. The action bar attaches it through setCustomView below.
        val actionBarView =
            layoutInflater.inflate(R.layout.action_bar_toolbar, null) as ViewGroup
        val actionBar = supportActionBar!!
        val logoDrawable = ResourcesCompat.getDrawable(resources, R.drawable.nav_logo_horizontal, null)
        actionBar.setLogo(logoDrawable)
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setDisplayShowCustomEnabled(true)
        actionBar.setCustomView(actionBarView)
        // The custom view is given full width and 45 dp height. Removing the toolbar's content
        // insets lets it reach both edges.
        val params = androidx.appcompat.app.ActionBar.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            Utils.dpToPx(45)
        )
        supportActionBar!!.setCustomView(actionBarView, params)
        val parent = actionBarView.parent as Toolbar
        parent.setContentInsetsAbsolute(0, 0)
    }

    // Replaces the listener set in onCreate. Items are matched by their visible title text, so a
    // title that is renamed or translated no longer moves the pager.
    fun setupNavigationListener() {
        navigationView.setOnNavigationItemSelectedListener { item: MenuItem ->
            LvmLogger.debugTrace("Touched item: ${item.title}")
            if (item.title.toString() == "Scan Tool") {
                viewPager.setCurrentItem(0, true)
            }
            if (item.title.toString() == "Live") {
                viewPager.setCurrentItem(TAB_LIVE_INDEX, true)
            }
            if (item.title.toString() == "More") {
                viewPager.setCurrentItem(2, true)
            }
            true
        }
    }

    private fun routeAfterLaunch() {
        // A failed firmware update takes priority over every other launch screen.
        if (VehicleSettings.getInstance().isFwFailed()) {
            openFirmwareUpdate()
            return
        }
        // The sensor salesman is shown only to users who have never paired and have not seen it
        // yet. Otherwise, when no sign-in is needed and the user is logged in, the token is
        // checked. When sign-in is needed, nothing opens here.
        if (!VehicleSettings.getInstance().isSalesmanShown() && VehicleSettings.getInstance().isNeverPaired()) {
            openSensorSalesman()
        } else if (!needsSignIn()) {
            if (VehicleSettings.getInstance().isLoggedIn()) {
                checkFirebaseToken()
            }
        }
    }

    private fun handleCommunityFcm() {
        // While a scan is running, the trouble codes screen opens and any pending notification
        // flag is cleared with it.
        if (BDApplication.isScanning()) {
            val preds = Intent(this@MainActivity, TroubleCodesActivity::class.java)
            startActivity(preds)
            openCommunityOnResume = false
        } else if (openCommunityOnResume) {
            openCommunityOnResume = false
            LvmLogger.debugTrace("Starting Community from FCM")
        }
    }

    private fun resetActionBar() {
        supportActionBar!!.show()
    }

    private fun applyKeepScreenOn() {
        // With no live connection the window flags are left unchanged, whatever the keep-screen-on
        // setting says.
        if (ConnectionManager.getInstance().isConnectionAlive()) {
            if (VehicleSettings.getInstance().isKeepScreenOn()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    // Public so other screens can take the whole screen. It hides the action bar, the bottom
    // navigation and the indicators together.
    fun hideActionBarContent() {
        supportActionBar!!.hide()
        navigationView.visibility = View.GONE
        hideTabIndicators()
    }

    // Reverses hideActionBarContent and reselects the pager's current page.
    fun showActionBarContent() {
        supportActionBar!!.show()
        navigationView.visibility = View.VISIBLE
        refreshCurrentTab()
    }

    private fun fetchRemoteConfig() {
        val configTask = AppContainer.remoteConfig.fetch()
        // addOnCompleteListener runs on success and on failure, so startup continues even if the
        // fetch fails. The flag then reads whatever value remote config already holds.
        configTask.addOnCompleteListener { task ->
            val useScanToolRefactor = AppContainer.remoteConfig.getBoolean(
                "SCAN_TOOL_REFACTOR_ENABLED"
            )
            // The flag is copied into the session store so other code can read it without remote
            // config.
            AppContainer.sessionStore
                .setFlag("SCAN_TOOL_REFACTOR_ENABLED", useScanToolRefactor)
            FileLogger.verbose("RemoteConfig", "Scan tool refactor enabled: $useScanToolRefactor")

            // The order of these steps matters: navigation must exist before selectTab, and
            // routing may launch another activity before topics and listeners are set up.
            setupNavigationListener()
            selectTab(0)
            routeAfterLaunch()
            handleIntentTopic()
            setupDisconnectTapListener()
            applyRegionalSettings()
            startBackgroundTask()
            markSignedInState()
        }
    }

    override fun getActivity2(): FragmentActivity {
        return this
    }

    override fun getContext(): Context {
        return this
    }

    override fun onOptionSelected(thisDialog: DialogFragment, choice: Int) {
        // Only the dialog tagged "REMINDER" is handled. Choice 2 means remind later, choice 0
        // means rate now, and any other choice means never.
        if (thisDialog.tag == "REMINDER") {
            LvmLogger.debugTrace("RATEREVIEW: choice: $choice")
            when (choice) {
                2 -> {
                    VehicleSettings.getInstance().setHasBeenAskedToRate(false)
                    VehicleSettings.getInstance().setRatingReminder(true)
                    VehicleSettings.getInstance().setRatingDelayed(true)
                    // The reminder time is stored in seconds, not milliseconds.
                    VehicleSettings.getInstance().setRatingReminderTime(System.currentTimeMillis() / 1000)
                }
                0 -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://app-updates.example/App")
                    // If no app can open the link, a toast is shown, and the user is still marked
                    // as asked.
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        BDApplication.showToast(2131952968, true)
                    }
                    VehicleSettings.getInstance().setHasBeenAskedToRate(true)
                    VehicleSettings.getInstance().setRatingReminder(true)
                    VehicleSettings.getInstance().setRatingDelayed(false)
                }
                else -> {
                    VehicleSettings.getInstance().setHasBeenAskedToRate(true)
                    VehicleSettings.getInstance().setRatingReminder(false)
                    VehicleSettings.getInstance().setRatingDelayed(false)
                }
            }
        }
    }

    override fun onTabReselected(tab: ActionBar.Tab, ft: FragmentTransaction) {
        invalidateOptionsMenu()
    }

    override fun onTabSelected(tab: ActionBar.Tab, ft: FragmentTransaction) {
        currentTab = tab.position
        // On the Live tab in landscape, swiping is turned off so horizontal gestures don't change
        // pages.
        if (tab.position == TAB_LIVE_INDEX
            && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewPager.setPagingEnabled(false)
        } else {
            viewPager.setPagingEnabled(true)
        }

        val adapter = viewPager.adapter
        // The tab press is logged with the adapter's page title. This needs the adapter set in
        // setupViewPager.
        VehicleQueryBuilder.logButtonPress("TAB " + adapter!!.getPageTitle(tab.position))
        invalidateOptionsMenu()
        viewPager.currentItem = tab.position
        updateTitle()
    }

    override fun onTabUnselected(tab: ActionBar.Tab, ft: FragmentTransaction) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each result clears or sets the flag that was changed when the matching activity was
        // launched.
        if (requestCode == REQUEST_SENSOR_SALESMAN) {
            BlueToothActivity.suppressAutoConnect = false
        } else if (requestCode == REQUEST_ACCOUNT_SPLASH) {
            BlueToothActivity.titleTimerRunning = false
        } else if (requestCode == REQUEST_ANIMATED_SPLASH) {
            LvmLogger.debugTrace("Splash screen shown")
            // The animated splash result does not clear suppressAutoConnect. It asks for a
            // reconnect on the next resume.
            BlueToothActivity.reconnectOnResume = true
        } else if (requestCode == ConstantHolder.instance.getValue()) {
            // The sign-in result is handled by the view model
            mainViewModel.handleGoogleSignInResult(requestCode, resultCode, data)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        // The tab index is saved to the static currentTab, so a later instance can read it.
        val pager: ViewPager? = viewPager
        if (pager != null) {
            currentTab = pager.currentItem
        }
        // Balances registerConnectivityReceivers from onResume. Unregistering a receiver that was
        // never registered throws.
        unregisterReceivers()
    }

    override fun onResume() {
        super.onResume()
        // The title and the keep-screen-on flag are refreshed first. The sign-up sheet state is
        // refreshed last, after the receivers are back in place.
        updateTitle()
        applyKeepScreenOn()
        resetActionBar()
        handleCommunityFcm()
        registerConnectivityReceivers()
        mainViewModel.refreshSignUpSheetState()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        fetchMotd()
    }

    override fun onBackPressed() {
        if (backPressedOnce) {
            mShownToast.cancel()
            super.onBackPressed()
            return
        }

        // Only the first press of a pair broadcasts BACK_PRESSED locally, so in-app listeners can
        // react before the app leaves.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("BACK_PRESSED"))
        backPressedOnce = true
        mShownToast = Toast.makeText(
            applicationContext,
            "Double tap the back button to minimize the application.",
            Toast.LENGTH_SHORT
        )
        mShownToast.show()

        // Handler() uses this thread's looper, so the reset runs on the main thread 2000 ms later.
        Handler().postDelayed({ backPressedOnce = false }, (2 * 1000).toLong())
    }

    private fun unregisterReceivers() {
        // The connectivity receiver can be null, so it is unregistered only when set.
        val receiver = connectivityReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
        }
        unregisterReceiver(logoutReceiver)
    }

    companion object {
        /** Index of the Live Data tab. Used to detect when the user is on the Live screen. */
        private const val TAB_LIVE_INDEX = 1

        /**
         * Request codes for startActivityForResult, matched in onActivityResult.
         */
        private const val REQUEST_SENSOR_SALESMAN = 0xCAFE
        private const val REQUEST_ACCOUNT_SPLASH = 0xBEEF
        private const val REQUEST_ANIMATED_SPLASH = 0xF00D
        /**
         * -1 means no topic or post is pending. Being static, these survive activity recreation
         * within the process.
         */
        private var pendingTopicId = -1
        private var pendingPostId = -1
        /**
         * Static flags that keep the download and the splash to once per process.
         */
        private var motdFetched = false
        private var splashShown = false
        /**
         * Written in onTabSelected and onPause. Compared with TAB_LIVE_INDEX by updateTitle.
         */
        private var currentTab = 0

        /**
         * Skips the status text when the activity is finishing. The shared title timer is
         * cancelled either way, and a null timer is skipped.
         */
        private fun finishAndCancelTimer(activity: MainActivity) {
            if (!activity.isFinishing) {
                activity.setStatusText(R.string.app_name)
            }
            BlueToothActivity.titleTimer?.cancel()
        }
    }
}
