/*
 * Shows web content from a remote URL or a local resource id in a WebViewFragment under a toolbar.
 * Both factory methods lead to buildIntent. createIntent passes a remote URL and no local id, and
 * createLocalIntent passes a local id with the action bar shown. onCreate restores the title,
 * action-bar visibility, URL, local id and background colour from saved state first and from the
 * intent second. It hides the action bar when the visibility is GONE and attaches the fragment
 * with arguments built from the intent. No menu items are added, and back and up navigate through
 * the app callbacks.
 */
package com.ixlara.ecat.commonui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.Serializable;

import unnamed.AppContext;
import unnamed.AppInfo;
import unnamed.R;
import unnamed.DialogHelper;
import unnamed.WebViewFragment;

public class WebContentFragmentActivity extends BaseAppCompatActivity {
    private String title;
    private Integer actionBarVisibility;
    private String contentUrl;
    private Integer localResId;
    private Integer bgColorResId;

    private static Intent buildIntent(Context context, boolean actionBarHidden, String title, String contentUrl, Integer localResId) {
        Intent intent = new Intent(context, WebContentFragmentActivity.class);

        // The flag is stored as a View visibility constant, and onCreate hides the action bar only
        // when it equals GONE.
        final int actionBarVisibility = actionBarHidden ? View.GONE : View.VISIBLE;

        intent.putExtra("ACTION_BAR_VISIBILITY", actionBarVisibility);
        intent.putExtra("ACTIVITY_TITLE", title);
        intent.putExtra("CONTENT_URL", contentUrl);
        // An Integer resolves to the Serializable overload, so a null id stays null in the extras.
        // onCreate's getInt then reads it as 0.
        intent.putExtra("LOCAL_RES_ID", localResId);
        intent.putExtra("BG_COLOR_RES_ID", (Serializable) null);
        return intent;
    }

    public static Intent createIntent(Context context, boolean actionBarHidden, String title, String remoteUrlPath) {
        Integer localResId = null;
        return buildIntent(context, actionBarHidden, title, remoteUrlPath, localResId);
    }

    public static Intent createLocalIntent(Context context, String title, Integer localResId) {
        boolean actionBarHidden = false;
        String contentUrl = null;
        return buildIntent(context, actionBarHidden, title, contentUrl, localResId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(DialogHelper.getAppTheme());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.toolbar_plus_frame);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Bundle argsBundle = getIntent() != null ? getIntent().getExtras() : null;

        Bundle bundle = savedInstanceState;
        title = bundle == null ? null : bundle.getString("ACTIVITY_TITLE");

        if (title == null) {
            title = argsBundle == null ? null : argsBundle.getString("ACTIVITY_TITLE");
        }

        bundle = savedInstanceState;
        actionBarVisibility = bundle == null
                ? null : bundle.getInt("ACTION_BAR_VISIBILITY");

        if (actionBarVisibility == null) {
            // Without extras, the action bar defaults to visible. With a bundle present, getInt
            // gives 0 for a missing key, which equals View.VISIBLE.
            actionBarVisibility = argsBundle == null
                    ? View.VISIBLE : argsBundle.getInt("ACTION_BAR_VISIBILITY");
        }

        bundle = savedInstanceState;
        contentUrl = bundle == null
                ? null : bundle.getString("CONTENT_URL");

        if (contentUrl == null) {
            contentUrl = argsBundle == null
                    ? null : argsBundle.getString("CONTENT_URL");
        }

        // With no title given, the content URL is shown in its place. For a local intent both may
        // be null.
        if (title == null) {
            title = contentUrl;
        }

        setTitle(title);

        // The Integer field is unboxed for this comparison. It is never null here because every
        // branch above yields a value.
        if (actionBarVisibility == View.GONE) {
            getSupportActionBar().hide();
        }

        bundle = savedInstanceState;
        // getInt never returns null, so a present bundle gives 0 for a missing key, and the intent
        // is then not consulted.
        localResId = bundle == null
                ? null : bundle.getInt("LOCAL_RES_ID");

        if (localResId == null) {
            localResId = argsBundle == null
                    ? null : argsBundle.getInt("LOCAL_RES_ID");
        }

        bundle = savedInstanceState;
        bgColorResId = bundle == null
                ? null : bundle.getInt("BG_COLOR_RES_ID");

        if (bgColorResId == null) {
            bgColorResId = argsBundle == null
                    ? null : argsBundle.getInt("BG_COLOR_RES_ID");
        }

        WebViewFragment webFragment = null;

        // After recreation the fragment manager has restored the fragment under this tag, and it
        // is reused rather than duplicated.
        if (savedInstanceState != null) {
            webFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(
                    "WEB_CONTENT_FRAGMENT_TAG");
        }

        if (webFragment == null) {
            webFragment = new WebViewFragment();
            // The fragment takes its arguments from the launch intent, not from the restored
            // fields.
            webFragment.setArguments(AppInfo.bundleFromIntent(getIntent()));
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frg_container, webFragment, "WEB_CONTENT_FRAGMENT_TAG")
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, but true still shows the menu, so up navigation is handled below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.action_bar_back) {
            AppContext.getCallbacks().navigateBack(this);
        }
        else if (itemId == android.R.id.home) {
            AppContext.getCallbacks().navigateBack(this);
        }

        // true is returned for every item, so super never sees a selection.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("ACTIVITY_TITLE", title);
        // This unboxing relies on onCreate having set the visibility, which it always does.
        outState.putInt("ACTION_BAR_VISIBILITY", actionBarVisibility);

        if (contentUrl != null) {
            outState.putString("CONTENT_URL", contentUrl);
        }

        if (localResId != null) {
            outState.putInt("LOCAL_RES_ID", localResId);
        }

        if (bgColorResId != null) {
            outState.putInt("BG_COLOR_RES_ID", bgColorResId);
        }

        super.onSaveInstanceState(outState);
    }
}
