/*
 * STAND-IN for the YouTube Android Player API's YouTubePlayerSupportFragment (the API's jar is not
 * served by any public Maven registry, and a video player is not rebuilt here). It shows a "play"
 * button for the loaded video; a tap opens the video's YouTube page with an ACTION_VIEW intent,
 * so the browser or the YouTube app plays it. It keeps the members the app calls: the developer
 * key and listener fields, and initialize().
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer {

    public String developerKey;
    public YouTubePlayer.OnInitializedListener onInitializedListener;
    private boolean initializeRequested;
    private String videoId;
    private Button playButton;

    /** Asks for the player; the listener is told once the fragment's view exists. */
    public void initialize() {
        initializeRequested = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout frame = new FrameLayout(inflater.getContext());
        playButton = new Button(inflater.getContext());
        playButton.setText("\u25B6 YouTube");
        playButton.setEnabled(false);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVideo();
            }
        });
        frame.addView(playButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return frame;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (initializeRequested && onInitializedListener != null) {
            initializeRequested = false;
            if (TextUtils.isEmpty(developerKey)) {
                onInitializedListener.onInitializationFailure(YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
            } else {
                onInitializedListener.onInitializationSuccess(this, false);
            }
        }
    }

    @Override
    public void loadVideo(String videoId) {
        this.videoId = videoId;
        if (playButton != null) {
            playButton.setEnabled(!TextUtils.isEmpty(videoId));
        }
    }

    private void openVideo() {
        if (TextUtils.isEmpty(videoId) || getActivity() == null) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + Uri.encode(videoId))));
        } catch (ActivityNotFoundException e) {
            YouTubeInitializationResult.SERVICE_MISSING.getErrorDialog(getActivity()).show();
        }
    }
}
