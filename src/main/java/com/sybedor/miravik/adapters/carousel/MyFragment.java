/*
 * Renders one carousel page previewing a way to display the PID held in
 * DataDetailActivity.currentPid. newInstance stores the page position, scale and color as
 * arguments; onCreateView reads them back and hands the root MyLinearLayout to bindPidValue. That
 * method puts min and max into the PID's active units and derives a sample value from the
 * position. It then shows one of four layouts by display type: types 0, 1 and 2 show a number with
 * units, and any other type shows the description on a colored background.
 */
package com.sybedor.miravik.adapters.carousel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sybedor.miravik.R;
import com.sybedor.miravik.activities.live.DataDetailActivity;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.vehicle.BDPid;

public class MyFragment extends Fragment {

    /**
     * Icons for display types 0 and 1, indexed by position % 3, so each array needs at least three
     * entries.
     */
    private int[] displayIcons = new int[] { R.drawable.ic_gaugesingle, 2131231617, R.drawable.ic_histogram };
    private int[] alternateIcons = new int[] { R.drawable.ic_gaugecluster, R.drawable.ic_linegraph, R.drawable.ic_linegraph };

    /**
     * Values go through the arguments bundle so they survive fragment recreation; the keys must
     * match those read in onCreateView.
     */
    public static Fragment newInstance(Context context, int pos, float scale, int color) {
        Bundle b = new Bundle();
        b.putInt("pos", pos);
        b.putFloat("scale", scale);
        b.putInt("color", color);
        return Fragment.instantiate(context, MyFragment.class.getName(), b);
    }

    // Shows a sample value between the PID's min and max in the layout matching its display type
    private void bindPidValue(View view, int color, int position)  {
        // Read from a static field at bind time, so it must be set before the pager creates pages.
        BDPid pid = DataDetailActivity.currentPid;
        double minValue = 0;
        double maxValue = 0;
        // PSI PIDs in imperial mode convert kPa limits to psi, other imperial PIDs go through
        // toImperial with both unit strings, and all others use the limits unchanged.
        if (pid.supportsImperial() && !pid.isMetricInUse() && pid.isPsiInUse()) {
            // If this is PSI/KPA PID convert kpa to psi value
            minValue = UnitConverter.kpaToPsi(pid.getMinValue());
            maxValue = UnitConverter.kpaToPsi(pid.getMaxValue());
        } else if (pid.supportsImperial() && !pid.isMetricInUse() && !pid.isPsiInUse()) {
            minValue = UnitConverter.toImperial(pid.getImperialUnits(), pid.getUnitsString(), pid.getMinValue());
            maxValue = UnitConverter.toImperial(pid.getImperialUnits(), pid.getUnitsString(), pid.getMaxValue());
        }  else {
            // Otherwise use the stored values
            minValue = pid.getMinValue();
            maxValue = pid.getMaxValue();
        }
        int iconIndex = position % 3;
        // A quarter, half or three quarters of min + max: with min 0 and max 100, positions 0, 1
        // and 2 give 25, 50 and 75, and position 3 wraps back to 25.
        double sampleValue = (minValue + maxValue) * .25 * (iconIndex + 1);

        ImageView iv = (ImageView)view.findViewById(R.id.iconImageView);
        ImageView tintedIcon = (ImageView)view.findViewById(R.id.iconImageView2);

        Typeface valueTypeface = Utils.getBebasNeue();
        Typeface unitsTypeface = Utils.getHelveticaNeue();

        // Type 1 uses the alternate icon set and the alt_numeric layout.
        if (pid.getDisplayType() == 1) {
            iv.setImageResource(alternateIcons[iconIndex]);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.alt_numeric);
            TextView valueText = (TextView) view.findViewById(R.id.value_num_alt);
            TextView unitText = (TextView) view.findViewById(R.id.units_alt);
            tintedIcon.setVisibility(View.VISIBLE);
            tintedIcon.setColorFilter(color);
            // In this layout the tint goes on tintedIcon and iv is left untinted.
            iv.setColorFilter(Color.TRANSPARENT);
            unitText.setTypeface(unitsTypeface);
            valueText.setTypeface(valueTypeface);
            // The format is built from the decimal places, so 2 gives "%.2f" and 50 prints as
            // 50.00 in the default locale.
            valueText.setText(String.format("%." + pid.getDecimalPlaces() + "f", sampleValue));
            // Imperial-capable PIDs show the active units string; the rest show their fixed units.
            if (pid.supportsImperial())
                unitText.setText(pid.getActiveUnitsString());
            else
                unitText.setText(pid.getUnitsString());
            layout.setVisibility(View.VISIBLE);

        } else if (pid.getDisplayType() == 0) {
            // Type 0 uses the standard icon for this position and applies the color directly to
            // iv.
            iv.setImageResource(displayIcons[iconIndex]);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.simple_numeric);
            TextView valueText = (TextView) view.findViewById(R.id.value_num);
            TextView unit = (TextView) view.findViewById(R.id.units);
            tintedIcon.setVisibility(View.GONE);
            iv.setColorFilter(color);

            unit.setTypeface(unitsTypeface);
            valueText.setTypeface(valueTypeface);
            valueText.setText(String.format("%." + pid.getDecimalPlaces() + "f", sampleValue));
            if (pid.supportsImperial())
                unit.setText(pid.getActiveUnitsString());
            else
                unit.setText(pid.getUnitsString());
            layout.setVisibility(View.VISIBLE);

        } else if (pid.getDisplayType() == 2) {
            // Type 2 shows the same bar icon on every page and sets iv visible explicitly.
            iv.setImageResource(R.drawable.ic_simple_bar);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.bar_numeric);
            TextView valueText = (TextView) view.findViewById(R.id.value_bar);
            TextView unit = (TextView) view.findViewById(R.id.units_bar);
            tintedIcon.setVisibility(View.GONE);
            iv.setVisibility(View.VISIBLE);
            iv.setColorFilter(color);
            unit.setTypeface(unitsTypeface);
            valueText.setTypeface(valueTypeface);
            valueText.setText(String.format("%." + pid.getDecimalPlaces() + "f", sampleValue));
            if (pid.supportsImperial())
                unit.setText(pid.getActiveUnitsString());
            else
                unit.setText(pid.getUnitsString());
            layout.setVisibility(View.VISIBLE);

        } else {
            // Any other type hides the icon and shows the description text, with the page color on
            // its background view.
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.description_layout);
            TextView txt = (TextView) view.findViewById(R.id.description_textView);
            iv.setVisibility(View.GONE);
            View v = view.findViewById(R.id.description_background);

            txt.setText(pid.getDescription());

            v.setBackgroundColor(color);
            txt.setTypeface(valueTypeface);
            tintedIcon.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        LinearLayout relativeLayout = (LinearLayout) inflater.inflate(
                R.layout.view_image, container, false);

        // pos decides both the icon and the sample value.
        int pos = this.getArguments().getInt("pos");

        MyLinearLayout rootLayout = (MyLinearLayout) relativeLayout
                .findViewById(R.id.root);
        float scale = this.getArguments().getFloat("scale");

        int color = this.getArguments().getInt("color");

        // Binding targets the inner root layout, while the outer inflated layout is returned as
        // the fragment's view.
        bindPidValue(rootLayout, color, pos);
        return relativeLayout;
    }

}
