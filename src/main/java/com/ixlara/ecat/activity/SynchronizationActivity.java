/*
 * Lets the signed-in user pick the current business and start a synchronization for it, then
 * reflects the sync's progress. A local broadcast receiver turns each SyncManager status into
 * progress, success or error handling, and onResume replays the last status, so a sync already
 * running still shows progress. While a sync runs, the form is hidden and the sync action is
 * removed from the menu. Signing in again via onActivityResult restarts the sync, and an added
 * business is reloaded into the spinner.
 */
package com.ixlara.ecat.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccountActions;
import unnamed.R;
import unnamed.AppSession;
import unnamed.BusinessManager;
import unnamed.EntityUtils;
import unnamed.ErrorHandler;
import unnamed.LocalBroadcastHelper;
import unnamed.Logger;
import unnamed.MenuItemUtils;
import unnamed.MenuManager;
import unnamed.Navigator;
import unnamed.QueryParam;
import unnamed.SessionTracker;
import unnamed.SignInManager;
import unnamed.SyncException;
import unnamed.SyncManager;
import unnamed.ThemeUtils;

public class SynchronizationActivity extends BaseAppCompatActivity {
	private static final String TAG = SynchronizationActivity.class.getSimpleName();
	/**
	 * Request code for the sign-in screen; an OK result for it restarts the sync in
	 * onActivityResult.
	 */
	private static final int SYNCHRONIZATION_REQUEST_CODE = 769;

	static final class ViewHolder {
		TextView userNameText;
		Spinner businessList;
		View addBusinessButton;
	}

	/**
	 * Static, so the reference is shared by all instances of this activity; releaseResources
	 * dismisses it and sets it back to null.
	 */
	private static Dialog progressDialog = null;
	private ViewHolder views = null;
	private BroadcastReceiver syncReceiver;
	/**
	 * Set by showProgress and updateProgress, cleared by hideProgress; onPrepareOptionsMenu uses
	 * it to hide the sync action.
	 */
	private boolean syncing;



	@Override protected void onCreate(Bundle savedInstanceState) {
		setTheme(Navigator.getAppTheme());
		super.onCreate(savedInstanceState);

		setContentView(R.layout.synchronize);

		views = new ViewHolder();
		// The view is cast to EditText but kept in a TextView field, since only setText and
		// visibility are needed.
		views.userNameText = (EditText) findViewById(R.id.user_name_text);
		views.businessList = (Spinner) findViewById(R.id.business_list);
		views.addBusinessButton = findViewById(R.id.add_business_button);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		showContentView();

		setTitle(R.string.choose_current_business);

		// add new business
		Navigator.bindEntityClick(this, views.addBusinessButton, Business.class);

		// Both callbacks are empty; the selected business is read only when a sync starts.
		views.businessList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) {}
		});


		//============================ SYNC RECEIVER ===================================
		syncReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				// The status comes from a serializable extra keyed by the SyncStatus class name,
				// the same key onResume reads from the last intent.
				SyncManager.SyncStatus syncStatus = (SyncManager.SyncStatus) intent.getSerializableExtra(SyncManager.SyncStatus.class.getName());

				switch (syncStatus) {
					case SYNC_IMAGES_STARTED:
					case SYNC_CHANGES_STARTED:
					case SYNC_CHANGES_EXTENDED_STARTED:
					case SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED:
						showProgress(R.string.synchronizing);
						break;

					case SYNC_IMAGES_PROGRESS:
						// Image progress comes in the PROGRESS extra, and 0 is used when it is
						// missing.
						updateProgress(intent.getIntExtra("PROGRESS", 0));
						break;

					case SYNC_CHANGES_EXTENDED_SUCCESS:
						hideProgress();

						// SYNCHRONIZATION HAS SUCCESSFULLY COMPLETED
						final Toast toast = Toast.makeText(SynchronizationActivity.this, getString(R.string.successful_synchronization_process), Toast.LENGTH_LONG);
						toast.show();

						// No calling activity means the screen was not started for a result, so
						// the main screen is opened; otherwise it finishes back to the caller.
						if (getCallingActivity() == null) {
							Navigator.openMain(SynchronizationActivity.this);

						} else {
							finish();
						}
						break;

					case SYNC_CHANGES_ERROR:
					case SYNC_IMAGES_ERROR:
					case SYNC_ENTITIES_NOT_SYNCHRONIZED_ERROR:
						hideProgress();

						// The error broadcast carries its exception in an extra keyed by the
						// Exception class name.
						ErrorHandler.showThrowable(SynchronizationActivity.this,
								(Exception) intent.getSerializableExtra(Exception.class.getName()));
						break;

					case CURRENT_USER_IS_UNDEFINED:
					case CURRENT_USER_IS_NOT_ACTIVE:
						// Sign-in is started for a result so that onActivityResult can retry the
						// sync or clear the progress.
						AccountActions.launchSignIn(SynchronizationActivity.this, SYNCHRONIZATION_REQUEST_CODE);
						break;
				}
			}
		};
		//============================ SYNC RECEIVER ===================================
	}


	@Override public boolean onCreateOptionsMenu(final Menu menu) {
		MenuItem actionSync = menu.add(Menu.NONE, R.id.action_bar_sync, Menu.NONE, R.string.accept);
		actionSync.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionAccept, true));
		MenuItemUtils.setShowAsAction(actionSync,
				MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		return(true);
	}


	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		// The sync action disappears while syncing, which stops a second sync from being submitted
		// during one in progress.
		menu.findItem(R.id.action_bar_sync).setVisible(!syncing);
		return super.onPrepareOptionsMenu(menu);
	}


	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_bar_back) {
			Navigator.finishUnlessMain(this);

		} else if (id == R.id.action_bar_sync) {
			startSync();

		} else if (id == android.R.id.home) {
			Navigator.finishUnlessMain(this);
		}

		return true;
	}


	public final void showProgress(final int msgId) {
		syncing = true;
		invalidateOptionsMenu();

		hideContentView();

		// Any earlier dialog is dismissed first, so at most one progress dialog is showing.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		progressDialog = Navigator.createProgressDialogFromRes(SynchronizationActivity.this, msgId);
		progressDialog.show();
	}


	private void updateProgress(int progress) {
		syncing = true;
		invalidateOptionsMenu();

		hideContentView();
		// The reference is replaced with whatever updateProgressDialog returns, and that dialog is
		// then shown.
		progressDialog = Navigator.updateProgressDialog(SynchronizationActivity.this, progressDialog, progress);
		progressDialog.show();
	}


	public final void hideProgress() {
		syncing = false;
		invalidateOptionsMenu();
		showContentView();

		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}


	@Override protected void onResume() {
		SessionTracker.getInstance().startSession();

		// Without a signed-in user the finish is posted to a Handler, so it runs after onResume
		// has completed.
		if (SignInManager.getInstance().getUser() == null) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					SynchronizationActivity.this.finish();
				}
			});

		} else {
			views.userNameText.setText(SignInManager.getInstance().getUser().username);
			reloadBusinesses();
			Navigator.selectEntity(views.businessList, BusinessManager.getCurrentBusiness());
		}

		// Registered on each resume and unregistered in onPause, so broadcasts are handled only
		// while the screen is in the foreground.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SyncManager.SYNC_KEY);
		LocalBroadcastHelper.getInstance(this).register(syncReceiver, intentFilter);

		// Only started and progress states are replayed; success or error states that arrived
		// while paused are not acted on here.
		Intent lastIntent = SyncManager.getInstance().getLastIntent();
		if (lastIntent != null) {
			SyncManager.SyncStatus syncStatus = (SyncManager.SyncStatus) lastIntent.getSerializableExtra(SyncManager.SyncStatus.class.getName());
			switch (syncStatus) {
				case SYNC_IMAGES_STARTED:
				case SYNC_CHANGES_STARTED:
				case SYNC_CHANGES_EXTENDED_STARTED:
				case SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED:
					showProgress(R.string.synchronizing);
					break;
				case SYNC_IMAGES_PROGRESS:
					updateProgress(lastIntent.getIntExtra("PROGRESS", 0));
					break;
			}
		}

		super.onResume();
	}


	/**
	 * Unregistering is wrapped in try, so a failed unregister is logged and the progress is still
	 * hidden.
	 */
	@Override protected void onPause() {
		try {
			LocalBroadcastHelper.getInstance(this).unregister(syncReceiver);
		} catch (Exception e) {
			Logger.logError(TAG, e);
		}

		hideProgress();

		// The session started in onResume ends only when the activity is really finishing, not on
		// every pause.
		if (isFinishing()) {
			SessionTracker.getInstance().endSession();
		}
		super.onPause();
	}


	@Override protected final void releaseResources() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.releaseResources();
	}


	private void startSync() {
		List<String> validationMessages = new ArrayList<String>();

		Business business = (Business) views.businessList.getSelectedItem();
		com.ixlara.ecat.core.data.domainentities.Menu menu = null;
		// A business id of -1 counts as no business chosen and stops the sync with a validation
		// error.
		if (business.id == -1) {
			validationMessages.add(getString(R.string.no_business_is_selected));
		} else {
			menu = business.getMenu();
		}

		if (validationMessages.size() != 0) {
			String message = EntityUtils.joinLines(validationMessages);
			ErrorHandler.showThrowable(this, new SyncException(message));
			return;
		}

		// if current menu was changed - clear all menus when run synchronization
		boolean businessHasChanged = MenuManager.getCurrentMenu() != null && menu.id != MenuManager.getCurrentMenu().id;
		// True when the selected business differs from the current one. With matching menus, this
		// clears only the business.
		boolean clearAll = (BusinessManager.getCurrentBusiness() != null && business.id != BusinessManager.getCurrentBusiness().id) || businessHasChanged;

		SyncManager.SyncOptions options = new SyncManager.SyncOptions();
		options.syncChanges = true;
		options.menu = menu;
		options.business = business;
		if (businessHasChanged) {
			options.clearMenu = true;
			options.clearBusiness = true;

		} else if (clearAll) {
			options.clearMenu = false;
			options.clearBusiness = true;

		} else {
			options.clearMenu = false;
			options.clearBusiness = false;
		}

		SyncManager.getInstance().submitSync(options);
		// The syncing flag is set only when the started broadcast arrives, so this refresh alone
		// still shows the sync action.
		invalidateOptionsMenu();
	}


	/** Shows the business form again once no sync is running. */
	private void showContentView() {
		setFormVisibility(View.VISIBLE);
	}

	/** Hides the business form while a sync runs, so nothing can be changed under it. */
	private void hideContentView() {
		setFormVisibility(View.INVISIBLE);
	}

	/**
	 * INVISIBLE keeps the form's space in the layout, so the screen does not reflow while the
	 * progress dialog is up.
	 */
	private void setFormVisibility(int visibility) {
		views.userNameText.setVisibility(visibility);
		views.businessList.setVisibility(visibility);
		views.addBusinessButton.setVisibility(visibility);
	}


	private void reloadBusinesses() {
		// The spinner lists only the businesses whose userGuid matches this device's user.
		Navigator.fillEntitySpinner(views.businessList, Business.class, R.string.businesses,
				new QueryParam("userGuid", AppSession.getInstance().getDevice().userGuid));
	}


	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case SYNCHRONIZATION_REQUEST_CODE:
				// A successful sign-in retries the sync, while a cancelled one just clears the
				// progress state.
				if (resultCode == Activity.RESULT_OK) {
					startSync();

				} else {
					hideProgress();
				}
				break;

			default :
				// Other request codes come from the add-business screen, which returns the new
				// entity under the ENTITY extra.
				if (resultCode == Activity.RESULT_OK) {
					Bundle extras = data == null ? null : data.getExtras();
					BaseEntity entity = extras != null ? (BaseEntity) extras.getParcelable("ENTITY") : null;
					if (entity instanceof Business) {
						// The selection is captured before the reload so the same business can be
						// selected again afterwards.
						Business business = (Business) views.businessList.getSelectedItem();
						reloadBusinesses();
						((ArrayAdapter) views.businessList.getAdapter()).notifyDataSetChanged();
						Navigator.selectEntity(views.businessList, business);
					}
				}
				break;
		}
	}
}
