/*
 * Offers two rows: rating the app, which opens its review page in an external viewer, and a
 * satisfaction guarantee screen. A tap on the rate row first checks whether a vehicle device was
 * ever paired. If not, a notice dialog is shown, and its positive button leads to the same review
 * page. The share menu item builds a chooser around a fixed promotional message.
 */
package com.sybedor.miravik.activities.more;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.activities.scan.NoticeDialogFragment;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.VehicleQueryBuilder;
import com.sybedor.miravik.vehicle.VehicleSettings;

public class RateAndReviewActivity extends ActivityWithMenu implements View.OnClickListener, NoticeDialogFragment.NoticeDialogListener {

    private ConstraintLayout rateNowLayout;
    private ConstraintLayout satisfactionLayout;


    private void showNoticeDialog() {

        NoticeDialogFragment.createMessage(getString(R.string.after_pair_message), "OK")
                .show(getSupportFragmentManager(), "MIL");

    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {
        // Reached from the notice dialog shown by showNoticeDialog, so a never-paired user still
        // gets the review page after acknowledging the message.
        openReviewPage();
    }


    @Override
    public String getTitleText() {
        return "Rate & Review";
    }

    public void openReviewPage() {
        String url = "https://obd2.scanapp.example/ScanApp";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));

        try {

            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // When no installed app can handle the view intent, nothing opens, but the rated
            // setting is still stored as true.
            BDApplication.setIntSetting(R.string.storekey_userrated, true);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.rate_now_layout: {
                LvmLogger.debugTrace("Rate Now");
                VehicleQueryBuilder.logButtonPress("Rate Now");

                // Never-paired users see the after-pair message first instead of going straight to
                // the review page.
                if (VehicleSettings.getInstance().isNeverPaired()) {
                    showNoticeDialog();
                } else {
                    openReviewPage();
                }
                break;
            }

            case R.id.satisfaction_guarentee_layout: {
                LvmLogger.debugTrace("Satisfaction Guarantee");
                VehicleQueryBuilder.logButtonPress("Satisfaction Guarantee");

                Intent intent = new Intent(getApplication(), SatisfactionGuaranteeActivity.class);
                startActivity(intent);
                break;
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_rate___review);

        rateNowLayout = (ConstraintLayout) findViewById(R.id.rate_now_layout);
        satisfactionLayout = (ConstraintLayout) findViewById(R.id.satisfaction_guarentee_layout);
        // Passes the share menu resource to the base class, which is what puts share_option_item
        // in front of onOptionsItemSelected.
        setLayoutResId(R.menu.share_menu);

        rateNowLayout.setOnClickListener(this);
        satisfactionLayout.setOnClickListener(this);

    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.share_option_item: {
                // Returning true consumes the share item here; any other item falls through to the
                // base class handler.
                startActivity(resolveIntent(resolveIntentFor(-1, "Check out the OBD2 ScanApp Scan Tool App.\nhttps://obd2.scanapp.example/ScanApp"), "How would you like to share?"));
                return true;
            }

        }

        return super.onOptionsItemSelected(item);
    }


}
