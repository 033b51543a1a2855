package analytics.events

import android.content.Context
import network.ApiClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import java.util.function.Consumer

/**
 * Posts one analytics event to the app's REST server, at the base URL ApiClient uses.
 * sendEvent blocks until the server answers, so it is called off the main thread.
 */
class EventUploader {

    /** [code] is the HTTP status, or 0 when no response was had. */
    class Result(
        @JvmField val succeeded: Boolean,
        @JvmField val message: String,
        @JvmField val code: Int
    )

    fun interface ResultHandler {
        fun onResult(result: Result)
    }

    /**
     * Sends [payload] (a JSON object as text) under [eventType]. [handler] gets the result of every
     * send; [errorCallback] gets the message of a failed one.
     */
    fun sendEvent(
        context: Context,
        eventType: String,
        payload: String,
        handler: ResultHandler,
        errorCallback: Consumer<String>
    ) {
        val api = Retrofit.Builder()
            .baseUrl(ApiClient.DEFAULT_BASE_URL)
            .client(ApiClient.httpClient)
            .build()
            .create(EventApi::class.java)

        val result = try {
            val response = api.sendEvent(eventType, payload.toRequestBody(JSON)).execute()
            response.body()?.close()
            response.errorBody()?.close()
            Result(response.isSuccessful, response.message(), response.code())
        } catch (e: Exception) {
            Result(false, e.message ?: e.toString(), 0)
        }

        handler.onResult(result)
        if (!result.succeeded) {
            errorCallback.accept(result.message)
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
