/*
 * A Flow that can be fused with a coroutine context, a buffer capacity and an overflow policy,
 * returning a new Flow.
 */
package coroutine.flow;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.channels.BufferOverflow;

import kotlinx.coroutines.flow.Flow;

public interface Fuseable extends Flow {
  Flow fuse(CoroutineContext context, int capacity, BufferOverflow bufferOverflow);

  public abstract class FuseableDefaults {
    // Each set bit in mask replaces the matching argument with its default.
    public static Flow fuseWithDefaults(Fuseable fuseable, CoroutineContext context, int capacity, BufferOverflow bufferOverflow, int mask, Object superCall) {
      if(superCall != null) {
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
      } else {
        return fuseable.fuse((mask & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context, (mask & 2) != 0 ? -3 : capacity, (mask & 4) != 0 ? BufferOverflow.SUSPEND : bufferOverflow);
      }
    }
  }
}
