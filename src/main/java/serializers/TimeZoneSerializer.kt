/*
 * Serializes a kotlinx-datetime TimeZone as a primitive string named TimeZone through the untyped
 * DescribedService dispatch, which casts and forwards to encodeValue.
 */
package serializers

import kotlinx.datetime.TimeZone
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import app.rpc.DescribedService
import kotlinx.serialization.encoding.Encoder

object TimeZoneSerializer : DescribedService {
    /**
     * A new descriptor is built on each call; its STRING kind matches the single encodeString in
     * encodeValue.
     */
    override fun getDescriptor() = PrimitiveSerialDescriptor(
        serialName = "TimeZone",
        kind = PrimitiveKind.STRING
    )

    override fun dispatch(encoder: Encoder, value: Any) = 
        encodeValue(encoder, value as TimeZone)

    /**
     * Only the zone id is written; dispatch throws ClassCastException for a non-TimeZone
     * value.
     */
    fun encodeValue(encoder: Encoder, value: TimeZone) {
        encoder.encodeString(value.id)
    }
}
