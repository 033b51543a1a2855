/*
 * A SharedFlow of Integer that also serves as a StateFlow. The current value is the single
 * replayed element, which the constructor seeds.
 */
package coroutine.flow;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.SharedFlowImpl;

import kotlinx.coroutines.flow.StateFlow;

final class CounterSharedFlow extends SharedFlowImpl<Integer> implements StateFlow<Integer> {
  /**
   * The value is read inside synchronized(this), the same monitor addToValue uses, so a read never
   * interleaves with an add.
   */
  @Override
  public Integer getValue() {
    Integer value;
    synchronized(this) {
      value = ((Number)this.getLastReplayedLocked()).intValue();
    }
    return value;
  }

  /**
   * The read and the emit of the sum happen under one lock, so concurrent adds are not lost. For
   * example, a value of 5 with addToValue(3) emits 8. It returns tryEmit's result.
   */
  public final boolean addToValue(int delta) {
    boolean emitted;
    synchronized(this) {
      emitted = this.tryEmit(((Number)this.getLastReplayedLocked()).intValue() + delta);
    }
    return emitted;
  }

  // Raw parameters: the one inherited collect serves both Flow's and SharedFlow's signatures.
  @Override
  public Object collect(FlowCollector collector, Continuation continuation) {
    return super.collect(collector, continuation);
  }

  public CounterSharedFlow(int initialValue) {
    // Replay 1 keeps exactly the latest value, and the overflow policy drops the oldest buffered
    // element instead of suspending.
    super(1, Integer.MAX_VALUE, BufferOverflow.DROP_OLDEST);
    this.tryEmit(initialValue);
  }
}
