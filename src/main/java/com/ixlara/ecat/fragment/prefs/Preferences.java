/*
 * Shows the app's settings in a PreferenceActivity that takes one of two paths depending on SDK
 * level. Before Honeycomb, onCreate loads one preference XML picked by the intent action, removes
 * entries by role and hands the screen to the Prefs binders, which onResume refreshes and onPause
 * saves. From Honeycomb on, onBuildHeaders supplies headers whose fragments isValidFragment
 * accepts. onPostCreate adds a toolbar carrying the title that the setTitle overrides captured,
 * and the activity observes the update config from onCreate to onDestroy, refreshing info
 * summaries on the legacy path.
 */
package com.ixlara.ecat.fragment.prefs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixlara.ecat.activity.EntityEditActivity;
import com.ixlara.ecat.commonui.activity.AccountSettingsActivity;
import com.ixlara.ecat.core.data.domainentities.UserRoles;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import unnamed.AccessControl;
import unnamed.AccountActions;
import unnamed.AppBootstrap;
import unnamed.AppInitializer;
import unnamed.R;
import unnamed.AppVersionChecks;
import unnamed.BusinessHelper;
import unnamed.BusinessManager;
import unnamed.ImageDownloadTracker;
import unnamed.Navigator;
import unnamed.SettingsManager;

/**
 * The legacy path relies on deprecated PreferenceActivity methods such as
 * addPreferencesFromResource and getPreferenceScreen.
 */
@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity implements Observer {
    /**
     * Created in onCreate, so runnables posted by update run on the UI thread, whichever thread
     * notified the observer.
     */
    private Handler handler;

    /**
     * Read in onCreate; onRestart compares it with the current setting to decide whether to
     * restart.
     */
    private boolean lowLight;

    // PrefHolders-related references
    static final class PrefHolders {
        /**
         * References that the binders fill on the legacy path and that onResume, onPause and
         * update read again; on newer builds they are never bound.
         */
        public HeaderRefs.PreferenceRefs headerRefs = new HeaderRefs.PreferenceRefs();
        public PrefsGeneral.GeneralBinder.GeneralRefs generalRefs = new PrefsGeneral.GeneralBinder.GeneralRefs();
        public PrefsSyncBehavior.SyncBinder.SyncRefs syncRefs = new PrefsSyncBehavior.SyncBinder.SyncRefs();
        public PrefsOrderManagement.PreferenceBinder.PreferenceRefs orderRefs = new PrefsOrderManagement.PreferenceBinder.PreferenceRefs();
        public PrefsCredits.CreditsBinder.CreditsRefs creditsRefs = new PrefsCredits.CreditsBinder.CreditsRefs();
        public PrefsInfo.InfoBinder.InfoRefs infoRefs = new PrefsInfo.InfoBinder.InfoRefs();
        public PrefsFeedback.FeedbackBinder.FeedbackRefs feedbackRefs = new PrefsFeedback.FeedbackBinder.FeedbackRefs();

    }

    private PrefHolders prefHolders = new PrefHolders();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Apply the app theme before creating the activity.
        setTheme(Navigator.getAppTheme());

        // setTheme is called before super.onCreate because a theme applied after the window
        // content is set up does not affect it.
        super.onCreate(savedInstanceState);

        // Guests and anonymous users get the extra handling, but onCreate still continues with the
        // same setup afterwards.
        if(AccessControl.hasRole(UserRoles.Role.GUEST) || AccessControl.hasRole(UserRoles.Role.ANONYMOUS)) {
            // Guests and anonymous users get their own handling.
            Navigator.handleGuestUser(this);
        }

        this.lowLight = SettingsManager.getInstance().getSettings().lowLight;

        this.handler = new Handler();
        // Registration is undone in onDestroy; without that, the observable would keep a reference
        // to the destroyed activity.
        final Observable config = AppInitializer.getUpdateConfig();
        config.addObserver(this);

        // Before Honeycomb the intent action picks a single XML, and a null or unknown action
        // loads the legacy header list; the current-account and current-business actions both load
        // the general XML with the general title.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            final String action = getIntent().getAction();
            if(action != null && action.equals("com.ixlara.prefs.PREFS_GENERAL")) {
                addPreferencesFromResource(R.xml.preferences_general_legacy);
                setTitle(R.string.pref_md_general_settings);
            }
            else if(action != null && action.equals("com.ixlara.prefs.PREFS_SYNC_BEHAVIOR")) {
                addPreferencesFromResource(R.xml.preferences_sync_behavior);
                setTitle(R.string.pref_md_synchronization_behavior_title);
            }
            else if(action != null && action.equals("com.ixlara.prefs.PREFS_ERRORS_TREATMENT")) {
                addPreferencesFromResource(R.xml.preferences_errors_treatment);
                setTitle(R.string.errors_treatment_title);
            }
            else if(action != null && action.equals("com.ixlara.prefs.PREFS_CURRENT_ACCOUNT")) {
                addPreferencesFromResource(R.xml.preferences_general);
                setTitle(R.string.pref_md_general_settings);
            }
            else if(action != null && action.equals("com.ixlara.prefs.PREFS_CURRENT_BUSINESS")) {
                addPreferencesFromResource(R.xml.preferences_general);
                setTitle(R.string.pref_md_general_settings);
            }
            else if(action != null && action.equals("com.ixlara.prefs.PREFS_ORDER_MANAGEMENT")) {
                addPreferencesFromResource(R.xml.preferences_order_management);
                setTitle(R.string.pref_md_order_management_title);
            }
            else if(action != null && action.equals("com.ixlara.prefs.PREFS_CREDITS")) {
                addPreferencesFromResource(R.xml.preferences_credits);
                setTitle(R.string.pref_md_credits_title);
            }
            else if(action != null && action.equals("com.ixlara.prefs.PREFS_INFO")) {
                addPreferencesFromResource(R.xml.preferences_info);
                setTitle(R.string.information);
            }
            else if(action != null && action.equals("com.ixlara.prefs.PREFS_FEEDBACK")) {
                addPreferencesFromResource(R.xml.preferences_feedback);
                setTitle(R.string.feedback);
            }
            else {
                addPreferencesFromResource(R.xml.preference_headers_legacy);
                setTitle(R.string.preferences);
            }
        } else {
            // Newer builds only set the title here; the content comes from onBuildHeaders.
            setTitle(R.string.preferences);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

            final HeaderRefs.PreferenceRefs refs = this.prefHolders.headerRefs;

            // findPreference returns null when the loaded XML lacks that key, which is why every
            // use below checks for null.
            PreferenceScreen rootScreen = getPreferenceScreen();
            refs.currentAccountPref = rootScreen.findPreference("current_account");
            refs.currentBusinessPref = rootScreen.findPreference("current_business");
            refs.orderManagementPref = rootScreen.findPreference("order_management");

            // Remove these preferences if user is NOT account user.
            if(!AccessControl.hasRole(UserRoles.Role.SUPERUSER)) {
                // The account and business entries are removed for anyone without the SUPERUSER
                // role.
                if(refs.currentAccountPref != null) {
                    rootScreen.removePreference(refs.currentAccountPref);
                }
                if(refs.currentBusinessPref != null) {
                    rootScreen.removePreference(refs.currentBusinessPref);
                }
            }

            // Removes order management pref if order management is not enabled.
            AppBootstrap.getDelegate();
            // Uses the same condition as onBuildHeaders: order management shows only when the
            // feature is enabled and the user is SUPERUSER.
            if(!AppVersionChecks.isOrderManagementEnabled() || (!AccessControl.hasRole(UserRoles.Role.SUPERUSER)) ) {
                if(refs.orderManagementPref != null) {
                    rootScreen.removePreference(refs.orderManagementPref);
                }
            }

            if(refs.currentAccountPref != null) {
                refs.currentAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {

                        // Returns true, consuming the click, both when requireActiveAccount fails
                        // and after opening account settings.
                        if(!AccountActions.requireActiveAccount(Preferences.this, 771)) {
                            return true;
                        }

                        final Intent intent = new Intent(Preferences.this, AccountSettingsActivity.class);

                        // Open Account settings activity :)
                        startActivity(intent);

                        return true;
                    }
                });
            }

            if(refs.currentBusinessPref != null) {
                refs.currentBusinessPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // Without a selected business the click is consumed and nothing opens;
                        // otherwise the current business opens in the entity editor.
                        if (!BusinessHelper.isBusinessSelected(Preferences.this)) {
                            return true;
                        }

                        // Open business details view :)
                        EntityEditActivity.startEdit(Preferences.this, BusinessManager.getCurrentBusiness());

                        return true;
                    }
                });
            }

            // Each binder receives the screen loaded above, whichever XML that was, together with
            // its own holder from prefHolders.
            PrefsGeneral.GeneralBinder.bindPreferences(this, this.prefHolders.generalRefs, getPreferenceScreen());
            PrefsSyncBehavior.SyncBinder.bindPreferences(this.prefHolders.syncRefs, getPreferenceScreen());
            PrefsOrderManagement.PreferenceBinder.bindPreferences(this, this.prefHolders.orderRefs, getPreferenceScreen());
            PrefsCredits.CreditsBinder.bindListeners(this, this.prefHolders.creditsRefs, getPreferenceScreen());
            PrefsInfo.InfoBinder.bindPreferences(this, this.prefHolders.infoRefs, getPreferenceScreen());
            PrefsFeedback.FeedbackBinder.bindListeners(this, this.prefHolders.feedbackRefs, getPreferenceScreen());
        }
    }

    /**
     * Both setTitle overrides store the title so onPostCreate can put it on the toolbar; a later
     * call updates this field and the activity title but not the toolbar already built.
     */
    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        this.title = this.getApplication().getString(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        this.title = title;
    }

    /**
     * Set by the setTitle calls in onCreate, which run before onPostCreate reads it.
     */
    private CharSequence title;
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        View toolbarView;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // From Ice Cream Sandwich on, the toolbar is inserted as the first child of the
            // LinearLayout three levels above the list; the cast throws if that ancestor is not a
            // LinearLayout.
            LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
            toolbarView = LayoutInflater.from(this).inflate(R.layout.toolbar_with_underline, root, false);
            root.addView(toolbarView, 0);
        } else {
            // On older builds the content's first child is taken as the ListView; all children are
            // removed and re-added with the list first and the toolbar last, so the toolbar draws
            // over the top of the list.
            ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
            ListView content = (ListView) root.getChildAt(0);

            root.removeAllViews();

            toolbarView = LayoutInflater.from(this).inflate(R.layout.toolbar_with_underline, root, false);

            int height;
            TypedValue tv = new TypedValue();
            // The list is padded down by the theme's action bar size so its first row is not
            // hidden under the toolbar.
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            } else {
                height = toolbarView.getHeight();
            }

            content.setPadding(0, height, 0, 0);

            root.addView(content);
            root.addView(toolbarView);
        }

        Toolbar toolbar = (Toolbar) toolbarView.findViewById(R.id.toolbar);
        toolbar.setTitle(this.title);

        TypedValue tv = new TypedValue();
        int backIcon;
        // Uses the theme's up indicator when it is defined, and a bundled back drawable otherwise.
        if (getTheme().resolveAttribute(R.attr.homeAsUpIndicator, tv, true)) {
            backIcon = tv.resourceId;
        } else {
            backIcon = R.drawable.ic_action_back_holo_dark;
        }
        toolbar.setNavigationIcon(backIcon);
        // The navigation icon finishes the activity directly, whereas the options-menu handler
        // navigates up.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.this.finish();
            }
        });
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Lets the normal factory chain try first. Only when that yields nothing on a pre-Lollipop
        // build are the five named widgets replaced with AppCompat versions, and null is returned
        // for anything else so the inflater builds the view itself.
        final View view = super.onCreateView(name, context, attrs);
        if (view != null)  {
            return view;
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            switch (name) {
                case ("EditText"):
                    return new AppCompatEditText(this, attrs);
                case ("Spinner"):
                    return new AppCompatSpinner(this, attrs);
                case ("CheckBox"):
                    return new AppCompatCheckBox(this, attrs);
                case ("RadioButton"):
                    return new AppCompatRadioButton(this, attrs);
                case ("CheckedTextView"):
                    return new AppCompatCheckedTextView(this, attrs);
            }
        }

        return null;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Accepts these seven fragment classes explicitly and leaves any other name to
        // PreferenceActivity's own check.
        if (PrefsCredits.class.getName().equals(fragmentName)
                || PrefsErrorsTreatment.class.getName().equals(fragmentName)
                || PrefsFeedback.class.getName().equals(fragmentName)
                || PrefsGeneral.class.getName().equals(fragmentName)
                || PrefsInfo.class.getName().equals(fragmentName)
                || PrefsOrderManagement.class.getName().equals(fragmentName)
                || PrefsSyncBehavior.class.getName().equals(fragmentName)) {
            return true;
        }

        return super.isValidFragment(fragmentName);
    }

    @Override
    protected void onResume() {

        // Legacy screens are refreshed from the stored settings before super.onResume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            PrefsGeneral.GeneralBinder.refreshFromSettings(this.prefHolders.generalRefs);
            PrefsSyncBehavior.SyncBinder.loadSettings(this, this.prefHolders.syncRefs);
            PrefsOrderManagement.PreferenceBinder.loadSettings(this.prefHolders.orderRefs);
            PrefsInfo.InfoBinder.refreshSummaries(this.prefHolders.infoRefs);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Legacy values are saved on every pause, so leaving the screen by any route keeps the
        // edits.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            PrefsGeneral.GeneralBinder.saveToSettings(this.prefHolders.generalRefs);
            PrefsSyncBehavior.SyncBinder.saveSettings(this.prefHolders.syncRefs);
            PrefsOrderManagement.PreferenceBinder.saveSettings(this.prefHolders.orderRefs);
            // When the sync screen bound its caching-images preference, the image download
            // tracker's callback is cleared while the activity is paused.
            if(this.prefHolders.syncRefs.cachingImagesPref != null)
                ImageDownloadTracker.getInstance().setCallback(null);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the addObserver call in onCreate.
        AppInitializer.getUpdateConfig().deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Holds the three legacy root-screen entries that onCreate may remove or attach click handlers
     * to.
     */
    public static final class HeaderRefs {
        public static final class PreferenceRefs {
            public Preference currentAccountPref;
            public Preference currentBusinessPref;
            public Preference orderManagementPref;

        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Headers come from XML; the order management header is then dropped unless the feature is
        // enabled and the user is SUPERUSER.
        loadHeadersFromResource(R.xml.preference_headers, target);

        AccessControl.hasRole(UserRoles.Role.SUPERUSER);
        AppBootstrap.getDelegate();
        boolean showOrderManagement = AppVersionChecks.isOrderManagementEnabled() && AccessControl.hasRole(UserRoles.Role.SUPERUSER);
        // Removes order management section if order management is not enabled.
        if (!(showOrderManagement)) {
            Header orderManagementHeader = null;
            long headerIdToRemove = R.id.hdr_order_management;
            // The header is found by id first and removed after the loop, because removing from
            // target inside the for-each would make the iterator throw
            // ConcurrentModificationException.
            for (Header header: target) {
                if(header.id == headerIdToRemove) {
                    orderManagementHeader = header;
                    break;
                }
            }
            if(orderManagementHeader != null) {
                target.remove(orderManagementHeader);
            }
        }
    }

    // +++ Options Menu Behavior +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // There are no actions to add to the OptionsMenu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The custom back action and the home button both navigate up; every item, handled or not,
        // is reported as consumed.
        final int id = item.getItemId();

        if(id == R.id.action_bar_back) {
            Navigator.navigateUp(this);
        } else if (id == android.R.id.home) {
            Navigator.navigateUp(this);
        }

        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the low-light setting changed while the activity was stopped, it restarts so that
        // onCreate applies the theme and reads the setting again.
        final boolean newLowLight = SettingsManager.getInstance().getSettings().lowLight;
        if(this.lowLight != newLowLight) {
            Navigator.restartActivity(this);
        }
    }

    // +++ Observable Behavior +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public void update(Observable observable, Object data) {
        // Refreshes only the legacy info preferences, posting the refresh to handler so it runs on
        // the UI thread.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    PrefsInfo.InfoBinder.refreshSummaries(Preferences.this.prefHolders.infoRefs);
                }
            });
        }
    }
}
