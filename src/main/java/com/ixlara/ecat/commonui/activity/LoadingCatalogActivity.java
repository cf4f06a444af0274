/*
 * Shows a loading screen, titled from its launch intent, while the catalog syncs, and closes with
 * RESULT_OK once a sync succeeds and no initial sync is still needed. The title comes from saved
 * state first, then the "TITLE" extra, and is written back on save. A broadcast receiver built in
 * onCreate is registered with the local broadcast helper in onResume and removed in onPause, so
 * sync status is only handled while the screen is in the foreground. isInitialSyncNeeded is public
 * and static, callable without an instance.
 */
package com.ixlara.ecat.commonui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;
import com.ixlara.ecat.core.data.domainentities.UserRoles;

import unnamed.AccessControl;
import unnamed.AppContext;
import unnamed.R;
import unnamed.AppSession;
import unnamed.BusinessManager;
import unnamed.FolderListener;
import unnamed.LocalBroadcastHelper;
import unnamed.Logger;
import unnamed.SignInManager;
import unnamed.SyncManager;
import unnamed.SyncManager.SyncStatus;

public class LoadingCatalogActivity extends BaseAppCompatActivity implements FolderListener {

	private static final String logTag = LoadingCatalogActivity.class.getSimpleName();
	
	private String title;
    private BroadcastReceiver syncReceiver;

    /**
     * True only when sign-in is active, the current business can be restored and is non-null, and
     * the device's menuLastSyncTs is 0; the && chain stops at the first false, so
     * restoreCurrentBusiness runs only while sign-in is active.
     */
    public static boolean isInitialSyncNeeded() {
        return
                SignInManager.isActive()
                && BusinessManager.restoreCurrentBusiness()
                && BusinessManager.getCurrentBusiness() != null
                && AppSession.getInstance().getDevice().menuLastSyncTs == 0;
    }

    public static Intent newIntent(Context context, String title) {
		Intent intent = new Intent(context, LoadingCatalogActivity.class);
		intent.putExtra("TITLE", title);
		// NO_HISTORY keeps this screen out of the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The theme must be set before super.onCreate and setContentView to style the layout.
		setTheme(R.style.Theme_MenuDroid_Light);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        // A restored instance keeps its own title before falling back to the intent extra.
        title = savedInstanceState == null ? null : savedInstanceState.getString("TITLE");
        if (title == null) {
            title = (String) ((extras != null) ? extras.get("TITLE") : null);
        }
        syncReceiver = new BroadcastReceiver()
        {
            @Override
            public final void onReceive(Context context, Intent intent)
            {
                // The status is a serializable extra keyed by the SyncStatus class name; a
                // broadcast without it is ignored.
                SyncStatus status = (SyncStatus) intent.getSerializableExtra(SyncStatus.class.getName());
                if (status != null)
                {
                    switch (status)
                    {
                        // Start events and every other status leave the screen open.
                        case SYNC_CHANGES_STARTED:
                        case SYNC_IMAGES_STARTED:
                        case SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED:
                            break;
                        case SYNC_CHANGES_SUCCESS:
                            // Close once the catalog no longer needs its initial sync
                            if (!SignInManager.needsInitialSync() && !isInitialSyncNeeded())
                            {
                                LoadingCatalogActivity.this.setResult(Activity.RESULT_OK);
                                LoadingCatalogActivity.this.finish();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        // Sets the title as soon as the toolbar is installed; onResume calls refresh again with
        // false.
        refresh(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so no menu items of its own are added.
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
        // Both the toolbar back action and the up arrow go through the app callbacks, and the
        // event still reaches super afterwards.
        if (itemId == R.id.action_bar_back) {
            goBack();
        } else if (itemId == android.R.id.home) {
            goBack();
        }
        return super.onOptionsItemSelected(item);
	}

	private void goBack() {
		AppContext.getCallbacks().navigateBack(this);
	}

    @Override
    public void onResume()
    {
        super.onResume();

        // The registration made here is removed in onPause, so the receiver is active only between
        // those two callbacks.
        IntentFilter syncFilter = new IntentFilter();
        syncFilter.addAction(SyncManager.SYNC_KEY);
        LocalBroadcastHelper.getInstance(this).registerReceiver(syncReceiver, syncFilter);

        refresh(false);
    }

    @Override
    public final void refresh(boolean menuVisibilityChange)
    {
        getSupportActionBar().setTitle(title);
        // Clears any subtitle so only the title is shown.
        getSupportActionBar().setSubtitle(null);

        boolean clientMode = !AccessControl.hasRole(UserRoles.Role.GUEST) && !AccessControl.hasRole(UserRoles.Role.ANONYMOUS);

        invalidateOptionsMenu();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        bundle.putString("TITLE", title);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onPause()
    {
        // A failed unregistration is logged instead of thrown, so super.onPause still runs.
        try {
            LocalBroadcastHelper.getInstance(this).unregisterReceiver(syncReceiver);
        }
        catch (Exception e)
        {
            Logger.logError(logTag, e);
        }
        super.onPause();
    }
}
