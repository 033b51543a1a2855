package serializers

import app.descriptor.DescriptorFactory
import app.rpc.DescribedService
import factory.FixedOffsetTimeZone
import serialization.listener.Message

object FixedOffsetTimeZoneSerializer : DescribedService {
    override val descriptor = DescriptorFactory.primitiveDescriptor(
        name = "FixedOffsetTimeZone",
        kind = O3.c_2.i_2.a
    )

    /**
     * Throws ClassCastException if value is not a FixedOffsetTimeZone; the zone is written as one
     * string.
     */
    override fun dispatch(encoder: Message, value: Any) = 
        encodeValue(encoder, value as FixedOffsetTimeZone)

    fun encodeValue(encoder: Message, value: FixedOffsetTimeZone) {
        encoder.encodeString(value.a())
    }
}
