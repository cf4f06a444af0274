package com.ixlara.ecat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixlara.ecat.KioskService;
import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.AccessControl;
import unnamed.AppContext;
import unnamed.AppInitializer;
import unnamed.BusinessHelper;
import unnamed.BusinessManager;
import unnamed.DashboardFragment;
import unnamed.DialogHelper;
import unnamed.DrawerListAdapter;
import unnamed.ItemCount;
import unnamed.Navigator;
import unnamed.NotificationHelper;
import unnamed.R;
import unnamed.RefreshThrottle;
import unnamed.SettingsManager;
import unnamed.SignInManager;

/**
 * Home screen: the dashboard of shortcuts, with a navigation drawer. Notifications come in here
 * and are shown by NotificationReceiverActivity; the kiosk service is started from here when the
 * app must stay in the foreground.
 */
public class MainActivity extends BaseAppCompatActivity {

    public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
    public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
    public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
    public static final String NOTIFICATION_DATA = "NOTIFICATION_DATA";

    private static final String DASHBOARD_TAG = "DASHBOARD";

    /** The entries of the navigation drawer. */
    public enum DrawerEntry {
        CATALOG, ORDERS, SETTINGS, FEEDBACK, SHARE, HELP, ABOUT, EXIT
    }

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /** Paces the offer to install a downloaded update, across the screen's instances. */
    private static final RefreshThrottle installPrompts = new RefreshThrottle();

    /** Opens the catalog of the current business, as the dashboard's catalog button does. */
    public static void showCatalog(Activity activity) {
        DialogHelper.openCatalog(activity);
    }

    /** Signing in is offered while no account is signed in on this device. */
    public static boolean canSignIn() {
        return SignInManager.isDisconnected();
    }

    /**
     * The intent a notification opens: this screen, which hands the notification's type, title,
     * text and payload on to NotificationReceiverActivity.
     */
    public static Intent newNotificationIntent(Context context, NotificationHelper.NotificationType type,
                                               String title, String text, Serializable payload) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(NOTIFICATION_TYPE, type);
        intent.putExtra(NOTIFICATION_TITLE, title);
        intent.putExtra(NOTIFICATION_MESSAGE, text);
        intent.putExtra(NOTIFICATION_DATA, payload);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(DialogHelper.getAppTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(AppInitializer.getAppConfig().getAppLabel());
        hideProgressBar();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(new DrawerListAdapter(this, buildDrawerItems()));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof DrawerListAdapter.DrawerItem) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    onDrawerEntry((DrawerEntry) ((DrawerListAdapter.DrawerItem) item).type);
                }
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        if (getSupportFragmentManager().findFragmentByTag(DASHBOARD_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, new DashboardFragment(), DASHBOARD_TAG)
                    .commit();
        }

        if (SettingsManager.isEnabled(SettingsDTO.SettingType.ALWAYS_IN_THE_FOREGROUND)) {
            startService(new Intent(this, KioskService.class));
        }

        if (savedInstanceState == null) {
            // The welcome page on the first launches (it honours the user's opt-out).
            AppContext.getCallbacks().runWithProgress(this, null, true);
        }

        showNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showNotification(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Roles, business and licences may have changed on another screen.
        drawerList.setAdapter(new DrawerListAdapter(this, buildDrawerItems()));
        // The business's background image behind the dashboard (the default one without it).
        BusinessHelper.applyActivityLogo(this, true);
        // A downloaded update (ApkUpdateConfig) is offered for install.
        DialogHelper.promptInstallNewApp(this, installPrompts);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            DialogHelper.confirmExit(this);
        }
    }

    /** Hands a notification the intent carries to NotificationReceiverActivity, once. */
    private void showNotification(Intent intent) {
        if (intent == null || !intent.hasExtra(NOTIFICATION_TYPE)) {
            return;
        }
        Intent receiver = new Intent(this, NotificationReceiverActivity.class);
        receiver.putExtras(intent.getExtras());
        startActivity(receiver);
        intent.removeExtra(NOTIFICATION_TYPE);
    }

    private List<ItemCount> buildDrawerItems() {
        List<ItemCount> items = new ArrayList<ItemCount>();
        String businessName = BusinessManager.getCurrentBusiness() != null ? BusinessManager.getCurrentBusiness().getName() : null;
        items.add(new DrawerListAdapter.HeaderItem(null, AppInitializer.getAppConfig().getAppLabel(), businessName, true));
        items.add(new DrawerListAdapter.DrawerItem(DrawerEntry.CATALOG, R.drawable.ic_launcher_catalog_black, getString(R.string.catalog)));
        if (AccessControl.hasPrivilege(UserPrivileges.Privilege.SHOW_ORDERS)) {
            items.add(new DrawerListAdapter.DrawerItem(DrawerEntry.ORDERS, R.drawable.ic_launcher_orders_black, getString(R.string.orders)));
        }
        items.add(new DrawerListAdapter.DividerItem());
        items.add(new DrawerListAdapter.DrawerItem(DrawerEntry.SETTINGS, R.drawable.ic_launcher_configuration_black, getString(R.string.preferences)));
        items.add(new DrawerListAdapter.DrawerItem(DrawerEntry.FEEDBACK, R.drawable.ic_launcher_contact_black, getString(R.string.feedback)));
        items.add(new DrawerListAdapter.DrawerItem(DrawerEntry.SHARE, R.drawable.ic_action_share_black, getString(R.string.share_via)));
        items.add(new DrawerListAdapter.DrawerItem(DrawerEntry.HELP, android.R.drawable.ic_menu_help, getString(R.string.help)));
        items.add(new DrawerListAdapter.DrawerItem(DrawerEntry.ABOUT, R.drawable.ic_dialog_info, getString(R.string.about)));
        items.add(new DrawerListAdapter.DividerItem());
        items.add(new DrawerListAdapter.DrawerItem(DrawerEntry.EXIT, android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.exit)));
        return items;
    }

    private void onDrawerEntry(DrawerEntry entry) {
        switch (entry) {
            case CATALOG:
                showCatalog(this);
                break;
            case ORDERS:
                Navigator.openOrders(this);
                break;
            case SETTINGS:
                Navigator.openPreferences(this);
                break;
            case FEEDBACK:
                DialogHelper.openFeedback(this);
                break;
            case SHARE:
                // The share of the app with its links (AppActions).
                AppContext.getCallbacks().onPrepare(this);
                break;
            case HELP:
                Navigator.openHelp(this);
                break;
            case ABOUT:
                Navigator.openAbout(this);
                break;
            case EXIT:
                DialogHelper.confirmExit(this);
                break;
        }
    }
}
