/*
 * Immutable pair of a timestamp and a string payload, exposed as plain Java fields.
 */
package com.alravo.core.abs

class TimedData(timestamp: Long, data: String) {
    @JvmField
    val timestamp: Long
    @JvmField
    val data: String

    init {
        this.timestamp = timestamp
        this.data = data
    }
}
