/*
 * Smog-check report record tagged SMOG. It holds a scan status, the MIL lamp state, Available and
 * Complete flags for each emissions monitor, and trouble-code counts. The constructor calls
 * resetStatus, so a new report starts INCOMPLETE with every flag false, ready to be filled in
 * piece by piece.
 */
package com.sybedor.miravik.reports.legacy;

import com.sybedor.miravik.utils.VinDecoder;

import java.util.Date;

public class SmogReport extends SavableReport {


	public SmogReport() {
		super(new Date(),OtherReportType.SMOG);
		// Without this call Status would stay null, since that field has no initializer.
		this.resetStatus(); //zero out

	}

	public static SmogReport copyFromLegacy(SmogCheckReport scan) {
		new SmogReport(); //new report
		// the legacy report has no fields to copy from
		throw null;
	}

	/**
	 * SavableReport.getFilePrefix appends this to the SMOG type name, giving the file prefix
	 * SMOG_NEW_.
	 */
	public static final String NEW_SMOG_REPORT_IDENTIFIER = "_NEW_";

	//new smog scan status!
	public SmogCheckReport.SmogScanStatus Status;

	/**
	 * Monitors come in pairs: an Available flag and a Complete flag for each system.
	 */
	public boolean MILLightOn;
	public boolean MisfireAvailable;
	public boolean MisfireComplete;
	public boolean FuelSystemAvailable;
	public boolean FuelSystemComplete;
	public boolean ComprehensiveComponentAvailable;
	public boolean ComprehensiveComponentComplete;

	public boolean EGRorVVTAvailable;
	public boolean EGRorVVTComplete;
	public boolean CatalystAvailable;
	public boolean CatalystComplete;
	public boolean HeatedCatalystAvailable;
	public boolean HeatedCatalystComplete;
	public boolean EVAPSystemAvailable;
	public boolean EVAPSystemComplete;
	public boolean SecondaryAirSystemAvailable;
	public boolean SecondaryAirComplete;
	public boolean ACRefrigerantAvailable;
	public boolean ACRefrigerantComplete;
	public boolean OxygenSensorAvailable;
	public boolean OxygenSensorComplete;
	public boolean OxygenSensorHeaterAvailable;
	public boolean OxygenSensorHeaterComplete;
	public boolean NMHCCatalystAvailable;
	public boolean NMHCCatalystComplete;
	public boolean NOXAfterTreatmentAvailable;
	public boolean NOXAfterTreatmentComplete;
	public boolean BoostPressureSystemAvailable;
	public boolean BoostPressureSystemComplete;
	public boolean ExhaustGasSensorAvailable;
	public boolean ExhaustGasSensorComplete;
	/**
	 * resetStatus sets this back to zero.
	 */
	public int NumIncomplete;
	/**
	 * The two trouble-code counts start at zero, but resetStatus does not touch them, so a reset
	 * keeps any counts already set.
	 */
	public int NumPendingTC = 0;
	public int NumConfirmedTC = 0;
	public boolean PMFilterComplete;
	public boolean CompressionIgnitionMonitoringSupported;

	public String getDisplayedTitle() {
		return VinDecoder.describe(VIN)+" - Smog Check";
	}
	/**
	 * Declared apart from its PMFilterComplete partner, but resetStatus still clears it.
	 */
	public boolean PMFilterAvailable;

	@Override
	public String getXmlData() {
		// Always empty, whereas FreezeFrameReport, MILReport and ModeSixReport return stored XML
		// text.
		return "";
	}

	/*** clear things out so that they can be added bit by bit */
	public void resetStatus() {
		// A reset marks the scan INCOMPLETE rather than NOT_RUN, along with clearing every monitor
		// flag below.
		this.Status = SmogCheckReport.SmogScanStatus.INCOMPLETE;
		this.MILLightOn = false;
		this.MisfireAvailable = false;
		this.MisfireComplete = false;
		this.FuelSystemAvailable = false;
		this.FuelSystemComplete = false;
		this.ComprehensiveComponentAvailable = false;
		this.ComprehensiveComponentComplete = false;

		this.EGRorVVTAvailable = false;
		this.EGRorVVTComplete = false;
		this.CatalystAvailable = false;
		this.CatalystComplete = false;
		this.HeatedCatalystAvailable = false;
		this.HeatedCatalystComplete = false;
		this.EVAPSystemAvailable = false;
		this.EVAPSystemComplete = false;
		this.SecondaryAirSystemAvailable = false;
		this.SecondaryAirComplete = false;
		this.ACRefrigerantAvailable = false;
		this.ACRefrigerantComplete = false;
		this.OxygenSensorAvailable = false;
		this.OxygenSensorComplete = false;
		this.OxygenSensorHeaterAvailable = false;
		this.OxygenSensorHeaterComplete = false;
		this.NMHCCatalystAvailable = false;
		this.NMHCCatalystComplete = false;
		this.NOXAfterTreatmentAvailable = false;
		this.NOXAfterTreatmentComplete = false;
		this.BoostPressureSystemAvailable = false;
		this.BoostPressureSystemComplete = false;
		this.ExhaustGasSensorAvailable = false;
		this.ExhaustGasSensorComplete = false;
		this.PMFilterComplete = false;
		this.PMFilterAvailable = false;
		this.CompressionIgnitionMonitoringSupported = false;
		this.NumIncomplete = 0;
	}

}
