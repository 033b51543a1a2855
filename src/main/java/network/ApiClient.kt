package network

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Retrofit client for the app's REST server at [DEFAULT_BASE_URL] (a base URL must end in "/"). */
class ApiClient(baseUrl: String = DEFAULT_BASE_URL) {

    private val service: ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(httpClient)
        .addConverterFactory(gsonConverter)
        .build()
        .create(ApiService::class.java)

    fun service(): ApiService {
        return service
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://api.scanapp.example/"

        /** One connection pool for every client of the app. */
        internal val httpClient: OkHttpClient by lazy { OkHttpClient() }

        /** Sends and reads the JSON keys the [annotations.Json] annotations name. */
        internal val gsonConverter: GsonConverterFactory by lazy {
            GsonConverterFactory.create(GsonBuilder().setFieldNamingStrategy(JsonNameStrategy).create())
        }

        /** Built on first use. */
        @JvmStatic
        val instance: ApiClient by lazy { ApiClient() }
    }
}
