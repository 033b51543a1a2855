package serializers

import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import app.rpc.DescribedService
import kotlinx.serialization.encoding.Encoder

object LocalDateTimeSerializer : DescribedService {
    override fun getDescriptor() = PrimitiveSerialDescriptor(
        serialName = "LocalDateTime",
        kind = PrimitiveKind.STRING
    )

    /**
     * Throws ClassCastException unless value is a LocalDateTime; the date-time is written as its
     * toString text.
     */
    override fun dispatch(encoder: Encoder, value: Any) = 
        encodeValue(encoder, value as LocalDateTime)

    fun encodeValue(encoder: Encoder, value: LocalDateTime) {
        encoder.encodeString(value.toString())
    }
}
