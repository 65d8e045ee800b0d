/*
 * Derives an OkHttpClient from HttpClientBase.instance.httpClient through newBuilder, which shares
 * its connection pool and dispatcher, and overrides the connect timeout, read as milliseconds,
 * only when timeout is positive.
 */
package com.alravo.core.utils

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class HttpClientHolder(timeout: Int) {

    companion object {
        @Volatile
        var instance: HttpClientHolder? = null
    }

    private val client: OkHttpClient

    init {
        val builder = HttpClientBase.instance.httpClient.newBuilder()
        if (timeout > 0) {
            builder.connectTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
        }
        builder.retryOnConnectionFailure(true)
        client = builder.build()
    }

    val httpClient: OkHttpClient
        get() {
            return client
        }
}
