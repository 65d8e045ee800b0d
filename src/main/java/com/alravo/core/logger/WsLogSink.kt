/*
 * Turns each log message into a record of its level and timestamped text and sends it over a
 * WsSender as JSON. While the socket is down, records wait in a bounded queue. The next message
 * logged while connected sends all of them, in queue order, together with itself as one batch.
 */
package com.alravo.core.logger

import com.orhanobut.logger.FormatStrategy
import com.alravo.core.utils.JsonUtils
import com.alravo.core.utils.WsManager.WsSender
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue

class WsLogSink(val uploader: WsSender) : FormatStrategy {

    /**
     * Holds at most 1000 records; offer silently drops new ones once the queue is full.
     */
    private val pendingRecords: BlockingQueue<MutableMap<String, Any>> = ArrayBlockingQueue(1000)

    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.UK)

    @Volatile
    var paused: Boolean = false

    override fun log(level: Int, tag: String?, message: String) {
        // While paused, messages are discarded outright rather than queued for later.
        if (paused) {
            return
        }
        // the one SimpleDateFormat is not safe for threads logging at once
        val time = synchronized(timeFormat) { timeFormat.format(Date(System.currentTimeMillis())) }
        val text = "$time: $message"
        val record = mutableMapOf<String, Any>().apply {
            this["level"] = level
            this["text"] = text
        }
        if (uploader.isWsConnected()) {
            val records = mutableListOf<MutableMap<String, Any>>()
            while (pendingRecords.isNotEmpty()) {
                // poll can return null if another thread drained the queue in the meantime, and
                // that ends the loop instead of adding null.
                records.add(pendingRecords.poll() ?: break)
            }
            records.add(record)
            mutableMapOf<String, Any>().apply {
                this["records"] = records
            }.let {
                val str = JsonUtils.toJson(it)!!
                uploader.send(str)
            }
        } else {
            pendingRecords.offer(record)
        }
    }
}
