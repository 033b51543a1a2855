package mutex;

import kotlin.coroutines.Continuation;

/**
 * Mutual exclusion for coroutines.
 */
public interface Mutex {

    boolean tryLock(Object arg);

    boolean isLocked();

    /**
     * Acquires the lock.
     */
    Object lock(Object arg, Continuation continuation);

    /**
     * Releases the lock.
     */
    void unlock(Object arg);

    /**
     * Bridges for calls that leave the owner argument at its default; bit 0 of the mask selects null.
     */
    abstract class MutexHelpers {
        /**
         * A non-null superCall always throws, so these bridges never serve super calls. Only bit 0
         * of mask is read and the other bits are ignored.
         */
        public static Object lock(Mutex mutex, Object arg, Continuation continuation, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: lock");
            }
            // Bit 0 set discards any passed owner. For example, mask = 1 with an owner still calls
            // lock with null.
            if ((mask & 1) != 0) {
                arg = null;
            }
            return mutex.lock(arg, continuation);
        }

        public static boolean tryLock(Mutex mutex, Object arg, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: tryLock");
            }
            if ((mask & 1) != 0) {
                arg = null;
            }
            return mutex.tryLock(arg);
        }

        public static void unlock(Mutex mutex, Object arg,int mask,Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
            }
            if ((mask & 1) != 0) {
                arg = null;
            }
            mutex.unlock(arg);
        }
    }
}
