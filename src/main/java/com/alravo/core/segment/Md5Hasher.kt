/*
 * Hashes the UTF-8 bytes of a string with MD5 into a 32-character lowercase hex string, two digits
 * per byte.
 */
package com.alravo.core.segment

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal object Md5Hasher {
    @JvmStatic
    fun md5(key: String): String {
        return try {
            val instance: MessageDigest = MessageDigest.getInstance("MD5")
            val digest: ByteArray = instance.digest(key.toByteArray())
            val buffer = StringBuffer()
            for (b in digest) {
                // %x prints a Byte unsigned, so -1 becomes ff and 10 becomes 0a.
                buffer.append(String.format("%02x", *arrayOf<Any>(b)))
            }
            return buffer.toString()
        } catch (e: NoSuchAlgorithmException) {
            throw IllegalStateException(e)
        }
    }
}
