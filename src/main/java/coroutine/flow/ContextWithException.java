/*
 * A CoroutineContext that carries a Throwable in the public cause field and hands all four context
 * operations to a wrapped context.
 */
package coroutine.flow;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class ContextWithException implements CoroutineContext {
  private final CoroutineContext delegate;

  public final Throwable cause;

  public ContextWithException(Throwable cause, CoroutineContext delegate) {
    this.delegate = delegate;
    this.cause = cause;
  }

  @Override
  public Object fold(Object initial, Function2 operation) {
    return this.delegate.fold(initial, operation);
  }

  @Override
  public Element get(Key key) {
    return this.delegate.get(key);
  }

  @Override
  public CoroutineContext minusKey(Key key) {
    return this.delegate.minusKey(key);
  }

  /**
   * plus and minusKey return the delegate's result, so contexts derived from this one no longer
   * carry cause.
   */
  @Override
  public CoroutineContext plus(CoroutineContext context) {
    return this.delegate.plus(context);
  }
}
