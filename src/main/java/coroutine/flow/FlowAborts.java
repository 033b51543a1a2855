package coroutine.flow;

import kotlinx.coroutines.flow.internal.AbortFlowException;

public abstract class FlowAborts {
  // Rethrows the abort unless it was raised by the given owner.
  public static final void rethrowIfNotOwner(AbortFlowException e, Object owner) {
    // The owner is compared by reference, so an equal but distinct object still rethrows.
    if(e.owner != owner) {
      throw e;
    }
  }
}
