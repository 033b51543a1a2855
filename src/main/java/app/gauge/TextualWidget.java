/*
 * Text-only dashboard widget that shows a PID's formatted value under a description, beside a
 * colored bar. The constructor finds the three views and sizes the value text for the default
 * size. bindPid, or the first updateFromPid, copies the PID's descriptions and color once;
 * pidBound guards this. Later updates only rewrite the value. Each change of value, binding or
 * layout runs the text fitting again, so the value stays sized to the widget's pixel box.
 */
package app.gauge;

import android.graphics.Paint;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.sybedor.miravik.R;
import com.sybedor.miravik.bdwidget.BDWidgetSize;
import com.sybedor.miravik.bdwidget.BDWidgetType;
import com.sybedor.miravik.utils.BDWidgetUtils;
import com.sybedor.miravik.vehicle.BDPid;

import java.util.ArrayList;
import java.util.Arrays;

public class TextualWidget extends BaseWidgetView {

    boolean pidBound = false;

    int minTextSize = 5;
    int maxTextSize = 16;

    View colorBar;

    TextView valueView;
    TextView descriptionView;

    String shortDescription;
    String description;

    public TextualWidget(View itemView) {

        view = itemView;

        type = BDWidgetType.TEXTUAL;
        size = BDWidgetUtils.getDefaultSize(type);

        allowedSizes = new ArrayList<>(Arrays.asList(BDWidgetSize.BDWidgetSize2x2, BDWidgetSize.BDWidgetSize4x1, BDWidgetSize.BDWidgetSize4x2, BDWidgetSize.BDWidgetSize4x3, BDWidgetSize.BDWidgetSize6x1));

        descriptionView = itemView.findViewById(R.id.descriptionText);
        valueView = itemView.findViewById(R.id.valueText);
        colorBar = itemView.findViewById(R.id.colorBar);

        resizeValueText();
    }

    private void resizeValueText() {

        // The value's target is 65% of the widget height, so a 200 px tall widget gives 130. That
        // target is fitted against the full width, with minTextSize and maxTextSize passed as
        // bounds.
        int newSize = (int) (((int) BDWidgetUtils.getHeightPx(size) * 0.65));
        float fittedSize = BDWidgetUtils.fitTextSize(newSize,(int) BDWidgetUtils.getWidthPx(size), valueView, minTextSize, maxTextSize);

        // Skips setTextSize when the size is unchanged, so an unchanged size causes no extra
        // relayout.
        if(fittedSize != valueView.getTextSize()) {
            valueView.setTextSize(fittedSize);
        }
    }

    private void bindPidDetails(BDPid pid) {

        pidBound = true;

        shortDescription = pid.getShortDescription();
        description = pid.getDescription();

        colorBar.setBackgroundColor(pid.getColor());

        updateDescription();
        resizeValueText();
    }

    private void updateDescription() {

        // The text size is reapplied from the global scale before measuring, so the measurement
        // uses the current scale.
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, BDWidgetUtils.getTextScale());

        // There is nothing to choose until both strings are bound, but the scaled size above is
        // still applied.
        if(shortDescription == null || description == null) {
            return;
        }

        String descriptionString;

        Paint textPaint = new TextPaint();
        textPaint.setTextSize(descriptionView.getTextSize());

        // The paint uses the view's pixel text size, so the result compares directly with the
        // pixel width. Before layout the width is 0, so any non-empty description falls back to
        // the short one until refreshLayout runs again.
        float size = textPaint.measureText(description);

        // fall back to the short description when the full one does not fit
        if(size > descriptionView.getWidth()) {
            descriptionString = shortDescription;
        }
        else {
            descriptionString = description;
        }

        descriptionView.setText(descriptionString);
    }


    private void updateValue(BDPid pid) {

        String newValue = pid.getDataFormatter().getFormattedValue();

        // The new text is compared with the shown text, so an unchanged reading causes no text
        // update or refit.
        if(!newValue.equals(valueView.getText())) {
            valueView.setText(newValue);
            resizeValueText();
        }
    }

    @Override
    public void bindPid(BDPid pid) {

        bindPidDetails(pid);
        // The placeholder stays until the first updateValue replaces it.
        valueView.setText("Unknown");
    }

    @Override
    public boolean equals(Object obj) {

        if(!(obj instanceof TextualWidget)) {
            return false;
        }

        TextualWidget widget = (TextualWidget) obj;

        // Identity is the PID id, type and size. hashCode uses the same three fields, so equal
        // widgets hash alike.
        return pidId.equals(widget.pidId) && type.equals(widget.type) && size.equals(widget.size);
    }

    @Override
    public void refreshLayout() {
        updateDescription();
        resizeValueText();
    }

    @Override
    public void animateToSize(BDWidgetSize newSize) {

        super.animateToSize(newSize);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{pidId, size, type});
    }

    @Override
    public void updateFromPid() {

        // With no PID attached there is nothing to show.
        if(pid == null) return;

        if(!pidBound) {
            bindPidDetails(pid);
        }

        updateValue(pid);
    }

}
