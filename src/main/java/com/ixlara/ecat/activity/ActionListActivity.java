/*
 * Shows a menu of settings actions for one ActionCategory, filtered by user privileges and feature
 * checks, and opens the screen that matches a tapped row. The category comes from saved instance
 * state or the launching Intent's ACTION_PARAMETER extra; onCreate sets the title from it and
 * onResume rebuilds the rows, each tagged with its category and an index into one of the option
 * tables. A row click reads that pair back from the row view's holder, and startAction turns the
 * index into an option constant: it starts a screen, opens this activity again for a sub-category,
 * or waits for an active account. Deferred actions carry a request code so onActivityResult can
 * run them again, and the change-business action runs a background SyncTask before opening the
 * synchronization screen.
 */
package com.ixlara.ecat.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlara.ecat.commonui.activity.AccountSettingsActivity;
import com.ixlara.ecat.commonui.activity.BaseWithBannerAdsFromAdmobActivity;
import com.ixlara.ecat.commonui.fragment.CatalogBrowserFragmentActivity;
import com.ixlara.ecat.commonui.helpers.SlideHelper;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.md.core.data.domainentities.BaseLicense;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.AccountActions;
import unnamed.AppBootstrap;
import unnamed.AppInitializer;
import unnamed.R;
import unnamed.AppVersionChecks;
import unnamed.BusinessHelper;
import unnamed.BusinessManager;
import unnamed.DialogHelper;
import unnamed.DrawableHelper;
import unnamed.ErrorHandler;
import unnamed.FolderUtils;
import unnamed.ImageEditorHelper;
import unnamed.ImageViewHelper;
import unnamed.MenuManager;
import unnamed.AccessControl;
import unnamed.LicenseChecker;
import unnamed.ServerApi;
import unnamed.SyncManager;

/**
 * Show a list of actions
 *
 */
public class ActionListActivity extends BaseWithBannerAdsFromAdmobActivity {

    private static final String TAG = ActionListActivity.class.getSimpleName();

    /**
     * Selects which rows the screen lists and how startAction reads a row's index. Sub-menus are
     * further instances of this same class: CONFIGURATION opens BUSINESS_PROFILE, ADVANCED and
     * ORDER_MANAGEMENT, and ADVANCED opens CURRENT_CATALOG_MANAGEMENT.
     */
    public enum ActionCategory {
        CONFIGURATION,
        BUSINESS_PROFILE,
        ADVANCED,
        CURRENT_CATALOG_MANAGEMENT,
        ORDER_MANAGEMENT
    };

    /**
     * Option numbers for the CONFIGURATION list. Rows store the number minus one, and startAction
     * looks the number up again with values()[index]. VALUES must therefore list the constants in
     * ascending order from 1 with no gaps: CONFIGURE_SLIDES = 5 is stored as 4, and VALUES[4] is 5
     * again.
     */
    public final static class MainOption {
        public final static int
                USER_PROFILE = 1,
                BUSINESS_PROFILE = 2,
                CATALOG_DESIGNER = 3,
                ADVANCED_SETTINGS = 4,
                CONFIGURE_SLIDES = 5,
                ORDERS = 6;
        /**
         * This is the lookup order, not the display order. onResume adds the slides row (5) before
         * the advanced settings row (4), which works because each row carries its number rather
         * than its list position.
         */
        private final static int[] VALUES = {USER_PROFILE, BUSINESS_PROFILE,
                CATALOG_DESIGNER, ADVANCED_SETTINGS, CONFIGURE_SLIDES, ORDERS};

        /**
         * Returns a copy, so a caller cannot change the shared table. A new array is allocated on
         * every call, including each row tap.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }

    /**
     * Option numbers for the BUSINESS_PROFILE list. Each one opens BusinessEditActivity on the
     * section of the same name for the current business.
     */
    public final static class BusinessOption {
        public final static int
                GENERAL_CONFIG = 1,
                GEO_LOCATION = 2,
                CONTACT_INFO = 3,
                FORMATS_AND_TAXES = 4,
                FRONT_END_DESIGN = 5,
                ORDER_PLACEMENT_BEHAVIOR = 6,
                TICKET_CUSTOMIZATION = 7;
        /**
         * Same ordering rule as MainOption.VALUES: the entry at index n must equal n + 1. For
         * example, index 6 holds TICKET_CUSTOMIZATION = 7.
         */
        private final static int[] VALUES = {GENERAL_CONFIG, GEO_LOCATION, CONTACT_INFO, FORMATS_AND_TAXES,
                FRONT_END_DESIGN, ORDER_PLACEMENT_BEHAVIOR, TICKET_CUSTOMIZATION};

        public static int[] values() {
            return VALUES.clone();
        }
    }

    /**
     * Option numbers for the ADVANCED list. onResume adds CURRENT_CATALOG_MANAGEMENT (3) after
     * BUSINESSES (5), and this causes no mismatch because the lookup uses the stored number minus
     * one.
     */
    public final static class AdvancedOption {
        public final static int
                ORDER_LOCATIONS = 1,
                CHANGE_BUSINESS = 2,
                CURRENT_CATALOG_MANAGEMENT = 3,
                CATALOGS = 4,
                BUSINESSES = 5,
                DB_MANAGEMENT = 6;
        private final static int[] VALUES = {ORDER_LOCATIONS, CHANGE_BUSINESS,
                CURRENT_CATALOG_MANAGEMENT, CATALOGS, BUSINESSES, DB_MANAGEMENT};

        public static int[] values() {
            return VALUES.clone();
        }
    }

    /**
     * Option numbers for the CURRENT_CATALOG_MANAGEMENT list. All three rows are always listed,
     * and each needs a selected business when tapped.
     */
    public final static class CatalogOption {
        public final static int
                GENERAL_CONFIG = 1,
                CATEGORIES = 2,
                ITEMS = 3;
        private final static int[] VALUES = {GENERAL_CONFIG, CATEGORIES, ITEMS};

        public static int[] values() {
            return VALUES.clone();
        }
    }

    /**
     * Option numbers for the ORDER_MANAGEMENT list. startAction resolves them inside a callable
     * handed to a license-checking helper, not directly in the click path.
     */
    public final static class OrderOption {
        public final static int
                ADD_ORDER = 1,
                SHOW_ORDERS = 2,
                GROUPED_ORDER_ITEMS = 3,
                ORDERS_MONITOR = 4,
                GUEST_ORDERS = 5,
                ORDER_ITEM_LIST = 6,
                ORDER_LOCATION_LIST = 7;
        /**
         * As in the other tables, VALUES[n] must equal n + 1; index 4 resolves to GUEST_ORDERS =
         * 5.
         */
        private final static int[] VALUES = {ADD_ORDER, SHOW_ORDERS,
                GROUPED_ORDER_ITEMS, ORDERS_MONITOR, GUEST_ORDERS, ORDER_ITEM_LIST, ORDER_LOCATION_LIST};

        public static int[] values() {
            return VALUES.clone();
        }
    }

    /**
     * Builds the Intent for a sub-menu. The enum is stored as a Serializable extra under
     * ACTION_PARAMETER, the same key onCreate reads and onSaveInstanceState writes, so the three
     * must keep using the same string.
     */
    public static Intent createIntent(Context context, ActionCategory action) {
        final Intent result = new Intent(context, ActionListActivity.class);
        result.putExtra("ACTION_PARAMETER", action);
        return result;
    }

    /**
     * One list row. position is an index into the option table chosen by category (the option
     * number minus one), not the row's place in the ListView. The two often differ because rows
     * are skipped when privilege or feature checks fail.
     */
    final class ActionItem {
        ActionCategory category;
        int position;
        Drawable icon;
        String title;
        String description;
    };

    /**
     * Adapter over the list built in onResume. It keeps the list reference it is given and never
     * changes it, so each rebuild creates a new adapter instead of updating this one.
     */
    public static final class ActionAdapter extends BaseAdapter implements Filterable {

        /**
         * Cached child views plus the item now bound to the row. The activity's click listener
         * reads item from this tag, so item must be refreshed every time a recycled view is
         * rebound.
         */
        static final class ActionRowHolder {
            ActionItem item;
            ImageView icon;
            TextView title;
            TextView description;
        };

        private LayoutInflater inflater;
        private Context context;
        private int layoutRes;
        private List<ActionItem> items;

        public ActionAdapter(Context context, List<ActionItem> items, int mainRowRes) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.items = items;
            this.layoutRes = mainRowRes;
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Every row reports id 0. The click listener identifies rows through the view tag, not
         * this id.
         */
        @Override
        public final long getItemId(int position) {
            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ActionItem item = (ActionItem) getItem(position);
            ActionRowHolder holder;
            // A new row view is inflated and its children looked up once. A recycled row reuses
            // the holder stored in its tag.
            if (convertView == null) {
                // Inflated with a null parent, so layout attributes on the row layout's root
                // element get no parent to produce layout parameters from.
                convertView = inflater.inflate(layoutRes, null);
                holder = new ActionRowHolder();
                holder.item = item;
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.txt_name);
                holder.description = (TextView) convertView.findViewById(R.id.txt_description);
                convertView.setTag(holder);
            } else {
                holder = (ActionRowHolder) convertView.getTag();
            }
            // Rebinding here, not only when the view is created, keeps a recycled row's tag
            // pointing at the item it now shows. Without it, a tap would start the action of the
            // item the view first displayed.
            holder.item = item;
            // Rows without an icon fall back to the app's default logo resource. This also
            // replaces any drawable left on a recycled row.
            if (item.icon != null) {
                holder.icon.setImageDrawable(item.icon);
            } else {
                holder.icon.setImageResource(AppInitializer.getAppConfig().getDefaultLogoResId());
            }
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            return convertView;
        }

        @Override
        public final Filter getFilter() {
            return null;
        }
    }

    /**
     * Holds the ListView looked up in onCreate. onResume uses it, relying on the lifecycle order
     * of onCreate before onResume.
     */
    static final class ListHolder {
        ListView listView;
    };
    private ListHolder holder = null;
    /**
     * The sub-menu shown. It is set in onCreate, read by onResume, and saved in
     * onSaveInstanceState.
     */
    private ActionCategory category;

    /**
     * The clicked view's tag is the ActionRowHolder set in getView. Its item supplies the category
     * and option index passed to startAction.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ActionAdapter.ActionRowHolder holder = (ActionAdapter.ActionRowHolder) view.getTag();
            ActionItem item = holder.item;
            startAction(item.category, item.position);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated views use
        // it.
        setTheme(DialogHelper.getAppTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.action_list);

        holder = new ListHolder();
        holder.listView = (ListView) findViewById(R.id.list_view);

        // The toolbar becomes the action bar with the title shown and the up arrow enabled. The up
        // arrow reaches onOptionsItemSelected as android.R.id.home.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // load/restore
        final Bundle bundle;
        // Extras are read only when an Intent exists. A missing Intent or missing extras leaves
        // bundle null.
        if (getIntent() != null) {
            bundle = getIntent().getExtras();
        } else {
            bundle = null;
        }
        // Saved state takes priority over the launching Intent; both use the ACTION_PARAMETER key.
        // The screen requires a category here: this switch and the one in onResume both switch on
        // it, and switching on a null enum throws a NullPointerException.
        category = (ActionCategory) (savedInstanceState == null ? null
                : savedInstanceState.getSerializable("ACTION_PARAMETER"));
        if (category == null) {
            category = (ActionCategory) (bundle != null ? bundle.getSerializable("ACTION_PARAMETER") : null);
        }

        // set title
        String title = null;
        // Each category maps to one title string. Any value not listed leaves title null.
        switch (category) {
            case CONFIGURATION:
                title = getString(R.string.configuration);
                break;
            case BUSINESS_PROFILE:
                title = getString(R.string.business_profile);
                break;
            case ADVANCED:
                title = getString(R.string.advanced_settings);
                break;
            case CURRENT_CATALOG_MANAGEMENT:
                title = getString(R.string.current_catalog_management);
                break;
            case ORDER_MANAGEMENT:
                title = getString(R.string.orders);
                break;
            default: // avoid warnings
                break;
        }

        setTitle(title);
        AppInitializer.initialize();
        AppBootstrap.getDelegate();
        AppBootstrap.getDelegate();
        AppInitializer.initializeFor(this);
    }

    /**
     * The list is rebuilt on every resume, so AccessControl and AppVersionChecks are evaluated
     * again whenever the user returns from a screen opened here.
     */
    @Override
    protected void onResume() {
        // add items
        List<ActionItem> items = new ArrayList<ActionItem>();
        // Each block adds a row only when its privilege or feature check passes. The row carries
        // the option number minus one, so startAction resolves it correctly whichever rows were
        // skipped.
        switch (category) {
            case CONFIGURATION:
                // Example: a user with only EDIT_CATALOG sees one row at list position 0, and its
                // position field is CATALOG_DESIGNER - 1 = 2.
                if (AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_USER_PROFILE)) {
                    ActionItem item = new ActionItem();
                    item.category = category;
                    item.position = MainOption.USER_PROFILE - 1;
                    item.icon = DrawableHelper.getTintedDrawable(this, R.drawable.ic_launcher_user_profile_black);
                    item.title = getString(R.string.user_profile);
                    item.description = getString(R.string.user_profile_description);
                    items.add(item);
                }
                if (AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_BUSINESS_PROFILE)) {
                    ActionItem item = new ActionItem();
                    item.category = category;
                    item.position = MainOption.BUSINESS_PROFILE - 1;
                    item.icon = DrawableHelper.getTintedDrawable(this,
                                    R.drawable.ic_launcher_business_profile_black);
                    item.title = getString(R.string.business_profile);
                    item.description = getString(
                            R.string.business_profile_description);
                    items.add(item);
                }
                if (AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_CATALOG)) {
                    ActionItem item = new ActionItem();
                    item.category = category;
                    item.position = MainOption.CATALOG_DESIGNER - 1;
                    item.icon = DrawableHelper.getTintedDrawable(this,
                            R.drawable.ic_launcher_edit_catalog_black);
                    item.title = getString(R.string.catalog_designer);
                    item.description = getString(
                            R.string.catalog_designer_description);
                    items.add(item);
                }
                // The slides row depends only on SlideHelper.isSlideshowAllowed, with no privilege
                // check.
                if (SlideHelper.isSlideshowAllowed()) {
                    AppBootstrap.getAppVersion();
                    AppVersionChecks.isFullSlideshow();
                    ActionItem item = new ActionItem();
                    item.category = category;
                    item.position = MainOption.CONFIGURE_SLIDES - 1;
                    item.icon = DrawableHelper.getTintedDrawable(this, R.drawable.ic_launcher_play_slides_black);
                    item.title = getString(R.string.configure_slides_player);
                    item.description = getString(R.string.configure_slides_player_description);
                    items.add(item);
                }
                AppBootstrap.getAppVersion();
                // Advanced settings needs both the isTwoTables feature check and the
                // EDIT_ADVANCED_CONFIG privilege.
                if (AppVersionChecks.isTwoTables()) {
                    if (AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_ADVANCED_CONFIG)) {
                        ActionItem item = new ActionItem();
                        item.category = category;
                        item.position = MainOption.ADVANCED_SETTINGS - 1;
                        item.icon = DrawableHelper.getTintedDrawable(this,
                                R.drawable.ic_launcher_advanced_settings_black);
                        item.title = getString(R.string.advanced_settings);
                        item.description = getString(
                                R.string.advanced_settings_description);
                        items.add(item);
                    }
                }

                // The orders row depends only on the ordering feature. The ORDER_MANAGEMENT list
                // it opens checks privileges for each of its own rows.
                if (AppVersionChecks.isOrderingEnabled()) {
                    ActionItem item = new ActionItem();
                    item.category = category;
                    item.position = MainOption.ORDERS - 1;
                    item.icon = DrawableHelper.getTintedDrawable(this,
                            R.drawable.ic_launcher_orders_black);
                    item.title = getString(R.string.orders_management);
                    item.description = getString(
                            R.string.orders_management_description);
                    items.add(item);
                }
                break;
            case BUSINESS_PROFILE:
                // Every business-profile row needs EDIT_BUSINESS_PROFILE. Geographical location,
                // contact info, order placement and ticket customization also need their own
                // AppVersionChecks result to be true.
                if (AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_BUSINESS_PROFILE)) {
                    ActionItem item = new ActionItem();
                    item.category = category;
                    item.position = BusinessOption.GENERAL_CONFIG - 1;
                    item.icon = DrawableHelper.getTintedDrawable(this,
                            R.drawable.ic_launcher_business_profile_black);
                    item.title = getString(R.string.general_configuration);
                    item.description = getString(
                            R.string.general_configuration_description);
                    items.add(item);
                }
                if (AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_BUSINESS_PROFILE)) {
                    AppBootstrap.getAppVersion();
                    if (AppVersionChecks.isGeoLocationEnabled()) {
                        ActionItem item = new ActionItem();
                        item.category = category;
                        item.position = BusinessOption.GEO_LOCATION - 1;
                        item.icon = DrawableHelper.getTintedDrawable(this,
                                R.drawable.ic_launcher_business_profile_black);
                        item.title = getString(R.string.geographical_location);
                        item.description = getString(
                                R.string.geographical_location_description);
                        items.add(item);
                    }
                }
                if (AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_BUSINESS_PROFILE)) {
                    AppBootstrap.getAppVersion();
                    if (AppVersionChecks.isContactInfoEnabled()) { // contact info
                        ActionItem item = new ActionItem();
                        item.category = category;
                        item.position = BusinessOption.CONTACT_INFO - 1;
                        item.icon = DrawableHelper.getTintedDrawable(this,
                                R.drawable.ic_launcher_business_profile_black);
                        item.title = getString(R.string.contact_information);
                        item.description = getString(
                                R.string.contact_information_description);
                        items.add(item);
                    }
                }
                // Formats and taxes, and look and feel (FRONT_END_DESIGN), need only the
                // privilege.
                if (AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_BUSINESS_PROFILE)) {
                    ActionItem item = new ActionItem();
                    item.category = category;
                    item.position = BusinessOption.FORMATS_AND_TAXES - 1;
                    item.icon = DrawableHelper.getTintedDrawable(this,
                            R.drawable.ic_launcher_business_profile_black);
                    item.title = getString(R.string.formats_and_taxes);
                    item.description = getString(R.string.formats_and_taxes_description);
                    items.add(item);
                }
                if (AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_BUSINESS_PROFILE)) {
                    ActionItem item = new ActionItem();
                    item.category = category;
                    item.position = BusinessOption.FRONT_END_DESIGN - 1;
                    item.icon = DrawableHelper.getTintedDrawable(this,
                            R.drawable.ic_launcher_business_profile_black);
                    item.title = getString(R.string.look_and_feel);
                    item.description = getString(R.string.look_and_feel_description);
                    items.add(item);
                }
                if (AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_BUSINESS_PROFILE)) {
                    AppBootstrap.getAppVersion();
                    if (AppVersionChecks.isOrderPlacementBehaviorEnabled()) {
                        ActionItem item = new ActionItem();
                        item.category = category;
                        item.position = BusinessOption.ORDER_PLACEMENT_BEHAVIOR - 1;
                        item.icon = DrawableHelper.getTintedDrawable(this,
                                R.drawable.ic_launcher_business_profile_black);
                        item.title = getString(R.string.order_placement_behavior_title);
                        item.description = getString(R.string.order_placement_behavior_description);
                        items.add(item);
                    }
                }
                if (AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_BUSINESS_PROFILE)) {
                    AppBootstrap.getAppVersion();
                    if (AppVersionChecks.isTicketCustomizationEnabled()) {
                        ActionItem item = new ActionItem();
                        item.category = category;
                        item.position = BusinessOption.TICKET_CUSTOMIZATION - 1;
                        item.icon = DrawableHelper.getTintedDrawable(this,
                                R.drawable.ic_launcher_business_profile_black);
                        item.title = getString(R.string.ticket_customization);
                        item.description = getString(R.string.ticket_customization_description);
                        items.add(item);
                    }
                }
                break;
            case ADVANCED:
                // Only the order-locations row checks a privilege here. Change business, catalogs
                // and businesses are always listed, and the account requirement for the last two
                // is checked when they are tapped.
                if (AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_ORDER_LOCATION)) {
                    ActionItem item = new ActionItem();
                    item.category = category;
                    item.position = AdvancedOption.ORDER_LOCATIONS - 1;
                    item.icon = DrawableHelper.getTintedDrawable(this, R.drawable.ic_launcher_order_locations_black);
                    item.title = getString(R.string.order_locations);
                    item.description = getString(R.string.order_locations_management);
                    items.add(item);
                }
                {
                    ActionItem item = new ActionItem();
                    item.category = category;
                    item.position = AdvancedOption.CHANGE_BUSINESS - 1;
                    item.icon = DrawableHelper.getTintedDrawable(this,
                            R.drawable.ic_launcher_change_current_business_black);
                    item.title = getString(R.string.choose_current_business);
                    item.description = getString(
                            R.string.change_current_business_description);
                    items.add(item);
                }
                {
                    ActionItem item = new ActionItem();
                    item.category = category;
                    item.position = AdvancedOption.CATALOGS - 1;
                    item.icon = DrawableHelper.getTintedDrawable(this,
                            R.drawable.ic_launcher_edit_list_black);
                    item.title = getString(R.string.catalogs);
                    item.description = getString(R.string.catalogs_management);
                    items.add(item);
                }
                {
                    ActionItem item = new ActionItem();
                    item.category = category;
                    item.position = AdvancedOption.BUSINESSES - 1;
                    item.icon = DrawableHelper.getTintedDrawable(this,
                            R.drawable.ic_launcher_edit_list_black);
                    item.title = getString(R.string.businesses);
                    item.description = getString(R.string.businesses_management);
                    items.add(item);
                }
                // Current catalog management and database management appear only when ordering is
                // enabled.
                if (AppVersionChecks.isOrderingEnabled()) {
                    {
                        ActionItem item = new ActionItem();
                        item.category = category;
                        item.position = AdvancedOption.CURRENT_CATALOG_MANAGEMENT - 1;
                        item.icon = DrawableHelper.getTintedDrawable(this, R.drawable.ic_launcher_edit_list_black);
                        item.title = getString(R.string.current_catalog_management);
                        item.description = getString(R.string.current_catalog_management_description);
                        items.add(item);
                    }
                    {
                        ActionItem item = new ActionItem();
                        item.category = category;
                        item.position = AdvancedOption.DB_MANAGEMENT - 1;
                        item.icon = DrawableHelper.getTintedDrawable(this, R.drawable.ic_launcher_edit_list_black);
                        item.title = getString(R.string.db_management);
                        item.description = getString(R.string.db_management_description);
                        items.add(item);
                    }
                }
                break;
            case CURRENT_CATALOG_MANAGEMENT:
                {
                    // All three catalog rows are unconditional; startAction checks for a selected
                    // business when one is tapped.
                    ActionItem item = new ActionItem();
                    item.category = category;
                    item.position = CatalogOption.GENERAL_CONFIG - 1;
                    item.icon = DrawableHelper.getTintedDrawable(this,
                            R.drawable.ic_launcher_edit_list_black);
                    item.title = getString(R.string.general_configuration);
                    item.description = getString(
                            R.string.current_catalog_general_config_description);
                    items.add(item);
                }
                {
                    ActionItem item = new ActionItem();
                    item.category = category;
                    item.position = CatalogOption.CATEGORIES - 1;
                    item.icon = DrawableHelper.getTintedDrawable(this,
                            R.drawable.ic_launcher_edit_list_black);
                    item.title = getString(R.string.categories);
                    item.description = getString(R.string.categories_management);
                    items.add(item);
                }
                {
                    ActionItem item = new ActionItem();
                    item.category = category;
                    item.position = CatalogOption.ITEMS - 1;
                    item.icon = DrawableHelper.getTintedDrawable(this,
                            R.drawable.ic_launcher_edit_list_black);
                    item.title = getString(R.string.items);
                    item.description = getString(R.string.items_management);
                    items.add(item);
                }
                break;
            case ORDER_MANAGEMENT:
                // Adding an order needs ADD_ORDER, and the four viewing rows each need
                // SHOW_ORDERS. Licensing is checked only when a row is tapped.
                if (AccessControl.hasPrivilege(UserPrivileges.Privilege.ADD_ORDER)) {
                    ActionItem item = new ActionItem();
                    item.category = category;
                    item.position = OrderOption.ADD_ORDER - 1;
                    item.icon = DrawableHelper.getTintedDrawable(this, R.drawable.ic_action_new_holo_light);
                    item.title = getString(R.string.cmd_order_add);
                    item.description = getString(R.string.cmd_order_add_description);
                    items.add(item);
                }
                if (AccessControl.hasPrivilege(UserPrivileges.Privilege.SHOW_ORDERS)) {
                    ActionItem item = new ActionItem();
                    item.category = category;
                    item.position = OrderOption.SHOW_ORDERS - 1;
                    item.icon = DrawableHelper.getTintedDrawable(this, R.drawable.ic_launcher_orders_black);
                    item.title = getString(R.string.orders_management);
                    item.description = getString(R.string.orders_management_description);
                    items.add(item);
                }
                if (AccessControl.hasPrivilege(UserPrivileges.Privilege.SHOW_ORDERS)) {
                    ActionItem item = new ActionItem();
                    item.category = category;
                    item.position = OrderOption.GROUPED_ORDER_ITEMS - 1;
                    item.icon = DrawableHelper.getTintedDrawable(this, R.drawable.ic_launcher_orders_black);
                    item.title = getString(R.string.grouped_order_items_management);
                    item.description = getString(R.string.grouped_order_items_management_description);
                    items.add(item);
                }
                if (AccessControl.hasPrivilege(UserPrivileges.Privilege.SHOW_ORDERS)) {
                    ActionItem item = new ActionItem();
                    item.category = category;
                    item.position = OrderOption.ORDERS_MONITOR - 1;
                    item.icon = DrawableHelper.getTintedDrawable(this, R.drawable.ic_launcher_orders_black);
                    item.title = getString(R.string.orders_monitor);
                    item.description = getString(R.string.orders_monitor_description);
                    items.add(item);
                }
                if (AccessControl.hasPrivilege(UserPrivileges.Privilege.SHOW_ORDERS)) {
                    ActionItem item = new ActionItem();
                    item.category = category;
                    item.position = OrderOption.GUEST_ORDERS - 1;
                    item.icon = DrawableHelper.getTintedDrawable(this, R.drawable.ic_launcher_orders_black);
                    item.title = getString(R.string.guest_orders);
                    item.description = getString(R.string.guest_orders_description);
                    items.add(item);
                }
                break;
            default: // avoid warnings
                break;
        }

        // show list
        ActionAdapter adapter = new ActionAdapter(this, items, R.layout.action_row);
        // A new adapter replaces the previous one on each resume, and the same listener instance
        // is attached again.
        holder.listView.setAdapter(adapter);
        holder.listView.setOnItemClickListener(itemClickListener);

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the category so a recreated activity shows the same sub-menu. onCreate reads this
        // value before the Intent extras.
        outState.putSerializable("ACTION_PARAMETER", category);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are added here. The toolbar's up arrow is still delivered to
        // onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the action_bar_back id and the toolbar up arrow act like the back key. Every item,
        // matched or not, is reported as handled by returning true.
        int i = item.getItemId();
        if (i == R.id.action_bar_back) {
            onBackPressed();
        } else {
            if (i == android.R.id.home) {
                onBackPressed();
            }
        }
        return true;
    }

    /**
     * Turns a (category, option index) pair into an action. A branch either acts directly
     * (startActivity, a dialog or a sync) or sets intent, which is started once at the end. intent
     * stays null when the branch already launched something, waits for an account, or fails a
     * check.
     */
    private void startAction(ActionCategory category, int position) {
        Intent intent;

        switch (category) {
            case CONFIGURATION:
                intent = null;
                // position indexes the option table, so 1 gives BUSINESS_PROFILE = 2. An index
                // outside the table throws ArrayIndexOutOfBoundsException, so positions must come
                // from onResume or onActivityResult.
                final int mainOption = MainOption.values()[position];
                if (mainOption == MainOption.USER_PROFILE) {
                    // openUserProfile may wait for an active account; request code 771 in
                    // onActivityResult runs it again.
                    openUserProfile();
                } else if (mainOption == MainOption.BUSINESS_PROFILE) {
                    // Opens a new instance of this activity for the business-profile sub-menu.
                    startActivity(ActionListActivity.createIntent(ActionListActivity.this,
                            ActionCategory.BUSINESS_PROFILE));
                } else if (mainOption == MainOption.CATALOG_DESIGNER) {
                    // Nothing happens unless a business is selected. Otherwise a callable goes to
                    // ImageEditorHelper.runWithLicenseCheck, and when it runs, the CATALOG_EDIT
                    // license decides between opening the catalog browser in DESIGNER style at the
                    // root folder and showing a warning.
                    if (BusinessHelper.isBusinessSelected(ActionListActivity.this)) {
                        ImageEditorHelper.runWithLicenseCheck(this, new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                if (LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.CATALOG_EDIT)) {
                                    startActivity(CatalogBrowserFragmentActivity.createIntent(
                                            ActionListActivity.this, FolderUtils.getRootFolder(), null,
                                            CatalogBrowserFragmentActivity.BrowserStyle.DESIGNER,
                                            null));
                                } else {
                                    DialogHelper.showWarning(ActionListActivity.this,
                                            getString(
                                                    R.string.no_license_to_realize_this_action));
                                }
                                return null;
                            }
                        }, null);
                    }
                } else if (mainOption == MainOption.CONFIGURE_SLIDES) {
                    startActivity(SlidePlayerFragmentActivity.newIntent(this,
                            SettingsDTO.SettingType.PLAY_SLIDES_PARAMS_CONFIG_01));
                } else if (mainOption == MainOption.ADVANCED_SETTINGS) {
                    // ADVANCED and ORDER_MANAGEMENT are sub-menus, so these branches only set
                    // intent, which is started after the switch.
                    intent = createIntent(ActionListActivity.this, ActionCategory.ADVANCED);
                } else if (mainOption == MainOption.ORDERS) {
                    intent = createIntent(ActionListActivity.this, ActionCategory.ORDER_MANAGEMENT);
                }

                break;
            case BUSINESS_PROFILE:
                intent = null;
                // All business options follow one pattern: with a business selected,
                // BusinessEditActivity opens on the matching section of
                // BusinessManager.getCurrentBusiness(); otherwise nothing starts.
                final int businessOption = BusinessOption.values()[position];
                if (businessOption == BusinessOption.GENERAL_CONFIG) {
                    if (BusinessHelper.isBusinessSelected(ActionListActivity.this)) {
                        BusinessEditActivity.startEdit(ActionListActivity.this,
                                BusinessManager.getCurrentBusiness(),
                                BusinessEditActivity.Section.GENERAL_CONFIG);
                    }
                } else if (businessOption == BusinessOption.GEO_LOCATION) {
                    if (BusinessHelper.isBusinessSelected(ActionListActivity.this)) {
                        BusinessEditActivity.startEdit(ActionListActivity.this,
                                BusinessManager.getCurrentBusiness(),
                                BusinessEditActivity.Section.GEO_LOCATION);
                    }
                } else if (businessOption == BusinessOption.CONTACT_INFO) {
                    if (BusinessHelper.isBusinessSelected(ActionListActivity.this)) {
                        BusinessEditActivity.startEdit(ActionListActivity.this,
                                BusinessManager.getCurrentBusiness(),
                                BusinessEditActivity.Section.CONTACT_INFO);
                    }
                } else if (businessOption == BusinessOption.FORMATS_AND_TAXES) {
                    if (BusinessHelper.isBusinessSelected(ActionListActivity.this)) {
                        BusinessEditActivity.startEdit(ActionListActivity.this,
                                BusinessManager.getCurrentBusiness(),
                                BusinessEditActivity.Section.FORMATS_AND_TAXES);
                    }
                } else if (businessOption == BusinessOption.FRONT_END_DESIGN) {
                    if (BusinessHelper.isBusinessSelected(ActionListActivity.this)) {
                        BusinessEditActivity.startEdit(ActionListActivity.this,
                                BusinessManager.getCurrentBusiness(),
                                BusinessEditActivity.Section.FRONT_END_DESIGN);
                    }
                } else if (businessOption == BusinessOption.ORDER_PLACEMENT_BEHAVIOR) {
                    if (BusinessHelper.isBusinessSelected(ActionListActivity.this)) {
                        BusinessEditActivity.startEdit(this,
                                BusinessManager.getCurrentBusiness(),
                                BusinessEditActivity.Section.ORDER_PLACEMENT_BEHAVIOR);
                    }
                } else if (businessOption == BusinessOption.TICKET_CUSTOMIZATION) {
                    if (BusinessHelper.isBusinessSelected(ActionListActivity.this)) {
                        BusinessEditActivity.startEdit(this,
                                BusinessManager.getCurrentBusiness(),
                                BusinessEditActivity.Section.TICKET_CUSTOMIZATION);
                    }
                }
                break;
            case ADVANCED:
                intent = null;
                final int advancedOption = AdvancedOption.values()[position];
                // Order locations need a selected business and the BUSINESS_EDIT license. The
                // editor is the generic list for Table entities.
                if (advancedOption == AdvancedOption.ORDER_LOCATIONS) {
                    if (BusinessHelper.isBusinessSelected(ActionListActivity.this)) {
                        if (LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.BUSINESS_EDIT)) {
                            startActivity(GenericListForEditing.createIntent(ActionListActivity.this, Table.class));
                        } else {
                            DialogHelper.showWarning(this, getString(R.string.no_license_to_realize_this_action));
                        }
                    }
                } else if (advancedOption == AdvancedOption.CHANGE_BUSINESS) {
                    // Changing the business is done through a synchronization run.
                    // startSynchronization may wait for an account, using request code 769.
                    startSynchronization();
                } else if (advancedOption == AdvancedOption.CURRENT_CATALOG_MANAGEMENT) {
                    intent = createIntent(ActionListActivity.this, ActionCategory.CURRENT_CATALOG_MANAGEMENT);
                } else if (advancedOption == AdvancedOption.CATALOGS) {
                    // 772: request code handled in onActivityResult
                    if (AccountActions.requireActiveAccount(ActionListActivity.this, 772)) {
                        // intent is set only when requireActiveAccount returns true; otherwise
                        // onActivityResult with 772 and RESULT_OK calls startAction again for
                        // CATALOGS. The fully qualified Menu is the domain entity, needed because
                        // android.view.Menu is imported.
                        intent = GenericListForEditing.createIntent(ActionListActivity.this,
                            com.ixlara.ecat.core.data.domainentities.Menu.class);
                    }
                } else if (advancedOption == AdvancedOption.BUSINESSES) {
                    // 773: request code handled in onActivityResult
                    if (AccountActions.requireActiveAccount(ActionListActivity.this, 773)) {
                        // Same deferral as the catalogs option, with request code 773.
                        intent = GenericListForEditing.createIntent(ActionListActivity.this,
                                Business.class);
                    }
                } else if (advancedOption == AdvancedOption.DB_MANAGEMENT) {
                    // Database management uses a plain explicit Intent with no extras.
                    intent = new Intent(ActionListActivity.this, DbManagementActivity.class);
                }
                break;
            case CURRENT_CATALOG_MANAGEMENT:
                intent = null;
                // Every catalog option needs a selected business. GENERAL_CONFIG edits
                // MenuManager.getCurrentMenu() directly, while categories and items open generic
                // list editors for Folder and Product.
                final int catalogOption = CatalogOption.values()[position];
                if (catalogOption == CatalogOption.GENERAL_CONFIG) {
                    if (BusinessHelper.isBusinessSelected(ActionListActivity.this)) {
                        EntityEditActivity.startEdit(ActionListActivity.this, MenuManager.getCurrentMenu());
                    }
                } else if (catalogOption == CatalogOption.CATEGORIES) {
                    if (BusinessHelper.isBusinessSelected(ActionListActivity.this)) {
                        intent = GenericListForEditing.createIntent(ActionListActivity.this, Folder.class);
                    }
                } else if (catalogOption == CatalogOption.ITEMS) {
                    if (BusinessHelper.isBusinessSelected(ActionListActivity.this)) {
                        intent = GenericListForEditing.createIntent(ActionListActivity.this, Product.class);
                    }
                }
                break;
            case ORDER_MANAGEMENT:
                intent = null;

                // Order actions need a selected business and the ORDER_EDITION license before the
                // callable is handed to runWithLicenseCheck. The option index is resolved only
                // when the callable runs.
                if (BusinessHelper.isBusinessSelected(this)) {
                    if (LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.ORDER_EDITION)) {
                        ImageEditorHelper.runWithLicenseCheck(this, new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                // position is never reassigned, so the anonymous Callable can read
                                // it; 0 resolves to ADD_ORDER.
                                final int option = OrderOption.values()[position];
                                if (option == OrderOption.ADD_ORDER) {
                                    // Adding an order first asks for a table. The picked object is
                                    // cast to Table and passed, with a null second argument, to
                                    // OrderActivity.createIntent.
                                    OrderListActivity.showTablePicker(ActionListActivity.this, null, new ImageViewHelper.ResultCallback() {
                                        @Override
                                        public final void onResult(Object result) {
                                            Table selectedTable = (Table) result;
                                            startActivity(OrderActivity.createIntent(ActionListActivity.this, null, selectedTable));
                                        }
                                    }, true);
                                } else if (option == OrderOption.SHOW_ORDERS) {
                                    startActivity(OrderListActivity.createIntent(ActionListActivity.this, null));
                                } else if (option == OrderOption.GROUPED_ORDER_ITEMS) {
                                    startActivity(GroupedOrderItemListActivity.newIntent(ActionListActivity.this));
                                } else if (option == OrderOption.ORDERS_MONITOR) {
                                    startActivity(OrderListMonitorFragmentActivity.createIntent(ActionListActivity.this));
                                } else if (option == OrderOption.GUEST_ORDERS) {
                                    startActivity(OrderListGuestFragmentActivity.createIntent(ActionListActivity.this));
                                } else if (option == OrderOption.ORDER_ITEM_LIST) {
                                    startActivity(OrderItemListActivity.createIntent(ActionListActivity.this));
                                } else if (option == OrderOption.ORDER_LOCATION_LIST) {
                                    startActivity(new Intent(ActionListActivity.this, OrderLocationListActivity.class));
                                }
                                return null;
                            }
                        }, null);
                    } else {
                        DialogHelper.showWarning(this, getString(R.string.no_license_to_realize_this_action));
                    }
                }
                break;
            default: // avoid warnings
                intent = null;
                break;
        }

        // Single launch point for the branches that only built an Intent.
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resume the action that requested an active account
        switch (requestCode) {
            // Request codes pair each deferred action with the call that runs it again: 769
            // synchronization, 771 user profile, 772 catalogs list, 773 businesses list. Only
            // RESULT_OK continues; any other result, or an unknown code, does nothing.
            case 769:
                if (resultCode == RESULT_OK) {
                    startSynchronization();
                }
                break;
            case 771:
                if (resultCode == RESULT_OK) {
                    openUserProfile();
                }
                break;
            case 772:
                if (resultCode == RESULT_OK) {
                    // CATALOGS - 1 = 3, and AdvancedOption.values()[3] is CATALOGS, so startAction
                    // takes the same branch as the original tap and calls requireActiveAccount
                    // with 772 again.
                    startAction(ActionCategory.ADVANCED, AdvancedOption.CATALOGS - 1);
                }
                break;
            case 773:
                if (resultCode == RESULT_OK) {
                    startAction(ActionCategory.ADVANCED, AdvancedOption.BUSINESSES - 1);
                }
                break;
            default: // avoid warnings
                break;
        }
    }

    /**
     * Needs an active account first (request code 771 runs this again). EDIT_USER_PROFILE is then
     * checked at the moment of opening, not only when onResume built the row, and a missing
     * privilege shows an info dialog instead.
     */
    private void openUserProfile() {
        if (AccountActions.requireActiveAccount(ActionListActivity.this, 771)) {
            if (AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_USER_PROFILE)) {
                final Intent intent = new Intent(ActionListActivity.this, AccountSettingsActivity.class);
                startActivity(intent);
            } else {
                DialogHelper.showInfo(ActionListActivity.this,
                        getString(R.string.user_profile),
                        getString(R.string.error_current_user_role_without_enough_privileges));
            }
        }
    }

    /**
     * Creates a new SyncTask on each call because an AsyncTask instance can execute only once.
     * Without an active account, request code 769 runs this again.
     */
    private void startSynchronization() {
        if (AccountActions.requireActiveAccount(ActionListActivity.this, 769)) {
            new SyncTask().execute();
        }
    }

    /**
     * Runs the sync off the main thread, then either opens SynchronizationActivity or reports the
     * error. finished, progressDialog and handler are used only on the main thread (onPreExecute,
     * the posted Runnable, onPostExecute and onCancelled), so they need no locking.
     */
    final class SyncTask extends AsyncTask<Void, String, Exception> {

        private Handler handler;
        /**
         * Set when the task ends. The delayed Runnable reads it to skip showing the dialog.
         */
        private Boolean finished = false;
        private Dialog progressDialog;

        @Override
        protected final void onPreExecute() {
            // The Handler binds to the thread running onPreExecute, which is the main thread, so
            // the posted Runnable runs there too.
            handler = new Handler();
            // The dialog appears only if the sync is still running 500 ms later. A faster sync
            // sets finished first, so no dialog is created and progressDialog stays null.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!finished) {
                        progressDialog = DialogHelper.createProgressDialogFromRes(ActionListActivity.this, R.string.synchronizing);
                        // An exception from show() is swallowed, and the sync keeps running
                        // without a dialog.
                        try {
                            progressDialog.show();
                        } catch (Exception e) {
                        }
                    }
                }
            }, 500);
            super.onPreExecute();
        }

        @Override
        protected final Exception doInBackground(Void... params) {
            // Returns the failure instead of throwing, so it reaches onPostExecute on the main
            // thread; null means success.
            return runSync();
        }

        @Override
        protected final void onPostExecute(Exception result) {
            // Marks completion before dismissing, so a Runnable still pending on the handler will
            // not open the dialog afterwards.
            finished = true;
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }
            // A null result and a ServerApi.ServerException both open SynchronizationActivity. Any
            // other exception, such as an IllegalStateException, goes to
            // ErrorHandler.showThrowable and no screen opens.
            if (result != null && !(result instanceof ServerApi.ServerException)) {
                ErrorHandler.showThrowable(ActionListActivity.this, result);
            } else {
                Intent intent = new Intent(ActionListActivity.this, SynchronizationActivity.class);
                startActivity(intent);
            }
            super.onPostExecute(result);
        }

        @Override
        protected final void onCancelled() {
            // Cancellation sets the same flag and dismisses any open dialog, but neither opens a
            // screen nor reports an error.
            finished = true;
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }
            super.onCancelled();
        }

        private Exception runSync() {
            Exception result = null;
            try {
                // The three boolean arguments go to SyncManager unchanged. Any exception is caught
                // and becomes the task result.
                SyncManager.getInstance().runSyncChanges(false, true, true);
            } catch (Exception e) {
                result = e;
            }
            return result;
        }
    }
}
