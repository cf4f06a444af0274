/*
 * Information screen with action bar tabs for about, help and privacy policy, each showing a
 * fragment in the content area. onCreate finds fragments restored by tag, adds the tabs without
 * selecting them and then selects the saved, requested or first tab, which routes into
 * onTabSelected. There the tab's string resource id chooses the fragment; it is created on first
 * use and swapped in under its tag. onSaveInstanceState stores the current tab position for the
 * next onCreate.
 */
package com.ixlara.ecat.commonui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import unnamed.AboutFragment;
import unnamed.AppContext;
import unnamed.AppInfo;
import unnamed.R;
import unnamed.DialogHelper;
import unnamed.UrlHelper;
import unnamed.WebViewFragment;

public class InfoFragmentActivity extends BaseAppCompatActivity implements ActionBar.TabListener {

  private Fragment aboutFragment;

  private WebViewFragment mainFeaturesFragment;

  private WebViewFragment helpFragment;

  private WebViewFragment changeLogFragment;

  private WebViewFragment privacyPolicyFragment;

  /**
   * Tab position chosen from saved state or the intent; null means the first tab.
   */
  private Integer selectedTab;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setTheme(DialogHelper.getAppTheme());
    // The tabs live in the window's own action bar, which the app themes leave out.
    getTheme().applyStyle(R.style.MenuDroid_WindowActionBar, true);
    super.onCreate(savedInstanceState);

    setTitle(R.string.information);

    // Set up the action bar.
    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    final Bundle intentArguments = getIntent() != null ? getIntent().getExtras() : null;

    // Saved state wins over the SELECTED_TAB intent extra.
    selectedTab = savedInstanceState == null ? null : (Integer) savedInstanceState.getSerializable("SELECTED_TAB");

    if (selectedTab == null) {
      selectedTab = intentArguments == null ? null : (Integer) intentArguments.get("SELECTED_TAB");
    }

    // Restored fragments are picked up by tag so that onTabSelected reuses them rather than
    // creating new ones.
    if (savedInstanceState != null) {
      aboutFragment = getSupportFragmentManager().findFragmentByTag("ABOUT_FRAGMENT_TAG");
      mainFeaturesFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("MAIN_FEATURES_FRAGMENT_TAG");
      helpFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("HELP_FRAGMENT_TAG");
      changeLogFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("CHANGE_LOG_FRAGMENT_TAG");
      privacyPolicyFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("PRIVACY_POLICY_FRAGMENT_TAG");
    }

    // Set up the tabs
    ActionBar.Tab tab = getSupportActionBar().newTab();
    String title = getString(R.string.about);
    // Each tab's tag is its title's string resource id, which onTabSelected compares to choose the
    // content.
    tab.setTag(R.string.about);
    tab.setText(title);
    tab.setTabListener(this);
    // Adding with false selects nothing, so the one selection below decides which tab loads first.
    getSupportActionBar().addTab(tab, false);

    tab = getSupportActionBar().newTab();
    title = getString(R.string.help);
    tab.setTag(R.string.help);
    tab.setText(title);
    tab.setTabListener(this);
    getSupportActionBar().addTab(tab, false);

    tab = getSupportActionBar().newTab();
    title = getString(R.string.privacy_policy);
    tab.setTag(R.string.privacy_policy);
    tab.setText(title);
    tab.setTabListener(this);
    getSupportActionBar().addTab(tab, false);

    if (selectedTab != null) {
      // The value is a position: 0 is about, 1 is help and 2 is privacy policy, in the order the
      // tabs were added.
      getSupportActionBar().setSelectedNavigationItem(selectedTab);
    } else {
      getSupportActionBar().setSelectedNavigationItem(0); // first item
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_bar_back) {
      AppContext.getCallbacks().navigateBack(this);
    } else if (id == android.R.id.home) {
      AppContext.getCallbacks().navigateBack(this);
    }
    return true;
  }

  @Override
  public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    // The tag is the string resource id set in onCreate.
    int tag = (int) tab.getTag();

    if (tag == R.string.about) {
      if (aboutFragment == null) {
        // The about fragment gets no arguments, unlike the web fragments.
        aboutFragment = new AboutFragment();
      }
      getSupportFragmentManager().beginTransaction().replace(android.R.id.content, aboutFragment, "ABOUT_FRAGMENT_TAG").commit();
    } else if (tag == R.string.help) {
      if (helpFragment == null) {
        helpFragment = new WebViewFragment();
        // The help page is set up by building a WebContentFragmentActivity intent for the help URL
        // and turning its extras into the fragment's arguments.
        Intent intent = WebContentFragmentActivity.createIntent(this, true,
            null, UrlHelper.getHelpUrl());
        helpFragment.setArguments(AppInfo.bundleFromIntent(intent));
      }
      // The supplied transaction is not used; each case commits its own replace into the content
      // area under a fixed tag.
      getSupportFragmentManager().beginTransaction().replace(android.R.id.content, helpFragment, "HELP_FRAGMENT_TAG").commit();
    } else if (tag == R.string.privacy_policy) {
      if (privacyPolicyFragment == null) {
        privacyPolicyFragment = new WebViewFragment();
        Intent intent = WebContentFragmentActivity.createIntent(this, true,
            null, UrlHelper.getPrivacyPolicyUrl());
        privacyPolicyFragment.setArguments(AppInfo.bundleFromIntent(intent));
      }
      getSupportFragmentManager().beginTransaction().replace(android.R.id.content, privacyPolicyFragment, "PRIVACY_POLICY_FRAGMENT_TAG").commit();
    }

  }

  @Override
  public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

  }

  @Override
  public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The selected tab's position is saved, which is the form setSelectedNavigationItem expects on
    // restore.
    outState.putInt("SELECTED_TAB", getSupportActionBar().getSelectedTab().getPosition());
    super.onSaveInstanceState(outState);
  }

}
