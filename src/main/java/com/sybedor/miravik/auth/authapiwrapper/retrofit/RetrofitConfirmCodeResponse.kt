/*
 * Decoded JSON reply with a required valid flag and a message that may be null.
 */
package com.sybedor.miravik.auth.authapiwrapper.retrofit

import annotations.Json
import annotations.JsonClass

@JsonClass(generateAdapter = true)
data class RetrofitConfirmCodeResponse(
    @Json(name = "valid") val valid: Boolean,
    @Json(name = "message") val message: String?
)
