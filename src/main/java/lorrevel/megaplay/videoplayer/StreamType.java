/*
 * Tells a player what kind of source it plays; PlayerWrapper checks it for LIVE.
 */
package lorrevel.megaplay.videoplayer;

/**
 * LIVE is a channel; VOD a movie or episode; LOCAL a file of the device; PLAYBACK a recorded
 * programme of a channel (catch-up).
 */
public enum StreamType {
    LIVE, VOD, LOCAL, PLAYBACK
}
