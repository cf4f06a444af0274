package com.ixlara.ecat.commonui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;
import com.ixlara.ecat.commonui.helpers.SlideHelper;

import unnamed.BusinessHelper;
import unnamed.DialogHelper;
import com.google.gson.Gson;
import unnamed.PlaySlidesFragment;
import unnamed.R;

/**
 * The full-screen slide player: the slide show of PlaySlidesFragment filling an immersive screen,
 * with the licence indicator shown. SlideHelper opens it when the slide settings ask for full
 * screen and the SHOW_FULLSCREEN_SLIDE_PLAYER licence is held; otherwise slides play in a dialog.
 */
public class ItemViewV3SliderFragmentActivity extends BaseAppCompatActivity {

    private static final String PLAYER_FRAGMENT_TAG = "SLIDE_PLAYER_FRAGMENT_TAG";

    /** The params travel as JSON, the form PlaySlidesFragment reads them in. */
    public static Intent createIntent(FragmentActivity activity, SlideHelper.PlaySlidesParams params) {
        Intent intent = new Intent(activity, ItemViewV3SliderFragmentActivity.class);
        intent.putExtra(SlideHelper.PLAY_SLIDES_PARAMS_KEY_NAME, new Gson().toJson(params));
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final int theme = BusinessHelper.getThemeResId();
        setTheme(theme);
        super.onCreate(savedInstanceState);

        final String paramsJson = getIntent() == null ? null : getIntent().getStringExtra(SlideHelper.PLAY_SLIDES_PARAMS_KEY_NAME);
        if (paramsJson == null) {
            finish();
            return;
        }

        DialogHelper.setImmersiveMode(this);
        final FrameLayout container = new FrameLayout(this);
        container.setId(R.id.frg_container);
        setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // After recreation the fragment manager restores the player itself.
        if (getSupportFragmentManager().findFragmentByTag(PLAYER_FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frg_container,
                            PlaySlidesFragment.newInstance(PlaySlidesFragment.createArguments(theme, paramsJson, true)),
                            PLAYER_FRAGMENT_TAG)
                    .commit();
        }
    }
}
