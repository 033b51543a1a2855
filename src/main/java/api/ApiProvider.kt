package api

import network.ApiClient
import retrofit2.Retrofit

/** Retrofit APIs of the app's REST server, at the base URL ApiClient uses. */
object ApiProvider {
    fun emailVerificationApi(): EmailVerificationApi {
        return Retrofit.Builder()
            .baseUrl(ApiClient.DEFAULT_BASE_URL)
            .client(ApiClient.httpClient)
            .addConverterFactory(ApiClient.gsonConverter)
            .build()
            .create(EmailVerificationApi::class.java)
    }
}
