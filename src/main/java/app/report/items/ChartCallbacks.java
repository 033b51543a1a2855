package app.report.items;

/**
 * A row of the repair-report list (DiagnosticAdapter). The adapter picks the row layout from
 * these flags, checked in its order (header/footer, code, actionable, divider, chart, video,
 * report, own fix), then from getType(). A row answers only the flags that describe it.
 */
public interface ChartCallbacks {
    int getType();

    default boolean isChart() {
        return false;
    }

    default boolean isOwnFix() {
        return false;
    }

    default boolean isActionable() {
        return false;
    }

    default boolean isHeader() {
        return false;
    }

    default boolean isVideo() {
        return false;
    }

    default boolean isDivider() {
        return false;
    }

    default boolean isFooter() {
        return false;
    }

    default boolean isReport() {
        return false;
    }

    default boolean isCodeItem() {
        return false;
    }
}
