/*
 * Open hooks for playlist handling whose defaults treat no URL as a media segment, bypass none,
 * and return playlists unchanged.
 */
package com.alravo.core.abs

open class PlaylistInterceptor {

    open fun isMediaSegment(url: String): Boolean {
        return false
    }

    open fun shouldBypassSegment(url: String): Boolean {
        return false
    }

    open fun interceptPlaylist(text: ByteArray, url: String): ByteArray {
        return text
    }

}
