/*
 * JSON request body with the email and uid, both required non-null strings.
 */
package com.sybedor.miravik.auth.authapiwrapper.retrofit

import annotations.Json
import annotations.JsonClass

@JsonClass(generateAdapter = true)
data class SendVerificationEmailBody(@Json(name = "email") val email: String, @Json(name = "uid") val uid: String)
