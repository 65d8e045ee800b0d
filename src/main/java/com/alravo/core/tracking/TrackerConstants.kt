/*
 * Shares the JSON media type for tracker request bodies and an internal text value built once from
 * an empty string.
 */
package com.alravo.core.tracking

import com.alravo.core.utils.ThrowableUtils
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

object TrackerConstants {
    val jsonMediaType: MediaType =
        "application/json; charset=utf-8".toMediaType()
    internal val emptyString = ThrowableUtils.asText("")
}
