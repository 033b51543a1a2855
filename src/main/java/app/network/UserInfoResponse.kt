package app.network

/**
 * The account's user info as PermissionRepository reads it: the HTTP status and the parent
 * account, whose groups grant permissions. parent is null when the server sent none.
 */
data class UserInfoResponse(
    val statusCode: Int,
    val parent: UserInfoParent?
)
