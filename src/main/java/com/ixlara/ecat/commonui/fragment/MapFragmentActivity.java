/*
 * Shows a map web page for one business in a WebViewFragment, with optional navigate and share
 * actions. createIntent builds the page URL from the business ids and the session language, and it
 * stores the business as a serialized string. onCreate restores the title, URL, business, three
 * visibility flags and a background colour resource from saved state first and from the intent
 * second. onSaveInstanceState writes the same keys back. The fragment gets arguments built from
 * the launch intent. The activity's own fields drive the title, the action bar and the menu, and
 * the business supplies the coordinates and data for navigate and share.
 */
package com.ixlara.ecat.commonui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ixlara.ecat.core.data.domainentities.BaseBusiness;

import java.io.Serializable;

import unnamed.AppContext;
import unnamed.AppInfo;
import unnamed.R;
import unnamed.AppSession;
import unnamed.BusinessHelper;
import unnamed.DialogHelper;
import unnamed.DrawableHelper;
import unnamed.MenuItemUtils;
import unnamed.SerializationUtils;
import unnamed.UrlHelper;
import unnamed.WebViewFragment;

public class MapFragmentActivity extends BaseAppCompatActivity {
    private String title;
    private String contentUrl;
    private Integer bgColorResId;
    private Boolean actionBarVisible;
    private BaseBusiness business;
    private Boolean navigateButtonVisible;
    private Boolean shareButtonVisible;
    private WebViewFragment webFragment;

    public static Intent createIntent(Context context, String title, BaseBusiness business) {
        Intent intent = new Intent(context, MapFragmentActivity.class);

        // Intents from this factory always enable the action bar and both menu actions.
        final boolean actionBarVisible = true;
        final boolean navigateButtonVisible = true;
        final boolean shareButtonVisible = true;

        intent.putExtra("ACTIVITY_TITLE", title);
        // Example: the URL is the resources base plus "pages/map.php?uguid=" + userGuid +
        // "&bguid=" + guid + "&lang=" + language, with each value appended as it is.
        intent.putExtra("CONTENT_URL", UrlHelper.getResourcesUrl()
                + "pages/map.php?uguid=" + business.userGuid
                + "&bguid=" + business.guid + "&lang=" + AppSession.getLanguage());
        // The business travels as a String made by SerializationUtils, which is why onCreate reads
        // it with getString and deserializes it.
        intent.putExtra(BaseBusiness.class.getSimpleName(), SerializationUtils.serialize(business));
        // This key holds a null value, so the getInt read in onCreate falls back to 0.
        intent.putExtra("BG_COLOR_RES_ID", (Serializable) null);
        intent.putExtra("ACTION_BAR_VISIBLE", actionBarVisible);
        intent.putExtra("NAVIGATE_BUTTON_VISIBLE", navigateButtonVisible);
        intent.putExtra("SHARE_BUTTON_VISIBLE", shareButtonVisible);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_MenuDroid);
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
        contentUrl = bundle == null
                ? null : bundle.getString("CONTENT_URL");

        if (contentUrl == null) {
            contentUrl = argsBundle == null
                    ? null : argsBundle.getString("CONTENT_URL");
        }

        String serialized;
        bundle = savedInstanceState;
        serialized = bundle == null ? null : bundle.getString(BaseBusiness.class.getSimpleName());
        // Saved state wins. The intent is consulted only when nothing was restored from it.
        business = bundle == null ? null : (BaseBusiness) SerializationUtils.deserialize(serialized);

        if (business == null) {
            serialized = argsBundle == null ? null : argsBundle.getString(BaseBusiness.class.getSimpleName());
            business = (BaseBusiness) (argsBundle == null ? null : SerializationUtils.deserialize(serialized));
        }

        bundle = savedInstanceState;
        // getBoolean returns a primitive, false when the key is missing. So once saved state
        // exists, the intent is not consulted, and the field is never null after onCreate.
        actionBarVisible = bundle == null
                ? null : bundle.getBoolean("ACTION_BAR_VISIBLE");

        if (actionBarVisible == null) {
            // Without extras, the flag defaults to false, which hides the action bar below.
            actionBarVisible = argsBundle == null
                    ? false : argsBundle.getBoolean("ACTION_BAR_VISIBLE");
        }

        bundle = savedInstanceState;
        navigateButtonVisible = bundle == null
                ? null : bundle.getBoolean("NAVIGATE_BUTTON_VISIBLE");

        if (navigateButtonVisible == null) {
            navigateButtonVisible = argsBundle == null
                    ? false : argsBundle.getBoolean("NAVIGATE_BUTTON_VISIBLE");
        }

        bundle = savedInstanceState;
        shareButtonVisible = bundle == null
                ? null : bundle.getBoolean("SHARE_BUTTON_VISIBLE");

        if (shareButtonVisible == null) {
            shareButtonVisible = argsBundle == null
                    ? false : argsBundle.getBoolean("SHARE_BUTTON_VISIBLE");
        }

        // When no title was given, the content URL is shown in its place.
        if (title == null) {
            title = contentUrl;
        }

        setTitle(title);

        // The action bar gets the tint from the business theme resource.
        DialogHelper.tintActionBar(MapFragmentActivity.this, BusinessHelper.getThemeResId());

        if (!actionBarVisible) {
            getSupportActionBar().hide();
        }

        bundle = savedInstanceState;
        // getInt never gives null, so when a bundle is present this is 0 for a missing key, not
        // null.
        bgColorResId = bundle == null
                ? null : bundle.getInt("BG_COLOR_RES_ID");

        if (bgColorResId == null) {
            bgColorResId = argsBundle == null
                    ? null : argsBundle.getInt("BG_COLOR_RES_ID");
        }

        // After recreation the restored fragment is reused by tag rather than adding another one.
        if (savedInstanceState != null) {
            webFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(
                    "WEB_CONTENT_FRAGMENT_TAG");
        }

        if (webFragment == null) {
            webFragment = new WebViewFragment();
            // A new fragment takes its arguments from the launch intent, not from the restored
            // fields.
            webFragment.setArguments(AppInfo.bundleFromIntent(getIntent()));
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frg_container, webFragment, "WEB_CONTENT_FRAGMENT_TAG")
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Drawable icon;

        // Navigate is added only when a navigation intent can be built for the business
        // coordinates, and the click handler builds that intent again from the same values.
        if (navigateButtonVisible) {
            final Intent intent = DialogHelper.createNavigationIntent(this, business.lat, business.lng);

            if (intent != null) {
                icon = DrawableHelper.getDrawable(this, R.drawable.ic_action_maps_directions_black, false);
                MenuItem item = menu.add(0, R.id.action_bar_navigate, 0, R.string.navigate).setIcon(icon);
                MenuItemUtils.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }

        if (shareButtonVisible) {
            icon = DrawableHelper.getDrawable(this, R.drawable.ic_action_share_black, false);
            MenuItem item = menu.add(0, R.id.action_bar_share, 0, R.string.share).setIcon(icon);
            MenuItemUtils.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // super is not called, so only these two optional actions appear.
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
        else if (itemId == R.id.action_bar_navigate) {
            startActivity(DialogHelper.createNavigationIntent(this, business.lat, business.lng));
        }
        else if (itemId == R.id.action_bar_share) {
            BusinessHelper.shareBusiness(this, business);
        }

        // true is returned for every item, including ones not handled here.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("ACTIVITY_TITLE", title);

        if (contentUrl != null) {
            outState.putString("CONTENT_URL", contentUrl);
        }

        if (business != null) {
            outState.putString(BaseBusiness.class.getSimpleName(), SerializationUtils.serialize(business));
        }

        // These unboxings rely on onCreate having set each flag, and every fallback there yields a
        // non-null value.
        outState.putBoolean("ACTION_BAR_VISIBLE", actionBarVisible);
        outState.putBoolean("NAVIGATE_BUTTON_VISIBLE", navigateButtonVisible);
        outState.putBoolean("SHARE_BUTTON_VISIBLE", shareButtonVisible);

        if (bgColorResId != null) {
            outState.putInt("BG_COLOR_RES_ID", bgColorResId);
        }

        super.onSaveInstanceState(outState);
    }
}
