/*
 * Hosts the sign-up and log-in form, which AccountSignUpViewController drives, and moves on once a
 * "LOGIN_COMPLETE_BROADCAST" arrives. The receiver is registered in onCreate and again in each
 * onResume, and unregistered in each onPause. A flag keeps the two registration calls from
 * registering it twice. Google and Facebook activity results go back to the controller. The
 * "reset_pw" extra picks where a finished log-in goes.
 */
package com.sybedor.miravik.activities.account;

import app.auth.ConstantHolder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.MainActivity;
import com.sybedor.miravik.R;
import com.sybedor.miravik.activities.more.SettingsActivity;
import com.sybedor.miravik.controllers.AccountSignUpViewController;

public class AccountSignUpActivity extends ActivityWithMenu {
    /**
     * Created in onCreate by setupViewController. onActivityResult and onResume use it after that.
     */
    AccountSignUpViewController viewController;

    /**
     * Value of the "reset_pw" launch extra. It stays null when the activity starts with no extras.
     */
    String resetPw;

    /**
     * Set true on register and false on unregister, so onCreate followed by the first onResume
     * registers the receiver only once.
     */
    private boolean loginReceiverRegistered;

    private void setupViewController() {
        viewController = new AccountSignUpViewController();
        viewController.attach(this);

        // The form opens in its log-in state.
        viewController.showLogInLabel();
    }

    private void registerLoginReceiver() {
        // Skips the call when the receiver is already registered, as it is after onCreate when the
        // first onResume runs.
        if (loginReceiverRegistered) return;
        registerReceiver(loginCompleteReceiver, new IntentFilter("LOGIN_COMPLETE_BROADCAST"),
                Context.RECEIVER_NOT_EXPORTED);
        loginReceiverRegistered = true;
    }

    private void unregisterLoginReceiver() {
        unregisterReceiver(loginCompleteReceiver);
        // Cleared so that the next onResume registers the receiver again.
        loginReceiverRegistered = false;
    }

    @Override
    public String getTitleText() {
        return getString(R.string.txt_lbl_sign_up_btn);
    }

    @Override
    public void onActivityResult(int req, int result, Intent intent) {
        super.onActivityResult(req, result, intent);
        // Google results are matched against the request code held by ConstantHolder and go to
        // handleGoogleSignInResult. Facebook results go to the controller's generic handler. Any
        // other request code is ignored.
        if(req == ConstantHolder.instance.getValue())
            viewController.handleGoogleSignInResult(intent, this);
        else if(req == AccountSignUpViewController.FACEBOOK_REQUEST_CODE) viewController.onActivityResult(req, result, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerLoginReceiver();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Read before setContentView and before the receiver can fire, so the redirect sees
            // the launch value.
            resetPw = extras.getString("reset_pw");
        }

        setContentView(R.layout.activity_account_sing_up);
        setupViewController();
    }

    BroadcastReceiver loginCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The literal is the receiver of equals, so a null resetPw falls through to
                    // MainActivity. CLEAR_TOP reuses an existing instance of the target in the
                    // task and finishes the activities above it.
                    if ("settings_splash".equals(resetPw)) {
                        Intent settings = new Intent(getBaseContext(), SettingsActivity.class);
                        settings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(settings);
                    } else {
                        Intent main = new Intent(getBaseContext(), MainActivity.class);
                        main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(main);
                    }
                }
            });
        }
    };

    @Override
    public void onPause() {
        unregisterLoginReceiver();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (viewController != null) {
            // Lets the controller resume any sign-in that was started before the activity was
            // paused.
            viewController.checkPendingAuth();
        }

        registerLoginReceiver();
    }
}
