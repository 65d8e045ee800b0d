package com.alravo.core.tracking

import com.alravo.core.utils.ThrowableUtils
import okhttp3.MediaType

object TrackerConstants {
    val jsonMediaType: MediaType =
        MediaType.get("application/json; charset=utf-8")
    internal val emptyString = ThrowableUtils.asText("")
}
