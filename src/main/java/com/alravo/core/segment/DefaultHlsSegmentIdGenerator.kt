package com.alravo.core.segment

/**
 * Use simple rules to generate HLS segment ID: stream ID and sequence number.
 */
internal class DefaultHlsSegmentIdGenerator : HlsSegmentIdGenerator {
    /**
     * URL and range are ignored; stream s1, sequence 42 gives s1-42.
     */
    override fun onSegmentId(streamId: String, sn: Long, segmentUrl: String, range: String?): String {
        return "${streamId}-$sn"
    }
}
