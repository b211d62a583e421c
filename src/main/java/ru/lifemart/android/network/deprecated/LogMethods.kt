/*
 * Declares a Retrofit call that posts an ErrorLog as JSON body to the relative path log.
 */
package ru.lifemart.android.network.deprecated

import io.reactivex.rxjava3.core.Completable
import model.ErrorLog
import retrofit2.http.Body
import retrofit2.http.POST

interface LogMethods {
    @POST("log")
    fun logInternalServerError(@Body errorLog: ErrorLog): Completable
}
