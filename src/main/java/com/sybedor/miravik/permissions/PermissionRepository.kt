package com.sybedor.miravik.permissions

import app.network.UserInfoResponse
import app.time.Clock
import app.connection.ConnectionStateProvider
import com.sybedor.miravik.analytics.UserInfoApiWrapper
import java.net.HttpURLConnection
import storage.PermissionGroups
import storage.PermissionStorageWrapper
import storage.ServerClock

/**
 *  This class stores the current permissions held by the device, and provides a method to
 *  request an update from the [UserInfoApiWrapper].
 */
class PermissionRepository(
    private val userInfoApiWrapper: UserInfoApiWrapper,
    private val timeWrapper: Clock,
) {
    private var cache: ConnectionStateProvider? = null
    private var storage: PermissionStorageWrapper? = null

    /**
     * Starts APPROVED, but while expiresAt is 0 getPermission reports EXPIRED until a fetch sets a
     * later expiry.
     */
    private var permission: BdMaxScanPermission = BdMaxScanPermission.APPROVED

    // Offset added to the stored expiry time
    private val clockOffset: Long =
        ServerClock.instance.offset()
    private var expiresAt: Long = 0L

    /**
     *  Makes a network request to fetch the current status of the user's BdMax permissions
     *  if the [ConnectionStateProvider] allows it.
     */
    suspend fun fetchBdMaxPermission(): Boolean {
        // Copied to a local because the mutable property cannot be smart-cast between the null
        // check and isFresh.
        val c = cache
        // Without a usable connection, only read from storage
        if (c == null || !c.isFresh()) {
            storage?.load()
            return false
        }
        userInfoApiWrapper.fetchUserInfo()?.let {
            when {
                // A 404 still updates the permission, and with no parent it is saved as denied.
                it.statusCode == HttpURLConnection.HTTP_NOT_FOUND -> {
                    setBdMaxPermission(it)
                    return true
                }
                it.parent != null -> {
                    setBdMaxPermission(it)
                    return true
                }
                else -> {
                    return false // Bad response
                }
            }
        } ?: return false
    }

    private suspend fun setBdMaxPermission(response: UserInfoResponse) {
        // Without storage nothing is saved, and the permission and expiry stay unchanged.
        val stor = storage ?: return
        val isAllowed = response.parent?.groups?.contains(PermissionGroups.bdMax.id()) ?: false
        if (isAllowed) {
            stor.save(1)
        } else
            stor.save(0)

        permission = if (isAllowed) {
            BdMaxScanPermission.APPROVED
        } else BdMaxScanPermission.DENIED
        // Expiry is read back after saving, and a missing record leaves just clockOffset.
        expiresAt = (stor.load()?.expiry ?: 0L) + clockOffset
    }


    /**
     *  @returns The current [BdMaxScanPermission], after ensuring that the value is not expired
     */
    fun getPermission(): BdMaxScanPermission {
        // We want to check every time the value is accessed that the permission isn't expired
        if (timeWrapper.getCurrentTimeMillis() > expiresAt) permission = BdMaxScanPermission.EXPIRED
        // Once set to EXPIRED it stays so until a later fetch reassigns it.
        return permission
    }

    /**
     * @param cache To be executed to control when network fetches can be attempted
     */
    fun setCache(cache: ConnectionStateProvider?) {
        this.cache = cache
    }

    /**
     * @param permissionStorageWrapper to store [BdMaxScanPermission]
     */
    fun setStorage(permissionStorageWrapper: PermissionStorageWrapper) {
        storage = permissionStorageWrapper
    }

}
