/*
 * Rewrites an M3U8 playlist line by line. It can add a start time offset after the media sequence
 * tag, and it turns absolute URIs into local paths tagged with their encoded origin. When no
 * offset is asked for and a relative URI comes first, the input bytes are returned untouched.
 */
package com.alravo.core.abs.m3u8

import com.alravo.core.utils.PlaylistLineReader
import com.alravo.core.utils.UrlUtils
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder
import java.util.ArrayDeque
import java.util.Locale

internal object M3u8Rewriter {

    fun rewritePlaylist(m3u8: ByteArray, timeOffset: Double?): ByteArray {
        val reader = PlaylistLineReader(ArrayDeque(), BufferedReader(InputStreamReader(ByteArrayInputStream(m3u8))))
        val builder = StringBuilder()
        // Set once an absolute URI has been rewritten; after that, relative lines can no longer
        // trigger the early return of the original bytes.
        var rewritten = false
        while (reader.hasNextLine()) {
            val line = reader.nextLine()
            var rewrittenLine = line
            // The start tag is emitted right after each media sequence line, e.g. an offset of
            // 12.5 yields #EXT-X-START:TIME-OFFSET=12.5 on the next line.
            if (timeOffset != null && line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                rewrittenLine += "\n#EXT-X-START:TIME-OFFSET=" + timeOffset
            } else if (!line.startsWith("#")) {
                // Absolute URIs become local paths that carry the original origin as a query parameter
                if (line.startsWith("http")) {
                    val url = line.trim { it <= ' ' }
                    // A line that starts with http but cannot be parsed makes the URL constructor
                    // throw, and that exception leaves this method.
                    val urlObj = URL(url)
                    val encodedOrigin = URLEncoder.encode(UrlUtils.getOrigin(urlObj).toString(), "UTF-8")
                    rewrittenLine = if (urlObj.query != null) {
                        java.lang.String.format(
                            Locale.ENGLISH, "%s?%s&_ProxyOrigin_=%s",
                            urlObj.path, urlObj.query, encodedOrigin
                        )
                    } else {
                        java.lang.String.format(
                            Locale.ENGLISH, "%s?_ProxyOrigin_=%s",
                            urlObj.path, encodedOrigin
                        )
                    }
                    rewritten = true
                } else if (!rewritten && timeOffset == null) {
                    // With no offset requested, a relative URI met before any absolute one ends
                    // the scan here, so later lines are never inspected.
                    return m3u8
                }
            }
            // Every line, including the last, is followed by a newline, and the result is encoded
            // as UTF-8.
            builder.append(rewrittenLine).append("\n")
        }
        val result = builder.toString()
        return result.toByteArray(Charsets.UTF_8)
    }
}
