/*
 * Reports HTTP 500 responses to a separate telemetry service. logHttpException builds an ErrorLog
 * only for code 500, holding the API host label, the request URL with status message, and the
 * stored token, and sends it without waiting. Any other code returns early. The telemetry Retrofit
 * client is created lazily on the first send.
 */
package app.network.logging

import model.ErrorLog
import storage.CredentialStore
import io.reactivex.rxjava3.schedulers.Schedulers
import config.BuildFlags
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import ru.lifemart.android.network.deprecated.LogMethods

class HttpErrorLogger(private val credentialStore: CredentialStore) {
    /**
     * Because the service is lazy, a logger that never sees a 500 never builds the telemetry
     * client.
     */
    private val logService = lazy { createLogService() }
    private val logServiceAPI: LogMethods get() = logService.value

    fun logHttpException(exception: HttpException) {
        val errorLog = buildErrorLog(exception) ?: return
        if (exception.code() == 500) {
            sendInternalServerError(errorLog)
        }
    }

    private fun describeRequest(error: HttpException) = buildString {
        append(error.response()?.raw()?.request()?.url().toString())
        append(" ")
        append(error.message())
    }

    private fun buildErrorLog(error: HttpException): ErrorLog? {
        val errorCode = error.code()

        if (errorCode != 500) return null
        val api = "https://api.store.example/api/"
        // Host part between the scheme separator and the first dot
        val domainStart = api.indexOf("//") + 2
        // indexOf("//") is 6, so the host starts at 8, and the first dot is at 11, which gives
        // "api".
        val domain = api.substring(domainStart, api.indexOf('.'))
        val message = describeRequest(error)
        val token = credentialStore.token
        return ErrorLog(domain, "error", message, token)
    }

    private fun sendInternalServerError(errorLog: ErrorLog) {
        // Fire-and-forget: the result and any failure are ignored, and the call is moved to io
        // because this adapter has no default scheduler.
        logServiceAPI.logInternalServerError(errorLog)
            .subscribeOn(Schedulers.io())
            .subscribe({}, {})
    }

    companion object {
        /**
         * Uses its own client with only a logging interceptor, so the main API's interceptors and
         * TLS setup do not apply to telemetry calls.
         */
        fun createLogService(): LogMethods {
            val interceptor = HttpLoggingInterceptor().apply {
                level = if (BuildFlags.IS_QA_AVAILABLE) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            }
            val client = OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build()
            return Retrofit.Builder()
                .client(client)
                .baseUrl("https://telemetry.store.example/")
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create()).build().create(LogMethods::class.java)
        }
    }
}
