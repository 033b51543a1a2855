/*
 * Lists support channels as buttons that all route through onClick by view id, and each logs the
 * press first. Email opens a translucent dialog whose text goes to SupportEmailHelper. FAQ and
 * website load the URL kept in the button's tag in WebViewActivity, while the phone and video tags
 * go to the dialer or a view intent. Social buttons try the native app and fall back to a web
 * page. Live chat opens the messaging screen and then watches chat state in chatObservationScope,
 * which onDestroy cancels before deleting a log file.
 */
package com.sybedor.miravik.activities.more;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.SupportEmailHelper;
import com.sybedor.miravik.utils.VehicleQueryBuilder;
import com.sybedor.miravik.vehicle.VehicleSettings;

import java.io.File;

import zendesk.chat.Chat;
import zendesk.chat.ChatConfiguration;
import zendesk.chat.ChatEngine;
import zendesk.chat.ChatSessionStatus;
import zendesk.chat.ChatState;
import zendesk.chat.ObservationScope;
import zendesk.chat.Observer;
import zendesk.chat.PreChatFormFieldStatus;
import zendesk.classic.messaging.MessagingActivity;

public class SupportActivity extends ActivityWithMenu implements View.OnClickListener {

    private String pendingEmailText = "";
    /**
     * Created up front so cancel() in observeChatStatus and onDestroy always has an object to act
     * on.
     */
    private ObservationScope chatObservationScope = new ObservationScope();
    private Button emailButton;
    private Button liveChatButton;
    private Button phoneButton;
    private Button websiteButton;
    private Button facebookButton;
    private Button instagramButton;
    private Button twitterButton;
    private Button youtubeButton;
    private Button faqButton;


    private void openFacebookPage() {
        try {
            // getPackageInfo throws when the Facebook app is not installed, which sends control to
            // the web fallback; a failure of the app intent lands there too.
            getPackageManager().getPackageInfo("com.facebook.katana", 0);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000001")));

        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/100000000000001")));

        }
    }

    private void openInstagramPage() {
        try {
            Intent likeIng = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/scanapp_ig/"));

            // Pinning the package makes startActivity throw when Instagram is not installed,
            // instead of opening the http link in a browser; the catch then opens the web profile.
            likeIng.setPackage("com.instagram.android");

            startActivity(likeIng);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/scanapp_ig/")));

        }

    }


    private void openTwitterPage() {

        try {
            // With no app registered for the twitter scheme, startActivity throws and the web
            // profile opens instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=100000001")));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/scanapp_tw")));
        }
    }

    private void openWebPage(String url, String tag) {

        Intent webPage = new Intent(this, WebViewActivity.class);
        // WebViewActivity receives the address under the URL key and the screen title under TITLE.
        webPage.putExtra("URL", url);
        webPage.putExtra("TITLE",tag);
        startActivity(webPage);

    }

    private void openDialOrUri(String uri) {

        String action = Intent.ACTION_VIEW;
        // A tag starting with tel opens the dialer with the number filled in, without placing a
        // call; anything else, such as the video channel link, is opened with ACTION_VIEW.
        if (uri.startsWith("tel")) {
            action = Intent.ACTION_DIAL;
        }
        startActivity(new Intent(action, Uri.parse(uri)));

    }

    private void showEmailDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

        // Resizing on soft input keeps the message field and buttons above the keyboard; the dim
        // and in-screen flags darken the full screen behind the translucent dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setDimAmount(0.8f);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        dialog.setContentView(R.layout.dialog_email_support);

        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        final EditText msg = (EditText) dialog.findViewById(R.id.et_message);
        Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button send = (Button) dialog.findViewById(R.id.btn_send);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent as is, empty included, and the dialog closes right after
                // handing it off.
                sendEmail(msg.getText().toString());
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Looks up the nine contact buttons and points each at this activity's onClick, so all routing
     * happens by view id there.
     */
    private void bindContactButtons() {

        emailButton = (Button) findViewById(R.id.btn_contact_email);
        liveChatButton = (Button) findViewById(R.id.btn_live_chat);
        phoneButton = (Button) findViewById(R.id.btn_contact_phone);
        websiteButton = (Button) findViewById(R.id.btn_contact_website);
        facebookButton = (Button) findViewById(R.id.btn_contact_facebook);
        instagramButton = (Button) findViewById(R.id.btn_contact_instagram);
        twitterButton = (Button) findViewById(R.id.btn_contact_twitter);
        youtubeButton = (Button) findViewById(R.id.btn_contact_youtube);
        faqButton = (Button) findViewById(R.id.btn_contact_faq);
        emailButton.setOnClickListener(this);
        liveChatButton.setOnClickListener(this);
        phoneButton.setOnClickListener(this);
        websiteButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        instagramButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        youtubeButton.setOnClickListener(this);
        faqButton.setOnClickListener(this);
    }

    /**
     * Mirrors chat status into VehicleSettings: STARTED sets chat active, ENDED clears it, and
     * other states leave it as is. This runs on every live-chat tap, each time replacing the
     * earlier observer with one in a fresh scope.
     */
    private void observeChatStatus() {

        chatObservationScope.cancel();
        chatObservationScope = new ObservationScope();
        Chat.INSTANCE.providers().chatProvider().observeChatState(chatObservationScope, new Observer<ChatState>() {
            @Override
            public void update(ChatState chatState) {
                handleChatState(chatState);
            }

            private void handleChatState(ChatState chatState) {
                if (chatState.getChatSessionStatus().equals(ChatSessionStatus.STARTED)) {
                    VehicleSettings.getInstance().setChatActive(true);
                } else if (chatState.getChatSessionStatus().equals(ChatSessionStatus.ENDED)) {
                    VehicleSettings.getInstance().setChatActive(false);
                }
            }
        });

    }


    @Override
    public String getTitleText() {
        return "Support";
    }


    @Override
    public void onClick(View view) {
        BDApplication app = (BDApplication) getApplication();

        switch (view.getId()) {
            case R.id.btn_contact_email:
                VehicleQueryBuilder.logButtonPress("btn_contact_email");
                showEmailDialog();
                break;
            case R.id.btn_contact_faq:
                VehicleQueryBuilder.logButtonPress("btn_contact_faq");
                // The FAQ address comes from the button's tag in the layout; the cast expects that
                // tag to be a String.
                openWebPage((String) view.getTag(), "FAQ");
                break;
            case R.id.btn_contact_facebook:
                VehicleQueryBuilder.logButtonPress("btn_contact_facebook");
                openFacebookPage();
                break;
            case R.id.btn_contact_instagram:
                VehicleQueryBuilder.logButtonPress("btn_contact_instagram");
                openInstagramPage();
                break;
            case R.id.btn_contact_phone:
                VehicleQueryBuilder.logButtonPress("btn_contact_phone");
                openDialOrUri((String) view.getTag());
                break;
            case R.id.btn_contact_twitter:
                VehicleQueryBuilder.logButtonPress("btn_contact_twitter");
                openTwitterPage();
                break;
            case R.id.btn_live_chat:
                VehicleQueryBuilder.logButtonPress("btn_live_chat");
                // Observation begins right after the screen is launched, so the chat-active flag
                // tracks this session.
                launchChatActivity();
                observeChatStatus();

                break;
            case R.id.btn_contact_website:
                VehicleQueryBuilder.logButtonPress("btn_contact_website");
                openWebPage((String) view.getTag(), "ScanApp");
                break;
            case R.id.btn_contact_youtube:
                VehicleQueryBuilder.logButtonPress("btn_contact_youtube");
                openDialOrUri((String) view.getTag());
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_support);
        bindContactButtons();

    }

    public void sendEmail(String description) {

        SupportEmailHelper.sendLogEmail(this, description);


    }

    public void launchChatActivity() {
        // The pre-chat form asks for name, email and phone as optional fields and hides the
        // department; agent availability is shown and the offline form is turned off.
        ChatConfiguration chatConfiguration = ChatConfiguration.builder()
                .withPreChatFormEnabled(true)
                .withAgentAvailabilityEnabled(true)
                .withOfflineFormEnabled(false)
                .withNameFieldStatus(PreChatFormFieldStatus.OPTIONAL)
                .withEmailFieldStatus(PreChatFormFieldStatus.OPTIONAL)
                .withPhoneFieldStatus(PreChatFormFieldStatus.OPTIONAL)
                .withDepartmentFieldStatus(PreChatFormFieldStatus.HIDDEN)
                .build();

        // MessagingActivity runs the Zendesk chat engine under the ScanApp bot label, with the
        // launcher icon as avatar and the configuration built above.
        MessagingActivity.builder()
                .withEngines(ChatEngine.engine())
                .withBotLabelString("ScanApp")
                .withBotAvatarDrawable(R.mipmap.ic_launcher)
                .show(this, chatConfiguration);


    }

    @Override
    public void onDestroy() {

        // Cancelling first stops chat-state updates from writing to VehicleSettings after the
        // screen is gone.
        chatObservationScope.cancel();
        try {
            // Removes logs.gz from the app's external files directory if it is there; any
            // exception is logged and super.onDestroy still runs.
            File file = new File(this.getExternalFilesDir(null), "logs.gz");
            if (file.exists()) {
                LvmLogger.logInfo("Deleting log file");
                file.delete();
            }
        } catch (Exception ex) {
            LvmLogger.logErrorWithThrowable("Error deleting file", ex);
        }
        super.onDestroy();

    }

}
