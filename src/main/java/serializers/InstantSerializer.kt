/*
 * Serializes kotlinx-datetime Instant values as primitive strings for an untyped DescribedService
 * dispatcher, which reaches encodeValue through a cast.
 */
package serializers

import kotlinx.datetime.Instant
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import app.rpc.DescribedService
import kotlinx.serialization.encoding.Encoder

object InstantSerializer : DescribedService {
    /**
     * A new descriptor is built on each call; its STRING kind tells encoders to expect exactly one
     * string value.
     */
    override fun getDescriptor() = PrimitiveSerialDescriptor(
        serialName = "Instant",
        kind = PrimitiveKind.STRING
    )
    
    /**
     * Throws ClassCastException for a non-Instant value; the instant is written as its
     * toString text.
     */
    override fun dispatch(encoder: Encoder, value: Any) = 
        encodeValue(encoder, value as Instant)

    fun encodeValue(encoder: Encoder, value: Instant) {
        encoder.encodeString(value.toString())
    }
}
