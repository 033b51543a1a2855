/*
 * Activity with no behavior of its own beyond ActivityWithMenu; getTitleText returns null.
 */
package com.sybedor.miravik.activities.scan;

import com.sybedor.miravik.ActivityWithMenu;

public class VehicleSpecificationsActivity extends ActivityWithMenu {

	public VehicleSpecificationsActivity() {
	}

	@Override
	public String getTitleText() {
		return null;
	}
}
