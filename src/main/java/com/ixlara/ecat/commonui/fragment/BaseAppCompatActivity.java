/*
 * Common base for the app's activities, combining a shared task lock dialog with screen-inactivity
 * role demotion. A single static CancellableTask reports its start, errors, success and cancel to
 * whichever activity is resumed; its listener is set in onResume and cleared in onPause, and a
 * progress or message dialog stays up while the task is not done. When the inactivity setting is
 * zero or more, onResume registers a local receiver and asks ScreenMonitorService for the screen
 * state; a long enough screen-off period drops a signed-in superuser to the anonymous role. Any
 * user touch reschedules the shared delayed action.
 */
package com.ixlara.ecat.commonui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ixlara.ecat.commonui.ScreenMonitorService;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import java.util.Arrays;

import org.joda.time.Seconds;

import unnamed.AccessControl;
import unnamed.R;
import unnamed.CancellableTask;
import unnamed.DelayedActionScheduler;
import unnamed.DialogFragmentHelper;
import unnamed.DialogHelper;
import unnamed.LocalBroadcastHelper;
import unnamed.Logger;
import unnamed.MessageDialogFragment;
import unnamed.ProgressDialogFragment;
import unnamed.ServerApi;
import unnamed.SettingsManager;
import unnamed.SignInManager;

/**
 * Base fragment activity with locking helper
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity implements CancellableTask.TaskListener {

  private static final String logTag = BaseAppCompatActivity.class.getSimpleName();

  /**
   * String resource shown in the lock dialog; subclasses may replace it.
   */
  protected int processingMessageId = R.string.processing; // default

  /**
   * When true the lock uses MessageDialogFragment instead of ProgressDialogFragment, for both
   * showing and dismissing.
   */
  protected boolean useAltLock = false; // default

  // delay before the lock screen is shown
  private int lockDelayMillis = 1000;

  protected boolean cancelable = true; // default

  private boolean finishOnCancel = true; // default

  /**
   * Static, so one task and its state are shared by every activity; only the listener changes as
   * activities resume and pause.
   */
  private static CancellableTask lockHelper;

  private BroadcastReceiver screenReceiver;

  private boolean screenReceiverRegistered = false;

  @Override
  public void onUserInteraction() {
    super.onUserInteraction();
    DelayedActionScheduler.getInstance().reschedule();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    screenReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
        ScreenMonitorService.ScreenState screenState = (ScreenMonitorService.ScreenState)intent.getSerializableExtra(ScreenMonitorService.ScreenState.class.getName());
        final long minSeconds = SettingsManager.getLong(SettingsDTO.SettingType.LOCK_APP_FOR_SCREEN_INACTIVITY_MIN_SECONDS);
        // A negative setting disables locking; zero or more turns it on.
        final boolean shouldLock = (minSeconds > -1);
        if (shouldLock) {
          // A count of 1 drops the elevated role at once, with no timing check.
          if (screenState.count == 1) {
            enforceRoleRestrictions();
          } else {
            if (screenState.screenOn) {
              // Example: with a 30 second setting, a screen off at 10:00:00 and back on at
              // 10:00:45 gives 45 > 30, so the service status is reset and the role is dropped;
              // exactly 30 seconds does not qualify.
              final int seconds = Seconds.secondsBetween(screenState.screenOffTime, screenState.screenOnTime).getSeconds();
              if (seconds > minSeconds) {
                sendServiceAction(ScreenMonitorService.ACTION_RESET_SCREEN_STATUS);
                enforceRoleRestrictions();
              }
            }
          }
        }
      }
    };
  }

  private static void enforceRoleRestrictions() {
    // Only a signed-in superuser is demoted; other users keep their roles.
    if (SignInManager.isActive() && AccessControl.hasRole(UserRoles.Role.SUPERUSER)) {
      AccessControl.setRoles(Arrays.asList(UserRoles.Role.ANONYMOUS), null);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  public static CancellableTask getLockHelper() {
    if (lockHelper == null) {
      // Created lazily with no listener; onResume attaches the current activity as listener.
      lockHelper = new CancellableTask(null);
    }
    return lockHelper;
  }

  @Override
  protected void onResume() {
    // Attaching first means task callbacks reach this activity before any lock check runs.
    getLockHelper().listener = this;

    // if lock is needed
    if (!getLockHelper().isDone()) {
      // The delayed path gives a task that is about to finish time to complete before a dialog
      // appears.
      lockIfNeeded(true);
    }

    // Same rule as the receiver: a setting of zero or more turns locking on.
    final boolean shouldLock = (SettingsManager.getLong(SettingsDTO.SettingType.LOCK_APP_FOR_SCREEN_INACTIVITY_MIN_SECONDS) >= 0);

    if (shouldLock) {
      IntentFilter filter = new IntentFilter();
      filter.addAction(ScreenMonitorService.ACTION_GET_SCREEN_STATUS);
      LocalBroadcastHelper.getInstance(this).registerReceiver(screenReceiver, filter);
      screenReceiverRegistered = true;
      // The status request goes out 100 ms after registration.
      new Handler().postDelayed(new Runnable() {
        @Override
        public final void run() {
          sendServiceAction(ScreenMonitorService.ACTION_GET_SCREEN_STATUS);
        }
      }, 100);
    }

    if (AccessControl.hasRole(UserRoles.Role.GUEST) || AccessControl.hasRole(UserRoles.Role.ANONYMOUS)) {
      // Guest and anonymous users get immersive mode on every resume.
      DialogHelper.setImmersiveMode(this);
    }

    super.onResume();
  }

  private void sendServiceAction(String action) {
    Intent serviceIntent = new Intent(this, ScreenMonitorService.class);
    serviceIntent.setAction(action);
    startService(serviceIntent);
  }

  @Override
  protected void onPause() {
    getLockHelper().listener = null;
    // The dialog is dismissed so that it is not left behind a paused activity; onResume shows it
    // again if the task is still running.
    dismissLockScreen();
    // The receiver is unregistered whenever onResume registered it; any exception is only logged.
    final boolean shouldLock = screenReceiverRegistered;
    if (shouldLock) {
      screenReceiverRegistered = false;
      try {
        LocalBroadcastHelper.getInstance(this).unregisterReceiver(screenReceiver);
      } catch (Exception e) {
        Logger.logError(logTag, e);
      }
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    releaseResources();
    super.onDestroy();
  }

  protected void releaseResources() {
    DialogHelper.setupContentView(this);
    System.gc();
  }

  /*
   ============================
     begin lock dialog handling
   ============================ */

  private void lockIfNeeded(boolean withDelay) {
    if (withDelay) {
      // The delay is lockDelayMillis, 1000 ms by default.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          showLockScreen();
        }
      }, lockDelayMillis);
    } else {
      showLockScreen();
    }
  }

  private void showLockScreen() {
    try {
      // Checked again here because on the delayed path the task may have finished during the wait.
      if (!getLockHelper().isDone()) {
        if (useAltLock) {
          // The showing check stops a second copy of the dialog on repeated starts or resumes.
          if (!DialogFragmentHelper.isDialogShowing(this, MessageDialogFragment.class)) {
            DialogFragmentHelper.showDialog(this, MessageDialogFragment.class, processingMessageId, cancelable, finishOnCancel);
          }
        } else {
          if (!DialogFragmentHelper.isDialogShowing(this, ProgressDialogFragment.class)) {
            DialogFragmentHelper.showDialog(this, ProgressDialogFragment.class, processingMessageId, cancelable, finishOnCancel);
          }
        }
      }
    } catch (Exception e) {
      Logger.logError(logTag, e);
    }
  }

  private void dismissLockScreen() {
    if (useAltLock) {
      DialogFragmentHelper.dismissDialog(this, MessageDialogFragment.class);
    } else {
      DialogFragmentHelper.dismissDialog(this, ProgressDialogFragment.class);
    }
  }

  /**
   * Hook for subclasses; called after the dialog closes on any error other than a server
   * exception.
   */
  protected void onLockFailure(Throwable e) {

  }

  private void dismissWithMessage(String message) {
    dismissLockScreen();
    onLockMessage(message);
  }

  /**
   * Hook for subclasses; gets the server error message, or null after success or cancel.
   */
  protected void onLockMessage(String message) {

  }

  @Override
  public final void onTaskStart() {
    // Task start shows the lock at once, without the resume delay.
    lockIfNeeded(false);
  }

  @Override
  public final void onError(Throwable throwable) {
    // Server exceptions pass their message on through onLockMessage; every other error goes to
    // onLockFailure.
    if (throwable instanceof ServerApi.ServerException) {
      dismissWithMessage(throwable.getMessage());
    } else {
      dismissLockScreen();
      onLockFailure(throwable);
    }
  }

  @Override
  public final void onSuccess() {
    dismissWithMessage(null);
  }

  @Override
  public final void onCancel() {
    dismissWithMessage(null);
  }

  /*
   ============================
     end lock dialog handling
   ============================ */

  public void hideProgressBar() {
    // Both progress helpers do nothing when the layout has no progressBar view.
    View progressBar = findViewById(R.id.progressBar);
    if (progressBar != null) {
      progressBar.setVisibility(View.GONE);
    }
  }

  public void showProgressBar() {
    View progressBar = findViewById(R.id.progressBar);
    if (progressBar != null) {
      progressBar.setVisibility(View.VISIBLE);
    }
  }

}
