/*
 * Decides whether to show release notes by comparing the current version with the version saved in
 * the private "release_notes" preferences when the notes were last shown. The constructor loads
 * the saved version into lastVersion, and hasUpdate compares against that field. showReleaseNotes
 * opens the dialog and saves the current version. saveVersion writes only the preferences, so
 * lastVersion changes only when loadLastVersion runs again.
 */
package lorrevel.megaplay.content;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import lorrevel.corelib.Utils;
import lorrevel.corelib.dialogs.ModalDialogs;
import lorrevel.megaplay.Backend;
import lorrevel.megatv.R;

/**
 * gestor de version notes. muestra el dialot y actualiza la ultima version
 */
public class ReleaseNotesTracker {

    private static final String VERSION_KEY="version";

    private final Activity activity;
    private final String releaseNotes;
    private final String currentVersion;
    /**
     * "" when nothing was ever saved, so on a first run with notes present, hasUpdate returns
     * true.
     */
    private String lastVersion;

    public ReleaseNotesTracker(Activity activity, String releaseNotes, String currentVersion) {
        this.activity = activity;
        this.releaseNotes = releaseNotes;
        this.currentVersion = currentVersion;
        loadLastVersion();
    }

    public void loadLastVersion() {
        lastVersion = getPrefs().getString(VERSION_KEY, "");
    }

    public void showReleaseNotes() {
        // Only null is checked here, while hasMissingText also treats empty strings as missing.
        // When this branch returns, nothing is saved.
        if (releaseNotes==null || currentVersion==null) {
            ModalDialogs.showMessage(activity, activity.getString(R.string.no_release_notes));
            return;
        }
        // The dialog title uses Backend.getVersionName(), not the currentVersion passed to the
        // constructor.
        String version = Backend.getVersionName();
        String title = activity.getString(R.string.app_name) + " v" + version;
        ModalDialogs.showTitledMessage(activity, title, releaseNotes);
        saveVersion();
    }

    /**
     * Requires a non-null currentVersion. apply() writes the preferences asynchronously and leaves
     * the in-memory lastVersion unchanged.
     */
    public void saveVersion() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(VERSION_KEY, currentVersion.toString());
        editor.apply();
    }

    private SharedPreferences getPrefs() {
        return activity.getSharedPreferences("release_notes", Context.MODE_PRIVATE);
    }

    /**
     * This is true only when both texts are non-empty and the saved version differs from the
     * current one. Right after saveVersion on the same instance, it still returns true until
     * loadLastVersion runs.
     */
    public boolean hasUpdate() {
        if (!hasMissingText()) {

            return !lastVersion.equals(currentVersion);
        }
        return false;
    }

    public boolean hasMissingText() {
        return Utils.isEmpty(releaseNotes) || Utils.isEmpty(currentVersion);
    }
}
