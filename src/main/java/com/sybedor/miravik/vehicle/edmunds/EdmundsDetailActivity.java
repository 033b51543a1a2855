/*
 * Shows one Edmunds detail screen (maintenance, recall or service) chosen by the "CAT" and "ID"
 * intent extras. onCreate reads the extras and hands them to showSection, which sets the content
 * view and the title, then calls the matching show method. Each show method fills its labels from
 * the shared EdmundsInfoItem singleton, so the views are looked up only after the layout is set.
 * The title chosen there is what getTitleText later returns.
 */
package com.sybedor.miravik.vehicle.edmunds;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.edmunds.EdmundsInfoItem.Section;

public class EdmundsDetailActivity extends ActivityWithMenu {

	/**
	 * Stays empty when the section is UNKNOWN, null or not one of the three handled ones, since
	 * showSection then assigns nothing.
	 */
	private String title = "";
	/**
	 * All three branches pass the same layout resource id and differ only in content view, title
	 * and filler method; any other section sets no content view, so no labels are filled.
	 */
	private void showSection(Section sectionToShow, String sectionId) {
		getSupportActionBar();
		if (sectionToShow == Section.MAINTENANCE) {
			setLayoutResId(2131689494);
			setContentView(2131558442);
			title = "Maintenance Schedule";
			showMaintenanceFields(sectionId);
		} else if (sectionToShow == Section.RECALL) {
			setLayoutResId(2131689494);
			setContentView(2131558444);
			title = "Potential Recalls";
			showRecallFields(sectionId);
		} else if (sectionToShow == Section.SERVICE) {
			setLayoutResId(2131689494);
			setContentView(2131558445);
			title = "Service Bulletins";
			showServiceFields(sectionId);
		}
	}
	
	private void showMaintenanceFields(String sectionId) {
		TextView titleLabel;
		TextView subtitleLabel;
		TextView actionLabel;
		TextView engineCodeLabel;
		TextView transmissionCodeLabel;
		TextView driveTypeLabel;
		TextView labourUnitsLabel;
		TextView partUnitsLabel;

		// These lookups depend on setContentView having run in showSection first; otherwise the
		// label ids are not in the view tree.
		titleLabel = (TextView) findViewById(R.id.label_MaintenanceInfoTitle);
		subtitleLabel = (TextView) findViewById(R.id.label_MaintenanceInfoSubtitle);
		actionLabel = (TextView) findViewById(R.id.label_MaintenanceInfoAction);
		engineCodeLabel = (TextView) findViewById(R.id.label_MaintenanceInfoEngineCode);
		transmissionCodeLabel = (TextView) findViewById(R.id.label_MaintenanceInfoTransmissionCode);
		driveTypeLabel = (TextView) findViewById(R.id.label_MaintenanceInfoDriveType);
		labourUnitsLabel = (TextView) findViewById(R.id.label_MaintenanceInfoLabourUnits);
		partUnitsLabel = (TextView) findViewById(R.id.label_MaintenanceInfoPartUnits);

		Section section = Section.MAINTENANCE;
		EdmundsInfoItem infoItem = EdmundsInfoItem.getInstance();
		// Labels are filled only when the maintenance section exists in the info item; otherwise
		// an error is logged and the layout's own text remains.
		if (infoItem.getSection(section) != null) {
			titleLabel.setText(infoItem.getTitle(section, sectionId));
			subtitleLabel.setText(infoItem.getSubtitle(section, sectionId));
			actionLabel.setText(infoItem.getItem(section, sectionId, EdmundsInfoItem.MIAction));
			engineCodeLabel.setText(infoItem.getItem(section, sectionId, EdmundsInfoItem.MIEngineCode));
			transmissionCodeLabel.setText(infoItem.getItem(section, sectionId, EdmundsInfoItem.MITransmissionCode));
			driveTypeLabel.setText(infoItem.getItem(section, sectionId, EdmundsInfoItem.MIDriveType));
			labourUnitsLabel.setText(infoItem.getItem(section, sectionId, EdmundsInfoItem.MILabourUnits));
			partUnitsLabel.setText(infoItem.getItem(section, sectionId, EdmundsInfoItem.MIPartUnits));
		} else {
		    LvmLogger.logError("Attempted to set maintenance fields but section was not found in info item.");
		}
	}

	private void showRecallFields(String sectionId) {
		TextView titleLabel;
		TextView subtitleLabel;
		TextView defectDescriptionLabel;
		TextView defectConsequenceLabel;
		TextView defectCorrectiveActionLabel;
		TextView vehiclesAffectedLabel;

		// The title and subtitle reuse the maintenance label ids, so each recall content view is
		// expected to contain views with those ids.
		titleLabel = (TextView) findViewById(R.id.label_MaintenanceInfoTitle);
		subtitleLabel = (TextView) findViewById(R.id.label_MaintenanceInfoSubtitle);
		defectDescriptionLabel = (TextView) findViewById(R.id.label_RecallDefectDescription);
		defectConsequenceLabel = (TextView) findViewById(R.id.label_RecallDefectConsequence);
		defectCorrectiveActionLabel = (TextView) findViewById(R.id.label_RecallDefectAction);
		vehiclesAffectedLabel = (TextView) findViewById(R.id.label_RecallNumberOfVehiclesAffected);

		Section section = Section.RECALL;
		EdmundsInfoItem infoItem = EdmundsInfoItem.getInstance();
		// This guard checks the info item itself rather than the recall section, unlike the
		// maintenance and service methods.
		if (infoItem != null) {
			titleLabel.setText(infoItem.getTitle(section, sectionId));
			subtitleLabel.setText(infoItem.getSubtitle(section, sectionId));
			defectDescriptionLabel.setText(infoItem.getItem(section, sectionId, EdmundsInfoItem.RIdefectDescription));
			defectConsequenceLabel.setText(infoItem.getItem(section, sectionId, EdmundsInfoItem.RIdefectConsequence));
			defectCorrectiveActionLabel.setText(infoItem.getItem(section, sectionId, EdmundsInfoItem.RIdefectCorrectiveAction));
			String vehicleCount = infoItem.getItem(section, sectionId, EdmundsInfoItem.RInumberOfVehiclesAffected);
			String monthStart = infoItem.getItem(section, sectionId, EdmundsInfoItem.RImanufacturedFrom);
			String monthEnd = infoItem.getItem(section, sectionId, EdmundsInfoItem.RImanufacturedTo);
			// The line is shown only when all three values differ from "N/A", e.g. "1200", "Jan",
			// "Jun" gives "1200 vehicles affected from Jan to Jun"; if any is "N/A" the label is
			// hidden but INVISIBLE keeps its space in the layout.
			if (!(vehicleCount.equals("N/A") ||
					monthStart.equals("N/A") ||
					monthEnd.equals("N/A")
			)) {
				vehiclesAffectedLabel.setText(String.format("%s vehicles affected from %s to %s", vehicleCount, monthStart, monthEnd));
			} else {
				vehiclesAffectedLabel.setVisibility(View.INVISIBLE);
			}
		} else {
		    LvmLogger.logError("Attempted to set recall fields but section was not found in info item.");
		}
	}

	private void showServiceFields(String sectionId) {
		TextView titleLabel;
		TextView subtitleLabel;
		TextView summaryTextLabel;
		TextView componentNumberLabel;

		titleLabel = (TextView) findViewById(R.id.label_MaintenanceInfoTitle);
		subtitleLabel = (TextView) findViewById(R.id.label_MaintenanceInfoSubtitle);
		summaryTextLabel = (TextView) findViewById(R.id.label_ServiceSummaryText);
		componentNumberLabel = (TextView) findViewById(R.id.label_ServiceComponentNumber);

		EdmundsInfoItem infoItem = EdmundsInfoItem.getInstance();
		Section section = Section.SERVICE;
		if (infoItem.getSection(section) != null) {
			titleLabel.setText(infoItem.getTitle(section, sectionId));
			subtitleLabel.setText(infoItem.getSubtitle(section, sectionId));
			summaryTextLabel.setText(infoItem.getItem(section, sectionId, EdmundsInfoItem.SISummaryText));
			// The component value is prefixed, so "42" shows as "Component #42".
			componentNumberLabel.setText("Component #" + infoItem.getItem(section, sectionId, EdmundsInfoItem.SIComponentNumber));
		} else {
		    LvmLogger.logError("Attempted to set service fields but section was not found in info item.");
		}
	}
	
	/**
	 * Returns whatever showSection last stored, or the empty string if no known section was shown.
	 */
	@Override
	public String getTitleText() {
		return title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without extras the defaults stay UNKNOWN and "N/A", so showSection matches no branch and
		// the screen gets no content view.
		Bundle bundle = getIntent().getExtras();
		Section sectionToShow = Section.UNKNOWN;
		String sectionId = "N/A";
		if (bundle != null) {
			// The "CAT" extra must hold a Section; if the key is absent the cast yields null,
			// which, like UNKNOWN, matches no branch in showSection.
			sectionToShow = (Section)bundle.get("CAT");
			// A missing "ID" key gives null here, replacing the "N/A" default, and that null is
			// passed on as the section id.
			sectionId = bundle.getString("ID");
		}
		showSection(sectionToShow, sectionId);
	}
}
