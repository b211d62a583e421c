/*
 * Wraps Retrofit's RxJava 3 call adapters so that every HTTP error from an API call also passes
 * through one shared handler. A 401 clears the stored token before the error goes to
 * HttpErrorLogger. The error still reaches the subscriber, because doOnError only observes it.
 */
package app.network.logging

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import java.lang.reflect.Type
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import storage.CredentialStore

object CallAdapters {
    fun create(credentialStore: CredentialStore, logError: HttpErrorLogger): CallAdapter.Factory {
        // Calls built by this factory are subscribed on the io scheduler.
        val rxFactory = RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io())
        val onError = Consumer<Throwable> { error ->
            if (error is HttpException) {
                // Only a 401 clears the token, and it does so before logging; other codes leave it
                // in place.
                if (error.code() == 401) credentialStore.token = null
                logError.logHttpException(error)
            }
        }
        return object : CallAdapter.Factory() {
            override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
                // Returning null for return types the RxJava factory cannot adapt lets Retrofit
                // try its other factories.
                val adapter = rxFactory.get(returnType, annotations, retrofit) as CallAdapter<Any, Any>? ?: return null
                // Delegation keeps the wrapped adapter's responseType, and only adapt is replaced.
                return object : CallAdapter<Any, Any> by adapter {
                    /**
                     * Each of the five reactive types needs its own doOnError call because they
                     * share no common type. Any other result is returned without the hook.
                     */
                    override fun adapt(call: Call<Any>): Any = when (val rx = adapter.adapt(call)) {
                        is Observable<*> -> rx.doOnError(onError)
                        is Flowable<*> -> rx.doOnError(onError)
                        is Single<*> -> rx.doOnError(onError)
                        is Maybe<*> -> rx.doOnError(onError)
                        is Completable -> rx.doOnError(onError)
                        else -> rx
                    }
                }
            }
        }
    }
}
