/*
 * Gathers small helpers for strings, URLs, files and errors: Base64 decoding, URL trimming and
 * host extraction, address checks, a cache directory picker, stack trace text, quiet closing and
 * repeating-key XOR of bytes. The ThrowableUtils object forwards to one of these and adds identity
 * text converters and a segment check.
 */
package com.alravo.core.utils

import android.content.Context
import android.os.Environment
import android.text.TextUtils
import android.util.Base64
import java.io.Closeable
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.MalformedURLException
import java.net.URL

internal fun String.decodeBase64(): String {
    // Input that is not valid Base64 makes decode throw IllegalArgumentException, which is not
    // caught here.
    val bytes = Base64.decode(this, Base64.DEFAULT)
    return String(bytes, Charsets.UTF_8)
}

internal fun String.normalizeUrl(): String {
    var newUrl = this
    try {
        val parsed = URL(this)
        newUrl = URL(parsed.protocol, parsed.host, parsed.port, parsed.path).toString()
    } catch (e: MalformedURLException) {
        e.printStackTrace()
    }
    return newUrl
}

internal fun extractHost(url: String?): String {
    if (url == null) return ""
    var clone = url
    clone = if (clone.startsWith("wss://")) {
        clone.replace("wss://", "")
    } else if (clone.startsWith("ws://")) {
        clone.replace("ws://", "")
    } else {
        clone
    }
    if (clone.contains("/")) {
        val index = clone.indexOf("/")
        clone = clone.substring(0, index)
    }
    return clone
}

internal fun String.removeQueryString(): String {
    // Keeps everything before the first '?'; without one, the whole string comes back.
    val split = this.split("\\?".toRegex()).toTypedArray()
    return split[0]
}

internal fun String.isInvalidAddress(port: Int): Boolean {
    if (TextUtils.isEmpty(this)) return true
    return port !in 0..65535
}

internal fun Context.getDiskCacheDir(uniqueName: String): File {
    // External cache is chosen when storage is mounted or is not removable; otherwise the internal
    // cache dir is used.
    val cachePath: String = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() ||
        !Environment.isExternalStorageRemovable()
    ) {
        this.externalCacheDir!!.path
    } else {
        this.cacheDir.path
    }
    val file = File(cachePath + File.separator + uniqueName)
    if (!file.exists()) {
        file.mkdirs()
    }
    return file
}

fun Throwable.stackTraceToString(): String {
    val sw = StringWriter()
    val pw = PrintWriter(sw)
    this.printStackTrace(pw)
    return sw.toString()
}

fun Closeable?.closeQuietly() {
    if (this != null) {
        try {
            close()
        } catch (rethrown: RuntimeException) {
            throw rethrown
        } catch (ignored: Exception) {
        }
    }
}


// xor 解密
fun ByteArray?.xorBytes(encryptionKey: ByteArray): ByteArray? {
    if (this == null) return this
    // Null input, empty input or an empty key return the same array; otherwise the key repeats, so
    // with 3 bytes and a 2-byte key, index 2 uses key byte 0.
    if (this.isEmpty() or encryptionKey.isEmpty()) return this
    val sb = ByteArray(size = this.size)
    for (i in indices) {
        sb[i] = (this[i].toInt().xor(encryptionKey[i % encryptionKey.size].toInt())).toByte()
    }
    return sb
}

internal object ThrowableUtils {
    fun getStackTraceString(e: Throwable): String = e.stackTraceToString()

    // hidden strings are handed back as given
    fun asText(text: String): String = text

    /**
     * Like asText, returns its argument unchanged.
     */
    @JvmStatic
    fun convert(text: String): String = text

    /**
     * A loaded segment is kept only when it has bytes and is no text (an error page, say).
     */
    fun isValid(contentType: String, size: Int): Boolean = size > 0 && !contentType.startsWith("text/")
}
