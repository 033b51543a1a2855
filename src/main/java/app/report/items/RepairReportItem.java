package app.report.items;

/**
 * A value row of a report list (type 3): title (e.g. the PID number), description and the value
 * text shown as comments.
 */
public class RepairReportItem implements ChartCallbacks {
    public String title;
    public String description;
    public String comments;

    public RepairReportItem(String title, String description, String comments) {
        this.title = title;
        this.description = description;
        this.comments = comments;
    }

    @Override
    public int getType() {
        return 3;
    }
}
