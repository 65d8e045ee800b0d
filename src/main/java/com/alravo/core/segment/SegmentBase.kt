/*
 * SegmentBase carries a segment's identity and its load results. HlsSegment and DashSegment fix
 * the content type each format falls back to, and DashSegment pins sn to -1 and level to 0.
 */
package com.alravo.core.segment

import java.io.InputStream

/**
 * One media segment: where it comes from, and once loaded its bytes (or, while streamed, the open
 * body) and the response details.
 */
open class SegmentBase(val sn: Long, val segId: String, val level: Int, val urlString: String) {
    var headers: MutableMap<String, String>? = null
    var buffer: ByteArray? = null
    var contentType = ""
    var stream: InputStream? = null
    var contentLength = 0L
    var statusCode = 0
    /**
     * Set at construction. SegmentManager returns a new object for a segment read back from disk,
     * so that copy's age starts over.
     */
    val timestamp = System.currentTimeMillis()

    /**
     * 0 while no buffer has been set.
     */
    val bufLength: Int
        get() = buffer?.size ?: 0

    /**
     * A live segment kept longer than this has left the playlist and is no longer shared.
     */
    val isExpired: Boolean
        get() = System.currentTimeMillis() - timestamp > EXPIRY_MILLIS

    companion object {
        /**
         * One minute: a segment created 61 s ago reports isExpired, and one created 59 s ago does
         * not.
         */
        const val EXPIRY_MILLIS = 60_000L
    }
}

class HlsSegment(sn: Long, segId: String, level: Int, urlString: String) :
    SegmentBase(sn, segId, level, urlString) {
    companion object {
        const val CONTENT_TYPE = "video/mp2t"
        /**
         * Same value as CONTENT_TYPE.
         */
        const val DEFAULT_CONTENT_TYPE = CONTENT_TYPE
    }
}

/**
 * DASH segments have no sequence number: they are known by segId alone, so sn is -1.
 */
class DashSegment(segId: String, urlString: String) : SegmentBase(-1, segId, 0, urlString) {
    companion object {
        const val DEFAULT_CONTENT_TYPE = "video/mp4"
    }
}
