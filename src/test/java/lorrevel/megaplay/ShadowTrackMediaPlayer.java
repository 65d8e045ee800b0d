/*
 * Replaces MediaPlayer's track calls in the tests that install it. getTrackInfo returns the same
 * five tracks on every call, each built from a MediaFormat holding only a MIME type and a
 * language. selectTrack records each index in call order, and PlayerTest reads that record to see
 * which tracks the app picked.
 */
package lorrevel.megaplay;

import android.media.MediaFormat;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's MediaPlayer reports no tracks; this shadow of the tests gives every stream those of a
 * broadcast: video, English, Spanish and again English audio, English subtitles. It keeps the
 * indexes that the app selects.
 */
@Implements(MediaPlayer.class)
public class ShadowTrackMediaPlayer extends ShadowMediaPlayer {
	/**
	 * Grows in call order and is never cleared, so it holds every selection made on this player.
	 * Package-private so the tests can read it.
	 */
	final List<Integer> selected = new ArrayList<>();

	@Implementation
	protected MediaPlayer.TrackInfo[] getTrackInfo() {
		return new MediaPlayer.TrackInfo[] { track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, "video/avc", "und"),
				track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "audio/mp4a-latm", "eng"),
				track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "audio/mp4a-latm", "spa"),
				track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "audio/mp4a-latm", "eng"),
				track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, "text/vtt", "eng") };
	}

	@Implementation
	protected void selectTrack(int index) {
		selected.add(index);
	}

	/**
	 * The TrackInfo is built through ReflectionHelpers from its (int, MediaFormat) constructor,
	 * with the type and this format.
	 */
	private static MediaPlayer.TrackInfo track(int type, String mime, String language) {
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, mime);
		format.setString(MediaFormat.KEY_LANGUAGE, language);
		return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class, ClassParameter.from(int.class, type),
				ClassParameter.from(MediaFormat.class, format));
	}
}
