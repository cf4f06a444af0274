/*
 * STAND-IN for the YouTube Android Player API's YouTubeInitializationResult (not served by any
 * public Maven registry). Only the members the app calls; see YouTubePlayerSupportFragment.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {

    /** The player was asked to start without a developer key. */
    DEVELOPER_KEY_INVALID,
    /** Nothing on the device can show a YouTube video. */
    SERVICE_MISSING;

    /** Only a missing video service can be helped by the person (by installing one). */
    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING;
    }

    /** A dialog that tells the person what is missing. */
    public Dialog getErrorDialog(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setMessage("No app on this device can show YouTube videos.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
