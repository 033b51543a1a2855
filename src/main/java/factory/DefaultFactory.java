package factory;

import kotlinx.datetime.Instant;

public final class DefaultFactory {

  public static final DefaultFactory INSTANCE = new DefaultFactory();

  private DefaultFactory() {
  }

  /**
   * Calls Instant.Companion.now on every call; nothing is cached.
   */
  public Instant create() {
    return Instant.Companion.now();
  }
}
