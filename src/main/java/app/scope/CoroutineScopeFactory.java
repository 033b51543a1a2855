package app.scope;

import kotlin.NotImplementedError;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import z3.N_2;
import z3.p0_2;

public abstract class CoroutineScopeFactory {
    public static final CloseableCoroutineScope createScope() {
        CoroutineContext coroutineContext;
        // If this lookup throws either error, an empty context is used instead, so building a
        // scope never fails here.
        try {
            coroutineContext = N_2.c().A();
        } catch (NotImplementedError | IllegalStateException e) {
            coroutineContext = EmptyCoroutineContext.INSTANCE;
        }
        return new CloseableCoroutineScope(coroutineContext.plus(p0_2.b(null, 1, null)));
    }
}
