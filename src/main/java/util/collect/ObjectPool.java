/*
 * Declares the pool contract: acquire yields an instance, and release returns one and reports the
 * outcome as a boolean.
 */
package util.collect;

public abstract interface ObjectPool<T> {
  T acquire();

  boolean release(T object);
}
