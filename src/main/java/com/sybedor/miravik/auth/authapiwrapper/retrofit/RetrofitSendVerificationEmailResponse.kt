/*
 * Decoded JSON reply whose only field is a non-null message string.
 */
package com.sybedor.miravik.auth.authapiwrapper.retrofit

import annotations.Json
import annotations.JsonClass

@JsonClass(generateAdapter = true)
data class RetrofitSendVerificationEmailResponse(@Json(name = "message") val message: String)
