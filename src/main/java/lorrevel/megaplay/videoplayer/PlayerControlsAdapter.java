/*
 * Holds the audio and text track lists of the current stream, replaced together by setTracks, and
 * shows either list in a modal option dialog on MainActivity.instance; a choice is turned back
 * into its track and passed to the player.
 */
package lorrevel.megaplay.videoplayer;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import lorrevel.corelib.ResultCallback;
import lorrevel.corelib.content.KeyValue;
import lorrevel.corelib.dialogs.ModalDialogs;
import lorrevel.corelib.dialogs.OptionItem;
import lorrevel.megaplay.MainActivity;
import lorrevel.megatv.R;

/**
 * Keeps the audio and subtitle tracks of the playing stream and lists them for the user; the
 * chosen one goes to the player's selectTrack.
 */
public class PlayerControlsAdapter {
    private final PlayerControl player;
    /**
     * Both start empty, so a dialog opened before setTracks lists no options.
     */
    private List<MediaTrack> audioTracks = new ArrayList<>();
    private List<MediaTrack> textTracks = new ArrayList<>();

    public PlayerControlsAdapter(PlayerControl player) {
        this.player = player;
    }

    public void setTracks(List<MediaTrack> audioTracks, List<MediaTrack> textTracks) {
        this.audioTracks = audioTracks;
        this.textTracks = textTracks;
    }

    public void showAudioTracks() {
        showTracks(R.string.player_audio_tracks, audioTracks);
    }

    public void showTextTracks() {
        showTracks(R.string.player_text_tracks, textTracks);
    }

    /**
     * tracks is final so that the dialog's callback resolves the choice in the list it showed,
     * even if setTracks replaces the fields meanwhile.
     */
    private void showTracks(int titleId, final List<MediaTrack> tracks) {
        Activity activity = MainActivity.instance;
        List<OptionItem> options = new ArrayList<>();
        // The key is the track's position in the list.
        for (int i = 0; i < tracks.size(); i++)
            options.add(new OptionItem(String.valueOf(i), tracks.get(i).getLanguage().getLabel(activity), tracks.get(i).getLabel()));
        ModalDialogs.showOptionList(activity, activity.getString(titleId), options, new ResultCallback<KeyValue>() {
            @Override
            public void onResult(KeyValue choice) {
                // The key is parsed back to an index: with two tracks the keys are "0" and "1",
                // and choosing "1" selects tracks.get(1).
                player.selectTrack(tracks.get(Integer.parseInt(choice.getKey())));
            }
        });
    }
}
