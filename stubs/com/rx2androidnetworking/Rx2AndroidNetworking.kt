// Stand-in for Rx2AndroidNetworking (not served by any registry here): the calls the app makes,
// handed on to OkHttp. Each request runs when the observable is subscribed.
package com.rx2androidnetworking

import io.reactivex.Observable
import java.io.IOException
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

object Rx2AndroidNetworking {
    private val client = OkHttpClient()

    @JvmStatic
    fun get(url: String) = RequestBuilder(url, null)

    @JvmStatic
    fun post(url: String) = RequestBuilder(url, FormBody.Builder())

    class RequestBuilder(private val url: String, private val form: FormBody.Builder?) {
        fun addBodyParameter(key: String, value: String?): RequestBuilder {
            form?.add(key, value ?: "")
            return this
        }

        fun build() = ANRequest(url, form)
    }

    class ANRequest(private val url: String, private val form: FormBody.Builder?) {
        /** The response body; an error for a failed call or a status other than 2xx. */
        val stringObservable: Observable<String>
            get() = Observable.fromCallable {
                val request = Request.Builder().url(url).apply { form?.let { post(it.build()) } }.build()
                client.newCall(request).execute().use {
                    if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                    it.body!!.string()
                }
            }
    }
}
