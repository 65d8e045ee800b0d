/*
 * Fetches one media segment over HTTP with OkHttp and reports the result through a LoaderCallback.
 * The call runs on a client derived from the given client or the shared one. That client's
 * interceptor reports content type and length through onHeader and, in streaming mode, wraps the
 * body so ProgressSource passes pieces to the listener below as they are read. In streaming mode
 * the open body stream goes to the SegmentLoaderCallback together with a SegmentBuffer, and
 * closing that stream finally delivers the whole body through onResponse. Otherwise the body is
 * read in full and handed to onResponse at once.
 */
package com.alravo.core.segment

import com.orhanobut.logger.Logger
import com.alravo.core.logger.LogConfig
import com.alravo.core.p2p.LoaderCallback
import com.alravo.core.utils.HttpClientHolder
import java.io.IOException
import java.nio.ByteBuffer
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object HttpSegmentLoader {
    /**
     * Returns the enqueued call at once so the caller can cancel it; every result arrives later on
     * an OkHttp callback thread.
     */
    @JvmStatic
    fun loadSegment(
        segment: SegmentBase, headers: Map<String, String>?,
        callback: LoaderCallback, callFactory: Call.Factory?, httpStreamEnabled: Boolean
    ): Call {
        val url = segment.urlString
        val sn = segment.sn
        val level = segment.level
        val segId = segment.segId

        // Only the Range header is added to the log line; other request headers are not logged.
        var info = "httploader load segment url: $url"
        if (headers != null && headers.containsKey("Range")) {
            info += " range " + headers["Range"]
        }
        if (LogConfig.isDebugEnabled()) {
            Logger.d(info)
        }
        // Stays null until a successful streaming response arrives whose length is known and fits
        // an Int; the listener reads it on each call, so until then its updates and errors do
        // nothing.
        var segBuffer: SegmentBuffer? = null
        val progressListener = object : ProgressListener {
            override fun onError(reason: String) {
                Logger.e(reason)
                segBuffer?.destroy()
            }

            // Each non-empty piece is stored once in buffers, and each registered listener gets
            // its own duplicate, which shares the bytes but has its own position. Once the last
            // piece is seen, complete stays true and the listeners are cleared, so later pieces
            // reach no listener. The lock on the SegmentBuffer is always taken before the lock on
            // listeners.
            override fun update(buffer: ByteBuffer, isLast: Boolean) {
                segBuffer?.apply {
                    synchronized(this) {
                        if (buffer.hasRemaining()) {
                            if (isLast) {
                                complete = true
                            }
                            synchronized(listeners) {
                                buffers.add(buffer)
                                for (l in listeners) {
                                    val b = buffer.duplicate()
                                    l.onData(b, complete)
                                }
                            }
                            if (complete) {
                                listeners.clear()
                            }
                        }
                    }
                }
            }

            // Reached from ProgressSource.close, which turns the collected bytes into the ordinary
            // onResponse result.
            override fun bodyComplete(data: ByteArray, contentType: String) {
                callback.onResponse(data, contentType)
            }

        }
        // A supplied factory is used only as an OkHttpClient; without one, the shared holder must
        // already hold an instance.
        val okHttpClient = (callFactory as OkHttpClient?) ?: HttpClientHolder.instance!!.httpClient

        // The added interceptor sees each response before any of its body is read.
        val okClient = okHttpClient.newBuilder()
            .addInterceptor { chain ->
                val request = chain.request()
                val response = chain.proceed(request)
                val responseBody = response.body
                if (responseBody != null) {
                    // onHeader fires before onResponse; OkHttp gives -1 as the length when the
                    // server sends none.
                    callback.onHeader(
                        responseBody.contentType().toString(),
                        responseBody.contentLength()
                    )
                    // Only streaming mode swaps in the counting body, so the non-streaming path
                    // reads the raw bytes.
                    if (httpStreamEnabled) {
                        return@addInterceptor response.newBuilder().body(
                                ProgressResponseBody(responseBody, progressListener)
                            ).build()
                    }
                }
                response
            }.build()

        // noCache makes each load go to the server instead of being served from a stored copy.
        var requestBuilder = Request.Builder().url(url)
            .removeHeader("User-Agent")
            .cacheControl(CacheControl.Builder().noCache().build())

        // addHeader appends, so a caller's Cache-Control is sent alongside the no-cache one rather
        // than replacing it.
        headers?.let {
            for ((k, v) in it) {
                requestBuilder = requestBuilder.addHeader(k, v)
            }
        }

        val request: Request = requestBuilder
            .method("GET", null).build()

        val call: Call = okClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A cancelled call reports nothing; other transport errors report status 0, since
                // no response exists.
                if (call.isCanceled()) return
                e.printStackTrace()
                callback.onFailure(segment.segId, 0, false)
            }

            override fun onResponse(call: Call, response: Response) {
                var defaultType = ""
                // The default is used only when the response has no content-type header; other
                // segment types fall back to an empty string.
                when (segment) {
                    is DashSegment -> {
                        defaultType = DashSegment.DEFAULT_CONTENT_TYPE
                    }
                    is HlsSegment -> {
                        defaultType = HlsSegment.DEFAULT_CONTENT_TYPE
                    }
                }
                var contentType = ""
                try {
                    // an error status goes to onFailure with its code, not its page as the segment
                    if (!response.isSuccessful) {
                        response.close()
                        throw IOException("status ${response.code}")
                    }
                    contentType = response.header("content-type", defaultType) ?: ""
                    val body = response.body ?: throw Exception("response body is null")
                    val contentLength = body.contentLength()
                    if (httpStreamEnabled) {
                        // A length of -1 (unknown) or one above Int range leaves segBuffer null.
                        // Pieces are still read, but they are not stored; a length of 1048576
                        // gives a buffer of that size.
                        if (contentLength in 1L..Int.MAX_VALUE.toLong()) {
                            // segBuffer must be set before the stream is handed over, because the
                            // listener looks it up on every piece read from it.
                            segBuffer = SegmentBuffer(sn, level, segId, contentLength.toInt())
                        }
                        (callback as SegmentLoaderCallback).onResponseStream(
                            body.byteStream(),
                            contentType,
                            contentLength,
                            segBuffer
                        )
                    } else {
                        // bytes() reads the whole body into memory, and the data is dropped if the
                        // call was cancelled in the meantime.
                        val data = body.bytes()
                        body.close()
                        if (!call.isCanceled()) {
                            callback.onResponse(data, contentType)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any error here, including an error status, a null body or a failed cast, is
                    // reported with the HTTP status code.
                    callback.onFailure(segment.segId, response.code, false)
                }
            }

        })
        return call
    }
}
