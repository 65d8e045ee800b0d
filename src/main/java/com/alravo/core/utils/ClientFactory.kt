/*
 * Builds one shared OkHttpClient whose every request passes through an interceptor that sets a
 * User-Agent, an app id header and a header carrying the key after a repeating XOR with a fixed
 * byte string and Base64 encoding. The synchronized getInstance creates the factory on its first
 * call and returns that same object afterwards, so the key, appid, userAgent and ip given in later
 * calls are ignored. Callers send requests through apiClient, which resolves names with
 * AlternativeIpDns built from ip.
 */
package com.alravo.core.utils

import android.util.Base64
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

internal class ClientFactory constructor(
    key: String,
    appid: String,
    userAgent: String,
    ip: String?,
) {


    private val client: OkHttpClient

    init {
        val builder = OkHttpClient.Builder().proxy(Proxy.NO_PROXY)
        builder.retryOnConnectionFailure(true)

        //  sign header
        builder.proxy(Proxy.NO_PROXY)
            .addInterceptor { chain: Interceptor.Chain ->
                executeSigned(
                    userAgent,
                    key,
                    appid,
                    chain
                )
            }
        // A null ip falls back to the fixed address literal here.
        builder.proxy(Proxy.NO_PROXY).dns(AlternativeIpDns(ip ?: "203.0.113.10"))

            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .connectionPool(
                ConnectionPool(0,
                    5, TimeUnit.MINUTES
                )
            )
            .protocols(listOf(Protocol.HTTP_1_1))
        client = builder.build()
    }

    val apiClient: OkHttpClient
        get() {
            return client
        }

    companion object {
        @Volatile
        private var instance: ClientFactory? = null

        @JvmStatic
        @Synchronized
        fun getInstance(
            key: String,
            appid: String,
            userAgent: String,
            ip: String?,
        ): ClientFactory {
            if (instance == null) {
                instance = ClientFactory(key, appid, userAgent, ip)
            }
            return instance!!
        }

        private fun executeSigned(
            userAgent: String,
            key: String,
            appid: String,
            chain: Interceptor.Chain,
        ): Response {
            // Each key char code is XORed with the pad byte at i modulo the pad length, then cut
            // to a byte; a 5-char key with a 3-byte pad reuses pad byte 0 at index 3.
            val destIndex = key.length
            val xorKey = "XOR_KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8)
            val srcIndex = xorKey.size
            val srcKey = ByteArray(destIndex)
            for (i in 0 until destIndex) {
                srcKey[i] = (key[i].code.xor(xorKey[i % srcIndex].toInt())).toByte()
            }
            val ciphertext = Base64.encodeToString(srcKey, Base64.NO_WRAP)
            val original: Request = chain.request()
            val requestBuilder = original.newBuilder()
                .header("User-Agent", userAgent)
                .header("X-SW-Key", ciphertext)
                .header("X-SW-ID", appid)
            val request = requestBuilder.build()
            val proceed: Response
            // Any failure from the rest of the chain is printed and then rethrown as a plain
            // IOException.
            try {
                proceed = chain.proceed(request)
            } catch (e: Exception) {
                e.printStackTrace()
                throw IOException()
            }
            return proceed
        }
    }
}
