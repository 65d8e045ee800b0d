/*
 * A single OkHttpClient, created on first use of the class and shared through instance; WsSender
 * falls back to it when its builder sets no client.
 */
package com.alravo.core.utils

import okhttp3.OkHttpClient

/**
 * The client whose connection pool and dispatcher the engine's other clients share through
 * newBuilder().
 */
class HttpClientBase private constructor() {
    val httpClient = OkHttpClient()

    companion object {
        val instance = HttpClientBase()
    }
}
