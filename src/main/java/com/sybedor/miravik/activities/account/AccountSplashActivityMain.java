/*
 * Shows a first-run splash that offers sign-up, log-in or "not now", then finishes when the user
 * dismisses it or a login-complete broadcast arrives. A sign-up or log-in tap animates the options
 * away and reveals the form from AccountSignUpViewController. A back press animates the options
 * back in. Each transition is one AnimatorSet that fades the panels, changes the height of the
 * speedometer group and the logo's top margin, and resizes the logo. All of these share the
 * animationDuration field. The receiver is registered in onResume and unregistered in onPause.
 */
package com.sybedor.miravik.activities.account;

import app.auth.ConstantHolder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.controllers.AccountSignUpViewController;
import com.sybedor.miravik.utils.AnalyticsReporter;
import com.sybedor.miravik.utils.FadeAnimator;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.vehicle.VehicleSettings;

public class AccountSplashActivityMain extends ActivityWithMenu {

    /**
     * These sizes are converted from dp to pixels once, when the class loads. The animators
     * interpolate between these pixel values.
     */
    static int collapsedHeight = Utils.dpToPx(195);
    static int expandedHeight = Utils.dpToPx(275);

    static final int smallMargin = Utils.dpToPx(16);
    static final int largeMargin = Utils.dpToPx(96);

    /**
     * Logo size used when the options are shown (animateIn).
     */
    static final int loginImageHeight = Utils.dpToPx(246);
    static final int loginImageWidth = Utils.dpToPx(339);

    /**
     * Smaller logo size used when the form is shown (animateOut).
     */
    static final int signUpImageHeight = Utils.dpToPx(168);
    static final int signUpImageWidth = Utils.dpToPx(232);

    AccountSignUpViewController signUpController;

    AnalyticsReporter eventLogger;

    ImageView logoImage;
    TextView titleText;
    ImageView dismissView;
    View headerView;

    ConstraintLayout signUpPanel;
    ConstraintLayout loginPanel;

    Button signUpButton;
    Button notNowButton;

    TextView loginTextView;

    @Override
    public String getTitleText() {
        return "";
    }

    private void bindViews() {
        headerView = findViewById(R.id.llyt_header);
        logoImage = findViewById(R.id.imgvw_spinner_bar);
        titleText = findViewById(R.id.textView);

        signUpPanel = findViewById(R.id.sign_up_panel);
        loginPanel = findViewById(R.id.login_panel);

        signUpButton = findViewById(R.id.btn_signup);
        notNowButton = findViewById(R.id.btn_not_now);

        dismissView = findViewById(R.id.imgvw_dismiss);

        loginTextView = findViewById(R.id.tvw_login_button);
    }

    /**
     * Returns to the options state. It shows the header, title and sign-up panel, hides the log-in
     * panel, grows the graphic group from 195dp to 275dp, pushes the logo down from a 16dp to a
     * 96dp top margin and resizes it to 339x246dp. Every child starts together.
     */
    public void animateIn() {
        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playTogether(FadeAnimator.fadeIn(headerView),
                FadeAnimator.fadeOut(loginPanel),
                FadeAnimator.fadeIn(titleText),
                FadeAnimator.fadeIn(signUpPanel),
                createLogoExpandAnimator(),
                createExpandAnimator(),
                createPanelAnimator(loginImageHeight, loginImageWidth)
        );

        animatorSet.start();
    }

    /**
     * Does the reverse of animateIn to reveal the form. It shrinks the graphic group to 195dp,
     * lifts the logo to a 16dp margin and resizes it to 232x168dp.
     */
    public void animateOut() {
        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playTogether(FadeAnimator.fadeOut(headerView),
                FadeAnimator.fadeOut(signUpPanel),
                FadeAnimator.fadeIn(loginPanel),
                FadeAnimator.fadeOut(titleText),
                createLogoCollapseAnimator(),
                createCollapseAnimator(),
                createPanelAnimator(signUpImageHeight, signUpImageWidth)
        );

        animatorSet.start();
    }

    private ValueAnimator createCollapseAnimator() {
        View toAnimate = findViewById(R.id.layout_speedometer_graphic_group);
        // Always runs from expandedHeight to collapsedHeight, whatever height the group has when
        // the animation starts.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(expandedHeight, collapsedHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // ofInt produces boxed Integer values. Writing the new height into the layout
                // params and calling setLayoutParams again makes the view lay out on each frame.
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams= toAnimate.getLayoutParams();
                layoutParams.height =value;

                toAnimate.setLayoutParams(layoutParams);
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Sets the exact end height once the animation ends.
                ViewGroup.LayoutParams layoutParams = toAnimate.getLayoutParams();
                layoutParams.height = collapsedHeight;
                toAnimate.setLayoutParams(layoutParams);
            }
        });

        // Reads the instance field when the animator is built, so a change to animationDuration
        // affects only transitions created after that change.
        valueAnimator.setDuration(animationDuration);

        return valueAnimator;
    }

    private ValueAnimator createExpandAnimator() {
        View toAnimate = findViewById(R.id.layout_speedometer_graphic_group);
        // The mirror of createCollapseAnimator: 195dp to 275dp, with the end pinned at
        // expandedHeight.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(collapsedHeight, expandedHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams= toAnimate.getLayoutParams();
                layoutParams.height =value;

                toAnimate.setLayoutParams(layoutParams);
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams layoutParams = toAnimate.getLayoutParams();
                layoutParams.height = expandedHeight;
                toAnimate.setLayoutParams(layoutParams);
            }
        });

        valueAnimator.setDuration(animationDuration);

        return valueAnimator;
    }

    private ValueAnimator createLogoExpandAnimator() {
        ImageView toAnimate = logoImage;
        // This animates the logo's top margin, not its size. The cast assumes the logo sits
        // directly in a ConstraintLayout.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(smallMargin, largeMargin);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ConstraintLayout.LayoutParams layoutParams= (ConstraintLayout.LayoutParams) toAnimate.getLayoutParams();
                // setMargins sets all four sides, so the left, right and bottom margins are reset
                // to 0 on every frame.
                layoutParams.setMargins(0, value, 0, 0 );

                toAnimate.setLayoutParams(layoutParams);
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ConstraintLayout.LayoutParams layoutParams= (ConstraintLayout.LayoutParams) toAnimate.getLayoutParams();
                // Sets the exact final margin once the animation ends.
                layoutParams.setMargins(0, largeMargin, 0, 0 );

                toAnimate.setLayoutParams(layoutParams);
            }
        });

        valueAnimator.setDuration(animationDuration);

        return valueAnimator;
    }

    private ValueAnimator createLogoCollapseAnimator() {
        ImageView toAnimate = logoImage;
        // Moves the top margin from 96dp back to 16dp. It also pins the end value and zeroes the
        // other margins.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(largeMargin, smallMargin);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ConstraintLayout.LayoutParams layoutParams= (ConstraintLayout.LayoutParams) toAnimate.getLayoutParams();
                layoutParams.setMargins(0, value,0, 0);

                toAnimate.setLayoutParams(layoutParams);
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ConstraintLayout.LayoutParams layoutParams= (ConstraintLayout.LayoutParams) toAnimate.getLayoutParams();
                layoutParams.setMargins(0, smallMargin, 0, 0 );

                toAnimate.setLayoutParams(layoutParams);
            }
        });

        valueAnimator.setDuration(animationDuration);

        return valueAnimator;
    }

    // Resizes the logo from its current size to the given height and width.
    private Animator createPanelAnimator(int heightTo, int widthTo) {
        ImageView toAnimate = logoImage;

        AnimatorSet animatorSet = new AnimatorSet();

        // The start is the logo's current measured size, read when this method runs. A later
        // transition therefore starts from wherever the last one stopped.
        ValueAnimator heightAnimator = ValueAnimator.ofInt(toAnimate.getHeight(), heightTo);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) toAnimate.getLayoutParams();
                layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                toAnimate.setLayoutParams(layoutParams);
            }
        });

        // The two play calls set no order between the animators, so both start together when the
        // set starts.
        animatorSet.play(heightAnimator);

        ValueAnimator widthAnimator = ValueAnimator.ofInt(toAnimate.getWidth(), widthTo);
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) toAnimate.getLayoutParams();
                layoutParams.width = (Integer) valueAnimator.getAnimatedValue();
                toAnimate.setLayoutParams(layoutParams);
            }
        });

        animatorSet.play(widthAnimator);

        // The set's duration overrides the duration of each child animator.
        animatorSet.setDuration(animationDuration);

        return animatorSet;
    }

    BroadcastReceiver loginCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Closes the splash once a log-in completes anywhere that sends this
                    // broadcast.
                    finish();
                }
            });
        }
    };

    /**
     * Duration in milliseconds for every transition animator on this screen.
     */
    public int animationDuration = 300;

    private void showOptions() {
        animateIn();
    }

    private void hideOptions() {
        animateOut();
    }

    /**
     * Not guarded, so it relies on onResume and onPause alternating and keeping register and
     * unregister calls paired.
     */
    protected void registerLoginReceiver() {
        registerReceiver(loginCompleteReceiver, new IntentFilter("LOGIN_COMPLETE_BROADCAST"),
                Context.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterLoginReceiver() {
        unregisterReceiver(loginCompleteReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        BDApplication.getInstance().setImmersiveMode(this);
        setContentView(R.layout.activity_account_splash_main);

        // The controller is attached before bindViews and setupListeners. The listeners must come
        // after bindViews because they reference the bound views.
        setupSignUpController();
        bindViews();
        setupListeners();

        // Records that the sign-up offer has been shown.
        VehicleSettings.getInstance().setAccountSignupOffered();
        eventLogger = new AnalyticsReporter();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerLoginReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterLoginReceiver();
    }

    protected void setupSignUpController() {
        signUpController = new AccountSignUpViewController();
        signUpController.attach(this);
    }

    protected void setupListeners() {
        setupSignUpListener();
        setupNotNowListener();
        setupDismissListener();
        setupLoginListener();
    }

    protected void setupLoginListener() {
        loginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the dismiss control while the form is on screen. The back press hides it
                // again.
                dismissView.setVisibility(View.VISIBLE);
                onLoginClicked();
            }
        });
    }

    protected void setupSignUpListener() {
       signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissView.setVisibility(View.VISIBLE);
                onSignUpClicked();
            }
        });
    }

    private void setupNotNowListener() {
        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNotNowClicked();
            }
        });
    }

    private void setupDismissListener() {
        dismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithTrack();
            }
        });
    }

    private void dismissWithTrack() {
        // Logs the "x" action, then closes without changing the logged-in setting.
        logLaunchEvent("x");
        finish();
    }

    private void onLoginClicked() {
        logLaunchEvent("login");

        signUpController.showLogInLabel();
        // The form is put into log-in mode before the options animate away.
        signUpController.setResetEmail("main_splash");
        signUpController.setErrorVisibility(0);

        hideOptions();
    }

    protected void logLaunchEvent(String action) {
        // Each launch event reports the vehicle model, the category "launch" and one of "x",
        // "login", "notnow" or "signup".
        eventLogger.reportNote(VehicleSettings.getInstance().getModel(), "launch", action);
    }

    private void onNotNowClicked() {
        logLaunchEvent("notnow");

        // Stores the user as not logged in before closing the splash.
        VehicleSettings.getInstance().setLoggedIn(false);

        finish();
    }

    private void onSignUpClicked() {
        logLaunchEvent("signup");

        signUpController.showSignUpLabel();

        hideOptions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routing is the same as in AccountSignUpActivity. Google results use the ConstantHolder
        // code and Facebook results go to the controller.
        if(requestCode == ConstantHolder.instance.getValue()) {
            signUpController.handleGoogleSignInResult(data, this);
        } else if(requestCode == AccountSignUpViewController.FACEBOOK_REQUEST_CODE) {
            signUpController.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The form is cleared on every back press, before the screen decides whether to close.
        signUpController.resetForm();

        // A visible sign-up panel means the options are showing, so back closes the splash.
        // Otherwise the form is showing and back returns to the options.
        if (signUpPanel.getVisibility() == View.VISIBLE) {
            finish();
        } else {
            showOptions();
            dismissView.setVisibility(View.GONE);
        }
    }
}
