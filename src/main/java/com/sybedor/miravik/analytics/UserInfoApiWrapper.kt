package com.sybedor.miravik.analytics

import app.network.UserInfoResponse
import com.sybedor.miravik.auth.AuthenticationRepository
import network.ApiClient
import kotlin.coroutines.cancellation.CancellationException

/**
 * Fetches the signed-in user's info from the app's REST server.
 */
class UserInfoApiWrapper(private val authenticationRepository: AuthenticationRepository) {

    /**
     * The reply's status and parent, also for an error status (its parent is then null). Null
     * when nobody is signed in or the request could not be made.
     */
    suspend fun fetchUserInfo(): UserInfoResponse? {
        val uid = authenticationRepository.getUid() ?: return null
        return try {
            val response = ApiClient.instance.service().fetchUserInfo(uid)
            UserInfoResponse(response.code(), response.body()?.parent)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
}
