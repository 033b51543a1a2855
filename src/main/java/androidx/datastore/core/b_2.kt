package androidx.datastore.core

import M.r_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import z3.p_2

/**
 * Internal message model used for communication with the
 * public DataStoreImpl instance.
 */
internal sealed class b_2 {
    /**
     * Message requesting an update to be made. This contains the function to apply to the data,
     * the ack to signal the result back to the sender, a state and the context of the sender.
     */
    class a_2(
        transform: Function2<Any, Continuation<Any>, Any>,
        ack: p_2,
        state: r_2?,
        callerContext: CoroutineContext
    ) : b_2() {
        /**
         * Accessor letters don't follow field letters: a() returns the ack, b() the caller
         * context, c() the state, and d() the transform.
         */
        private val a = transform
        private val b = ack
        private val c = state
        private val d = callerContext

        fun a(): p_2 = b

        fun b(): CoroutineContext = d

        /**
         * The state may be null.
         */
        fun c(): r_2? = c

        fun d(): Function2<Any, Continuation<Any>, Any> = a
    }
}
