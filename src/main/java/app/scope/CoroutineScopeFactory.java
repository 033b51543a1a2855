/*
 * Creates a closeable coroutine scope on the main thread's immediate dispatcher with a supervisor
 * job, so one failed child does not cancel the others.
 */
package app.scope;

import kotlin.NotImplementedError;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public abstract class CoroutineScopeFactory {
    public static final CloseableCoroutineScope createScope() {
        CoroutineContext coroutineContext;
        try {
            coroutineContext = Dispatchers.getMain().getImmediate();
        } catch (NotImplementedError | IllegalStateException e) {
            // With no main dispatcher available, the scope carries no dispatcher, so coroutines
            // launched in it use Dispatchers.Default.
            coroutineContext = EmptyCoroutineContext.INSTANCE;
        }
        return new CloseableCoroutineScope(coroutineContext.plus(SupervisorKt.SupervisorJob(null)));
    }
}
