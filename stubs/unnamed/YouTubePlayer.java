/*
 * STAND-IN for the YouTube Android Player API's YouTubePlayer (not served by any public Maven
 * registry). Only the members the app calls. The stand-in player does not play: it remembers the
 * video and lets the person open it in a browser or the YouTube app. See YouTubePlayerSupportFragment.
 */
package unnamed;

public interface YouTubePlayer {

    /** Makes the video with this id the one the player shows. */
    void loadVideo(String videoId);

    /** Told once the player is ready, or why it could not be made ready. */
    interface OnInitializedListener {

        void onInitializationSuccess(YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(YouTubeInitializationResult errorReason);
    }
}
