package lorrevel.megaplay;

/**
 * Where a stream plays from.
 */
public interface ChannelInfo {
    /** The stream URL; null when there is none. */
    String getUrl();
}
