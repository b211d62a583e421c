/*
 * Runs Robolectric tests of the start-up modal, the OkHttp client's URL rewriting and headers, the
 * Gson adapters and the error-reporting call adapter. Two MockWebServer rules serve as the API
 * server and as a proxy that receives log posts. The store starts each test holding token t, and
 * proxy-related system properties are cleared after each test.
 */
package app

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import app.checkaddress.CheckAddressModal
import app.network.di.NetworkModule
import app.network.logging.CallAdapters
import app.network.logging.HttpErrorLogger
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import config.BuildFlags
import interceptors.*
import io.reactivex.rxjava3.core.Completable
import java.io.File
import java.security.KeyStore
import java.util.*
import java.util.concurrent.TimeUnit.SECONDS
import model.ErrorLog
import okhttp3.Request
import okhttp3.mockwebserver.*
import okhttp3.tls.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.http.GET
import ru.lifemart.android.R
import ru.lifemart.android.utils.network.*
import storage.CredentialStore

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val server = MockWebServer()
    @get:Rule val telemetry = MockWebServer() // its HTTPS proxy
    private val app = RuntimeEnvironment.getApplication()
    private val store = CredentialStore(app).apply { token = "t" }

    @After
    fun clearProperties() = listOf("javax.net.ssl.trustStore", "https.proxyHost", "https.proxyPort").forEach(System::clearProperty)

    /**
     * Starts MainActivity with the given extras and presses one modal button. Returns the two
     * texts shown, every boolean delivered under the modal's result key, and the number of
     * fragments left.
     */
    private fun pressOnModal(number: String, selfDelivery: Boolean, button: Int): List<Any> {
        val intent = Intent().putExtra("street", "Lenina").putExtra("build_number", number)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent.putExtra("self_delivery", selfDelivery)).setup().get()
        val fragments = activity.supportFragmentManager
        val results = mutableListOf<Any>()
        // Registered after setup(), when the modal is already shown; results are read only after
        // the looper is idled below.
        fragments.setFragmentResultListener(CheckAddressModal.REQUEST_KEY, activity) { _, result ->
            results += result.getBoolean(CheckAddressModal.RESULT_KEY)
        }
        val view = fragments.fragments.single().requireView()
        val shown = listOf(R.id.tvAddress, R.id.tvBottomHint).map { view.findViewById<TextView>(it)!!.text.toString() }
        println("The modal shows: $shown")
        view.findViewById<TextView>(button)!!.performClick()
        // Runs the fragment result delivery and dismissal queued by the click.
        shadowOf(Looper.getMainLooper()).idle()
        return shown + results + fragments.fragments.size
    }

    @Test
    fun startShowsCheckAddressModal() {
        val hints = listOf(R.string.address_check_self_delivery_hint, R.string.address_check_self_delivery_hint_courier).map(app::getString)
        // Accept with self delivery shows street and number joined by a space and the
        // self-delivery hint. It delivers two true results and leaves no fragment.
        assertEquals(listOf("Lenina 12", hints[0], true, true, 0), pressOnModal("12", true, R.id.btnAccept))
        // Cancel with an empty number shows the street alone and the courier hint, and its first
        // result is false.
        assertEquals(listOf("Lenina", hints[1], false, true, 0), pressOnModal("", false, R.id.btnCancel))
    }

    @Test
    fun clientRewritesBaseUrlAndAddsHeaders() {
        // One instance is shared by both clients, so the base URL is set once.
        val baseUrlInterceptor = BaseUrlInterceptor().apply { baseUrl = server.url("/") }
        fun send(): List<String?> {
            val client = NetworkModule.provideOkHttpClient(
                store, TimeInterceptor(), ApiKeyInterceptor(), AuthInterceptor(store), baseUrlInterceptor,
                CertificateProvider(), TestHostInterceptor(store), UuidInterceptor(),
            )
            server.enqueue(MockResponse())
            val before = System.currentTimeMillis()
            // The https URL for another host still reaches the local server, because the base URL
            // replaces scheme, host and port while /api/x is kept.
            client.newCall(Request.Builder().url("https://api.store.example/api/x").build()).execute().close()
            val request = server.takeRequest()
            // Throws if the header is not a valid UUID.
            UUID.fromString(request.getHeader("X-Request-Id"))
            // The time header must fall between the clock readings taken around the call.
            assertTrue(request.getHeader("X-Client-Time")!!.toLong() in before..System.currentTimeMillis())
            return listOf(request.path) + listOf("X-Api-Key", "Authorization", "Host").map(request::getHeader)
        }

        store.testHost = "127.0.0.1"
        // The test host is set but isDeveloper is false, and Host is still the server's own.
        assertEquals(listOf("/api/x", BuildFlags.API_KEY, "Bearer t", "${server.hostName}:${server.port}"), send())
        store.token = null
        store.isDeveloper = true
        // With isDeveloper on, Host carries the test host with the server's port, so the host
        // rewrite follows the base URL one. With no token there is no Authorization header.
        assertEquals(listOf("/api/x", BuildFlags.API_KEY, null, "127.0.0.1:${server.port}"), send())
    }

    /**
     * Nested nullable fields let one JSON object exercise both the date adapter and empty-string
     * nulling.
     */
    class Holder(val date: Date?, val inner: Holder?)

    @Test
    fun gsonReadsDatesAndEmptyObjects() {
        val gson = NetworkModule.provideGson(DateTypeAdapter(), NullableTypeAdapterFactory())
        val holder = gson.fromJson("""{"date":"2024-05-01T10:00:00+03:00","inner":""}""", Holder::class.java)
        /**
         * The +03:00 offset is applied, giving 07:00 UTC, that is 1714546800000 ms. The empty
         * string for inner becomes null.
         */
        assertEquals(listOf(Date(1714546800000), null), listOf(holder.date, holder.inner))
        /**
         * Text that does not match the pattern surfaces as JsonSyntaxException.
         */
        assertThrows(JsonSyntaxException::class.java) { gson.fromJson("""{"date":"May 1"}""", Holder::class.java) }
    }

    interface TestApi {
        @GET("x")
        fun call(): Completable
    }

    @Test
    fun onlyServerErrorsArePostedAndUnauthorizedClearsToken() {
        // The certificate names the log host, and the proxy serves TLS with it, so the client must
        // trust it through the trust store written below.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("telemetry.store.example").build()
        telemetry.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        // Answers the CONNECT, then switches the socket to TLS so the same server handles the
        // tunnelled request; the next response answers the log post.
        telemetry.enqueue(MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END))
        telemetry.enqueue(MockResponse().setResponseCode(500))
        val keyStore = KeyStore.getInstance("JKS").apply { load(null, null); setCertificateEntry("t", certificate.certificate()) }
        File("target/telemetry.jks").outputStream().use { keyStore.store(it, "changeit".toCharArray()) }
        // These JVM-wide properties are the only route this test gives HttpErrorLogger to the
        // proxy and the certificate.
        System.setProperty("javax.net.ssl.trustStore", "target/telemetry.jks")
        System.setProperty("https.proxyHost", telemetry.hostName)
        System.setProperty("https.proxyPort", "${telemetry.port}")
        val unhandled = mutableListOf<Throwable>()
        // Collects errors RxJava cannot deliver to a subscriber; the list must stay empty.
        io.reactivex.rxjava3.plugins.RxJavaPlugins.setErrorHandler(unhandled::add)

        val api = Retrofit.Builder().baseUrl(server.url("/"))
            .addCallAdapterFactory(CallAdapters.create(store, HttpErrorLogger(store)))
            .build().create(TestApi::class.java)
        // Order matters: the 500 is handled while the token is still t, and the 401 clears it
        // last.
        for (code in listOf(500, 404, 401)) {
            server.enqueue(MockResponse().setResponseCode(code))
            // test() subscribes and await() waits for the error, so each call ends before the next
            // response is queued.
            api.call().test().await()
        }

        // The first request through the proxy is the tunnel CONNECT, skipped here.
        telemetry.takeRequest(5, SECONDS) // CONNECT
        // The adapter hands all three errors to HttpErrorLogger, yet only the 500 is expected to
        // produce a post.
        val posted = telemetry.takeRequest(5, SECONDS)!!
        assertEquals("POST /log HTTP/1.1", posted.requestLine)
        val log = Gson().fromJson(posted.body.readUtf8(), ErrorLog::class.java)
        // The log carries domain api, level error, the failed URL with the status message, and the
        // token as it was before the 401.
        assertEquals(ErrorLog("api", "error", "${server.url("/x")} Server Error", "t"), log)
        assertNull(store.token)
        // No further post arrives within a second, so the 404 and 401 were not sent.
        assertNull(telemetry.takeRequest(1, SECONDS))
        // doOnError only observes, so each subscriber received its error and none reached the
        // global handler.
        assertEquals(listOf<Throwable>(), unhandled)
    }
}
