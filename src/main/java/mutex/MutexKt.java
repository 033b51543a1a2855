package mutex;

import kotlinx.coroutines.internal.Symbol;

import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexImpl;

public abstract class MutexKt {

    private static final Symbol NO_OWNER;
    private static final Symbol ALREADY_LOCKED_BY_OWNER;

    static { NO_OWNER = new Symbol("NO_OWNER"); ALREADY_LOCKED_BY_OWNER = new Symbol("ALREADY_LOCKED_BY_OWNER"); }


    /**
     * Creates a new mutex, initially locked if {@code locked} is true.
     */
    public static final Mutex createMutex(boolean locked) {
        return new MutexImpl(locked);
    }

    // Default-argument bridge: bit 0 of the mask selects the default (unlocked).
    public static Mutex createMutexWithDefaults(boolean locked, int mask, Object unused) {
        // Bit 0 set forces an unlocked mutex whatever locked holds, so mask 1 with locked true
        // gives an unlocked one. The unused argument is never read.
        return createMutex((mask & 1) != 0 ? false : locked);
    }

    /**
     * Returns the same instance on every call, built once in the static block.
     */
    public static final Symbol getNoOwner() {
        return NO_OWNER;
    }

}
