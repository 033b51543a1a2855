/*
 * Provides one shared zero-length Continuation array, so code can return an empty array without
 * allocating a new one.
 */
package coroutine.flow;

import kotlin.coroutines.Continuation;

public abstract class EmptyContinuations {
  public static final Continuation[] EMPTY = new Continuation[0];

}
