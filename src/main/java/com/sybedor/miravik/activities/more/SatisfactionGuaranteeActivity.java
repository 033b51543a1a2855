/*
 * Shows the satisfaction guarantee text and turns web addresses, email addresses and phone numbers
 * in its two text views into tappable links.
 */
package com.sybedor.miravik.activities.more;

import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.R;

public class SatisfactionGuaranteeActivity extends ActivityWithMenu {

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_satisfaction_guarantee);
        TextView mText1 = (TextView) findViewById(R.id.textView5);
        TextView mText2 = (TextView) findViewById(R.id.textView8);


        mText1.setLinkTextColor(getResources().getColor(R.color.colorTextLink));
        mText2.setLinkTextColor(getResources().getColor(R.color.colorTextLink));
        // The link color is set before linkifying; Linkify.ALL covers web, email and phone
        // patterns, so any such text in either view becomes clickable.
        Linkify.addLinks(mText1, Linkify.ALL);
        Linkify.addLinks(mText2, Linkify.ALL);


    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public String getTitleText() {
        return "Satisfaction Guaranteed";
    }
}
