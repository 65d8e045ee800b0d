package lorrevel.megaplay;

/**
 * The player's navigation to another episode: an EpisodeSelectionListener under the name that
 * the player gives it.
 */
public interface ChannelNavigator extends EpisodeSelectionListener {
}
