/*
 * Serializes a UtcOffset as a primitive string named UtcOffset using its toString text; dispatch
 * casts the untyped value and throws ClassCastException when it is not a UtcOffset.
 */
package serializers

import kotlinx.datetime.UtcOffset
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import app.rpc.DescribedService
import kotlinx.serialization.encoding.Encoder

object UtcOffsetSerializer : DescribedService {
    override fun getDescriptor() = PrimitiveSerialDescriptor(
        serialName = "UtcOffset",
        kind = PrimitiveKind.STRING
    )
    
    override fun dispatch(encoder: Encoder, value: Any) = 
        encodeValue(encoder, value as UtcOffset)

    fun encodeValue(encoder: Encoder, value: UtcOffset) {
        encoder.encodeString(value.toString())
    }
}
