package factory;

import kotlinx.datetime.Instant;
import kotlinx.datetime.LocalDateTime;
import kotlinx.datetime.TimeZone;
import kotlinx.datetime.TimeZoneKt;

public abstract class FactoryHelper {

  /**
   * The factory argument is an Instant; both arguments are passed through unchanged.
   */
  public static final LocalDateTime create(Instant factory, TimeZone reports) {
    return TimeZoneKt.toLocalDateTime(factory, reports);
  }
}
