/*
 * Reassembles one segment from fixed-size pieces sent by up to two peer data channels. One channel
 * fills the piece array from the front and the other from the back, and an HTTP range request for
 * the gap is the fallback when they stall. handlePiece takes the first valid piece header and
 * sizes bufArr; receivePieceData then stores each piece, streams it to that direction's listeners
 * through dispatchData, and once every slot is filled joins them into one buffer for the
 * SynthesizerListener. Timeouts run on the single Timer, and handleLoadTimeout chooses between
 * waiting longer, choking the slower channel, reporting an error or abort, and requesting the
 * missing byte range. destroy stops all of this and makes handlePiece and handleLoadTimeout return
 * at once.
 */
package com.alravo.core.p2p

import com.orhanobut.logger.Logger
import com.alravo.core.segment.HttpSegmentLoader
import com.alravo.core.segment.SegmentBase
import com.alravo.core.utils.ThrowableUtils
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref
import okhttp3.Call

/**
 * sn and level identify the segment, rangeSupported allows the HTTP range fallback in
 * handleLoadTimeout, and ext, when given, supplies the segment and the load-time budget.
 */
internal class Synthesizer(
    val speedStats: SpeedStats,
    val config: P2pConfig,
    val sn: Long,
    val level: Int,
    segId: String?,
    val rangeSupported: Boolean,
    listener: SynthesizerListener,
    ext: SynthesizerExtra?
) : StreamListenerAdder, Destroyer {

    /**
     * Counts bytes of newly stored pieces that arrived with isRelay set, whatever their direction;
     * forwardBytes counts the others, and both are reported in SynthesizerInfo.
     */
    @Volatile
    var reverseBytes = 0

    /**
     * Absolute time in ms set by startTimeout; isSpeedSufficient adds it to remainLoadTime, and it
     * stays 0 when startTimeout got a non-positive timeout.
     */
    var deadline: Long = 0
    /**
     * Makes cancelPendingPieces run only once per instance.
     */
    @Volatile
    var cancelled = false
    /**
     * The HTTP range request started by handleLoadTimeout, kept so destroy can cancel it.
     */
    var rangeCall: Call? = null

    /**
     * Source of the URL and request headers for the range fallback; handlePiece also rejects
     * headers whose segId differs from it.
     */
    var segment: SegmentBase? = null
    /**
     * Extra time budget in ms after the timeout, used by needsWaitForRemain, isSpeedSufficient and
     * the deferred timeout.
     */
    var remainLoadTime = 2000L

    /**
     * Set when the first channel attaches; used for elapsed-time checks and the final download
     * speed.
     */
    var startTime = 0L
    var forwardChannel: DataChannel? = null
    var reverseChannel: DataChannel? = null

    var timeoutTask: TimerTask? = null
    @Volatile
    var destroyed = false
    /**
     * Ensures at most one range request is issued.
     */
    var rangeRequested = false

    var waitingForRemain = false

    @Volatile
    var forwardBytes = 0
    /**
     * Time the piece header was accepted; 0 means no header yet, which handleLoadTimeout treats as
     * a plain failure.
     */
    var lastPieceTime = 0L
    /**
     * Placeholder with zero dataSize and zero attachments until handlePiece replaces it with the
     * first valid header from a peer.
     */
    var pieceMsg = DataChannelPieceMsg(sn, segId ?: "", level, 0, 0, false)
    @Volatile
    var listener = listener
    /**
     * Per-direction listeners and the buffers already dispatched to them, in dispatch order, so
     * that a listener added later can be handed a snapshot.
     */
    val forwardListeners =
        CopyOnWriteArrayList<StreamListener>()
    val reverseListeners =
        CopyOnWriteArrayList<StreamListener>()
    val forwardBuffers =
        CopyOnWriteArrayList<ByteBuffer>()
    val reverseBuffers =
        CopyOnWriteArrayList<ByteBuffer>()
    /**
     * Empty until handlePiece sizes it to attachments; slot i holds the piece with 1-based number
     * i + 1.
     */
    @Volatile
    var bufArr = arrayOfNulls<ByteBuffer>(0)
    /**
     * Cancelled by destroy; a later schedule on it throws, which scheduleTimeoutTask catches.
     */
    val timer = Timer()
    /**
     * Index of the last slot filled by the forward direction, or -1 when none is filled.
     */
    @Volatile
    var forwardOffset = -1
    /**
     * Index of the last slot filled by the reverse direction; the sentinel 10000 is used before a
     * header arrives, and handlePiece sets it to attachments, one past the end.
     */
    @Volatile
    var reverseOffset = 10000

    init {
        if (ext != null) {
            applyExtension(ext)
        }
    }

    /**
     * Only the segment and the load budget are taken from ext.
     */
    fun applyExtension(ext: SynthesizerExtra) {
        segment = ext.segment
        remainLoadTime = ext.httpLoadTime
    }

    override fun addStreamListener(reverse: Boolean, handler: StreamListener) {
        val dispatcherListeners = if (reverse) reverseListeners else forwardListeners
        val bufArr = ArrayList<ByteBuffer>()
        // The listener is registered only while its direction has fewer buffers than attachments;
        // it always gets the snapshot. Both happen under the lock that dispatchData holds, so no
        // piece falls between them.
        synchronized(dispatcherListeners) {
            for (buffer in if (reverse) reverseBuffers else forwardBuffers) {
                // Each duplicate has its own position and limit, so a listener reading its
                // snapshot does not move the stored buffers.
                bufArr.add(buffer.duplicate())
            }
            if (bufArr.size < pieceMsg.attachments) {
                dispatcherListeners.add(handler)
            }
            handler.onInitialBufferArray(bufArr)
        }
    }

    /**
     * A non-positive timeout schedules a quick 15 ms check that cannot wait; otherwise the check
     * runs at the timeout with waiting allowed.
     */
    fun startTimeout(timeout: Long) {
        // Holds the current time; the deadline becomes this plus timeout.
        val deadline = System.currentTimeMillis()
        if (timeout <= 0) {
            scheduleTimeoutTask(15, false)
            return
        }
        this.deadline = deadline + timeout
        scheduleTimeoutTask(timeout, true)
    }

    fun attachReverseChannel(target: DataChannel) {
        // A channel already used forward is never also used in reverse.
        if (target == forwardChannel) return
        reverseChannel = target
        if (hasForwardChannel()) {
            logParallelLoading()
        }
        if (startTime == 0L) startTime = System.currentTimeMillis()
        // Routes this channel's binary data through SetupPeerCallback for this synthesizer.
        target.binaryHandler = SetupPeerCallback(this, target)
    }

    /**
     * Maps an unset segId in the header to null.
     */
    val segId: String?
        get() = if (pieceMsg.segId == "") null else pieceMsg.segId

    @Synchronized
    override fun destroy() {
        Logger.i("destroy syn $level-$sn")
        // Runs before the channels are cleared because it only sends cancel messages over
        // forwardChannel and reverseChannel.
        cancelPendingPieces()
        // From here on handlePiece and handleLoadTimeout return at once.
        destroyed = true
        timeoutTask?.cancel()
        forwardChannel?.let { it.binaryHandler = null }
        forwardChannel = null
        forwardOffset = -1
        reverseChannel?.let { it.binaryHandler = null }
        reverseChannel = null
        reverseOffset = 10000
        abortListeners()
        forwardBuffers.clear()
        reverseBuffers.clear()
        rangeCall?.cancel()
        timer.cancel()
    }

    /**
     * True once either direction has stored a piece; before a header, reverseOffset 10000 is not
     * below attachments 0, so it is false.
     */
    fun needsReload(): Boolean {
        return hasForwardPiece() || reverseOffset < pieceMsg.attachments
    }

    /**
     * Forward fills 0..forwardOffset and reverse fills reverseOffset..attachments-1. With
     * attachments 10, forwardOffset 2 and reverseOffset 7 this is 10 - 4 = 6; with no pieces yet
     * it is 10 - (10 + 1 - 1) = 0.
     */
    fun getLoadedCount(): Int {
        return pieceMsg.attachments - (reverseOffset - forwardOffset - 1)
    }

    /**
     * Every forward and reverse listener receives onAbort, and then both lists are emptied.
     */
    fun abortListeners() {
        val all: MutableList<StreamListener> = ArrayList()
        all.addAll(forwardListeners)
        all.addAll(reverseListeners)
        synchronized(all) {
            for (listener in all) {
                listener.onAbort("aborted by synthesizer")
            }
        }
        forwardListeners.clear()
        reverseListeners.clear()
    }

    /**
     * Sum of calcSpeed over the channels currently attached, so 0 when none is attached.
     */
    val totalSpeed: Int
        get() {
            var speed = 0
            for (channel in listOfNotNull(forwardChannel, reverseChannel)) {
                speed += channel.calcSpeed()
            }
            return speed
        }

    fun logParallelLoading() {
        val segId = pieceMsg.segId
        val pieceSn = pieceMsg.sn
        val pieceLevel = pieceMsg.level
        if (segId != "") {
            Logger.i("syn parallel loading $segId")
        } else {
            Logger.i("syn parallel loading $pieceLevel-$pieceSn")
        }
    }

    /**
     * rest estimates the bytes not yet loaded. The check applies only when an average speed is
     * known, the peers are slower than it and it cannot fetch rest within remainLoadTime;
     * requiring totalSpeed below the average also keeps the divisor nonzero.
     */
    fun isSpeedSufficient(): Boolean {
        val rest = pieceMsg.dataSize - getLoadedCount() * DataChannel.maxPieceSize
        val deadline = deadline
        val totalSpeed = totalSpeed.toLong()
        val remainLoadTime = remainLoadTime
        val downloadAverageSpeed: Int = speedStats.averageSpeed
        if (downloadAverageSpeed > 0 && totalSpeed < downloadAverageSpeed && downloadAverageSpeed * remainLoadTime < rest) {
            val remainTime = remainLoadTime + deadline - System.currentTimeMillis()
            // Integer Long arithmetic. With average 100, totalSpeed 50, rest 300000 and remainTime
            // 3000, this is (300000 - 300000) / 50 * 50 = 0, which is under 64000, so the result
            // is true.
            val httpSpeed: Long = (remainTime * speedStats.averageSpeed - rest) / (speedStats.averageSpeed - totalSpeed) * totalSpeed
            if (httpSpeed < 64000) {
                return true
            }
        }
        return false
    }

    /**
     * Removes only the first listener per direction whose peerId matches.
     */
    override fun removeStreamListener(peerId: String) {
        removeListenerByPeer(peerId, forwardListeners)
        removeListenerByPeer(peerId, reverseListeners)
    }

    fun isOwnChannel(target: DataChannel): Boolean {
        return target == forwardChannel || target == reverseChannel
    }

    /**
     * Closes both channels with false and leaves them attached.
     */
    fun pauseChannels() {
        forwardChannel?.closeChannel(false)
        reverseChannel?.closeChannel(false)
    }

    fun isPeerInUse(peerId: String): Boolean {
        return forwardChannel?.remotePeerId == peerId
                || reverseChannel?.remotePeerId == peerId
    }

    /**
     * Returns false when there is no budget, no channel, or a listener is streaming. Otherwise it
     * waits during the first 500 ms, and during the first second when a header arrived and more
     * than 3 s of budget remain; after that it waits only if the peers' speed meets requiredSpeed.
     */
    fun needsWaitForRemain(remainLoadTime: Long): Boolean {
        if (remainLoadTime <= 0 || hasNoChannel() || listenerCount > 0) {
            return false
        }
        val elapsed = System.currentTimeMillis() - startTime
        if (elapsed < 500L) {
            return true
        }
        if (elapsed < 1000L && lastPieceTime > 0 && remainLoadTime > 3000L) {
            return true
        }
        // A channel attached without any header gives no basis for a speed estimate.
        if (lastPieceTime == 0L || remainLoadTime <= 0) {
            return false
        }
        val speed = totalSpeed
        val requiredSpeed =
            requiredSpeed(remainLoadTime)
        Logger.i("syn remainLoadTime $remainLoadTime speed $speed required $requiredSpeed")
        return requiredSpeed > 0 && speed >= requiredSpeed
    }

    fun attachForwardChannel(target: DataChannel) {
        // Mirrors attachReverseChannel: the same channel cannot take both directions.
        if (target == reverseChannel) return
        forwardChannel = target
        if (hasReverseChannel()) {
            logParallelLoading()
        }
        if (startTime == 0L) startTime = System.currentTimeMillis()
        target.binaryHandler = SetupPeerCallback(this, target)
    }

    fun receivePieceData(
        reverse: Boolean,
        dataSn: Int,
        data: ByteBuffer,
        isRelay: Boolean
    ): Boolean {
        // dataSn arrives 1-based and becomes a slot index; before a header bufArr is empty, so
        // every piece is rejected.
        var dataSn = dataSn
        dataSn--
        if (dataSn < 0 || dataSn >= bufArr.size) {
            Logger.e("receivePieceData dataSn ${dataSn + 1} bufArr.size ${bufArr.size}")
            return false
        }
        // A refilled slot is overwritten without dispatch, offset change or byte counting.
        if (bufArr[dataSn] != null) {
            Logger.w("syn bufArr already has $dataSn")
            bufArr[dataSn] = data
        } else {
            // Holds the same monitor as destroy while moving an offset and dispatching, so each
            // direction stores and streams its pieces in order.
            synchronized(this) {
                if (reverse) {
                    // A repeat of the slot this direction last stored is refused.
                    if (reverseOffset == dataSn) {
                        Logger.w("syn reverseOffset is $dataSn already")
                        return false
                    }
                    reverseOffset = dataSn
                } else {
                    if (forwardOffset == dataSn) {
                        Logger.w("syn forwardOffset is $dataSn already")
                        return false
                    }
                    forwardOffset = dataSn
                }
                bufArr[dataSn] = data
                dispatchData(reverse, data, dataSn + 1)
            }
            if (isRelay) {
                reverseBytes += data.remaining()
            } else {
                forwardBytes += data.remaining()
            }
        }
        // True means more pieces are still needed; every path after the array is complete returns
        // false.
        for (it in bufArr) if (it == null) return true

        // Both channels get missCount reset and the timeout is cancelled once the segment is
        // whole.
        forwardChannel?.missCount = 0
        reverseChannel?.missCount = 0
        timeoutTask?.cancel()
        // Listeners still registered receive the pieces their direction never reached: forward
        // from forwardOffset + 1 up to the end, reverse from reverseOffset - 1 down to 0.
        if (forwardListeners.isNotEmpty()) {
            for (i in forwardOffset + 1 until bufArr.size) {
                dispatchData(false, bufArr[i]!!, i + 1)
            }
            forwardListeners.clear()
        }
        if (reverseListeners.isNotEmpty()) {
            for (i in reverseOffset - 1 downTo 0) {
                dispatchData(true, bufArr[i]!!, i + 1)
            }
            reverseListeners.clear()
        }
        val costTime = System.currentTimeMillis() - startTime
        var downloadSpeed: Long = 0
        if (costTime > 0) {
            // Whole-segment speed as dataSize divided by ms since the first attach; it stays 0 if
            // no time passed.
            downloadSpeed = (pieceMsg.dataSize / costTime)
        }
        var byteLength = 0
        for (i in 0 until pieceMsg.attachments) {
            if (bufArr[i] == null) {
                Logger.e("$level-$sn bufArr index $i is null")
                listener.onSynthesizerError(pieceMsg, segment)
                return false
            }
            byteLength += bufArr[i]!!.remaining()
        }
        val resultBuf = ByteBuffer.allocate(byteLength)
        for (i in 0 until pieceMsg.attachments) {
            // Copies remaining() bytes from array index 0 of each piece, so every piece buffer
            // must hold its data from the start of its backing array.
            resultBuf.put(
                bufArr[i]!!.array(), 0,
                bufArr[i]!!.remaining()
            )
        }
        resultBuf.flip()
        val byteArray = resultBuf.array()
        // The joined length must equal the header's dataSize; otherwise the result is reported as
        // an error and the channels are paused.
        if (byteArray.size == pieceMsg.dataSize) {
            val url = segment?.urlString ?: ""
            val segment = SegmentBase(
                sn, pieceMsg.segId, level, url
            )
            segment.buffer = byteArray
            listener.onSynthesizerOutput(
                segment,
                SynthesizerInfo(downloadSpeed.toInt(), forwardBytes, reverseBytes)
            )
        } else {
            Logger.e("$level-$sn expectedSize ${pieceMsg.dataSize} not equal to byteLength $byteLength forwardOffset $forwardOffset reverseOffset $reverseOffset")
            listener.onSynthesizerError(pieceMsg, segment)
            pauseChannels()
        }
        return false
    }

    /**
     * Gives "forwardPeer:reversePeer" when two distinct channels are attached, otherwise the
     * single peer's id, or empty.
     */
    val peerDescription: String
        get() = if (hasBothChannels() && forwardChannel != reverseChannel) {
            "${forwardChannel!!.remotePeerId}:${reverseChannel!!.remotePeerId}"
        } else {
            if (forwardChannel != null) {
                "${forwardChannel!!.remotePeerId}"
            } else if (reverseChannel != null) {
                "${reverseChannel!!.remotePeerId}"
            } else ""
        }

    fun handlePiece(peer: DataChannel, msg: DataChannelPieceMsg) {
        if (destroyed) return
        // The header is rejected when attachments differ from the piece count its size implies, or
        // when its segId differs from one already known; the sending peer is detached and its
        // stored pieces are kept.
        if (msg.dataSize <= 0 || msg.attachments <= 0
            || msg.attachments != piecesForSize(msg.dataSize)
            || pieceMsg.segId != "" && pieceMsg.segId != msg.segId
            || segment != null && segment!!.segId != msg.segId
        ) {
            Logger.e("onPiece segId ${msg.segId} not match ${pieceMsg.segId} dataSize ${msg.dataSize} attachments ${msg.attachments}")
            detachChannel(peer, false)
            return
        }
        if (pieceMsg.dataSize > 0 && msg.dataSize != pieceMsg.dataSize) {
            Logger.e("onPiece ${msg.level}-${msg.sn} size not match")
            detachChannel(peer, false)
            return
        }
        // Only the first accepted header sizes the buffers; later valid ones are ignored.
        if (bufArr.isNotEmpty()) return
        pieceMsg = msg
        // Both directions start outside the array: forward at -1 and reverse at attachments.
        reverseOffset = msg.attachments
        bufArr = arrayOfNulls(msg.attachments)
        lastPieceTime = System.currentTimeMillis()
    }

    /**
     * Ceiling division: a size of 2.5 pieces' worth of bytes gives 3.
     */
    private fun piecesForSize(dataSize: Int): Int {
        var pieces = dataSize / DataChannel.maxPieceSize
        if (dataSize % DataChannel.maxPieceSize > 0) pieces++
        return pieces
    }

    /**
     * With download true, the pieces this direction stored are dropped and its offset is reset, so
     * they count as missing again.
     */
    fun detachChannel(target: DataChannel, download: Boolean = false) {
        target.binaryHandler = null
        if (target == reverseChannel) {
            reverseChannel = null
            if (download) {
                val attachments = pieceMsg.attachments
                for (i in reverseOffset until attachments) {
                    bufArr[i] = null
                }
                // Without a header there is nothing to clear, and the pre-header sentinel is
                // restored.
                reverseOffset = if (attachments <= 0) 10000 else attachments
            }
        } else {
            forwardChannel = null
            if (download) {
                if (forwardOffset >= 0) {
                    for (i in 0..forwardOffset) {
                        bufArr[i] = null
                    }
                }
                forwardOffset = -1
            }
        }
        // Losing the last channel triggers the timeout handling at once, without waiting.
        if (hasNoChannel()) {
            handleLoadTimeout(false, true)
        }
    }

    /**
     * Bytes still missing per ms of budget, taken from the channels' receivedBytes;
     * needsWaitForRemain only calls it with a positive budget.
     */
    fun requiredSpeed(remainLoadTime: Long): Long {
        var receivedBytes: Int = 0
        for (channel in listOfNotNull(forwardChannel, reverseChannel)) {
            receivedBytes += channel.receivedBytes
        }
        val remainBytes = pieceMsg.dataSize - receivedBytes
        return remainBytes / remainLoadTime
    }

    fun handleLoadTimeout(canWait: Boolean, choke: Boolean) {
        if (destroyed) return
        val attachments = pieceMsg.attachments
        // Without a header no range can be computed, so this is reported as an error.
        if (pieceMsg.dataSize == 0 || lastPieceTime == 0L) {
            Logger.w("syn load timeout ${pieceMsg.level}-${pieceMsg.sn} url ${segment?.urlString}")
            listener.onSynthesizerError(pieceMsg, segment)
            return
        }
        if (canWait && lastPieceTime > 0) {
            Logger.w("syn ${getLoadedCount()} of $attachments packets loaded")
            // When waiting is allowed, the check is deferred once by remainLoadTime + 200 ms with
            // waiting disabled, so the next expiry goes on to choke or fall back.
            if (needsWaitForRemain(remainLoadTime)) {
                waitingForRemain = true
                Logger.i("syn wait for remain ${remainLoadTime + 200}")
                scheduleTimeoutTask(remainLoadTime + 200, false)
                return
            }
        }
        // The loaded count exceeds attachments only when the two offsets have crossed.
        if (getLoadedCount() > attachments) {
            listener.onSynthesizerError(pieceMsg, segment)
            return
        }

        if (choke) {
            // Only the slowest attached channel is asked to choke.
            val channel = listOfNotNull(forwardChannel, reverseChannel).minByOrNull { it.calcSpeed() }
            if (channel != null) {
                Logger.w(
                    "timeout while downloading from ${channel.remotePeerId}, " +
                    "${channel.currentPiece.attachments - channel.pendingAttachments} of " +
                    "${channel.currentPiece.attachments} packets loaded pieceMsg ${channel.currentPiece.sn}"
                )
                channel.chokeIfSlow(false)
            }
        }

        if (!rangeSupported || segment == null || segment!!.urlString == null) {
            Logger.w("syn rangeSupported $rangeSupported url ${segment?.urlString}")
            abortListeners()
            // Progress already made is reported as an abort, and an empty result as an error.
            if (needsReload()) {
                listener.onSynthesizerAbort(pieceMsg)
            } else {
                listener.onSynthesizerError(pieceMsg, segment)
            }
            cancelPendingPieces()
            return
        }
        if (rangeRequested) return
        val sn = pieceMsg.sn
        val level = pieceMsg.level
        val dataSize = pieceMsg.dataSize
        // a segment loaded without request headers gets a map for the Range header
        val headers = segment!!.headers ?: HashMap()
        var rangeStart = 0
        var rangeEnd = 0
        if (headers != null) {
            val rangeStr = headers["Range"]
            if (rangeStr != null) {
                // Drops the "bytes=" prefix; "100-" gives start 100 and end 0, which here means
                // open-ended.
                val tmpRangeStart = rangeStr.substring(6)
                val range = tmpRangeStart.split("-".toRegex()).toTypedArray()
                rangeStart = if (range[0] == "") 0 else range[0].toInt()
                rangeEnd = if (range.size == 2 && range[1] != "") range[1].toInt() else 0
            }
        }
        // Mutable holder for forwardOffset passed to RangeLoadCallback, which reads and may change
        // its element.
        val lastRecvOffset = Ref.IntRef()
        lastRecvOffset.element = forwardOffset
        var lastSendOffset = reverseOffset
        var lastPos = if (rangeEnd > 0) rangeEnd else dataSize - 1
        val lastPieceBytes = dataSize % DataChannel.maxPieceSize
        var totalPieces = dataSize / DataChannel.maxPieceSize
        if (lastPieceBytes > 0) totalPieces++

        // set offset value of received pieces
        if (lastRecvOffset.element >= 0) {
            // Skips the bytes of the pieces the forward direction has already stored.
            rangeStart += (lastRecvOffset.element + 1) * DataChannel.maxPieceSize
        }
        var range = "bytes=${rangeStart}-"
        // exclude pieces already received from the end
        if (lastSendOffset >= 0 && lastSendOffset < totalPieces) {
            // Converts the reverse offset into the number of full pieces stored from the back,
            // besides the last one. Example: with dataSize 9M + 100 (M = maxPieceSize), there are
            // 10 pieces and 100 bytes in the last; forwardOffset 2 gives start 3M, and
            // reverseOffset 7 gives 2 here and lastPos 7M - 1, so pieces 3 to 6 are requested.
            lastSendOffset = totalPieces - lastSendOffset - 1
            // a full last piece counts 64000 bytes
            lastPos -= ((if (lastPieceBytes > 0) lastPieceBytes else DataChannel.maxPieceSize) + lastSendOffset * DataChannel.maxPieceSize)
            range += lastPos
        } else if (rangeEnd != 0) {
            range += lastPos
        }
        val contentLength = lastPos - rangeStart + 1
        // Nothing is requested when the two directions have already covered the whole range.
        if (contentLength > 0) {
            // The whole file needs no Range header.
            if (range != "bytes=0-") {
                headers["Range"] = range
            }
            val requestT = System.currentTimeMillis()
            Logger.i("continue download $level-$sn from ${segment?.urlString} range: $range")
            rangeRequested = true
            val rangeSegment = SegmentBase(
                sn, pieceMsg.segId, level,
                segment?.urlString!!
            )

            rangeCall = HttpSegmentLoader.loadSegment(
                rangeSegment,
                headers,
                RangeLoadCallback(this, rangeSegment, contentLength, requestT, range, sn, lastRecvOffset),
                config.okHttpClient,
                false
            )
            // The peers are told to stop once the HTTP load has been started.
            cancelPendingPieces()
        }
    }

    /**
     * For each attached channel that is downloading a known segment with more than 2 attachments
     * pending, resets its lastPieceTime and sends a PIECE_CANCEL message; the level is included
     * only when sn is not negative.
     */
    fun cancelPendingPieces() {
        if (cancelled) return
        cancelled = true
        val channels = listOfNotNull(forwardChannel, reverseChannel)

        for (channel in channels) {
            val pieceSn = pieceMsg.sn
            val pieceLevel = pieceMsg.level
            val pieceSegId = pieceMsg.segId
            if (pieceSegId != "" && channel.downloading && channel.pendingAttachments > 2) {
                Logger.i("cancel download $pieceSn remain packets ${channel.pendingAttachments}")
                channel.lastPieceTime = 0
                val json: MutableMap<String, Any> = LinkedHashMap()
                json["event"] = "PIECE_CANCEL"
                json["seg_id"] = pieceSegId
                json["sn"] = pieceSn
                if (pieceSn >= 0) {
                    json["level"] = pieceLevel
                }
                channel.sendJson(json)
            }
        }
    }

    fun scheduleTimeoutTask(delay: Long, canWait: Boolean) {
        if (delay > 0) {
            val task = DelayedCheckTask(this, canWait)
            // Stored so that destroy and completion can cancel the current check.
            timeoutTask = task
            try {
                timer.schedule(task, delay)
            } catch (e: Exception) {
                Logger.e(ThrowableUtils.getStackTraceString(e))
                handleLoadTimeout(canWait, true)
            }
        }
    }

    fun dispatchData(
        reverse: Boolean,
        data: ByteBuffer,
        dataSn: Int
    ) {
        val attachments = pieceMsg.attachments
        // Forward ends on piece attachments and reverse on piece 1, since reverse walks from the
        // back.
        val isLast =
            if (reverse) dataSn == 1 else dataSn == attachments
        val dispatcherListeners = if (reverse) reverseListeners else forwardListeners
        synchronized(dispatcherListeners) {
            if (reverse) {
                reverseBuffers.add(data)
            } else {
                forwardBuffers.add(data)
            }
            if (isLast) {
                // After the last piece in either direction, bufArr holds every piece and both lists
                // become all of them in their own order, so a listener added later gets a full
                // snapshot and is not registered.
                val pieces = bufArr.filterNotNull()
                forwardBuffers.clear()
                forwardBuffers.addAll(pieces)
                reverseBuffers.clear()
                reverseBuffers.addAll(pieces.reversed())
            }
            for (l in dispatcherListeners) {
                l.onData(data.duplicate(), isLast)
            }
        }
        // Listeners of a finished direction are dropped after their final onData.
        if (isLast) dispatcherListeners.clear()
    }

    fun hasForwardPiece(): Boolean {
        return forwardOffset >= 0
    }

    fun hasForwardChannel(): Boolean {
        return forwardChannel != null
    }

    fun hasReverseChannel(): Boolean {
        return reverseChannel != null
    }

    /**
     * True once a header has been accepted or the range fallback has begun.
     */
    fun hasStarted(): Boolean {
        return lastPieceTime > 0 || rangeRequested
    }

    fun hasNoChannel(): Boolean {
        return forwardChannel == null && reverseChannel == null
    }

    fun hasBothChannels(): Boolean {
        return hasForwardChannel() && hasReverseChannel()
    }

    val listenerCount: Int
        get() = forwardListeners.size + reverseListeners.size

    companion object {
        fun removeListenerByPeer(
            peerId: String,
            listeners: MutableList<StreamListener>
        ) {
            // Only the first listener matching peerId is aborted and removed.
            val listener = listeners.firstOrNull { it.peerId == peerId }
            if (listener != null) {
                listener.onAbort("aborted by cancel")
                synchronized(listeners) {
                    for (it in listeners) {
                        if (it == listener) {
                            Logger.i(
                                "removeStreamListener $peerId"
                            )
                            listeners.remove(it)
                            break
                        }
                    }
                }
            }
        }
    }
}
