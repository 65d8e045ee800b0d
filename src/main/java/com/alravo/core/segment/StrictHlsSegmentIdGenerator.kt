package com.alravo.core.segment

/**
 * Strict HLS segment ID generator: the segment URL without query and scheme, plus the range if present.
 */
class StrictHlsSegmentIdGenerator : HlsSegmentIdGenerator {
    override fun onSegmentId(streamId: String, sn: Long, segmentUrl: String, range: String?): String {
        val nsUrl = let {
            var url = segmentUrl
            if(url.contains("?")){
                url = url.substring(0,url.indexOf('?'))
            }
            if (url.startsWith("http")) {
                url = url.replace(Regex("(http|https):\\/\\/"), "")
            }
            url
        }

        return if (range != null) {
            "${nsUrl}|$range"
        } else {
            nsUrl
        }
    }
}
