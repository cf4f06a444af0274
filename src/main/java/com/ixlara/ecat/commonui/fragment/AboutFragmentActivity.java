/*
 * Hosts the about screen under a toolbar, with an optional custom title and an option to hide the
 * action bar. newIntent packs both values as extras, onCreate resolves them and
 * onSaveInstanceState writes them back so a recreated activity keeps them. The about fragment is
 * placed in the frame under a fixed tag so that a restore can find it again.
 */
package com.ixlara.ecat.commonui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import unnamed.AboutFragment;
import unnamed.AppContext;
import unnamed.AppInfo;
import unnamed.R;
import unnamed.DialogHelper;

public class AboutFragmentActivity extends BaseAppCompatActivity {

  private Fragment fragment;

  private String title;

  private Integer actionBarVisibility;

  /**
   * The visibility extra is always VISIBLE here, so only callers that build their own intent can
   * ask for a hidden bar.
   */
  public static Intent newIntent(Context context, String title) {
    Intent intent = new Intent(context, AboutFragmentActivity.class);
    intent.putExtra("ACTION_BAR_VISIBILITY", View.VISIBLE);
    intent.putExtra("ACTIVITY_TITLE", title);
    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so that it applies when the views are inflated.
    setTheme(DialogHelper.getAppTheme());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.toolbar_plus_frame);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    final Bundle intentArguments = getIntent() != null ? getIntent().getExtras() : null;

    // The title is taken from saved state first, then from the intent extra, and finally from the
    // default about string, so a value restored after recreation wins over the launch value.
    title = savedInstanceState == null ? null : savedInstanceState.getString("ACTIVITY_TITLE");

    if (title == null) {
      title = intentArguments == null ? null : intentArguments.getString("ACTIVITY_TITLE");
    }

    actionBarVisibility = savedInstanceState == null ? null : savedInstanceState.getInt("ACTION_BAR_VISIBILITY");

    if (actionBarVisibility == null) {
      // With no extras at all the bar defaults to visible.
      actionBarVisibility = intentArguments == null ? View.VISIBLE : intentArguments.getInt("ACTION_BAR_VISIBILITY");
    }

    if (title == null) {
      title = getString(R.string.about);
    }

    setTitle(title);

    // Only GONE hides the bar; INVISIBLE or any other value leaves it shown.
    if (actionBarVisibility == View.GONE) {
      getSupportActionBar().hide();
    }

    if (savedInstanceState != null) {
      // The fragment manager restores fragments itself, so the tag lookup reuses the restored
      // instance instead of stacking a second one.
      fragment = getSupportFragmentManager().findFragmentByTag("ABOUT_FRAGMENT_TAG");
    }

    if (fragment == null) {
      fragment = new AboutFragment();
      // A new fragment gets the launch intent's data as its arguments.
      fragment.setArguments(AppInfo.bundleFromIntent(getIntent()));
    }

    getSupportFragmentManager().beginTransaction().replace(R.id.frg_container,
        fragment, "ABOUT_FRAGMENT_TAG").commit();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // No items are added; returning true still lets the home arrow in the toolbar be handled
    // below.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_bar_back) {
      // The custom back action and the toolbar home arrow both navigate back, and every item
      // reports itself as handled.
      AppContext.getCallbacks().navigateBack(this);
    } else if (id == android.R.id.home) {
      AppContext.getCallbacks().navigateBack(this);
    }
    return true;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // These keys match the ones onCreate reads first, which is how the title and bar state survive
    // recreation.
    outState.putString("ACTIVITY_TITLE", title);
    outState.putInt("ACTION_BAR_VISIBILITY", actionBarVisibility);
    super.onSaveInstanceState(outState);
  }

}
