/*
 * Base class for flow operators that wrap an upstream flow, with subclasses supplying flowCollect.
 * collect takes the cheapest path that is allowed. With no buffer requested and an unchanged
 * context, it collects inline. When only non-dispatcher context elements change, it collects in
 * the new context without dispatching. Otherwise it falls back to ChannelFlow's channel-based
 * collection, which calls produceImpl to send upstream values into the producer.
 */
package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.newCoroutineContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

internal abstract class ChannelFlowOperator<S, T>(
    @JvmField
    protected val flow: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {
    /**
     * Implemented by subclasses to collect the upstream [flow] into [collector].
     */
    protected abstract suspend fun flowCollect(collector: FlowCollector<T>)

    override suspend fun collect(collector: FlowCollector<T>) {
        // Only the optional-channel capacity allows the channel to be skipped; any explicit buffer
        // always goes through the channel.
        if (capacity == Channel.OPTIONAL_CHANNEL) {
            val nextContext = coroutineContext
            val newContext = nextContext.newCoroutineContext(context)
            // Merging gave back the same context, so this operator adds nothing and upstream can
            // run right in the caller's coroutine.
            if (newContext == nextContext) {
                return flowCollect(collector)
            }
            // The dispatcher is unchanged, so no thread switch is needed, although the other
            // context elements differ.
            if (newContext[ContinuationInterceptor] == nextContext[ContinuationInterceptor]) {
                return collectWithContextUndispatched(collector, newContext)
            }
        }

        return super.collect(collector)
    }

    protected override suspend fun produceImpl(scope: ProducerScope<T>): Unit =
        flowCollect(SendingCollector(scope))

    /**
     * When we know that [newContext] didn't change dispatchers, we can perform safe-collection, but directly in the
     * current dispatcher via [withContextUndispatched].
     */
    private suspend fun collectWithContextUndispatched(
        collector: FlowCollector<T>,
        newContext: CoroutineContext
    ) {
        // The downstream collector is wrapped so its emissions run in the caller's original
        // context while upstream runs in newContext.
        val originalContextCollector = collector.withUndispatchedContextCollector(coroutineContext)
        return withContextUndispatched(newContext, value = originalContextCollector, block = { flowCollect(it) })
    }

    override fun toString(): String = "$flow -> ${super.toString()}"
}
