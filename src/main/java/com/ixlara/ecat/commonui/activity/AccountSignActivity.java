/*
 * A sign-in screen that fills the username and password fields, validates them on submit and sends
 * the credentials down one of several SignInManager paths, chosen by the current session, demo
 * status and pending local changes. A local broadcast receiver, registered only between onResume
 * and onPause, reacts to sign-in, password-recovery, sign-out and sync events. It shows or
 * dismisses one shared progress dialog, returns RESULT_OK on success, or opens the activation or
 * business-selection screens. Errors from those events pass through the static
 * deferErrors/pendingError pair, so they are shown only after a submit or recovery request clears
 * deferErrors, and showing one sets it again.
 */
package com.ixlara.ecat.commonui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.andreabaccega.formedittextvalidator.AndValidator;
import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;
import com.ixlara.ecat.core.data.domainentities.User;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;

import java.util.concurrent.Callable;

import unnamed.AccessControl;
import unnamed.AppContext;
import unnamed.R;
import unnamed.BusinessHelper;
import unnamed.ClearDataLogoutCallable;
import unnamed.DialogFragmentHelper;
import unnamed.DialogHelper;
import unnamed.DisplayUtils;
import unnamed.DrawableHelper;
import unnamed.EntitySync;
import unnamed.ForceUpdateCredentialsCallable;
import unnamed.ItemDetailDialog;
import unnamed.LocalBroadcastHelper;
import unnamed.Logger;
import unnamed.ProgressDialogFragment;
import unnamed.SaveCredentialsCallable;
import unnamed.SettingsManager;
import unnamed.SignInManager;
import unnamed.SyncManager;
import unnamed.UpdateCredentialsCallable;

public class AccountSignActivity extends BaseAppCompatActivity {

  /**
   * Tag used when logging a failed receiver unregistration in onPause.
   */
  private static final String logTag = AccountSignActivity.class.getSimpleName();

  /**
   * Holds the view references, looked up once in onCreate.
   */
  private Views views = new Views();

  /**
   * Built in onCreate, registered in onResume and unregistered in onPause, so events arrive only
   * while the screen is in the foreground.
   */
  private BroadcastReceiver signInReceiver;
  /**
   * Seed values read from saved state or extras; onSaveInstanceState writes these fields, not the
   * current text of the inputs.
   */
  private String username = null;
  private String password = null;

  // While true, errors are stored in pendingError instead of being shown
  private static boolean deferErrors = true;
  /**
   * Latest error received while deferErrors was true; static, so it is shared by every instance of
   * the screen.
   */
  private static Exception pendingError = null;

  /**
   * The extra keys must match the ones onCreate reads; either value may be null, and onCreate then
   * falls back to other sources.
   */
  public static Intent createIntent(Context context, String username, String password) {
    Intent intent = new Intent(context, AccountSignActivity.class);
    intent.putExtra("USERNAME", username);
    intent.putExtra("PASSWORD", password);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // The theme is set before super.onCreate so the window and the inflated layout use it.
    setTheme(R.style.Theme_MenuDroid_Light);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.account_signin);

    views.usernameInput = (FormEditText)findViewById(R.id.txt_username);
    views.passwordInput = (FormEditText)findViewById(R.id.txt_password);
    views.forgotPasswordLabel = (TextView)findViewById(R.id.lbl_forgot_your_password_question);
    views.signInLayout = findViewById(R.id.lyt_signin);
    views.signInImage = (ImageView)findViewById(R.id.img_signin);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setTitle(R.string.signin_process_title);

    // AndValidator passes only when every username validator passes; the password only has to be
    // non-empty.
    views.usernameInput.addValidator(new AndValidator(User.Validators.getUsernameValidators()));
    views.passwordInput.addValidator(new EmptyValidator(getString(R.string.empty_field_error_message)));

    Bundle extras = getIntent() != null
        ? getIntent().getExtras()
        : null;

    // Username priority is saved state, then launch extras, then the signed-in user, then the
    // stored preference; after a rotation the saved value wins even if the extras differ.
    username = savedInstanceState == null ? null : savedInstanceState.getString("USERNAME");
    if (username == null) {
      username = extras != null ? extras.getString("USERNAME") : null;
    }

    // The password has the same saved-state-then-extras order but no further fallback, so it may
    // stay null.
    password = savedInstanceState == null ? null : savedInstanceState.getString("PASSWORD");
    if (password == null) {
      password = extras != null ? extras.getString("PASSWORD") : null;
    }

    if (username == null) {
      if (SignInManager.getInstance().getUser() != null) {
        username = SignInManager.getInstance().getUser().username;
      } else {
        username = SettingsManager.getInstance().getPreferences().username;
      }
    }

    views.usernameInput.setText(username);
    if (!TextUtils.isEmpty(password)) {
      views.passwordInput.setText(password);
    }

    // When a username is already known, focus goes straight to the password.
    if (TextUtils.isEmpty(username)) {
      views.usernameInput.requestFocus();
    } else {
      views.passwordInput.requestFocus();
    }

    views.passwordInput.setOnEditorActionListener(
        new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            // Accepts either the keyboard Done action or a hardware Enter key-down; event is null
            // for plain IME actions, hence the null check, and returning true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
              showLockScreen();
              return true;
            }
            return false;
          }
        });

    // The reset link opens the email dialog prefilled with whatever is currently typed as the
    // username.
    showForgotPasswordDialog(views.forgotPasswordLabel, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        showEmailDialog(AccountSignActivity.this, views.usernameInput.getText().toString());
        return null;
      }
    });

    // The registration link passes the typed username under the key "USER_NAME", which differs
    // from the "USERNAME" key used by createIntent.
    DialogHelper.setClickableText(
        (TextView) findViewById(R.id.lbl_new_user_question),
        getString(R.string.new_user_question),
        getString(R.string.new_user_registration),
        new Callable<Integer>() {
          @Override
          public Integer call() throws Exception {
            // Looks the field up again by id; it is the same view as views.usernameInput.
            EditText editText = (EditText) findViewById(R.id.txt_username);
            String username = editText.getText().toString();
            Intent intent = new Intent(AccountSignActivity.this, AccountRegistrationActivity.class);
            intent.putExtra("USER_NAME", username);
            startActivity(intent);
            return null;
          }
        });

    // The background comes from the business theme, and the sign-in icon is tinted white at full
    // opacity (alpha 255).
    final ContextThemeWrapper themedActivityContext = new ContextThemeWrapper(this, BusinessHelper.getThemeResId());
    DisplayUtils.applyBackground(views.signInLayout, DisplayUtils.resolveBackground(themedActivityContext));
    Drawable tabSignIn = DrawableHelper.loadTintedDrawable(
        this,
        R.drawable.ic_action_signin_black,
        getResources().getColor(R.color.white_100),
        255);

    views.signInImage.setImageDrawable(tabSignIn);
    if (views.signInLayout != null) {
      // Tapping the sign-in area submits the form, just like Done.
      views.signInLayout.setOnClickListener((v) -> {
        AccountSignActivity.this.showLockScreen();
      });
    }

    // One intent may carry an AuthEvent extra, a SyncStatus extra or both, so each block below
    // checks its own extra on its own.
    signInReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        SignInManager.AuthEvent auth = (SignInManager.AuthEvent) intent.getSerializableExtra(SignInManager.AuthEvent.class.getName());
        if (auth != null) {
          switch (auth) {
            case USER_SIGNIN_STARTED:
              DialogFragmentHelper.showDialog(AccountSignActivity.this, ProgressDialogFragment.class, R.string.signin_process_message);
              break;
            case USER_PASSWORD_RECOVERY_STARTED:
              DialogFragmentHelper.showDialog(AccountSignActivity.this, ProgressDialogFragment.class, R.string.reset_password_process_message);
              break;
            case USER_SIGNIN_WAITING_ACTIVATION:
              DialogFragmentHelper.dismissDialog(AccountSignActivity.this, ProgressDialogFragment.class);
              startActivity(new Intent(AccountSignActivity.this, AccountActivationActivity.class));
              break;
            case USER_SIGNIN_SUCCESS:
              DialogFragmentHelper.dismissDialog(AccountSignActivity.this, ProgressDialogFragment.class);
              // Success hands RESULT_OK back to the caller and closes this screen.
              AccountSignActivity.this.setResult(RESULT_OK);
              finish();
              break;
            case USER_PASSWORD_RECOVERY_SUCCESS:
              DialogFragmentHelper.dismissDialog(AccountSignActivity.this, ProgressDialogFragment.class);
              String recovery_message = intent.getStringExtra("INFORMATION_MESSAGE");
              ItemDetailDialog.showMessageDialog(AccountSignActivity.this, getString(R.string.information), recovery_message);
              break;
            case USER_SIGNIN_ERROR:
            case USER_PASSWORD_RECOVERY_ERROR:
              // The exception extra may be absent, in which case ex is null and is stored or
              // passed on as null.
              Exception ex = (Exception) intent.getSerializableExtra(Exception.class.getName());
              DialogFragmentHelper.dismissDialog(AccountSignActivity.this, ProgressDialogFragment.class);
              // When deferErrors is false because the user just acted, the error is shown and
              // deferErrors is set again, so later unrequested errors are only stored.
              if (deferErrors) {
                pendingError = ex;
              } else {
                AppContext.getCallbacks().showError(AccountSignActivity.this, ex);
                pendingError = null;
                deferErrors = true;
              }
              break;
          }
        }

        // Reads the same extra key as the first block, so the same enum value goes through both
        // switches; each switch acts only on its own cases.
        SignInManager.AuthEvent logoffAuth = (SignInManager.AuthEvent) intent.getSerializableExtra(SignInManager.AuthEvent.class.getName());
        if (logoffAuth != null) {
          switch (logoffAuth) {
            case USER_SIGNOUT_STARTED:
              DialogFragmentHelper.showDialog(AccountSignActivity.this, ProgressDialogFragment.class, R.string.working);
              break;
            case USER_SIGNOUT_SUCCESS:
              DialogFragmentHelper.dismissDialog(AccountSignActivity.this, ProgressDialogFragment.class);
              break;
            case USER_SIGNOUT_ERROR:
              Exception ex = (Exception) intent.getSerializableExtra(Exception.class.getName());
              DialogFragmentHelper.dismissDialog(AccountSignActivity.this, ProgressDialogFragment.class);
              if (deferErrors) {
                pendingError = ex;
              } else {
                AppContext.getCallbacks().showError(AccountSignActivity.this, ex);
                pendingError = null;
                deferErrors = true;
              }
              break;
          }
        }

        SyncManager.SyncStatus status = (SyncManager.SyncStatus) intent.getSerializableExtra(SyncManager.SyncStatus.class.getName());
        if (status != null) {
          switch (status) {
            case CURRENT_USER_IS_UNDEFINED:
            case CURRENT_USER_IS_NOT_ACTIVE:
              // Builds a readable error that joins the sync failure text and the authentication
              // requirement with a blank line between them.
              Exception anonymous = new Exception(
                  AccountSignActivity.this.getString(R.string.synchronization_process_error) +
                      "\n\n" +
                      AccountSignActivity.this.getString(R.string.authenticated_account_is_required)
              );
              DialogFragmentHelper.dismissDialog(AccountSignActivity.this, ProgressDialogFragment.class);
              // Uses the same show-once-then-defer rule as the auth errors above.
              if (deferErrors) {
                pendingError = anonymous;
              } else {
                AppContext.getCallbacks().showError(AccountSignActivity.this, anonymous);
                pendingError = null;
                deferErrors = true;
              }
              break;
            case SYNC_CHANGES_STARTED:
            case SYNC_IMAGES_STARTED:
            case SYNC_IMAGES_PROGRESS:
            case SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED:
              // All sync start and progress events share one "synchronizing" progress dialog;
              // showing it again just replaces the message.
              DialogFragmentHelper.showDialog(AccountSignActivity.this, ProgressDialogFragment.class, R.string.synchronizing);
              break;
            case CURRENT_BUSINESS_IS_UNDEFINED:
              DialogFragmentHelper.dismissDialog(AccountSignActivity.this, ProgressDialogFragment.class);
              // Without a business, the app callbacks supply the selection screen to open.
              Intent i = AppContext.getCallbacks().getSelectBusinessIntent(AccountSignActivity.this);
              startActivity(i);
              break;
            case SYNC_CHANGES_SUCCESS:
            case SYNC_CHANGES_FINISHED:
              DialogFragmentHelper.dismissDialog(AccountSignActivity.this, ProgressDialogFragment.class);
              break;
            case SYNC_CHANGES_ERROR:
            case SYNC_IMAGES_ERROR:
            case SYNC_ENTITIES_NOT_SYNCHRONIZED_ERROR:
              Exception ex2 = (Exception) intent.getSerializableExtra(Exception.class.getName());
              DialogFragmentHelper.dismissDialog(AccountSignActivity.this, ProgressDialogFragment.class);
              if (deferErrors) {
                pendingError = ex2;
              } else {
                AppContext.getCallbacks().showError(AccountSignActivity.this, ex2);
                pendingError = null;
                deferErrors = true;
              }
              break;
          }
        }
      }
    };
  }

  @Override
  protected void onResume() {
    // Listens for sign-in, password-recovery, sign-out and sync broadcasts only while resumed.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(SignInManager.signInAction);
    intentFilter.addAction(SignInManager.passwordRecoveryAction);
    intentFilter.addAction(SignInManager.signOutAction);
    intentFilter.addAction(SyncManager.SYNC_KEY);
    LocalBroadcastHelper.getInstance(this).registerReceiver(signInReceiver, intentFilter);
    // onPause dismisses the progress dialog, so it is shown again here if a queued operation is
    // still running, for example after a rotation; the first unfinished queue in this order picks
    // the message.
    if (!SignInManager.getInstance().getSignInQueue().isDone()) {
      DialogFragmentHelper.showDialog(this, ProgressDialogFragment.class, R.string.signin_process_message);
    } else if (!SignInManager.getInstance().getSignInAndSyncQueue().isDone()) {
      DialogFragmentHelper.showDialog(this, ProgressDialogFragment.class, R.string.signin_process_message);
    } else if (!SignInManager.getInstance().getPasswordRecoveryQueue().isDone()) {
      DialogFragmentHelper.showDialog(this, ProgressDialogFragment.class, R.string.reset_password_process_message);
    }
    super.onResume();
  }

  @Override
  protected void onPause() {
    // A failed unregistration is only logged, so pausing still goes on.
    try {
      LocalBroadcastHelper.getInstance(this).unregisterReceiver(signInReceiver);
    } catch (Exception e) {
      Logger.logError(logTag, e);
    }
    // Dismissed so the dialog does not stay attached while paused; onResume shows it again when
    // needed.
    DialogFragmentHelper.dismissDialog(this, ProgressDialogFragment.class);
    super.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putString("USERNAME", username);
    outState.putString("PASSWORD", password);

    super.onSaveInstanceState(outState);
  }

  /**
   * Splits the label into the question text and a clickable reset link that runs the handler.
   */
  public static void showForgotPasswordDialog(TextView view, Callable<Integer> handler) {
    Context context = view.getContext();
    DialogHelper.setClickableText(view, context.getString(R.string.forgot_your_password_question), context.getString(R.string.reset_password), handler);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // Both the back item and Home go back through the app callbacks, Done submits, and every case
    // still falls through to super.
    if (itemId == R.id.action_bar_back) {
      AppContext.getCallbacks().navigateBack(this);
    } else if (itemId == android.R.id.home) {
      AppContext.getCallbacks().navigateBack(this);
    } else if (itemId == R.id.action_bar_done) {
      this.showLockScreen();
    }

    return super.onOptionsItemSelected(item);
  }

  private void showLockScreen() {

    // These locals hide the username and password fields, so those fields keep their seed values.
    String username = this.views.usernameInput.getText().toString();
    String password = this.views.passwordInput.getText().toString();

    // The typed username is saved to preferences before validation, so invalid text is stored too.
    SettingsManager.getInstance().getPreferences().username = username;
    SettingsManager.getInstance().save();

    // Non-short-circuit so both fields get validated
    if (this.views.usernameInput.testValidity()
        & this.views.passwordInput.testValidity()) {
      // Clears deferral so the next sign-in error is shown to the user.
      deferErrors = false;

      // Example: someone without EDIT_USER_PROFILE who is signed in as "user1" and types "user2"
      // gets this error, which is shown directly and bypasses deferral.
      if (!AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_USER_PROFILE)
          && SignInManager.isActive()
          && !SignInManager.getInstance().getUser().username.equals(username)) {
        DialogHelper.showError(this, new Exception(getString(R.string.error_current_user_role_without_enough_privileges)));
      } else if (SignInManager.isDemoUser(SignInManager.getInstance().getUser())) {
        // Si el usuario está conectado como DEMO...
        SignInManager.getInstance().signInAndSync(false, username, password);
      } else if (!SignInManager.isDemoUsername(username)
          && (SignInManager.isDisconnected()
              || (SignInManager.isWaitingActivation() && SignInManager.getInstance().getUser().username.equals(username)))) {
        if (!EntitySync.hasPendingChanges()) {
          SignInManager.getInstance().signInAndSync(false, username, password);
        } else {
          DialogHelper.showConfirmDialog(
              this, getString(R.string.all_local_data_will_be_kept_and_merged), getString(R.string.warning),
              true,
              new SaveCredentialsCallable(username, password),
              new UpdateCredentialsCallable(username, password));
        }
      } else {
        // Reached when a demo username is typed or another non-demo session is active; with no
        // session, or a different user, the session must change.
        if (SignInManager.isDisconnected() || !SignInManager.getInstance().getUser().username.equals(username)) {
          if (!EntitySync.hasPendingChanges()) {
            SignInManager.getInstance().signInAndSync(false, username, password);
          } else {
            // The prompt differs between having no session and replacing another signed-in user.
            String message = SignInManager.isDisconnected()
                ? getString(R.string.disconnect_current_anonymous_user)
                : getString(R.string.disconnect_current_user);
            DialogHelper.showYesNo(
                this,
                getString(R.string.logout_process_message),
                message,
                new ForceUpdateCredentialsCallable(username, password),
                new ClearDataLogoutCallable(this, username, password));
          }
        } else {
          // The same user is already connected, so only a plain signIn runs and no sync is
          // started.
          SignInManager.getInstance().signIn(username, password);
        }
      }
    }
  }

  /**
   * Plain holder for the views found in onCreate; fields are package-visible and unvalidated.
   */
  static final class Views {
    FormEditText usernameInput;
    FormEditText passwordInput;
    TextView forgotPasswordLabel;
    View signInLayout;
    ImageView signInImage;
  }

  /**
   * Static so any Context can ask for a password reset: it validates an email, saves it as the
   * stored username and queues a recovery task.
   */
  public static void showEmailDialog(Context context, String defaultEmail) {
    // The context is wrapped for dialog theming before inflating, so the layout picks up that
    // styling.
    context = DialogHelper.wrapDialogContext(context);
    LayoutInflater factory = LayoutInflater.from(context);
    final View notesView = factory.inflate(R.layout.email_text, null);

    FormEditText emailView = (FormEditText) notesView.findViewById(R.id.txt_email);
    emailView.addValidator(new AndValidator(User.Validators.getEmailValidators()));
    emailView.setText(defaultEmail);

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.enter_your_email);
    builder.setView(notesView);

    // Replaced after show() so the dialog stays open on invalid input
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {}
    });
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
      }
    });

    final AlertDialog dialog = builder.create();
    dialog.show();

    final FormEditText finalEmailView = emailView;
    // Buttons exist only after show(); replacing the listener stops AlertDialog from closing
    // automatically, so invalid input keeps the dialog open.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (finalEmailView.testValidity()) {
          dialog.dismiss();
          // Same view as finalEmailView, looked up again from the inflated layout.
          EditText emailView = (EditText) notesView.findViewById(R.id.txt_email);
          String email = emailView.getText().toString();
          SettingsManager.getInstance().getPreferences().username = email;
          SettingsManager.getInstance().save();
          // Lets a recovery error be shown, but only if a registered receiver is listening when it
          // arrives.
          deferErrors = false;
          SignInManager manager = SignInManager.getInstance();
          // PasswordRecoveryTask is an inner class of SignInManager, so it is built through the
          // manager instance and runs on its recovery queue, which onResume also checks.
          manager.getPasswordRecoveryQueue().execute(manager.new PasswordRecoveryTask(email));
        }
      }
    });
  }
}
