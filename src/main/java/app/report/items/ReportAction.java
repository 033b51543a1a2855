package app.report.items;

/**
 * The action and fix a user reported for a set of codes on one vehicle, with the date reported.
 */
public class ReportAction {
    public String codes;
    public String ecuAddress;
    public String action;
    public String fix;
    public String date;

    public ReportAction(String codes, String ecuAddress, String action, String fix, String date) {
        this.codes = codes;
        this.ecuAddress = ecuAddress;
        this.action = action;
        this.fix = fix;
        this.date = date;
    }

    /**
     * True when nothing was reported yet.
     */
    public boolean isEmpty() {
        return action.isEmpty() && fix.isEmpty() && date.isEmpty();
    }
}
