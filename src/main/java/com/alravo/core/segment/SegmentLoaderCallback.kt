/*
 * Extends LoaderCallback for loads whose body is passed on as an InputStream before it has fully
 * arrived, together with the SegmentBuffer that peers can read from, which may be null.
 */
package com.alravo.core.segment

import com.alravo.core.p2p.LoaderCallback
import java.io.InputStream

/**
 * LoaderCallback of a streamed load: the body is handed on while it is still arriving.
 */
interface SegmentLoaderCallback : LoaderCallback {
    fun onResponseStream(ins: InputStream, contentType: String, contentLength: Long, segmentBuffer: SegmentBuffer?)
}
