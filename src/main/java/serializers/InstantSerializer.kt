package serializers

import app.descriptor.DescriptorFactory
import app.rpc.DescribedService
import factory.ReportInstant
import serialization.listener.Message

object InstantSerializer : DescribedService {
    override val descriptor = DescriptorFactory.primitiveDescriptor(
        name = "Instant",
        kind = O3.c_2.i_2.a
    )
    
    /**
     * Throws ClassCastException for a non-ReportInstant value; the instant is written as its
     * toString text.
     */
    override fun dispatch(encoder: Message, value: Any) = 
        encodeValue(encoder, value as ReportInstant)

    fun encodeValue(encoder: Message, value: ReportInstant) {
        encoder.encodeString(value.toString())
    }
}
