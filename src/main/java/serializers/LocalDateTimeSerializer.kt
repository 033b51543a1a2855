package serializers

import app.descriptor.DescriptorFactory
import app.rpc.DescribedService
import factory.DateTimeParts
import serialization.listener.Message

object LocalDateTimeSerializer : DescribedService {
    override val descriptor = DescriptorFactory.primitiveDescriptor(
        name = "LocalDateTime",
        kind = O3.c_2.i_2.a
    )

    /**
     * Throws ClassCastException unless value is DateTimeParts; the date-time is written as its
     * toString text.
     */
    override fun dispatch(encoder: Message, value: Any) = 
        encodeValue(encoder, value as DateTimeParts)

    fun encodeValue(encoder: Message, value: DateTimeParts) {
        encoder.encodeString(value.toString())
    }
}
