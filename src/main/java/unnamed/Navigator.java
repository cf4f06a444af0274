/*
 * Static entry points that open the app's screens and dialogs. Each one builds an Intent or calls
 * a dialog helper inherited from DialogHelper, using the caller's context. Some of them first
 * check the user's role, license or settings to choose a destination. Sales reports pass through a
 * chain: checkAndRun may defer to a TaskRunner, checkModeAndLicense checks the account, license
 * and sync interval, and openSalesReports hands the launch to a server sync callback. A
 * date-format spinner helper also lives here.
 */
package unnamed;

import com.ixlara.md.core.MDApplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.ixlara.ecat.activity.ActionListActivity;
import com.ixlara.ecat.activity.MainActivity;
import com.ixlara.ecat.activity.OrderListGuestFragmentActivity;
import com.ixlara.ecat.commonui.fragment.AboutFragmentActivity;
import com.ixlara.ecat.commonui.fragment.WebContentFragmentActivity;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessDTO;
import com.ixlara.ecat.fragment.prefs.Preferences;
import com.ixlara.md.core.data.domainentities.BaseLicense;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Navigator extends DialogHelper {

    private static final String tag = Navigator.class.getSimpleName();

    /**
     * Order list variants that carry a title, with each constant mapped to its own string
     * resource.
     */
    enum OrderListType implements Titled {
        ORDER_LIST_FOR_MANAGER, ORDER_LIST_FOR_GUEST;
        @Override
        public final int getTitleResId() {
            switch (this) {
                case ORDER_LIST_FOR_MANAGER: return R.string.order_list_manager;
                case ORDER_LIST_FOR_GUEST  : return R.string.order_list_guest;
                // -1 means no title; it is reached only if a constant is added without a case
                // here.
                default                    : return -1;
            }
        }
    }

    ////////////////////////////////////////////////////////////
    /// Top Actions ///////////////////////////////////////////
    //////////////////////////////////////////////////////////


    public static void openPreferences(Context context) {
        context.startActivity(new Intent(context, Preferences.class));
    }

    /**
     * Does nothing when called from MainActivity itself. Otherwise CLEAR_TOP closes the activities
     * above an existing MainActivity in the task rather than piling another screen on top.
     */
    public static void openMain(Context context) {
        if (!(context instanceof MainActivity)) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Any context other than MainActivity must be an Activity because it is cast before finish().
     * The main screen is never closed here.
     */
    public static void finishUnlessMain(Context context) {
        if (!(context instanceof MainActivity)) {
            ((Activity)context).finish();
        }
    }

    /**
     * SAMPLE builds open the about content through WebContentFragmentActivity.createLocalIntent;
     * every other version type uses AboutFragmentActivity. Both use the same about title, and both
     * branches assign intent, so it is set before the flags below.
     */
    public static void openAbout(Context context) {
        Intent intent = null;
        switch (MDApplication.getAppVersionType()) {
            case SAMPLE: {
                String title = context.getString(R.string.about);
                AppInitializer.getAppConfig();
                intent = WebContentFragmentActivity.createLocalIntent(
                    context, title, Integer.valueOf(0));
            } break;
            default: {
                intent = AboutFragmentActivity.newIntent(context, context.getString(R.string.about));
            } break;
        }
        // NO_HISTORY keeps the about screen off the back stack once the user leaves it, so
        // pressing back does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }

    /**
     * Tips appear in a web dialog with the info icon, the tip-specific help URL and a close label;
     * the three trailing arguments are passed as null.
     */
    public static void showTips(Context context) {
        AppInitializer.getAppConfig();
        showWebDialog(
            context,
            context.getString(R.string.tips),
            R.attr.mdIcActionInfo,
            Integer.valueOf(2131623938),
            UrlHelper.getHelpUrlWithTip(),
            context.getString(R.string.close),
            null,
            null,
            null
        );
    }

    public static void openHelp(Context context) {
        openUrl(context, UrlHelper.getHelpUrl());
    }

    public static void openPremiumInfo(Context context) {
        AppInitializer.getAppConfig();
        showWebPage(context,
            context.getString(R.string.premium_license_features),
            R.attr.mdIcActionInfo,
            Integer.valueOf(2131623947),
            null
        );
    }

    /**
     * Guests reach their own order list only when SlidePlayerSettings.canOpenOrders returns true,
     * and otherwise nothing opens. Every other role goes to the order-management action list.
     */
    public static void openOrders(Context context) {
        if (AccessControl.hasRole(UserRoles.Role.GUEST)) {
            boolean restart = SlidePlayerSettings.canOpenOrders(context);
            if (restart) {
                context.startActivity(OrderListGuestFragmentActivity.createIntent(context));
            }
        } else {
            context.startActivity(ActionListActivity.createIntent(context, ActionListActivity.ActionCategory.ORDER_MANAGEMENT));
        }
    }

    /**
     * When the activity is a TaskRunner, the checks run inside a task it executes; otherwise they
     * run immediately on the caller's thread.
     */
    public static void checkAndRun(final Activity activity) {
        if (activity instanceof TaskRunner) {
            ((TaskRunner)activity).execute(new Callable() {
                @Override
                public Object call() throws Exception {
                    checkModeAndLicense(activity);
                    return null;
                }
            });
        } else
            checkModeAndLicense(activity);
    }
    /**
     * Nothing happens unless requireActiveAccount returns true. Without a SALES_REPORTS license a
     * warning is shown and reports stay closed. With an invalid sync interval the user is asked
     * about connected mode. In every other case reports open directly.
     */
    private static void checkModeAndLicense(final Activity activity) {
        if (
            AccountActions.requireActiveAccount(activity, null)
        ) {
            if (
                LicenseChecker.getLicense(BaseLicense.LicenseTypeEnum.SALES_REPORTS) == null
            ) {
                showWarning(activity, activity.getString(R.string.no_license_to_realize_this_action));
            } else if (
                !SettingsManager.getInstance().getSettings().isSyncIntervalValid()
            ) {
                showYesNoShort(activity,
                    activity.getString(R.string.question_activate_connected_mode)
                    ,
                    new Callable() {
                        @Override
                        public Object call() throws Exception {
                            (SettingsManager.getInstance().getSettings()).resetSyncIntervalIfInvalid();
                            SettingsManager.getInstance().save();
                            openSalesReports(activity);
                            return null;
                        }
                    },
                    new Callable() {
                        @Override
                        public Object call() throws Exception {
                            // On a no answer reports still open, with the sync interval left as it
                            // was.
                            openSalesReports(activity);
                            return null;
                        }
                    }
                );
            } else {
                openSalesReports(activity);
            }
        }
    }
    /**
     * Reports are launched only from the callback passed to SyncGuard.syncWithServer, so that call
     * decides when and whether they open.
     */
    private static void openSalesReports(final Activity activity) {
        SyncGuard.syncWithServer(activity, new Callable() {
            @Override
            public Object call() throws Exception {
                ReportLauncher.openReports(activity);
                return null;
            }
        });
    }
    /**
     * Uses the same TaskRunner split as checkAndRun: a TaskRunner activity starts the
     * configuration list from an executed task, and any other activity starts it directly.
     */
    public static void openConfiguration(final Activity activity) {
        if (activity instanceof TaskRunner) {
            ((TaskRunner)activity).execute(new Callable() {
                @Override
                public Object call() throws Exception {
                    activity.startActivity(ActionListActivity.createIntent(activity, ActionListActivity.ActionCategory.CONFIGURATION));
                    return null;
                }
            });
        } else {
            activity.startActivity(ActionListActivity.createIntent(activity, ActionListActivity.ActionCategory.CONFIGURATION));
        }
    }

    /**
     * The licenses page is loaded from the raw resource open_source_licenses, and no icon is
     * given.
     */
    public static void openLicenses(final Context context) {
        showWebPage(context,
            context.getString(R.string.open_source_licenses),
            null,
            R.raw.open_source_licenses,
            null
        );
    }

    /**
     * Offers three date patterns and selects the one equal to format, ignoring case. A null or
     * empty format falls back to ValueFormatter's current pattern. If nothing matches, this method
     * makes no selection.
     */
    public static void populateDateFormats(Spinner target, String format) {
        List<Object> formats = new ArrayList<Object>();
        formats.add(new PatternTitle("dd/MM/yyyy"));
        formats.add(new PatternTitle("MM/dd/yyyy"));
        formats.add(new PatternTitle("yyyy/MM/dd"));
        fillSpinner(target, R.string.select_date_format, formats.toArray());
        
        if (TextUtils.isEmpty(format)) format = ValueFormatter.getDateFormatPattern();
        SpinnerAdapter adapter = target.getAdapter();
        for (int i = 0 ; i < adapter.getCount() ; i++) {
            // Every adapter item is cast to PatternTitle, so the adapter must hold only the
            // entries given to fillSpinner. The loop does not stop at a match, but the three
            // patterns differ even ignoring case, so at most one position is selected.
            if (((PatternTitle)adapter.getItem(i)).text.equalsIgnoreCase((String)format)) {
                target.setSelection(i);
            }
        }
    }

    // Maps ////////////////////////////////////////////////

    public static void openMap(Activity activity, BusinessDTO business) {
        String target;
        // The business is serialized to JSON and URI-encoded so that the whole object travels as a
        // single business= query value to the map page, next to the session language.
        target = Uri.encode(JsonHelper.toJson(business));
        Intent intent = WebContentFragmentActivity.createIntent(
            activity,
            false,
            activity.getString(R.string.where_are_we),
            UrlHelper.getResourcesUrl() + "pages/map.php?business=" + target + "&lang=" + AppSession.getLanguage()
        );
        // NO_HISTORY likewise keeps the map page out of the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        activity.startActivity(intent);
    }

    /**
     * Applies the display settings to a screen that stays on show, such as the order monitors:
     * the app's full-screen mode, immersive when that setting is on.
     */
    public static void applyActivitySettings(Activity activity) {
        // Delegates to setImmersiveMode, which is inherited from DialogHelper; no other setting is
        // applied here.
        setImmersiveMode(activity);
    }
}
