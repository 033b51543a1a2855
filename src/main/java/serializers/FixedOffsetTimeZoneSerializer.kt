/*
 * Serializes a FixedOffsetTimeZone as a primitive string named FixedOffsetTimeZone, writing only
 * its id; dispatch casts the untyped value and throws ClassCastException for anything else.
 */
package serializers

import kotlinx.datetime.FixedOffsetTimeZone
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import app.rpc.DescribedService
import kotlinx.serialization.encoding.Encoder

object FixedOffsetTimeZoneSerializer : DescribedService {
    override fun getDescriptor() = PrimitiveSerialDescriptor(
        serialName = "FixedOffsetTimeZone",
        kind = PrimitiveKind.STRING
    )

    override fun dispatch(encoder: Encoder, value: Any) = 
        encodeValue(encoder, value as FixedOffsetTimeZone)

    fun encodeValue(encoder: Encoder, value: FixedOffsetTimeZone) {
        encoder.encodeString(value.id)
    }
}
