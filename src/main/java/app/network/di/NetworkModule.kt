/*
 * Builds the app's networking objects. It creates a Gson with a nullable type adapter factory and
 * a Date adapter. It creates an OkHttpClient that uses CertificateProvider's TLS socket factory
 * and trust manager, fixed timeouts and an interceptor chain. It then builds a Retrofit MobileApi
 * from that client and Gson. The functions take their dependencies as parameters, so a caller
 * passes the output of provideGson and provideOkHttpClient into provideApi. provideSbpService
 * builds an independent Retrofit with a default client and plain Gson, so none of the
 * interceptors, TLS settings or custom adapters apply to it.
 */
package app.network.di

import app.network.logging.CallAdapters
import app.network.logging.HttpErrorLogger
import interceptors.ApiKeyInterceptor
import interceptors.AuthInterceptor
import interceptors.BaseUrlInterceptor
import interceptors.CertificateProvider
import interceptors.TestHostInterceptor
import interceptors.TimeInterceptor
import interceptors.UuidInterceptor
import io.reactivex.rxjava3.schedulers.Schedulers
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import ru.lifemart.android.network.service.SbpService
import ru.lifemart.android.utils.network.DateTypeAdapter
import ru.lifemart.android.utils.network.NullableTypeAdapterFactory
import api.MobileApi
import storage.CredentialStore
import config.BuildFlags

object NetworkModule {
    fun provideGson(
        dateTypeAdapter: DateTypeAdapter,
        nullableTypeAdapterFactory: NullableTypeAdapterFactory,
    ) = GsonBuilder()
        .registerTypeAdapterFactory(nullableTypeAdapterFactory)
        .registerTypeAdapter(Date::class.java, dateTypeAdapter)
        .create()

    fun provideOkHttpClient(
        credentialStore: CredentialStore,
        timeInterceptor: TimeInterceptor,
        apiKeyInterceptor: ApiKeyInterceptor,
        authInterceptor: AuthInterceptor,
        changeableBaseUrlInterceptor: BaseUrlInterceptor,
        certificateProvider: CertificateProvider,
        testersCustomHostNameInterceptor: TestHostInterceptor,
        uuidInterceptor: UuidInterceptor,
    ): OkHttpClient {
        val logging = HttpLoggingInterceptor().apply {
            // Full request and response bodies are logged only when the QA flag is set; otherwise
            // nothing is logged.
            level = if (BuildFlags.IS_QA_AVAILABLE) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        }
        // Connections fail after 15 seconds and reads after 120. The base URL interceptor is added
        // first, so it runs before every other interceptor.
        val builder = OkHttpClient.Builder()
            .sslSocketFactory(
                certificateProvider.tlsV13SocketFactory,
                certificateProvider.trustManager,
            )
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .addInterceptor(changeableBaseUrlInterceptor)

        // The test host interceptor is added only when both the QA flag and isDeveloper are true.
        // Both are read once while the client is built, so changing isDeveloper later does not
        // affect this client.
        if (BuildFlags.IS_QA_AVAILABLE) {
            if (credentialStore.isDeveloper) {
                builder.addInterceptor(testersCustomHostNameInterceptor)
            }
        }

        // Application interceptors run in the order added, so the logging interceptor, added last,
        // sees the request after the uuid, auth, api key and time interceptors have changed it.
        return builder
            .addInterceptor(uuidInterceptor)
            .addInterceptor(authInterceptor)
            .addInterceptor(apiKeyInterceptor)
            .addInterceptor(timeInterceptor)
            .addInterceptor(logging)
            .build()
    }

    fun provideApi(
        okHttpClient: OkHttpClient,
        gson: Gson,
        logError: HttpErrorLogger,
        credentialStore: CredentialStore,
    ): MobileApi {
        // Retrofit tries converters in order. Scalars comes first, so String and primitive bodies
        // are read as plain text, and every other type falls through to the Gson converter.
        return Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl("https://api.store.example/api/")
            .addCallAdapterFactory(
                CallAdapters
                    .create(credentialStore, logError)
            )
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(MobileApi::class.java)
    }

    /**
     * Without a client, Retrofit creates its own default OkHttpClient. Each RxJava call subscribes
     * on the io scheduler.
     */
    fun provideSbpService(): SbpService {
        return Retrofit.Builder()
            .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .baseUrl("https://qr.nspk.ru/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SbpService::class.java)
    }
}
