package com.quavato.network

import android.content.Context
import com.google.gson.Gson
import com.quavato.BuildConfig
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit service. The base URL is BuildConfig.API_BASE_URL unless the system property
 * anurit.api.url points it elsewhere (runs and tests on this machine).
 */
object ApiClient {
    fun create(context: Context, session: SessionManager): ApiService {
        val client = OkHttpClient.Builder()
            // The token is read on every call, so a login or logout takes effect at once.
            .addInterceptor { chain ->
                val token = session.token
                val request = chain.request()
                chain.proceed(if (token == null) request else request.newBuilder().header("Authorization", "Bearer $token").build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(System.getProperty("anurit.api.url") ?: BuildConfig.API_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}

/**
 * The server's error text from the error body: ErrorResponse's error, else its message. Null when
 * there is none or the body is not JSON.
 */
fun Response<*>.parseApiError(): String? = try {
    val body = Gson().fromJson(errorBody()?.string(), ErrorResponse::class.java)
    body?.error?.takeIf { it.isNotBlank() } ?: body?.message?.takeIf { it.isNotBlank() }
} catch (_: Exception) {
    null
}
