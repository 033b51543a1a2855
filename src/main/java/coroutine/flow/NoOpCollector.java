/*
 * A single shared FlowCollector that discards every value and completes each emit at once without
 * suspending.
 */
package coroutine.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class NoOpCollector implements FlowCollector {
  public static final NoOpCollector INSTANCE = new NoOpCollector();

  @Override
   public Object emit(Object value, Continuation $completion){
     return Unit.INSTANCE;
  }

  /**
   * The constructor is private, so INSTANCE is the only collector of this type.
   */
  private NoOpCollector() {
     super();
  }
}
