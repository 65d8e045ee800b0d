/*
 * Implements MediaTrack for the platform's MediaPlayer, adding the index that picks the track
 * inside that player.
 */
package lorrevel.megaplay.mplayer;

import lorrevel.megaplay.content.Language;
import lorrevel.megaplay.videoplayer.MediaTrack;

/**
 * A track of the platform's MediaPlayer: index is its position in getTrackInfo(), -1 for no
 * subtitles.
 */
public class MediaPlayerTrack implements MediaTrack {
    /**
     * Package-visible with no getter, so classes of this package read it directly, while setIndex
     * writes it.
     */
    int index;
    private Type type;
    private Language language;
    /**
     * Returned by getLabel as given, and stays null when never set.
     */
    private String label;

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public Language getLanguage() {
        return language;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
