/*
 * A FlowCollector that forwards every emitted value into a SendChannel, suspending when the
 * channel's send does.
 */
package coroutine.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.channels.SendChannel;

import kotlinx.coroutines.flow.FlowCollector;

public final class ChannelEmitter implements FlowCollector {
    private final SendChannel channel;

    @Override
    public Object emit(Object t, Continuation continuation) {
        Object receive = this.channel.send(t, continuation);
        // If send suspended, its suspension marker is passed up so the caller suspends too;
        // otherwise the emit reports completion with Unit.
        return receive == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? receive : Unit.INSTANCE;
    }

    public ChannelEmitter(SendChannel channel) {
        this.channel = channel;
    }
}
