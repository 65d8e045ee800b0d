/*
 * Player-neutral view of a track: its type, audio or text, its language and an optional label.
 */
package lorrevel.megaplay.videoplayer;

import lorrevel.megaplay.content.Language;

/**
 * An audio or subtitle track that the user can choose.
 */
public interface MediaTrack {
    enum Type {
        AUDIO, TEXT
    }

    Type getType();

    Language getLanguage();

    /** A detail beside the language, such as the audio format; may be null. */
    String getLabel();
}
