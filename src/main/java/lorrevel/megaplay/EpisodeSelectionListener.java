/*
 * A single-method interface, so a lambda or an anonymous class can be passed wherever the next
 * episode has to be chosen.
 */
package lorrevel.megaplay;

import lorrevel.megaplay.content.Episode;

/**
 * Told which episode to play next: from the player's previous and next buttons, and at the end
 * of an episode (automatic).
 */
public interface EpisodeSelectionListener {
    void selectEpisode(Episode episode, boolean automatic);
}
