/*
 * Tests M3u8Rewriter.rewritePlaylist, which takes playlist bytes and an optional start offset. It
 * turns absolute segment URIs into paths carrying their origin in a _ProxyOrigin_ query parameter,
 * and it adds an EXT-X-START tag after the media sequence.
 */
package com.alravo.core.abs.m3u8

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class M3u8RewriterTest {
    private fun rewrite(text: String, timeOffset: Double?) =
        String(M3u8Rewriter.rewritePlaylist(text.toByteArray(), timeOffset))

    @Test
    fun absoluteUrisBecomeLocalPathsCarryingTheirOrigin() {
        // The blank line and the spaces around the URI are dropped. An existing query gets "&", a
        // bare path gets "?", and the port stays in the encoded origin.
        val playlist = "#EXTM3U\n#EXTINF:4,\nhttp://cdn.test:8080/live/5.ts?k=2\n\n#EXTINF:4,\n  https://cdn.test/live/6.ts  \n"
        assertEquals(
            "#EXTM3U\n#EXTINF:4,\n/live/5.ts?k=2&_ProxyOrigin_=http%3A%2F%2Fcdn.test%3A8080\n" +
                "#EXTINF:4,\n/live/6.ts?_ProxyOrigin_=https%3A%2F%2Fcdn.test\n",
            rewrite(playlist, null)
        )
    }

    @Test
    fun timeOffsetGoesRightAfterTheMediaSequence() {
        val playlist = "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n#EXTINF:4,\n7.ts\n"
        assertEquals(
            "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n#EXT-X-START:TIME-OFFSET=-12.0\n#EXTINF:4,\n7.ts\n",
            rewrite(playlist, -12.0)
        )
    }

    @Test
    fun relativeUrisWithoutOffsetLeaveThePlaylistAsItIs() {
        // The absolute URI here follows a URI line, not an EXTINF tag, so nothing changes and the
        // same array comes back.
        val playlist = "#EXTM3U\n#EXTINF:4,\n 7.ts\nhttp://cdn.test/8.ts\n".toByteArray()
        assertSame(playlist, M3u8Rewriter.rewritePlaylist(playlist, null))
    }
}
