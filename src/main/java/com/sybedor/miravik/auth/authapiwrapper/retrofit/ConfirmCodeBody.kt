/*
 * JSON request body pairing an email and uid with a code sent as verification_code.
 */
package com.sybedor.miravik.auth.authapiwrapper.retrofit

import annotations.Json
import annotations.JsonClass

@JsonClass(generateAdapter = true)
data class ConfirmCodeBody(
    @Json(name = "email") val email: String,
    @Json(name = "uid") val uid: String,
    @Json(name = "verification_code") val code: String
)
