/*
 * Shows one section of a vehicle info container read from a file named in the launching intent,
 * and lets the user share that section as a PDF. onCreate takes the section, file name, VIN and
 * odometer from the intent extras, loads the container, and shows either an expandable list or an
 * empty layout. The share menu item renders the section to text, hands that text to a PDF task
 * with this activity as the listener, and shows a spinner. onMessage later closes the spinner and
 * either opens a share chooser or shows the error text.
 */
package com.sybedor.miravik.vehicle.edmunds;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.R;
import com.sybedor.miravik.activities.scan.NoticeDialogFragment;
import com.sybedor.miravik.activities.scan.ProgressDialogs;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.PdfReportTask;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.utils.VinDecoder;
import com.sybedor.miravik.vehicle.edmunds.EdmundsInfoItem.Section;
import app.report.xml.MessageCallback;

public class EdmundsListActivity extends ActivityWithMenu implements MessageCallback {

    private ExpandableListView expandableListView;
    private EdmundsInfoItem infoItem;
    public EdmundsInfoItem.Section section;
    private String vin;
    private int odometer;
    private ProgressDialog progressDialog8;

    private void shareInfo() {
        if (null != infoItem) {
            // Show a progress dialog while the PDF is generated.
            progressDialog8 =
                    ProgressDialogs.createProgressDialog(this, String.valueOf(R.string.generating));
            progressDialog8.setIndeterminate(true);
            progressDialog8.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog8.setCancelable(true);
            progressDialog8.show();
            progressDialog8.setContentView(R.layout.progress_dialog);
            // The text view is looked up in the custom layout just set on the dialog, so this
            // lookup has to come after setContentView.
            TextView progressText = (TextView) progressDialog8.findViewById(R.id.text);
            progressText.setText(R.string.generating);


            LvmLogger.logInfo(infoItem.getShareString(section));

            PdfReportTask reportTask = new PdfReportTask();
            reportTask.setListener(this);
            // Section ALL renders config, maintenance, recall and service text in that order; any
            // other section not among those four gives an empty string.
            reportTask.requestSectionPdf(infoItem.getShareString(section), section, Utils.getFormattedOdometerForDisplay(odometer));
        } else {
            NoticeDialogFragment.newMessage(R.string.no_information, R.string.ok).show(getSupportFragmentManager(), "no_share");
        }
    }

    @Override
    public String getTitleText() {
        // ALL, UNKNOWN and any other value fall through to the default "Vehicle Info" title.
        switch (section) {
            case CONFIG:
                return "Vehicle Specifications";
            case MAINTENANCE:
                return "Maintenance Schedule";
            case RECALL:
                return "Potential Recalls";
            case SERVICE:
                return "Service Bulletins";

            default:
        }

        return "Vehicle Info";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Bundle bundle = getIntent().getExtras();

        if (null != bundle) {
            // The "CAT" extra is cast straight to the enum, so the caller must put a Section value
            // under that key.
            section = (Section) bundle.get("CAT");
            String filename = (String) bundle.get("FILENAME");
            infoItem = VinDecoder.loadInfoItem(filename);
            if(bundle.containsKey("PASSED_VIN"))
            	vin = bundle.getString("PASSED_VIN");
            if(bundle.containsKey("PASSED_ODOMETER"))
            	odometer = bundle.getInt("PASSED_ODOMETER");
        }

        // only launch this class if there is some info to log
        if (null == infoItem) {
            LvmLogger.debugTrace("NO EDMUNDS INFO!! This should not ever happen");
            finish();
            return;
        }
        // The count is the number of ids in the section and is 0 when the section was never added.
        // For CONFIG every key sits under the single "CONFIG" id, so the count is 1 whenever any
        // config data exists.
        if (infoItem.getNumberOfItemsInSection(section) > 0) {


            // different layout if there is an expandable list of categories
            setContentView(R.layout.edmunds_expand_list_view);

            expandableListView = (ExpandableListView) findViewById(R.id.expandableListView_edmunds);
            EdmundsExpandableAdapter adapter = new EdmundsExpandableAdapter(
                    this, infoItem,
                    section);

        /*
         *  Set the adapter which shows the items of this section grouped
         *  into expandable groups.
         */
            expandableListView.setAdapter(adapter);


            // For maintenance only the first group starts open and the rest are collapsed; every
            // other section opens all groups.
            if (section == Section.MAINTENANCE)
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    if (i == 0)
                        expandableListView.expandGroup(i);
                    else
                        expandableListView.collapseGroup(i);

                }
            else
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    expandableListView.expandGroup(i);
                }

            // The options menu resource is only set when the section has items, not for the empty
            // layout.
            setLayoutResId(R.menu.edmunds_options_menu);
        } else {
            setContentView(R.layout.edmunds_no_info_list_view);
            LvmLogger.debugTrace("Section is empty");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            shareInfo();
            LvmLogger.debugTrace("Share selected");
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onMessage(String messagePdfLocation) {
		/*
         * PDF generation finished.
         */
        if (progressDialog8 != null && progressDialog8.isShowing()) {
            progressDialog8.dismiss();
        }

        // Failure is told apart only by an "ERROR" prefix; otherwise the string is used as the PDF
        // location.
        if (!messagePdfLocation.startsWith("ERROR")) {
            LvmLogger.debugTrace("VIN: PDF Created: " + messagePdfLocation);
            Intent shareIntent = resolveIntentFor(-7, messagePdfLocation);

            startActivity(resolveIntent(shareIntent, "How would you like to share?"));
        } else {

            NoticeDialogFragment.createMessage(getString(R.string.failed_to_create_pdf) + "\n" + messagePdfLocation,
                    getString(R.string.ok)).show(getSupportFragmentManager(), "CREATE_PDF_FAILED");
        }

    }

}
