package serializers

import app.descriptor.DescriptorFactory
import app.rpc.DescribedService
import factory.UtcOffset
import serialization.listener.Message

object UtcOffsetSerializer : DescribedService {
    override val descriptor = DescriptorFactory.primitiveDescriptor(
        name = "UtcOffset",
        kind = O3.c_2.i_2.a
    )
    
    /**
     * Throws ClassCastException for a non-UtcOffset value; the offset is written as its toString
     * text.
     */
    override fun dispatch(encoder: Message, value: Any) = 
        encodeValue(encoder, value as UtcOffset)

    fun encodeValue(encoder: Message, value: UtcOffset) {
        encoder.encodeString(value.toString())
    }
}
