/*
 * Supplies the OkHttp interceptors that rewrite request URLs and add headers, plus the TLS trust
 * setup handed to NetworkModule. Each interceptor rebuilds the request and passes it on, so their
 * effects combine in chain order. The URL rewriters and AuthInterceptor read mutable state on
 * every request.
 */
package interceptors

import config.BuildFlags
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import storage.CredentialStore

/**
 * Rebuilds the request with its URL changed by the given block; path, query and headers are kept.
 */
private fun Interceptor.Chain.proceedWithUrl(change: HttpUrl.Builder.() -> Unit): Response =
    proceed(request().newBuilder().url(request().url().newBuilder().apply(change).build()).build())

class BaseUrlInterceptor : Interceptor {
    var baseUrl: HttpUrl? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        // With no base URL set, the request passes unchanged.
        val base = baseUrl ?: return chain.proceed(chain.request())
        // Only scheme, host and port are copied. A request for path /api/x keeps that path, and
        // any path on the base is ignored.
        return chain.proceedWithUrl { scheme(base.scheme()).host(base.host()).port(base.port()) }
    }
}

class TestHostInterceptor(private val credentialStore: CredentialStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val testHost = credentialStore.testHost ?: return chain.proceed(chain.request())
        return chain.proceedWithUrl { host(testHost) }
    }
}

/**
 * The value lambda runs for every request. A null result sends the request without that header,
 * and header() replaces any value already set under the same name.
 */
abstract class HeaderInterceptor(private val name: String, private val value: () -> String?) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(value()?.let { chain.request().newBuilder().header(name, it).build() } ?: chain.request())
}

class UuidInterceptor : HeaderInterceptor("X-Request-Id", { UUID.randomUUID().toString() })

/**
 * Reads the token per request, so clearing it in the store drops the header from the next call.
 */
class AuthInterceptor(credentialStore: CredentialStore) : HeaderInterceptor("Authorization", { credentialStore.token?.let { "Bearer $it" } })

class ApiKeyInterceptor : HeaderInterceptor("X-Api-Key", { BuildFlags.API_KEY })

class TimeInterceptor : HeaderInterceptor("X-Client-Time", { System.currentTimeMillis().toString() })

class CertificateProvider {
    // Initialising with a null KeyStore loads the platform's default trusted certificates.
    val trustManager: X509TrustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }
        .trustManagers.first() as X509TrustManager

    val tlsV13SocketFactory: SSLSocketFactory = SSLContext.getInstance("TLSv1.3")
        .apply { init(null, arrayOf(trustManager), null) }
        .socketFactory
}
