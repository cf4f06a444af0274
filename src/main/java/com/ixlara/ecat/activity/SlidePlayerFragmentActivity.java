/*
 * Hosts the slide-player settings fragment for one setting type, which arrives in the launch
 * intent and is kept across recreation. The toolbar offers play, which previews the fragment's
 * current slides, and save, which stores them as JSON under that setting type and schedules
 * autoplay. Back and Up both go through confirmClose, which asks whether to save when the fragment
 * reports changed settings.
 */
package com.ixlara.ecat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;
import com.ixlara.ecat.commonui.helpers.SlideHelper;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import java.util.concurrent.Callable;

import unnamed.AppContext;
import unnamed.R;
import unnamed.DrawableTints;
import unnamed.ErrorHandler;
import com.google.gson.Gson;
import unnamed.MenuItemUtils;
import unnamed.Navigator;
import unnamed.SettingsManager;
import unnamed.SlidePlayerConfigFragment;
import unnamed.SyncException;
import unnamed.ThemeUtils;

public class SlidePlayerFragmentActivity extends BaseAppCompatActivity {
	/**
	 * Fragment tag used both to add the fragment and to find it again after recreation.
	 */
	private static final String TAG = "SLIDE_PLAYER_FRAGMENT_TAG";

	/**
	 * Read first from saved state, then from the intent extras; it is also the key under which
	 * saveSlides stores the settings.
	 */
	private SettingsDTO.SettingType settingType;
	private SlidePlayerConfigFragment slideFragment;


	/**
	 * The extra key is the SettingType class name, the same key onCreate and onSaveInstanceState
	 * use.
	 */
	public static Intent newIntent(Context context, SettingsDTO.SettingType settingType) {
		Intent intent = new Intent(context, SlidePlayerFragmentActivity.class);
		intent.putExtra(SettingsDTO.SettingType.class.getName(), settingType);
		return intent;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the inflated views pick it up.
		setTheme(Navigator.getThemeRes());
		super.onCreate(savedInstanceState);

		setContentView(R.layout.toolbar_plus_frame);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setTitle(R.string.configure_slides_player);

		// After recreation the fragment manager has already restored the fragment, so the existing
		// instance is reused rather than replaced by a fresh one.
		if (savedInstanceState != null)
			slideFragment = (SlidePlayerConfigFragment) getSupportFragmentManager().findFragmentByTag(TAG);

		Bundle args = getIntent() != null ? getIntent().getExtras() : null;
		// Saved state wins over the intent, and the intent is consulted only when nothing was
		// saved.
		settingType = savedInstanceState != null ? (SettingsDTO.SettingType) savedInstanceState.getSerializable(SettingsDTO.SettingType.class.getName()) : null;
		if (settingType == null && args != null)
			settingType = (SettingsDTO.SettingType) args.getSerializable(SettingsDTO.SettingType.class.getName());

		if (slideFragment == null) {
			slideFragment = new SlidePlayerConfigFragment();
			// A new fragment gets the current theme and setting type as its arguments; a restored
			// one keeps its own arguments.
			args = SlidePlayerConfigFragment.createArguments(Navigator.getThemeRes(), settingType);
			slideFragment.setArguments(args);
		}

		// This replace runs on every onCreate, including recreation, where it re-adds the reused
		// fragment under the same tag.
		getSupportFragmentManager().beginTransaction().replace(R.id.frg_container, slideFragment, TAG).commit();
	}


	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem play = menu.add(Menu.NONE, R.id.action_bar_play_slides, Menu.NONE, R.string.play_slides);
		play.setIcon(DrawableTints.loadThemedDrawable(this, R.drawable.ic_action_view_type_black, false));
		MenuItemUtils.setShowAsAction(play, 
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		
		MenuItem actionDone = menu.add(Menu.NONE, R.id.action_bar_done, Menu.NONE, R.string.save);
		actionDone.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionAccept, true));
		MenuItemUtils.setShowAsAction(actionDone, 
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}


	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_bar_back) {
			AppContext.getCallbacks().onBack(this);

		} else if (id == android.R.id.home) {
			confirmClose();

		} else if (id == R.id.action_bar_play_slides) {
			// Invalid input does nothing here; valid input with zero slides shows a short toast
			// instead of launching the player.
			if (slideFragment.isValid()) {
				SlideHelper.PlaySlidesParams params = slideFragment.collectParams();
				if (params.getSlides().size() == 0)
					Toast.makeText(this, R.string.list_empty, Toast.LENGTH_SHORT).show();
				else
					SlideHelper.launchSlides(this, params);
			}

		} else if (id == R.id.action_bar_done) {
			saveSlides();
		}

		// Every item is reported as handled, including ids not matched above.
		return true;
	}


	@Override protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(SettingsDTO.SettingType.class.getName(), settingType);
		super.onSaveInstanceState(outState);
	}


	/**
	 * With unsaved changes, the confirm dialog's first callback saves and the second closes
	 * without saving; otherwise the screen closes at once. Any exception is shown to the user
	 * rather than thrown.
	 */
	private void confirmClose() {
		try {
			if (slideFragment.hasChangedSettings()) {
				Navigator.confirmUnsavedExit(this, getString(R.string.question_save_modified_data),
						getString(R.string.warning),
						new Callable() { public Object call() throws Exception {
							saveSlides();
							return null;
						}}, new Callable() { public Object call() throws Exception {
							Navigator.finishUnlessMain(SlidePlayerFragmentActivity.this);
							return null;
						}});
			} else {
				Navigator.finishUnlessMain(this);
			}

		} catch (Exception e) {
			ErrorHandler.showThrowable(this, e);
		}
	}


	/**
	 * Invalid input shows a validation error and keeps the screen open; valid input finishes the
	 * screen whether or not anything changed.
	 */
	private void saveSlides() {
		try {
			if (!slideFragment.isValid()) {
				ErrorHandler.showThrowable(this,
						new SyncException(getString(R.string.validation_error_message)));

			} else { // validated
				if (slideFragment.hasChangedSettings()) {
					SlideHelper.PlaySlidesParams slides = slideFragment.collectParams();
					// The collected params are stored as Gson JSON under the current setting type,
					// and apply() is then called on the settings instance.
					SettingsManager.saveSettings(settingType, new Gson().toJson(slides));
					SettingsManager.getInstance().apply();
					Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
					// Autoplay is scheduled only after a save, so leaving with unchanged settings
					// schedules nothing.
					SlideHelper.scheduleAutoplay(this, settingType);
				}

				Navigator.finishUnlessMain(this);
			}

		} catch (Exception e) {
			ErrorHandler.showThrowable(this, e);
		}
	}


	/**
	 * Routes hardware Back through the same unsaved-changes check as the Up button.
	 */
	@Override public void onBackPressed() {
		confirmClose();
	}
}
