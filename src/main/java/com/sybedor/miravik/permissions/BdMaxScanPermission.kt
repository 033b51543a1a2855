package com.sybedor.miravik.permissions

/**
 *  Identifies the possible states of the [PermissionRepository]
 */
enum class BdMaxScanPermission {
    DENIED,
    /**
     * EXPIRED is set by getPermission once the stored expiry time has passed.
     */
    EXPIRED,
    APPROVED
}
