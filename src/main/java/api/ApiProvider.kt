package api

import network.ApiClient
import retrofit2.Retrofit

/**
 * Retrofit APIs of the app's REST server, at the base URL ApiClient uses (the system property
 * ApiClient.BASE_URL_PROPERTY, read on each call, else ApiClient.DEFAULT_BASE_URL).
 */
object ApiProvider {
    fun emailVerificationApi(): EmailVerificationApi {
        return Retrofit.Builder()
            .baseUrl(System.getProperty(ApiClient.BASE_URL_PROPERTY, ApiClient.DEFAULT_BASE_URL))
            .client(ApiClient.httpClient)
            .addConverterFactory(ApiClient.gsonConverter)
            .build()
            .create(EmailVerificationApi::class.java)
    }
}
