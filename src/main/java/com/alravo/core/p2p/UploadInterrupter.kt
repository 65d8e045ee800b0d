/*
 * Holds upload state for one segment; canceled is volatile, so other threads see its writes.
 */
package com.alravo.core.p2p

data class UploadInterrupter(
    val currentSegId: String?,
    val sn: Long,
    val level: Int,
    @Volatile var canceled: Boolean
)
