/*
 * Wraps an OkHttp response body so that every read goes through ProgressSource, while length and
 * type pass through unchanged.
 */
package com.alravo.core.segment

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.BufferedSource
import okio.buffer

internal class ProgressResponseBody(
    val responseBody: ResponseBody, val progressListener: ProgressListener
) : ResponseBody() {

    private var bufferedSource: BufferedSource? = null

    override fun contentLength(): Long = responseBody.contentLength()

    override fun contentType(): MediaType? = responseBody.contentType()

    override fun source(): BufferedSource {
        // The wrapper is built once and reused, so repeated source calls share one progress state.
        if (bufferedSource == null) {
            bufferedSource = ProgressSource(this, responseBody.source()).buffer()
        }

        return bufferedSource!!
    }
}
