package app.report.items;

/**
 * Section title row of the repair report ("Code Definition", "... Reported Fixes", ...).
 */
public class HeaderItem implements ChartCallbacks {
    private final String title;

    public HeaderItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public boolean isHeader() {
        return true;
    }
}
