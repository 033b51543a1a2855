package app.network

import annotations.Json
import annotations.JsonClass

/**
 * Body of the user info reply; parent may be missing.
 */
@JsonClass(generateAdapter = true)
data class RetrofitUserInfoResponse(
    @Json(name = "parent") val parent: UserInfoParent?
)
