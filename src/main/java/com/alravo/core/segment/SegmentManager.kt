/*
 * Stores segments by segId in two insertion-ordered maps. Memory holds up to 20, and each add
 * beyond that evicts the oldest. With a cacheDir, the evicted bytes go to a file named by the MD5
 * of the segId, and a record without a buffer joins the disk map; once that map passes 200, its
 * oldest file is deleted. The Observer hears each add and each removal, and is called outside the
 * lock.
 */
package com.alravo.core.segment

import java.io.File

/**
 * Loaded segments by segId. The newest stay in memory; with a cache folder (VOD) older ones move to
 * disk, until the disk holds its limit and the oldest file goes.
 */
class SegmentManager(private val cacheDir: File?) {
    var observer: Observer? = null
    private val memory = LinkedHashMap<String, SegmentBase>()
    private val disk = LinkedHashMap<String, SegmentBase>()

    @Synchronized
    fun hasSegment(segId: String): Boolean = memory.containsKey(segId) || disk.containsKey(segId)

    fun addSegment(segId: String, segment: SegmentBase) {
        synchronized(this) {
            memory[segId] = segment
        }
        // Called after the insert and before any eviction.
        observer?.onSegmentAdded(segId, segment)
        val old = synchronized(this) {
            // This return leaves addSegment itself, so with 20 or fewer segments in memory nothing
            // is evicted.
            if (memory.size <= MEMORY_SEGMENTS) return
            memory.remove(memory.keys.first())!!
        }
        observer?.onMemorySegmentRemoved(old.sn, old.segId, old.level)
        if (cacheDir == null) return
        val gone = synchronized(this) {
            // A segment without a buffer is written as an empty file.
            File(cacheDir, Md5Hasher.md5(old.segId)).writeBytes(old.buffer ?: ByteArray(0))
            // The disk record keeps no bytes; getSegment reads them back from the file.
            disk[old.segId] = SegmentBase(old.sn, old.segId, old.level, old.urlString)
            if (disk.size <= DISK_SEGMENTS) return
            disk.remove(disk.keys.first())!!
        }
        File(cacheDir, Md5Hasher.md5(gone.segId)).delete()
        observer?.onDiskSegmentRemoved(gone.sn, gone.segId, gone.level)
    }

    /**
     * A segment read back from disk comes as a new SegmentBase holding the file's bytes.
     */
    @Synchronized
    fun getSegment(segId: String): SegmentBase? {
        memory[segId]?.let { return it }
        // Without a cacheDir the disk map stays empty, so a segment evicted from memory is simply
        // not found.
        val stored = disk[segId] ?: return null
        // Each disk read builds a fresh object, so callers never share the returned buffer.
        return SegmentBase(stored.sn, stored.segId, stored.level, stored.urlString).apply {
            buffer = File(cacheDir, Md5Hasher.md5(segId)).readBytes()
        }
    }

    /**
     * True once the disk map holds 200 records.
     */
    @Synchronized
    fun getIsCacheFull(): Boolean = disk.size >= DISK_SEGMENTS

    interface Observer {
        fun onSegmentAdded(segId: String, segment: SegmentBase)

        fun onMemorySegmentRemoved(sn: Long, segId: String, level: Int)

        fun onDiskSegmentRemoved(sn: Long, segId: String, level: Int)
    }

    companion object {
        const val MEMORY_SEGMENTS = 20
        const val DISK_SEGMENTS = 200
    }
}
