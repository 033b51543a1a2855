package serializers

import app.descriptor.DescriptorFactory
import app.rpc.DescribedService
import factory.ReportsProvider
import serialization.listener.Message

object TimeZoneSerializer : DescribedService {
    override val descriptor = DescriptorFactory.primitiveDescriptor(
        name = "TimeZone",
        kind = O3.c_2.i_2.a
    )

    override fun dispatch(encoder: Message, value: Any) = 
        encodeValue(encoder, value as ReportsProvider)

    /**
     * Only the zone id is written; dispatch throws ClassCastException for a non-ReportsProvider
     * value.
     */
    fun encodeValue(encoder: Message, value: ReportsProvider) {
        encoder.encodeString(value.id)
    }
}
