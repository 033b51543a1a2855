/*
 * Shows the license acknowledgement layout with a null title. Its content view is set before the
 * superclass onCreate runs.
 */
package com.sybedor.miravik.activities.more;

import android.os.Bundle;

import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.R;

public class LicenseActivity extends ActivityWithMenu {

    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.license_ack_view);
        super.onCreate(savedInstanceState);
    }


}
