package api

import com.sybedor.miravik.auth.authapiwrapper.retrofit.ConfirmCodeBody
import com.sybedor.miravik.auth.authapiwrapper.retrofit.RetrofitConfirmCodeResponse
import com.sybedor.miravik.auth.authapiwrapper.retrofit.RetrofitSendVerificationEmailResponse
import com.sybedor.miravik.auth.authapiwrapper.retrofit.SendVerificationEmailBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The e-mail verification service: it mails a code to a new account and checks the code the user
 * types in.
 */
interface EmailVerificationApi {
    @POST("sendVerificationEmail")
    suspend fun sendVerificationEmail(@Body body: SendVerificationEmailBody): Response<RetrofitSendVerificationEmailResponse>

    @POST("verifyEmail")
    suspend fun verifyEmail(@Body body: ConfirmCodeBody): Response<RetrofitConfirmCodeResponse>
}
