/*
 * Sets up the Logger library's outputs on each init call: debug mode sends pretty-formatted output
 * to logcat through LevelLogStrategy, and optionally to a WsLogSink and a CSV disk log; non-debug
 * mode installs one adapter that rejects everything.
 */
package com.alravo.core.logger

import android.os.Environment
import android.util.Log
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.CsvFormatStrategy
import com.orhanobut.logger.DiskLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy

object LogConfig {
    private var debugEnabled = false
    private var level : Int = 0

    /**
     * True only when debug is on and level is at most Log.DEBUG; with level Log.INFO it returns
     * false even in debug mode.
     */
    fun isDebugEnabled() = debugEnabled && level <= Log.DEBUG

    @Synchronized
    @JvmStatic
    fun init(debug: Boolean, saveToDisk: Boolean, level: Int, wsSink: WsLogSink?) {
        // Removing earlier adapters first means repeated init calls replace the setup instead of
        // stacking duplicate outputs.
        Logger.clearLogAdapters()
        this.level = level
        debugEnabled = debug
        if (debug) {

            val formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(true)
                .methodCount(5)
                .methodOffset(5)
                .logStrategy(LevelLogStrategy(level))
                .tag("P2P")
                .build()
            Logger.addLogAdapter(AndroidLogAdapter(formatStrategy))

            if (wsSink != null) {
                Logger.addLogAdapter(AndroidLogAdapter(wsSink))
            }

            if (saveToDisk) {
                // This is logged before the disk adapter is added, so it reaches logcat and the
                // socket sink but not the disk file.
                Logger.i("Save logs to disk to ${Environment.getExternalStorageDirectory().absolutePath}")
                val diskStrategy = CsvFormatStrategy.newBuilder()
                    .tag("P2P")
                    .build()
                Logger.addLogAdapter(DiskLogAdapter(diskStrategy))
            }
        } else {
            Logger.addLogAdapter(object : AndroidLogAdapter() {
                override fun isLoggable(priority: Int, tag: String?): Boolean = false
            })
        }
    }
}
