/*
 * Maps engine log levels to android.util.Log priorities; VERBOSE is the only level.
 */
package com.alravo.core.utils

import android.util.Log

enum class LogLevel(private val priority: Int) {
    VERBOSE(Log.VERBOSE);

    // the android.util.Log priority
    fun value(): Int = priority
}
