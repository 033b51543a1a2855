package battery.vag;

import com.sybedor.core.battery.BatteryRegistrationReport;

import java.util.HashMap;
import java.util.Map;

/**
 * Common part of the objects that decode and encode the battery values of one ECU layout: the
 * run's report, a one-line description and the values as report fields.
 */
public abstract class BatteryRoutine {

    protected BatteryRegistrationReport report;

    public void setReport(BatteryRegistrationReport newReport) {
        report = newReport;
    }

    public abstract String describe();

    public abstract HashMap toReportFields();

    /**
     * Records the values read from the ECU in the report before new values replace them. Values
     * that cannot be turned into report fields are skipped.
     */
    public void prepareAdaptation() {
        if (report == null) {
            return;
        }
        HashMap fields;
        try {
            fields = toReportFields();
        } catch (RuntimeException e) {
            // A value read from the ECU that the tables do not list is left out of the report.
            return;
        }
        for (Object entry : fields.entrySet()) {
            Map.Entry field = (Map.Entry) entry;
            report.setField((BatteryRegistrationReport.Fields) field.getKey(), String.valueOf(field.getValue()));
        }
    }
}
