/*
 * Row model for repair-report feedback. The constructor copies the item key, the source's XML
 * namespace as the title, its getDtc value as the code, and the source itself. DiagnosticAdapter
 * later sets view to the inflated row so that markResolved and markUnresolved can toggle its child
 * views. Of the kind checks only isReport returns true, and the type is 0.
 */
package app.report.items;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.report.xml.RepairReport2;
import com.sybedor.miravik.R;
import com.sybedor.miravik.vehicle.VehicleSettings;

public class ReportItem implements ChartCallbacks {
    public String title;
    public String itemKey;
    public String code;
    /**
     * Null until the adapter binds the row; both mark methods dereference it.
     */
    public View view;

    public RepairReport2 source;

    /**
     * Source must be non-null, since its title and code are read here.
     */
    public ReportItem(String itemKey, final RepairReport2 source) {
        this.itemKey = itemKey;
        this.title = source.getXmlNamespace();
        this.code = source.getDtc();
        this.source = source;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public boolean isDivider() {
        return false;
    }

    @Override
    public boolean isChart() {
        return false;
    }

    @Override
    public boolean isOwnFix() {
        return false;
    }

    @Override
    public boolean isActionable() {
        return false;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public boolean isFooter() {
        return false;
    }

    @Override
    public boolean isReport() {
        return true;
    }

    @Override
    public boolean isCodeItem() {
        return false;
    }

    public void markResolved() {
        // Recording the code makes every later binding of a report row with the same code skip the
        // buttons.
        VehicleSettings.getInstance().addRepairReportReview(code);

        View buttonsView = view.findViewById(R.id.buttons);
        ConstraintLayout messageView = (ConstraintLayout)view.findViewById(R.id.message);

        buttonsView.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Used for a code that already has feedback: hides the headline and the message.
     */
    public void markUnresolved() {
        View headline = view.findViewById(R.id.headline);
        ConstraintLayout messageView = (ConstraintLayout)view.findViewById(R.id.message);

        headline.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
    }
}
