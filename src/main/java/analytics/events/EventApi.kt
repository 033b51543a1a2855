package analytics.events

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The analytics call of the app's REST server, relative to ApiClient's base URL.
 */
interface EventApi {
    @POST("events")
    fun sendEvent(@Query("type") type: String, @Body payload: RequestBody): Call<ResponseBody>
}
