/*
 * Records a recorded event's start time in the added value that every Channel carries, so getAdded
 * reads it back.
 */
package lorrevel.megaplay.content;

/**
 * A stream of an event category: one recorded event, ordered by its start time.
 */
public class ArchiveChannel extends LiveChannel {

    /** The event's start time, stored in stream.added. */
    public void setStartTime(long start) {
        setAdded(start);
    }
}
