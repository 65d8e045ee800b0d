/*
 * Pairs a segment with a Long httpLoadTime value.
 */
package com.alravo.core.p2p

import com.alravo.core.segment.SegmentBase

data class SynthesizerExtra(val segment: SegmentBase, val httpLoadTime: Long)
