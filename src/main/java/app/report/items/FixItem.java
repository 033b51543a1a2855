package app.report.items;

/**
 * One fix or code-definition line of the repair report; DiagnosticAdapter draws it as a fix row (type 1) and offers a buy button for "Replace" fixes.
 */
public class FixItem implements ChartCallbacks {
    public String title;
    public String vin;
    public String moduleAcronym;

    public FixItem(String title) {
        this.title = title;
    }

    @Override
    public int getType() {
        return 1;
    }
}
