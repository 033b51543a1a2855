package coroutine.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.channels.g_2;

import flowapi.FlowCollector;

public final class ChannelEmitter implements FlowCollector {
    private final g_2 channel;

    @Override
    public Object emit(Object t, Continuation continuation) {
        Object receive = this.channel.D(t, continuation);
        // The suspension marker is passed through so the caller suspends. Any other result is
        // reported as Unit, and the channel's own return value is dropped.
        return receive == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? receive : Unit.INSTANCE;
    }

    public ChannelEmitter(g_2 channel) {
        this.channel = channel;
    }
}
