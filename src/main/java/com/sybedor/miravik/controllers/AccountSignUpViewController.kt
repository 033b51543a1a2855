/*
 * Runs a combined log-in and sign-up screen: it binds views from a host activity, wires their
 * click handlers, prepares Google, Facebook and Apple providers, and sends every attempt to
 * Firebase Authentication. attach must run first, because nearly every other method dereferences
 * the view and provider fields it fills, using !!. Google and Facebook answers come back through
 * the host activity, which hands them to handleGoogleSignInResult and onActivityResult; both turn
 * tokens into a credential for startCredentialSignIn. Apple uses Firebase's own provider flow, and
 * email goes through the submit button. Successful button-driven sign-ins end in finishAuth, and
 * failures surface through showErrorFor in the two error text views.
 */
package com.sybedor.miravik.controllers

import tasks.BackgroundTask
import app.auth.ConstantHolder
import bluetooth.setup.UserAuth
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.AdditionalUserInfo
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.OAuthProvider
import com.sybedor.miravik.ActivityWithMenu
import com.sybedor.miravik.BDApplication
import com.sybedor.miravik.R
import com.sybedor.miravik.activities.account.PasswordResetActivity
import com.sybedor.miravik.activities.scan.DialogQueue
import com.sybedor.miravik.activities.scan.NoticeDialogFragment
import com.sybedor.miravik.utils.AppPreferences
import com.sybedor.miravik.utils.LvmLogger
import com.sybedor.miravik.vehicle.VehicleSettings
import java.util.Arrays

/**
 * All fields start null and are filled by attach, so the label, reset-form and visibility methods
 * only work after attach has run.
 */
class AccountSignUpViewController {
    private var googleButton: TextView? = null
    private var appleButton: TextView? = null
    private var facebookButton: TextView? = null
    private var submitButton: Button? = null
    private var forgotPasswordView: TextView? = null
    private var emailInput: EditText? = null
    private var passwordInput: EditText? = null
    private var passwordToggle: ImageView? = null
    private var mGoogleSignInClient: GoogleSignInClient? = null
    private var errorText: TextView? = null
    private var errorTextSecondary: TextView? = null
    /**
     * Apple OAuth provider builder prepared once by buildAppleAuthClient; each Apple tap calls
     * build() on it to get a provider.
     */
    private var builder: OAuthProvider.Builder? = null
    /**
     * Facebook SDK callback manager; onActivityResult forwards every activity result to it, so it
     * must exist before the Facebook login screen returns.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Host activity kept from attach; unlike the per-call activity argument, it hosts the Apple
     * flow, scopes the email log-in listener and supplies the fragment manager for the no-network
     * dialog.
     */
    private var authActivity: ActivityWithMenu? = null

    /**
     * Email handed to the password reset screen as the reset_pw extra; it stays null unless
     * setResetEmail was called.
     */
    private var mResetEmail: String? = null

    /**
     * The casts are to nullable types, so a layout without one of these ids leaves that field
     * null, and the later !! access throws.
     */
    private fun bindViews(activity: Activity) {
        googleButton = activity.findViewById<View>(R.id.google_loginButton) as TextView?
        appleButton = activity.findViewById<View>(R.id.apple_loginButton) as TextView?
        facebookButton = activity.findViewById<View>(R.id.facebook_loginButton) as TextView?
        submitButton = activity.findViewById<View>(R.id.loginButton) as Button?
        forgotPasswordView = activity.findViewById<View>(R.id.forgotPassword) as TextView?
        emailInput = activity.findViewById<View>(R.id.email) as EditText?
        passwordInput = activity.findViewById<View>(R.id.password) as EditText?
        passwordToggle = activity.findViewById<View>(R.id.passwordEye) as ImageView?
        errorText = activity.findViewById<View>(R.id.errorView) as TextView?
        errorTextSecondary = activity.findViewById<View>(R.id.errorViewSecondary) as TextView?
    }

    private fun setupAppleButton(activity: Activity) {
        appleButton!!.setOnClickListener { signInWithApple(activity) }
    }

    private fun setupSubmitButton(activity: Activity) {
        submitButton!!.setOnClickListener { onSubmitClicked(activity) }
    }

    private fun setupFacebookButton(activity: Activity) {
        facebookButton!!.setOnClickListener { signInWithFacebook(activity) }
    }

    private fun setupResetLink() {
        forgotPasswordView!!.setOnClickListener {
            // Uses the application context rather than the activity, which is why
            // openPasswordReset adds FLAG_ACTIVITY_NEW_TASK.
            openPasswordReset(BDApplication.getAppContext())
        }
    }

    private fun setupGoogleButton(activity: Activity) {
        googleButton!!.setOnClickListener { signInWithGoogle(activity) }
    }

    private fun setupPasswordToggle() {
        passwordToggle!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Compares against the shared singleton, so any other transformation counts as
                // visible: the first tap on a masked field unmasks it and shows the visibility
                // icon, and the next tap masks it again with the off icon.
                if (passwordInput!!.transformationMethod == PasswordTransformationMethod.getInstance()) {
                    passwordInput!!
                        .transformationMethod = HideReturnsTransformationMethod.getInstance()
                    passwordToggle!!.setImageResource(R.drawable.ic_visibility_black_24dp)
                } else {
                    passwordToggle!!.setImageResource(R.drawable.outline_visibility_off_24)
                    passwordInput!!.transformationMethod = PasswordTransformationMethod.getInstance()
                }
            }
        })
    }

    private fun setupListeners(activity: Activity) {
        setupSubmitButton(activity)
        setupGoogleButton(activity)
        setupAppleButton(activity)
        setupFacebookButton(activity)
        setupPasswordToggle()
        setupResetLink()
    }

    private fun initAuthProviders(activity: Activity) {
        setupGoogleSignIn(activity)
        setupFacebookLogin(activity)
        buildAppleAuthClient()
    }

    private fun buildAppleAuthClient() {
        // Firebase provider id for Sign in with Apple; the email and name scopes below ask Apple
        // to share those fields.
        builder = OAuthProvider.newBuilder("apple.com")
        // Anonymous ArrayList subclass whose init block adds the two scopes.
        val scopes: MutableList<String> = object : java.util.ArrayList<String>() {
            init {
                add("email")
                add("name")
            }
        }
        builder!!.setScopes(scopes)
    }

    private fun setupFacebookLogin(activity: Activity) {
        // Creates a new callback manager and registers it on the LoginManager singleton each time
        // attach runs.
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance()
            .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    val credential: AuthCredential =
                        FacebookAuthProvider.getCredential(loginResult.accessToken.token)
                    startCredentialSignIn(credential, activity)
                }

                // Cancelling leaves the form unchanged and shows no error.
                override fun onCancel() {
                }

                override fun onError(error: FacebookException) {
                    LvmLogger.logError(error.message)
                    showErrorFor("Login Failed", activity)
                }
            })
    }

    private fun setupGoogleSignIn(activity: Activity) {
        // Requesting the ID token with the web client id is what gives account.idToken a value in
        // handleGoogleSignInResult; requestEmail adds the email to the account.
        val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(activity.getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso)
    }

    private fun logCurrentUser() {
        val user: FirebaseUser? = UserAuth.getCurrentUser()
        if (null != user) {
            LvmLogger.debugTrace("User logged in as: " + user.displayName)
        }
    }

    /**
     * Views are bound before listeners are set because the setup methods dereference them with !!;
     * logging the current user at the end is informational only.
     */
    fun attach(activity: ActivityWithMenu) {
        authActivity = activity
        bindViews(activity)
        setupListeners(activity)
        initAuthProviders(activity)
        logCurrentUser()
    }

    fun getEmailInput(): EditText? {
        return emailInput
    }

    fun getPasswordInput(): EditText? {
        return passwordInput
    }

    fun getPasswordToggle(): ImageView? {
        return passwordToggle
    }

    /**
     * The host activity forwards its results here; the Facebook callback manager picks out results
     * from the Facebook login and passes them to the callback registered in setupFacebookLogin.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager!!.onActivityResult(requestCode, resultCode, data)
    }

    fun handleGoogleSignInResult(data: Intent?, activity: Activity) {
        // The Task returned from this call is always completed, no need to attach
        // a listener.
        val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
            // Google Sign In was successful, authenticate with Firebase
            val account: GoogleSignInAccount = task.getResult(ApiException::class.java)
            LvmLogger.debugTrace("Firebase Auth w Google - ID :" + account.id)
            // Only the Google ID token is used; the access token argument is null.
            val credential: AuthCredential = GoogleAuthProvider.getCredential(account.idToken, null)
            startCredentialSignIn(credential, activity)
        } catch (e: Exception) {
            // Google Sign In failed, update UI appropriately
            LvmLogger.logError("Google sign in failed " + e.message)
            showErrorFor("Google Sign In Failed.", activity)
        }
    }

    fun checkPendingAuth() {
        if (FirebaseAuth.getInstance() != null) {
            // pendingAuthResult is non-null only while a provider sign-in started with
            // startActivityForSignInWithProvider is still outstanding; the attached listeners only
            // log the outcome.
            val pendingResultTask = FirebaseAuth.getInstance().pendingAuthResult
            if (pendingResultTask != null) {
                pendingResultTask
                    .addOnSuccessListener(PendingAuthSuccessListener())
                    .addOnFailureListener(PendingAuthFailureListener())
            } else {
                LvmLogger.debugTrace("No Pending Authentication Found")
            }
        }
    }

    /**
     * Shared by Google and Facebook: signs into Firebase with the credential, records whether the
     * account is new, then finishes auth or shows a generic error.
     */
    private fun startCredentialSignIn(credential: AuthCredential, activity: Activity) {
        // The completion listener is bound to the activity, so it is removed when that activity
        // stops, and a result arriving later runs none of this code.
        FirebaseAuth.getInstance().signInWithCredential(credential)
            .addOnCompleteListener(activity) { task ->
                if (task.isSuccessful) {
                    applyAdditionalUserInfo(task)
                    LvmLogger.debugTrace("signInWithCredential:success")
                    finishAuth()
                } else {
                    // If sign in fails, display a message to the user.
                    LvmLogger.logError("signInWithCredential:failure ")
                    LvmLogger.logError(task.exception!!.message)
                    AppPreferences.getInstance()
                        .setBoolean(task.exception!!.message, true)
                    showErrorFor("Authentication Failed", activity)
                }
            }
    }

    private fun signInWithFacebook(activity: Activity) {
        hideErrorMessages()
        // Checks the network first; without it, only the no-network dialog appears and no login
        // starts. The Apple, Google and submit handlers follow the same pattern.
        if (isNetworkAvailable) LoginManager.getInstance()
            .logInWithReadPermissions(activity, Arrays.asList(EMAIL, PUBLIC_PROFILE)) else showNoWifiDialog()
    }

    private fun signInWithApple(activity: Activity) {
        hideErrorMessages()
        if (isNetworkAvailable) {
            // Firebase opens Apple sign-in over authActivity; on success the flow goes straight to
            // finishAuth.
            FirebaseAuth.getInstance()
                .startActivityForSignInWithProvider(authActivity!!, builder!!.build())
                .addOnSuccessListener {
                    finishAuth()
                }
                .addOnFailureListener(OnFailureListener { e ->
                    showErrorFor("Login Failed.", activity)
                    LvmLogger.logError(e.message)
                })
        } else showNoWifiDialog()
    }

    /**
     * Hides the forgot-password link; the error texts are handled by hideErrorMessages.
     */
    private fun hideError() {
        forgotPasswordView!!.visibility = View.GONE
    }

    private fun signInWithGoogle(activity: Activity) {
        hideErrorMessages()
        if (isNetworkAvailable) {
            // Clear Previous Google Identities
            mGoogleSignInClient!!.signOut()
            if (FirebaseAuth.getInstance() != null) {
                FirebaseAuth.getInstance().signOut()
            }
            val signInIntent: Intent = mGoogleSignInClient!!.getSignInIntent()
            // The result returns to the host activity under the request code from ConstantHolder;
            // the host must pass that result to handleGoogleSignInResult.
            activity.startActivityForResult(signInIntent, ConstantHolder.instance.getValue())
        } else showNoWifiDialog()
    }

    fun showSignUpLabel() {
        submitButton!!.setText(R.string.action_sign_up)
    }

    fun showLogInLabel() {
        submitButton!!.setText(R.string.action_sign_in_short)
    }

    private fun onSubmitClicked(activity: Activity) {
        hideErrorMessages()
        if (isNetworkAvailable) {
            val email: String = emailInput!!.text.toString()
            val password: String = passwordInput!!.text.toString()

            // Both empty checks run before either return, and each showErrorFor overwrites the
            // same two views: with both fields empty, the visible text ends as "Please enter a
            // password".
            if (email.isEmpty()) {
                showErrorFor("Email not provided", activity)
            }

            if (password.isEmpty()) {
                showErrorFor("Please enter a password", activity)
            }

            val label: String = submitButton!!.text.toString()

            if (password.isEmpty()) {
                return
            }

            if (email.isEmpty()) {
                return
            }

            // The mode is read from the button text set by showSignUpLabel or showLogInLabel: only
            // text equal to "Log In", ignoring case, logs in; any other label creates an account.
            if (label.equals("Log In", ignoreCase = true)) {
                logInWithEmail(email, password, activity)
            } else {
                signUpWithEmail(email, password, activity)
            }
        } else showNoWifiDialog()
    }

    /**
     * Creates the Firebase account; on success it records the new-user flag, sends a verification
     * email and finishes auth, otherwise it maps the error code to a message and focuses the field
     * at fault.
     */
    private fun signUpWithEmail(email: String, password: String, activity: Activity) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password).addOnCompleteListener(
            activity,
            object : OnCompleteListener<AuthResult?> {
                override fun onComplete(task: Task<AuthResult?>) {
                    if (task.isSuccessful) {
                        applyAdditionalUserInfo(task)
                        val usr: FirebaseUser = FirebaseAuth.getInstance().currentUser!!
                        // The verification email is not awaited: finishAuth runs right away, and
                        // the completion logs the same line whether sending succeeded or not.
                        usr.sendEmailVerification()
                            .addOnCompleteListener {
                            LvmLogger.logError("Verification Email Sent!!")
                        }
                        finishAuth()
                    } else {
                        // Firebase errors are told apart by their errorCode strings; non-Firebase
                        // exceptions get a bare "Error" message and are logged.
                        if (task.exception is FirebaseAuthException) {
                            val lastError: String =
                                (task.exception as FirebaseAuthException).errorCode
                            when (lastError) {
                                "ERROR_WEAK_PASSWORD" -> {
                                    showErrorFor("Password should be 6 characters or longer", activity)
                                    passwordInput!!.requestFocus()
                                    return  // password error displayed
                                }
                                "ERROR_INVALID_EMAIL" -> {
                                    showErrorFor("Email is not valid", activity)
                                    emailInput!!.requestFocus()
                                    return  // email address is malformed
                                }
                                "ERROR_EMAIL_ALREADY_IN_USE" -> {
                                    showErrorFor("Email address has already been used", activity)
                                    emailInput!!.requestFocus()
                                    return  // collision error displayed
                                }
                                else -> {
                                    showErrorFor("Error during sign up", activity)
                                    return
                                }
                            }
                        } else {
                            showErrorFor("Error", activity)
                            LvmLogger.logError(
                                task.exception!!.message
                            )
                            return
                        }
                    }
                }
            })
    }

    /**
     * Read from VehicleSettings on every access, so each tap sees the current connection state.
     */
    private val isNetworkAvailable: Boolean
        private get() = VehicleSettings.getInstance().isNetworkConnected

    /**
     * Queues the dialog under the NO_WIFI tag, then asks the queue to show pending dialogs on
     * authActivity's fragment manager.
     */
    private fun showNoWifiDialog() {
        val noticeDialogFragment: NoticeDialogFragment? = NoticeDialogFragment.newTitledMessage(
            R.string.network_disconnected,
            R.string.alert_no_wifi, R.string.ok
        )
        DialogQueue.enqueue(noticeDialogFragment, "NO_WIFI")
        DialogQueue.showPending(authActivity!!.supportFragmentManager)
    }

    private fun hideErrorMessages() {
        // INVISIBLE keeps the views' layout space, so the form does not shift when errors appear
        // or clear.
        errorText!!.visibility = View.INVISIBLE
        errorTextSecondary!!.visibility = View.INVISIBLE
    }

    private fun logInWithEmail(email: String, password: String, activity: Activity) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(authActivity!!) { task ->
                if (task.isSuccessful) {
                    finishAuth()
                    return@addOnCompleteListener
                }
                // If sign in fails, display a message to the user.

                try {
                    // Rethrowing lets the catch clauses sort the failure by type; their order
                    // matters, because the final Exception clause would otherwise absorb the
                    // specific ones.
                    throw task.exception!!
                } catch (existEmail: FirebaseAuthInvalidUserException) {
                    // An invalid-user failure goes to onUserNotFound, and bad credentials go to
                    // onLoginError.
                    onUserNotFound(task, activity)
                } catch (cred: FirebaseAuthInvalidCredentialsException) {
                    onLoginError(task, activity)
                } catch (e: FirebaseTooManyRequestsException) {
                    showErrorFor("Too many requests. Try again later.", activity)
                } catch (e: Exception) {
                    showErrorFor("Error during log in", activity)
                }
            }
    }

    /**
     * Refreshes the token, announces the login, marks the user logged in and starts a new
     * BackgroundTask, in that order, for every successful sign-in started from the buttons.
     */
    private fun finishAuth() {
        UserAuth.refreshAuthToken()
        sendLoginBroadcast()
        VehicleSettings.getInstance().setLoggedIn(true)
        BackgroundTask().start()
    }

    private fun openPasswordReset(context: Context) {
        val intent = Intent(context, PasswordResetActivity::class.java)
        // Required because the caller passes the application context, which is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("reset_pw", mResetEmail)
        context.startActivity(intent)
    }

    private fun clearInputs() {
        emailInput!!.setText("")
        passwordInput!!.setText("")
    }

    /**
     * Hides the error texts and the forgot-password link and empties both inputs; the password
     * mask state is left as it is.
     */
    fun resetForm() {
        hideErrorMessages()
        clearInputs()
        hideError()
    }

    private fun sendLoginBroadcast() {
        // Implicit broadcast carrying only an action string, sent through the application context.
        val intent = Intent("LOGIN_COMPLETE_BROADCAST")
        BDApplication.getAppContext().sendBroadcast(intent)
    }

    /**
     * Posted to the UI thread because callers include SDK callbacks; both error views always show
     * the same message, and a later call replaces an earlier one.
     */
    private fun showErrorFor(errorMsg: String, activity: Activity) {
        activity.runOnUiThread {
            errorText!!.visibility = View.VISIBLE
            errorText!!.text = errorMsg
            errorTextSecondary!!.visibility = View.VISIBLE
            errorTextSecondary!!.text = errorMsg
        }
    }

    /**
     * Only ERROR_USER_NOT_FOUND produces a message and focuses the email field; other codes return
     * without showing anything.
     */
    private fun onUserNotFound(task: Task<*>, activity: Activity) {
        if (task.exception is FirebaseAuthException) {
            val lastError: String = (task.exception as FirebaseAuthException).errorCode
            when (lastError) {
                "ERROR_USER_NOT_FOUND" -> {
                    showErrorFor("There is no account with this email", activity)
                    emailInput!!.requestFocus()
                    return
                }
                else -> return
            }
        } else {
            showErrorFor("Unable to login.", activity)
            LvmLogger.logError(
                task.exception!!.message
            )
        }
    }

    /**
     * Shows a message for a wrong password or a malformed email; for any Firebase error, including
     * other codes, focus moves to the password field.
     */
    private fun onLoginError(task: Task<*>, activity: Activity) {
        if (task.exception is FirebaseAuthException) {
            val lastError: String = (task.exception as FirebaseAuthException).errorCode
            when (lastError) {
                "ERROR_WRONG_PASSWORD" -> showErrorFor("The password is incorrect", activity)
                "ERROR_INVALID_EMAIL" -> showErrorFor("Email is not valid", activity)
            }
            passwordInput!!.requestFocus()
            return
        } else {
            showErrorFor("Unable to login.", activity)
            LvmLogger.logError(
                task.exception!!.message
            )
        }
    }

    fun setResetEmail(email: String?) {
        mResetEmail = email
    }

    /**
     * Sets the forgot-password link's visibility; it takes a View visibility constant such as
     * View.VISIBLE or View.GONE.
     */
    fun setErrorVisibility(visibility: Int) {
        forgotPasswordView!!.visibility = visibility
    }

    companion object {
        const val FACEBOOK_REQUEST_CODE = 64206
        private val EMAIL: String = "email"
        private val PUBLIC_PROFILE = "public_profile"

        // Stores whether the signed-in account was newly created
        fun applyAdditionalUserInfo(task: Task<*>) {
            // Task.result throws if the task failed, so callers invoke this only after
            // isSuccessful; a null result or missing user info leaves the new-user flag unchanged.
            if (task.result != null) {
                val additionalUserInfo: AdditionalUserInfo? =
                    (task.result as AuthResult?)!!.additionalUserInfo
                if (additionalUserInfo != null) {
                    VehicleSettings.getInstance().setNewUserSignIn(additionalUserInfo.isNewUser)
                }
            }
        }
    }
}
