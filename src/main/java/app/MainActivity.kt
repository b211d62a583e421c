/*
 * Builds the networking stack when the activity is created, then shows the address check modal.
 * One CredentialStore is shared by the OkHttp client, the error logger and the API. Token or test
 * host changes made through it therefore reach every later request.
 */
package app

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import api.MobileApi
import app.checkaddress.CheckAddressModal
import app.network.di.NetworkModule
import app.network.logging.HttpErrorLogger
import interceptors.*
import ru.lifemart.android.network.service.SbpService
import ru.lifemart.android.utils.network.*
import storage.CredentialStore

class MainActivity : FragmentActivity() {
    lateinit var api: MobileApi
    lateinit var sbpService: SbpService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = CredentialStore(this)
        val okHttpClient = NetworkModule.provideOkHttpClient(
            store, TimeInterceptor(), ApiKeyInterceptor(), AuthInterceptor(store), BaseUrlInterceptor(),
            CertificateProvider(), TestHostInterceptor(store), UuidInterceptor(),
        )
        val gson = NetworkModule.provideGson(DateTypeAdapter(), NullableTypeAdapterFactory())
        api = NetworkModule.provideApi(okHttpClient, gson, HttpErrorLogger(store), store)
        sbpService = NetworkModule.provideSbpService()

        // Shows the modal only on first creation. After recreation the fragment manager restores
        // the existing modal, so showing it again would stack a second copy.
        if (savedInstanceState == null) {
            CheckAddressModal.newInstance(
                intent.getStringExtra("street") ?: "",
                intent.getStringExtra("build_number") ?: "",
                intent.getBooleanExtra("self_delivery", false),
            ).show(supportFragmentManager, null)
        }
    }
}
