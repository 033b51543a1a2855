package factory;

public final class DefaultFactory {

  public static final DefaultFactory INSTANCE = new DefaultFactory();

  private DefaultFactory() {
  }

  /**
   * Calls ReportInstant.Companion.now on every call; nothing is cached.
   */
  public ReportInstant create() {
    return ReportInstant.Companion.now();
  }
}
