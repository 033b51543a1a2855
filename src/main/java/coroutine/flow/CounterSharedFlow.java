package coroutine.flow;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.SharedFlowImpl;

import flowapi.ValueFlow;

final class CounterSharedFlow extends SharedFlowImpl<Integer> implements ValueFlow {
  @Override
  public Integer getValue() {
    Integer value;
    synchronized(this) {
      value = ((Number)this.L()).intValue();
    }
    return value;
  }

  public final boolean addToValue(int delta) {
    boolean emitted;
    // The read and the update happen under one lock, so concurrent deltas are not lost.
    synchronized(this) {
      emitted = this.a(((Number)this.L()).intValue() + delta);
    }
    return emitted;
  }

  public CounterSharedFlow(int initialValue) {
    // A replay of one keeps the latest count available. When the buffer overflows, the oldest
    // values are dropped instead of suspending.
    super(1, Integer.MAX_VALUE, BufferOverflow.DROP_OLDEST);
    this.a(initialValue);
  }
}
