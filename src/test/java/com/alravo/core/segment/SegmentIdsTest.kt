/*
 * Pins three segment id schemes. The default HLS id joins the stream id and sequence number with a
 * dash. The strict one keeps the URL without scheme or query and appends any byte range after "|".
 * The scheduler id is the level, then the sequence number.
 */
package com.alravo.core.segment

import org.junit.Assert.assertEquals
import org.junit.Test

class SegmentIdsTest {
    @Test
    fun defaultIdIsStreamAndSequenceNumber() {
        assertEquals("s1-42", DefaultHlsSegmentIdGenerator().onSegmentId("s1", 42, "http://cdn.test/42.ts?k=1", "0-99"))
    }

    @Test
    fun strictIdIsTheUrlWithoutSchemeAndQueryPlusTheRange() {
        val generator = StrictHlsSegmentIdGenerator()
        assertEquals("cdn.test/live/42.ts", generator.onSegmentId("s1", 42, "https://cdn.test/live/42.ts?k=1", null))
        assertEquals("cdn.test/42.ts|0-99", generator.onSegmentId("s1", 42, "http://cdn.test/42.ts", "0-99"))
        // A URL with no scheme and no query comes back unchanged.
        assertEquals("local/42.ts", generator.onSegmentId("s1", 42, "local/42.ts", null))
    }

    @Test
    fun schedulerIdIsLevelThenSequenceNumber() {
        assertEquals("3-42", SegmentIds.buildSegmentId(42, 3))
    }
}
