package reports;

import com.sybedor.miravik.services.ServiceReport;

/**
 * Holds the service report last downloaded, and the VIN it belongs to, for the service screens.
 */
public final class ReportStore {

    private static ServiceReport report;
    private static String vin;

    private ReportStore() {
    }

    public static synchronized void setReport(String reportVin, ServiceReport newReport) {
        vin = reportVin;
        report = newReport;
    }

    public static synchronized ServiceReport getReport() {
        return report;
    }

    public static synchronized String getVin() {
        return vin;
    }
}
