package app.network

import annotations.Json
import annotations.JsonClass

/**
 * The parent account of a user; groups holds the ids of the permission groups it belongs to.
 */
@JsonClass(generateAdapter = true)
data class UserInfoParent(
    @Json(name = "groups") val groups: List<String>?
)
