/*
 * decode returns its argument unchanged.
 */
package com.alravo.core.utils

internal object StringCodec {
    // hidden strings are handed back as given
    fun decode(text: String): String = text
}
