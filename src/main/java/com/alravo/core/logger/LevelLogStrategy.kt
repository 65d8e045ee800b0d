/*
 * Prints to logcat only messages at or above both minLevel and Log.DEBUG, so verbose output is
 * always dropped; a null tag becomes "P2P".
 */
package com.alravo.core.logger

import android.util.Log
import com.orhanobut.logger.LogStrategy

class LevelLogStrategy(private val minLevel: Int) : LogStrategy {
    override fun log(level: Int, tag: String?, message: String) {
        val tag = tag ?: "P2P"
        if (level >= minLevel && level >= Log.DEBUG) {
            Log.println(level, tag, message)
        }
    }
}
