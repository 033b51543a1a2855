/*
 * Abstract smog-check base whose SmogScanStatus enum types SmogReport's Status field.
 */
package com.sybedor.miravik.reports.legacy;

public abstract class SmogCheckReport extends SavableReport {


	protected SmogCheckReport() {
		super(null, null);
	
	}

	public enum SmogScanStatus {
		PASSED, FAILED, INCOMPLETE, NOT_RUN
		
	}
	
}
