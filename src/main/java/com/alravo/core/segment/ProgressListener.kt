/*
 * Listener for a body streamed in chunks: update for each chunk with isLast set on the final one,
 * bodyComplete with the whole body, and onError on failure.
 */
package com.alravo.core.segment

import java.nio.ByteBuffer

/**
 * Progress of a streamed body, in 64000-byte chunks.
 */
interface ProgressListener {
    fun onError(reason: String)

    fun update(buffer: ByteBuffer, isLast: Boolean)

    fun bodyComplete(data: ByteArray, contentType: String)
}
