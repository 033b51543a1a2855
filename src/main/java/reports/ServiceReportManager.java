package reports;

import com.sybedor.miravik.services.ServiceReport;

/**
 * The VIN the service screen works on and the stored service report for it.
 */
public class ServiceReportManager {

    private String vin = "";

    public String getVin() {
        return vin;
    }

    public void setVin(String newVin) {
        vin = newVin == null ? "" : newVin;
    }

    /**
     * The stored report, when it was downloaded for this VIN; otherwise null.
     */
    public ServiceReport getReport() {
        String storedVin = ReportStore.getVin();
        if (storedVin == null || !storedVin.equalsIgnoreCase(vin)) {
            return null;
        }
        return ReportStore.getReport();
    }

    /**
     * True when the report has a battery section.
     */
    public boolean isBatterySupported() {
        ServiceReport report = getReport();
        return report != null && report.batteryOptions != null;
    }
}
