/*
 * Fetches sensor pricing over HTTPS and shows the product price with order buttons. onCreate picks
 * currency and region from the locale. Every onStart shows a cancellable progress dialog and runs
 * PriceFetchTask on the thread pool. The result comes back on the UI thread to onPriceFailed for
 * bodies starting with "ERROR", and to onPriceLoaded otherwise. onPriceLoaded parses the
 * comma-separated reply into the static pricing fields, binds the order buttons and shows the
 * price; because those fields are static, every instance of the activity shares them.
 */
package com.sybedor.miravik.activities.more;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.R;
import com.sybedor.miravik.activities.scan.NoticeDialogFragment;
import com.sybedor.miravik.activities.scan.ProgressDialogs;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class OrderSensorActivity extends ActivityWithMenu
        implements View.OnClickListener, NoticeDialogFragment.NoticeDialogListener {

    /**
     * Chooses which two reply fields become shipping prices. Together with currency, it also
     * decides whether a currency label is shown.
     */
    private static boolean isNorthAmerica;
    private static String currency = "USD";
    /**
     * Price in cents; for example, 4999 is shown as "$49" and "99". It stays -1 until a reply is
     * parsed.
     */
    private static int price = -1;
    /**
     * Two shipping costs in cents, indexed by shippingIndex. They must be set before showPrice
     * runs.
     */
    private static int[] shippingPrices;
    private static int shippingCost = -1;
    /**
     * Index into shippingPrices, also appended to the online order URL. It starts at 0.
     */
    private static int shippingIndex;
    private static String[] priceFields;

    @Override
    public String getTitleText() {
        return "Order Sensor";
    }

    private void showFailedUrlError() {
        LvmLogger.logInfo(String.format("URL: FAILED"));
        NoticeDialogFragment.createTitledMessage("Error Retrieving Price Information", "Please visit www.product.example to order", "OK").show(getSupportFragmentManager(), "failedURL");
    }

    @Override
    public void onItemClick2(DialogFragment dialog, int itemID) {
    }


    /**
     * Only code 1, the code every request from onStart carries, shows the error dialog. Any other
     * code is only logged.
     */
    public void onPriceFailed(Pair result) {
        LvmLogger.debugTrace(String.format("Return code: %s, result: %s", result.first, result.second));

        switch ((Integer) result.first) {
            case 1:
                this.showFailedUrlError();
                break;
        }

    }

    /**
     * Expects exactly 14 comma-separated fields. Field 1 is the price; the shipping pair is fields
     * 2 and 5 in North America, or 11 and 8 elsewhere, and the first of each pair becomes
     * shippingCost. A field that is not a plain integer fails the parse, and an empty reply splits
     * into one field and fails the length check.
     */
    private boolean parsePriceResult(String result) {
        LvmLogger.debugTrace("URL: Parsing result: " + result);

        priceFields = result.split(",");

        if (priceFields.length != 14) {
            LvmLogger.debugTrace("URL: length " + priceFields.length);
            return false;
        }

        try {
            price = Integer.parseInt(priceFields[1]);
        } catch (NumberFormatException e) {
            LvmLogger.logErrorWithThrowable("Error formatting price", e);
            return false;
        }

        try {
            if (isNorthAmerica) {
                shippingPrices = new int[]{Integer.parseInt(priceFields[2]), Integer.parseInt(priceFields[5])};
            } else {
                shippingPrices = new int[]{Integer.parseInt(priceFields[11]), Integer.parseInt(priceFields[8])};
            }
            shippingCost = shippingPrices[0];
        } catch (NumberFormatException e) {
            LvmLogger.logErrorWithThrowable("Error formatting Shipping price", e);
            return false;
        }

        return true;
    }

    /**
     * Reached for any body that does not start with "ERROR". That includes the empty body left
     * when fetchPriceData catches an exception, which then fails parsing and shows the URL error.
     */
    public void onPriceLoaded(Pair result) {

        LvmLogger.debugTrace(String.format("Return code: %s, result: %s", result.first, result.second));

        switch ((Integer) result.first) {
            case 1:
                LvmLogger.logInfo(String.format("URL: SUCCESS"));
                if (this.parsePriceResult((String) result.second)) {

                    bindOrderButtons();
                    showPrice();

                } else {
                    this.showFailedUrlError();
                }

        }
    }

    /**
     * Listeners are bound only after a successful parse, so onClick is reached only once
     * shippingPrices is set.
     */
    private void bindOrderButtons() {
        ImageButton onlineOrderButton = (ImageButton) findViewById(R.id.bd_order_online);
        ImageButton amazonOrderButton = (ImageButton) findViewById(R.id.bd_order_amazon);
        ImageButton satisfactionButton = (ImageButton) findViewById(R.id.bd_order_satisfaction);

        onlineOrderButton.setOnClickListener(this);
        amazonOrderButton.setOnClickListener(this);
        satisfactionButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    public void onClick(View view) {
        LvmLogger.debugTrace("SHIP: clicked");

        switch (view.getId()) {
            case R.id.bd_order_online:
                LvmLogger.debugTrace("SHIP: Order online");
                Intent webViewIntent = new Intent(this, WebViewActivity.class);
                webViewIntent.putExtra("URL", "https://www.store.example/InAppBDPurchase" + shippingIndex);
                startActivity(webViewIntent);
                break;
            case R.id.bd_order_amazon:
                LvmLogger.debugTrace("SHIP: Order online");
                // Canadian currency adds a CA suffix to the external store link, which opens in
                // the browser through ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/InAppAmazonExternalBrowser" + (currency.equals("CAD") ? "CA" : ""))));
                break;
            case R.id.bd_order_satisfaction:
                LvmLogger.debugTrace("Checking Guarantee!");
                startActivity(new Intent(this, SatisfactionGuaranteeActivity.class));
                break;

        }
        // Runs after every click, including clicks that open another screen.
        showPrice();
    }

    private TextView dollarsView;
    private TextView centsView;
    private TextView currencyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shipping_options_view);

        // Matches by substring and tests "ca" before "us", so a value containing both is treated
        // as Canadian.
        String localVal = Utils.getLocaleValue();
        // Setup currency based on locale
        if (localVal.contains("ca")) {
            isNorthAmerica = true;
            currency = "CAD";
        } else if (localVal.contains("us")) {
            isNorthAmerica = true;
            currency = "USD";
        } else {
            isNorthAmerica = false;
            currency = "USD";
        }


        dollarsView = (TextView) findViewById(R.id.dollars);
        centsView = (TextView) findViewById(R.id.cents);
        currencyView = (TextView) findViewById(R.id.cents_instead_of_dot);
        setLayoutResId(R.menu.menu_common_liveactivity);
    }

    private void showPrice() {
        // totPrice and the shipping cost are only logged; the views show the product price alone.
        // Dollars come from integer division and cents are zero-padded, so 4905 gives "$49" and
        // "05". The label is empty for US dollars in North America, and is the currency code
        // otherwise.
        int totPrice = price + shippingPrices[shippingIndex];
        String currencyLabel = (isNorthAmerica && currency.equals("USD")) ? "" : currency;

        dollarsView.setText(String.format("$%d", price / 100));
        centsView.setText(String.format("%02d", price % 100));
        currencyView.setText(currencyLabel);
        LvmLogger.debugTrace(String.format("SHIP: %s %s", totPrice, shippingPrices[shippingIndex]));
    }

    ProgressDialog progressDialog3;

    @Override
    protected void onStart() {
        super.onStart();
        // A new task is created on every start, so returning to the activity fetches prices again.
        // Cancelling the dialog cancels the task with interruption, and AsyncTask then skips
        // onPostExecute.
        final OrderSensorActivity.PriceFetchTask priceFetchTask = new OrderSensorActivity.PriceFetchTask();

        progressDialog3 = ProgressDialogs.createProgressDialog(this, "Retrieving pricing information...");
        progressDialog3.setCancelable(true);
        progressDialog3.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                priceFetchTask.cancel(true);
            }
        });
        // The pair carries return code 1 and the pricing URL. THREAD_POOL_EXECUTOR lets the task
        // run alongside other AsyncTasks instead of waiting in the serial queue.
        priceFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Pair<Integer, String>(1, "https://shop.example/Pricing?product=MiraVik"));

    }

    class PriceFetchTask extends AsyncTask<Pair<Integer, String>, Integer, Pair> {

        /**
         * Returns the request's code with the response body, its lines joined without separators.
         * For a non-200 status or a cancellation, it returns an "ERROR" message instead.
         * Malformed-URL and I/O exceptions are printed and fall through, returning whatever was
         * read so far, which may be an empty string.
         */
        protected Pair fetchPriceData(Pair... request) {
            LvmLogger.logInfo(String.format("URL: Background task started"));
            String result = "";
            Integer returnCode = (Integer) request[0].first;
            HttpsURLConnection connection = null;
            BufferedReader bufferReader = null;

            try {
                LvmLogger.logInfo(String.format("URL: 1"));
                URL url = new URL((String) request[0].second);
                LvmLogger.logInfo(String.format("URL: 1.5"));
                // Firebase Performance Monitoring wraps the connection to record timing. The cast
                // assumes the URL is https.
                connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                LvmLogger.logInfo(String.format("URL: 1.75"));
                connection.connect();
                LvmLogger.logInfo(String.format("URL: 2"));

                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    result = "ERROR: Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                    return new Pair<Integer, String>(returnCode, result);
                }

                LvmLogger.logInfo(String.format("URL: 3"));

                //what is the size of the file
                int lenghtOfFile = connection.getContentLength();

                bufferReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String inputLine;

                LvmLogger.logInfo(String.format("URL: 4"));
                while ((inputLine = bufferReader.readLine()) != null) {
                    LvmLogger.logInfo(String.format("URL: in loop, inputLine: %s", inputLine));
                    // Cancellation is checked once for each line read.
                    if (isCancelled()) {
                        result = "ERROR: Canceled URL Download";
                        return new Pair<Integer, String>(returnCode, result);
                    }

                    result += inputLine;
                    if (lenghtOfFile > 0) {
                        publishProgress();
                    }
                }


                LvmLogger.logInfo(String.format("URL: 5"));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The reader and the connection are released on every path, including the early
                // returns above.
                if (bufferReader != null) {
                    try {
                        bufferReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return new Pair<Integer, String>(returnCode, result);
        }

        /**
         * Dismisses the progress dialog before routing the result. An IllegalArgumentException
         * from the dismissal or from either handler is logged rather than thrown.
         */
        protected void handlePriceResult(Pair result) {
            LvmLogger.logInfo(String.format("URL: post executre: %s", result));
            try {
                progressDialog3.dismiss();
                if (((String) result.second).startsWith("ERROR")) {
                    onPriceFailed(result);
                } else {
                    onPriceLoaded(result);
                }


            } catch (IllegalArgumentException e) {
                LvmLogger.logErrorWithThrowable("Error downloading file", e);
            }
        }


        @Override
        protected Pair doInBackground(Pair... strings) {
            return this.fetchPriceData(strings);
        }

        @Override
        protected void onPostExecute(Pair result) {
            this.handlePriceResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The custom progress layout replaces the dialog's content once the dialog is shown.
            progressDialog3.show();
            progressDialog3.setContentView(R.layout.progress_view);
        }

    }


    @Override
    public void onNegativeClick(DialogFragment dialog) {
        super.onNegativeClick(dialog);
    }


    @Override
    public void onPositiveClick(DialogFragment dialog) {
        // Only a dialog tagged REQUEST_PHONE_STATE triggers the permission request. It uses
        // request code 68, which onRequestPermissionsResult checks.
        if (dialog.getTag().equals("REQUEST_PHONE_STATE")) {
            LvmLogger.debugTrace("Request phone state permission");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    68);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Phone state permission result is read but not acted on
        if (requestCode == 68 && grantResults.length > 0) {
            int grantResult = grantResults[0];
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
