/*
 * The formats the engine schedules, each carrying the lowercase string that goes into the announce
 * request.
 */
package com.alravo.core.tracking

enum class StreamingType(private val value: String) {
    HLS("hls"), DASH("dash");

    // the announce request's "type"
    fun value(): String = value
}
