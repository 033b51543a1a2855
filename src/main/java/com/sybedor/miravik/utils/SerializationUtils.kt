/*
 * Turns a typed list into an org.json JSONArray by first encoding it to a JSON string with
 * kotlinx.serialization.
 */
package com.sybedor.miravik.utils

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONArray

object SerializationUtils {
    @JvmStatic
    fun <T> toJsonArray(
        serializer: KSerializer<T>,
        value: List<T>
    ): JSONArray {
        // The default Json configuration applies, so properties left at their default values are
        // not written out.
        val serialized = Json.encodeToString(ListSerializer(serializer), value)
        return JSONArray(serialized)
    }
}
