/*
 * Pairs an optional segment id with a segment state, and compares by both values.
 */
package com.alravo.core.hls

import com.alravo.core.segment.SegmentState

internal class SegmentStateEntry(
    val segId: String?,
    val state: SegmentState
) {
    override fun equals(obj: Any?): Boolean {
        if (this === obj) return true
        if (obj !is SegmentStateEntry) return false
        if (segId != obj.segId) return false
        return state === obj.state
    }

    /**
     * Combines the same two fields equals uses, so equal entries hash alike; a null id counts as
     * 0.
     */
    override fun hashCode(): Int {
        var result = segId?.hashCode() ?: 0
        result = 31 * result + state.hashCode()
        return result
    }

    override fun toString(): String {
        return "StateObj(segId=" + segId + ", state=" + state + ")"
    }
}
