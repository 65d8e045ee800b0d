/*
 * Computes an HMAC-MD5 of the data under the given key and returns it as lowercase hex, two
 * characters per byte, so the 16-byte tag gives 32 characters.
 */
package com.alravo.core.utils

import java.security.Key
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object HashUtils {

    fun hmacMd5(data: ByteArray, key: ByteArray): String {
        return try {
            val secretKey: Key = SecretKeySpec(key, "HmacMD5")
            val mac = Mac.getInstance(secretKey.algorithm)
            mac.init(secretKey)
            val rawHmac = mac.doFinal(data)
            toHexString(rawHmac)
        } catch (e: Exception) {
            // Any JCA failure, such as an empty key rejected by SecretKeySpec, is rethrown
            // unchecked.
            throw java.lang.RuntimeException(e)
        }
    }

    private fun toHexString(hexDigits: ByteArray): String {
        val DIGITS = charArrayOf(
            '0',
            '1',
            '2',
            '3',
            '4',
            '5',
            '6',
            '7',
            '8',
            '9',
            'a',
            'b',
            'c',
            'd',
            'e',
            'f'
        )
        val showChars = CharArray(hexDigits.size shl 1)
        var n = 0
        for (i in hexDigits.indices) {
            val b = hexDigits[i].toInt()
            // The high nibble is masked before the unsigned shift, so negative bytes index
            // correctly: byte -1 gives (-1 and 0xF0) ushr 4 = 15, then -1 and 0xF = 15, i.e. "ff".
            showChars[n++] = DIGITS[b and 0xF0 ushr 4]
            showChars[n++] = DIGITS[b and 0xF]
        }
        return String(showChars)
    }
}
