package factory;

public abstract class FactoryHelper {

  /**
   * The factory argument is a ReportInstant; both arguments are passed through unchanged.
   */
  public static final DateTimeParts create(ReportInstant factory, ReportsProvider reports) {
    return ReportOwnFixItem.toDateTimeParts(factory, reports);
  }
}
