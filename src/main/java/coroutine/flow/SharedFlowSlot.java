/*
 * Declares a slot that tryAllocate claims for a flow and free releases, returning an array of
 * Continuation objects.
 */
package coroutine.flow;

import kotlin.coroutines.Continuation;

public abstract class SharedFlowSlot {
  public abstract boolean tryAllocate(Object flow);

  public abstract Continuation[] free(Object flow);
}
