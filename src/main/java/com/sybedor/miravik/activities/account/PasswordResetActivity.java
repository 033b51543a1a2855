/*
 * Asks FirebaseAuth to send a password reset email to an address the user types in. A text watcher
 * turns the send button on and off as the address changes. A send that succeeds signs the user out
 * and switches the screen to a "check your email" state. A failure leaves the form in place with
 * an error message. The continue button opens settings or sign-in, depending on whether a Firebase
 * user is signed in when it is tapped.
 */
package com.sybedor.miravik.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.auth.FirebaseAuth;
import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.R;
import com.sybedor.miravik.activities.more.SettingsActivity;
import com.sybedor.miravik.signin.view.SignInActivity;

public class PasswordResetActivity extends ActivityWithMenu {

    private TextView messageText;
    private EditText emailField;
    private Button continueButton;
    private Button resetButton;

    /**
     * Value of the "reset_pw" launch extra, or null when there are no extras.
     */
    String resetPw;

    /**
     * Trimmed contents of the field, refreshed after each edit. It is null until the first edit.
     */
    private String email;

    @Override
    public String getTitleText() {
        return "MiraVik Account";
    }

    private void bindViews() {
        messageText = findViewById(R.id.tvw_message);
        emailField = findViewById(R.id.edt_auth_username);
        resetButton = findViewById(R.id.btn_send);
        continueButton = findViewById(R.id.btn_done);
    }

    private void disableResetButton() {
        resetButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_gray_background));
        resetButton.setEnabled(false);
    }

    private boolean isEmailValid() {
        return email.contains("@") && email.contains(".");
    }

    private void enableResetButton() {
        // The background and the enabled flag change together, so the button looks disabled
        // exactly when it is disabled.
        resetButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_button));
        resetButton.setEnabled(true);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Any view's window token would do here. The reset button is the one at hand when it is
        // clicked.
        imm.hideSoftInputFromWindow(resetButton.getWindowToken(), 0);
    }

    private void setupEmailWatcher() {
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only called after a change to the text, so the null email field is assigned
                // before isEmailValid reads it.
                email = emailField.getText().toString().trim();

                if (isEmailValid()) {
                    enableResetButton();
                } else {
                    disableResetButton();
                }
            }
        });
    }

    private void setContinueText() {
        continueButton.setText(R.string.txt_lbl_continue);
    }

    private void setupListeners() {
        setupEmailWatcher();

        setupResetButton();

        setupContinueButton();
    }

    private void setupContinueButton() {
        setContinueText();

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at tap time. After a reset that succeeds, the signOut call leaves no
                // current user, so continue leads to SignInActivity.
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    openSettings();
                } else {
                    openSignIn();
                }
            }
        });
    }

    private void setupResetButton() {
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sent state is shown only once the Task returned by sendPasswordResetEmail
                // succeeds.
                FirebaseAuth.getInstance().sendPasswordResetEmail(emailField.getText().toString().trim())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    // Sign-out happens only after the email has been sent.
                                    FirebaseAuth.getInstance().signOut();
                                    showResetSentState();
                                } else {
                                    messageText.setText("Could not send the reset email. Please try again.");
                                }
                            }
                        });
                // Runs straight after the request is queued, before the onComplete callback, so
                // the keyboard closes while the send is still pending.
                hideKeyboard();
            }
        });
    }

    private void openSignIn() {
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
    }

    private void openSettings() {
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivity(intent);
    }

    private void showResetSentState() {
        setContinueText();

        messageText.setText(R.string.txt_lbl_check_your_email);
        // The email field and reset button are hidden so that continue is the only action left.
        emailField.setVisibility(View.GONE);
        resetButton.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
        continueButton.setEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before bindViews can find the views.
        setContentView(R.layout.activity_password_reset);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            resetPw = extras.getString("reset_pw");
        }

        bindViews();
        // Listeners are attached only after bindViews has filled in every view field they use.
        setupListeners();
    }
}
