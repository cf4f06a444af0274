/*
 * Shows the home screen of shortcut buttons and business details, wires each button to a
 * navigation action, and keeps visibility, labels and icons in step with the user's roles and
 * privileges, business parameters and app variant checks. onStart looks up the widgets through the
 * activity, tints icons with applyIcons, sets click listeners and builds a broadcast receiver.
 * onResume registers that receiver for sign-out, account-closing and sync broadcasts and calls
 * updateVisibility; onPause unregisters it. A sign-out, account closure or successful sync
 * received while resumed reruns updateVisibility and applyIcons, so the buttons match the new user
 * and data.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlara.ecat.activity.MainActivity;
import com.ixlara.ecat.commonui.helpers.SlideHelper;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

public class DashboardFragment extends Fragment {

    /**
     * Used only as the log tag when unregistering the receiver fails in onPause.
     */
    private static final String TAG = DashboardFragment.class.getSimpleName();

    /**
     * Holds every widget the dashboard touches; created once with the fragment and refilled on
     * each onStart.
     */
    private Views views = new Views();

    /**
     * Built in onStart and registered in onResume, which always comes after onStart, so it is
     * non-null when registration runs; onPause unregisters this same instance.
     */
    private BroadcastReceiver receiver;

    /**
     * Plain field bag for the looked-up widgets. A field stays null when the activity has no view
     * with its id, and the buttons are null-checked before they are wired or shown.
     */
    final class Views {
        public View playSlidesButton;
        public TextView playSlidesLabel;
        public ImageView playSlidesIcon;
        public View catalogButton;
        public TextView catalogLabel;
        public ImageView catalogIcon;
        public View whereAreWeButton;
        public ImageView whereAreWeIcon;
        public View informationButton;
        public ImageView informationIcon;
        public View ordersButton;
        public ImageView ordersIcon;
        public View reportsButton;
        public ImageView reportsIcon;
        public View signinButton;
        public ImageView signinIcon;
        public View configurationButton;
        public ImageView configurationIcon;
        public ImageView businessIcon;
        public TextView businessDescription;
        public View businessDescriptionLayout;
        public TextView debugInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, which the fragment manager does itself;
        // onStart later finds the widgets through the activity instead of through this returned
        // view.
        View cv = inflater.inflate(R.layout.dashboard, container, false);
        return cv;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Lookups go through the activity's whole view hierarchy, so a missing id simply leaves
        // the matching field null.
        views.debugInfo = (TextView) getActivity().findViewById(R.id.lbl_debug_info);
        views.businessIcon = (ImageView) getActivity().findViewById(R.id.img_business_icon);
        views.businessDescriptionLayout = getActivity().findViewById(R.id.lyt_business_description);
        views.businessDescription = (TextView) getActivity().findViewById(R.id.txt_business_description);
        views.playSlidesButton = getActivity().findViewById(R.id.btn_play_slides);
        views.playSlidesIcon = (ImageView) getActivity().findViewById(R.id.img_play_slides);
        views.playSlidesLabel = (TextView) getActivity().findViewById(R.id.lbl_play_slides);
        views.catalogButton = getActivity().findViewById(R.id.btn_catalog);
        views.catalogIcon = (ImageView) getActivity().findViewById(R.id.img_catalog);
        views.catalogLabel = (TextView) getActivity().findViewById(R.id.lbl_catalog);
        views.whereAreWeButton = getActivity().findViewById(R.id.btn_where_are_we);
        views.whereAreWeIcon = (ImageView) getActivity().findViewById(R.id.img_where_are_we);
        views.informationButton = getActivity().findViewById(R.id.btn_information);
        views.informationIcon = (ImageView) getActivity().findViewById(R.id.img_information);
        views.ordersButton = getActivity().findViewById(R.id.btn_orders);
        views.ordersIcon = (ImageView) getActivity().findViewById(R.id.img_orders);
        views.reportsButton = getActivity().findViewById(R.id.btn_reports);
        views.reportsIcon = (ImageView) getActivity().findViewById(R.id.img_reports);
        views.signinButton = getActivity().findViewById(R.id.btn_signin);
        views.signinIcon = (ImageView) getActivity().findViewById(R.id.img_signin);
        views.configurationButton = getActivity().findViewById(R.id.btn_configuration);
        views.configurationIcon = (ImageView) getActivity().findViewById(R.id.img_configuration);

        // Icons and button text colours are applied before listeners are wired; visibility is not
        // computed here but in onResume.
        applyIcons();

        // Each listener calls getActivity() at click time rather than capturing it, so it uses
        // whichever activity hosts the fragment when tapped.
        if (views.playSlidesButton != null) {
            views.playSlidesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlideHelper.startSlideshow(getActivity(), SettingsDTO.SettingType.PLAY_SLIDES_PARAMS_CONFIG_01);
                }
            });
        }
        if (views.catalogButton != null) {
            views.catalogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.showCatalog(getActivity());
                }
            });
        }
        if (views.whereAreWeButton != null) {
            views.whereAreWeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.openBusinessMap((Context) getActivity());
                }
            });
        }
        if (views.informationButton != null) {
            views.informationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.openBusinessInfo(getActivity());
                }
            });
        }
        if (views.ordersButton != null) {
            views.ordersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.openOrders(getActivity());
                }
            });
        }
        if (views.reportsButton != null) {
            views.reportsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.checkAndRun(getActivity());
                }
            });
        }
        if (views.signinButton != null) {
            views.signinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountActions.launchSignIn(getActivity(), Integer.valueOf(770));
                }
            });
        }
        if (views.configurationButton != null) {
            views.configurationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.openConfiguration(getActivity());
                }
            });
        }

        // The business icon and description open the same business-info screen as the information
        // button.
        if (views.businessIcon != null) {
            views.businessIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.openBusinessInfo(getActivity());
                }
            });
        }
        if (views.businessDescription != null) {
            views.businessDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.openBusinessInfo(getActivity());
                }
            });
        }

        // Created here but not registered; registration happens in onResume, so updates only
        // arrive while the fragment is resumed.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast may carry an AuthEvent, a SyncStatus or both, each keyed by its enum
                // class name; the two are checked independently and an absent extra reads as null
                // and is ignored.
                SignInManager.AuthEvent authEvent = (SignInManager.AuthEvent) intent.getSerializableExtra(SignInManager.AuthEvent.class.getName());
                if(authEvent != null) {
                    switch (authEvent) {
                        // Sign-out and account closure fall through to the same full refresh of
                        // visibility and icons; every other auth event is ignored.
                        case USER_SIGNOUT_SUCCESS:
                        case CLOSE_ACCOUNT_SUCCESS:
                            updateVisibility();
                            applyIcons();
                            break;
                        default:
                            // skip
                            break;
                    }
                }

                SyncManager.SyncStatus syncStatus = (SyncManager.SyncStatus) intent.getSerializableExtra(SyncManager.SyncStatus.class.getName());
                if(syncStatus != null) {
                    switch (syncStatus) {
                        // After a successful sync the same refresh runs, rereading the settings,
                        // business parameters and privileges updateVisibility depends on; other
                        // statuses leave the screen as it is.
                        case SYNC_CHANGES_SUCCESS:
                            updateVisibility();
                            applyIcons();
                            break;
                        default:
                            // skip
                            break;
                    }
                }
            }
        };

    }

    @Override
    public void onResume() {

        // The session is refreshed before the receiver is registered and before updateVisibility
        // runs, so the first pass after resuming sees the refreshed session.
        AppSession2.getInstance().refresh();

        // Listens for the three actions whose broadcasts carry the extras the receiver handles.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SignInManager.signOutAction);
        intentFilter.addAction(SignInManager.closeAccountAction);
        intentFilter.addAction(SyncManager.SYNC_KEY);
        LocalBroadcastHelper.getManager(getActivity()).registerReceiver(receiver, intentFilter);
        // Runs on every resume, so returning from sign-in, configuration or another screen
        // re-evaluates each button.
        updateVisibility();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Unregistering is wrapped so any exception is only logged and super.onPause still runs.
        try {
            LocalBroadcastHelper.getManager(getActivity()).unregisterReceiver(receiver);
        } catch (Exception e) {
            Logger.logError(TAG, e);
        }
        super.onPause();
    }

    /**
     * Recomputes what the dashboard shows from current app state: each block reads a setting,
     * business parameter, role or privilege and sets a label or VISIBLE/GONE on one widget,
     * skipping buttons the layout lacks. It runs from onResume and from the broadcast receiver,
     * and also reschedules slideshow autoplay each time.
     */
    public final void updateVisibility() {

        // slide
        if (views.playSlidesButton != null) {
            // An empty or null shortcut name hides the play-slides button, so the configured name
            // also acts as the on/off switch for this shortcut.
            String playSlidesLabel = SlideHelper.getShortcutName(SettingsDTO.SettingType.PLAY_SLIDES_PARAMS_CONFIG_01);
            if (!TextUtils.isEmpty(playSlidesLabel)) {
                views.playSlidesLabel.setText(playSlidesLabel);
                views.playSlidesButton.setVisibility(View.VISIBLE);
            } else {
                views.playSlidesButton.setVisibility(View.GONE);
            }
        }

        // catalog
        if (views.catalogLabel != null) {
            views.catalogLabel.setText(UrlHelper.getCatalogName());
        }

        // business description
        if (views.businessDescriptionLayout != null) {
            // With no current business the description is empty, which hides the layout whatever
            // the parameter says; a non-empty description shows only when
            // SHOW_SPLASH_BUSINESS_DESCRIPTION is set as well.
            String description = BusinessManager.getCurrentBusiness() != null ? BusinessManager.getCurrentBusiness().description : "";
            views.businessDescription.setText(description);
            boolean show = !TextUtils.isEmpty(description) && BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.SHOW_SPLASH_BUSINESS_DESCRIPTION);
            views.businessDescriptionLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        // business icon
        if (views.businessIcon != null) {
            // The image is reloaded on each pass, passing the app's primary colour to the loader.
            if (BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.SHOW_SPLASH_BUSINESS_ICON)) {
                views.businessIcon.setVisibility(View.VISIBLE);
                SlidePlayerSettings.loadBusinessImage(getActivity(), EntityImage.ClientImageType.BIGGER_ROUNDED_10_PERCENT, views.businessIcon, AppInitializer.getAppConfig().getPrimaryColor());
            } else {
                views.businessIcon.setVisibility(View.GONE);
            }
        }

        // Runs on every updateVisibility call, whichever widgets exist.
        SlideHelper.scheduleAutoplay(getActivity(), SettingsDTO.SettingType.PLAY_SLIDES_PARAMS_CONFIG_01);

        // debug info
        if (views.debugInfo == null) {
            // skip
        } else if (AppInitializer.getAppConfig().isDebugMode()) {
            views.debugInfo.setVisibility(View.VISIBLE);
            // Builds text such as "DEBUG mode!!!" then a new line with the username, " / " plus
            // the menu name and " / " plus the business name, dropping either part when it is
            // null; a disconnected session shows the anonymous string instead of a username.
            String user = SignInManager.isDisconnected() ? getString(R.string.anonymous) : SignInManager.getInstance().getUser().username;
            String info = "DEBUG mode!!!\n" + user;
            if (MenuManager.getCurrentMenu() != null) {
                info += " / " + MenuManager.getCurrentMenu().name;
            }
            if (BusinessManager.getCurrentBusiness() != null) {
                info += " / " + BusinessManager.getCurrentBusiness().name;
            }
            views.debugInfo.setText(info);
        } else {
            views.debugInfo.setVisibility(View.GONE);
        }

        if (views.catalogButton != null) {
            AppBootstrap.getAppVersion();
            // The catalog shortcut depends only on the variant check, not on the user.
            views.catalogButton.setVisibility(AppVersionChecks.isRestoMenuOrManagerJ() ? View.VISIBLE : View.GONE);
        }
        if (views.whereAreWeButton != null) {
            AppBootstrap.getAppVersion();
            // Three conditions must all hold: the variant check, a GUEST or ANONYMOUS role, and a
            // shortcut parameter whose public or private form is picked by the catalog feature
            // flag. For example, with the catalog enabled a guest sees the button only if
            // SHOW_WHERE_ARE_WE_SHORTCUT_PUBLIC_PROFILE is set, and the PRIVATE_PROFILE parameter
            // is then not consulted.
            boolean configEnabled =
                    AppVersionChecks.isRestoMenuOrManagerK()
                            && (AccessControl.hasRole(UserRoles.Role.GUEST) || AccessControl.hasRole(UserRoles.Role.ANONYMOUS))
                            && (AppInitializer.getFeatureFlags().isCatalogEnabled() ?
                            BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.SHOW_WHERE_ARE_WE_SHORTCUT_PUBLIC_PROFILE) :
                            BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.SHOW_WHERE_ARE_WE_SHORTCUT_PRIVATE_PROFILE));
            views.whereAreWeButton.setVisibility(configEnabled ? View.VISIBLE : View.GONE);
        }
        if (views.informationButton != null) {
            AppBootstrap.getAppVersion();
            // Same three-part rule as the where-are-we button, with its own variant check and the
            // information-shortcut parameters.
            boolean configEnabled =
                    AppVersionChecks.isRestoMenuOrManagerL()
                            && (AccessControl.hasRole(UserRoles.Role.GUEST) || AccessControl.hasRole(UserRoles.Role.ANONYMOUS))
                            && (AppInitializer.getFeatureFlags().isCatalogEnabled() ?
                            BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.SHOW_INFORMATION_SHORTCUT_PUBLIC_PROFILE) :
                            BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.SHOW_INFORMATION_SHORTCUT_PRIVATE_PROFILE));
            views.informationButton.setVisibility(configEnabled ? View.VISIBLE : View.GONE);
        }
        if (views.ordersButton != null) {
            AppBootstrap.getAppVersion();
            // Needs both the variant check and the SHOW_ORDERS privilege.
            views.ordersButton.setVisibility(
                    (
                            AppVersionChecks.isRestoMenuOrManagerB()
                                    && AccessControl.hasPrivilege(UserPrivileges.Privilege.SHOW_ORDERS)) ?
                            View.VISIBLE : View.GONE);
        }
        if (views.reportsButton != null) {
            AppBootstrap.getAppVersion();
            // Reports use the unsuffixed variant check plus the GENERATE_REPORTS privilege.
            boolean configEnabled =
                    AppVersionChecks.isRestoMenuOrManager()
                            && AccessControl.hasPrivilege(UserPrivileges.Privilege.GENERATE_REPORTS);
            views.reportsButton.setVisibility(configEnabled ? View.VISIBLE : View.GONE);
        }

        if (views.signinButton != null) {
            // Sign-in visibility is decided entirely by MainActivity.canSignIn.
            views.signinButton.setVisibility(
                    MainActivity.canSignIn() ? View.VISIBLE : View.GONE);
        }

        if (views.configurationButton != null) {
            // Shown when the user holds any one of the five editing privileges; holding none hides
            // it.
            views.configurationButton.setVisibility(
                    (AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_USER_PROFILE)
                            || AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_BUSINESS_PROFILE)
                            || AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_CATALOG)
                            || AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_ORDER_LOCATION)
                            || AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_ADVANCED_CONFIG)) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies the theme's text colour to each button and a white-tinted icon to each icon view. It
     * returns early when there is no activity or the activity is finishing, since a broadcast can
     * call it then and every step below needs the activity's context and resources.
     */
    public final void applyIcons() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // The wrapper resolves the text colour from the slide-player theme rather than from the
        // activity's own theme.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), SlidePlayerSettings.getThemeResId());

        // The colour is resolved again from the same wrapper for each button.
        ThemeHelper.applyTextColor(views.playSlidesButton, ThemeHelper.getThemeTextColor(contextThemeWrapper));
        ThemeHelper.applyTextColor(views.catalogButton, ThemeHelper.getThemeTextColor(contextThemeWrapper));
        ThemeHelper.applyTextColor(views.whereAreWeButton, ThemeHelper.getThemeTextColor(contextThemeWrapper));
        ThemeHelper.applyTextColor(views.informationButton, ThemeHelper.getThemeTextColor(contextThemeWrapper));
        ThemeHelper.applyTextColor(views.ordersButton, ThemeHelper.getThemeTextColor(contextThemeWrapper));
        ThemeHelper.applyTextColor(views.reportsButton, ThemeHelper.getThemeTextColor(contextThemeWrapper));
        ThemeHelper.applyTextColor(views.signinButton, ThemeHelper.getThemeTextColor(contextThemeWrapper));
        ThemeHelper.applyTextColor(views.configurationButton, ThemeHelper.getThemeTextColor(contextThemeWrapper));

        // button icon
        Drawable playSlidesIcon = DrawableHelper.loadTintedDrawable(getActivity(), R.drawable.ic_launcher_play_slides_black, getResources().getColor(R.color.white_100), 255);// white
        if (views.playSlidesIcon != null) views.playSlidesIcon.setImageDrawable(playSlidesIcon);
        Drawable catalogIcon = DrawableHelper.loadTintedDrawable(getActivity(), R.drawable.ic_launcher_catalog_black, getResources().getColor(R.color.white_100), 255);// white
        if (views.catalogIcon != null) views.catalogIcon.setImageDrawable(catalogIcon);
        Drawable whereAreWeIcon = DrawableHelper.loadTintedDrawable(getActivity(), R.drawable.ic_launcher_where_are_we_black, getResources().getColor(R.color.white_100), 255);// white
        if (views.whereAreWeIcon != null) views.whereAreWeIcon.setImageDrawable(whereAreWeIcon);
        Drawable informationIcon = DrawableHelper.loadTintedDrawable(getActivity(), R.drawable.ic_launcher_contact_black, getResources().getColor(R.color.white_100), 255);// white
        if (views.informationIcon != null) views.informationIcon.setImageDrawable(informationIcon);
        Drawable ordersIcon = DrawableHelper.loadTintedDrawable(getActivity(), R.drawable.ic_launcher_orders_black, getResources().getColor(R.color.white_100), 255);// white
        if (views.ordersIcon != null) views.ordersIcon.setImageDrawable(ordersIcon);
        Drawable reportsIcon = DrawableHelper.loadTintedDrawable(getActivity(), R.drawable.ic_launcher_reports_black, getResources().getColor(R.color.white_100), 255);// white
        if (views.reportsIcon != null) views.reportsIcon.setImageDrawable(reportsIcon);
        Drawable signinIcon = DrawableHelper.loadTintedDrawable(getActivity(), R.drawable.ic_launcher_signin_black, getResources().getColor(R.color.white_100), 255);// white
        if (views.signinIcon != null) views.signinIcon.setImageDrawable(signinIcon);
        Drawable configurationIcon = DrawableHelper.loadTintedDrawable(getActivity(), R.drawable.ic_launcher_configuration_black, getResources().getColor(R.color.white_100), 255);// white
        if (views.configurationIcon != null) views.configurationIcon.setImageDrawable(configurationIcon);
    }

}
