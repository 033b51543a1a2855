package network

import app.network.RetrofitUserInfoResponse
import com.sybedor.miravik.health_check.log_request.RawHealthCheckResponseBody
import com.sybedor.miravik.health_check.log_request.request_body.HealthCheckBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The app's REST calls, relative to ApiClient's base URL.
 */
interface ApiService {
    /** Downloads a file, e.g. a health check PDF, from an absolute URL. */
    @Streaming
    @GET
    suspend fun fetchPdf(@Url url: String): Response<ResponseBody>

    @POST("healthCheck")
    suspend fun logHealthCheck(@Body body: HealthCheckBody): Response<RawHealthCheckResponseBody>

    @GET("userInfo/{uid}")
    suspend fun fetchUserInfo(@Path("uid") uid: String): Response<RetrofitUserInfoResponse>
}
