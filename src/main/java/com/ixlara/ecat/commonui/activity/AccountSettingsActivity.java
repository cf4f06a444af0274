/*
 * Shows and edits the signed-in user's profile. onCreate copies the user from SignInManager into
 * the form fields. The save item (action_bar_done) and back/up navigation then compare the form
 * with that copy. showLockScreen finds whether the form differs by filling the copy inside a
 * beginEdit/cancelEdit pair. dismissLockScreen then opens a new edit, validates it and hands a
 * ModifyAccountTask to the lock helper; the task sends the copy to ServerApi, stores it in
 * SignInManager and ends by throwing its result message. A new password travels only as the tag of
 * the password field, set by the change-password dialog and read by populateUser.
 */
package com.ixlara.ecat.commonui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.andreabaccega.formedittextvalidator.AndValidator;
import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;
import com.ixlara.ecat.core.data.domainentities.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.AppContext;
import unnamed.DialogHelper;
import unnamed.EntityUtils;
import unnamed.MenuItemUtils;
import unnamed.R;
import unnamed.ServerApi;
import unnamed.SignInManager;
import unnamed.SignInRequiredCallable;
import unnamed.PaddedSpinnerAdapter;
import unnamed.SyncException;
import unnamed.ThemeUtils;

public class AccountSettingsActivity extends BaseAppCompatActivity {
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int itemId = item.getItemId();

    // Three menu ids lead to three outcomes: leave without checking, check for unsaved changes
    // first, or save.
    if (itemId == R.id.action_bar_back) {
      AppContext.getCallbacks().finishActivity(this);
    }
    else if (itemId == android.R.id.home) {
      enforceRoleRestrictions();
    }
    else if (itemId == R.id.action_bar_done) {
      dismissLockScreen();
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Holds the widgets bound in onCreate, so every other method assumes onCreate has run.
   */
  Views views = new Views();

  /**
   * A copy of the signed-in user, not the instance held by SignInManager, so form edits reach the
   * stored user only after a save. It stays null when nobody is signed in.
   */
  private User user = null;

  /**
   * Asks whether to save only when the form differs from the copy. "Yes" runs the same save path
   * as the save item and "no" leaves without saving. Any failure, including a missing user, is
   * shown as an error and the activity stays open.
   */
  private void enforceRoleRestrictions() {
    try {
      if (showLockScreen()) {
        DialogHelper.showYesNo(this,
            getString(R.string.question_save_modified_data), getString(R.string.warning),
            new Callable() {
              @Override
              public Object call() throws Exception {
                dismissLockScreen();
                return null;
              }
            },
            new Callable() {
              @Override
              public Object call() throws Exception {
                AppContext.getCallbacks().finishActivity(AccountSettingsActivity.this);
                return null;
              }
            });
      }
      else {
        AppContext.getCallbacks().finishActivity(AccountSettingsActivity.this);
      }
    }
    catch (Exception e) {
      AppContext.getCallbacks().showError(this, e);
    }
  }

  /**
   * Returns true when the form content differs from the copy. It fills the copy inside an edit and
   * always cancels it in finally, so the check leaves the copy as it was, even when populateUser
   * throws.
   */
  private boolean showLockScreen() throws Exception {
    if (user == null) {
      throw new NullPointerException("The entity can't be null.");
    }

    user.beginEdit();
    try {
      populateUser(user);
      return user.hasChanges();
    }
    finally {
      user.cancelEdit();
    }
  }

  /**
   * Writes every form field into the given user, so hasChanges and the save both see the whole
   * form. The password comes from the field's tag, not its text, so it stays null unless the
   * change-password dialog has stored a new one.
   */
  private void populateUser(User user) throws Exception {
    user.username = views.userNameText.getText().toString();
    user.password = (String) views.passwordText.getTag();
    // The e-mail is not edited on its own and always follows the user name.
    user.email = user.username;
    user.firstNames = views.firstNameText.getText().toString();
    user.lastNames = views.lastNameText.getText().toString();

    // Finds the typed country by a case-insensitive linear search. The code array is read at the
    // same index, so the two arrays must be parallel. For example, typing "spain" where
    // countries[5] is "Spain" stores countryCodes[5] and the spelling "Spain".
    final String countryToFind = views.countryText.getText().toString();
    final String[] countries = getResources().getStringArray(R.array.country_array);
    final String[] countryCodes = getResources().getStringArray(R.array.country_code_array);

    int index = 0;

    for (String item : countries) {
      if (item.equalsIgnoreCase(countryToFind)) {
        break;
      }
      index++;
    }

    // When nothing matches, the loop ends with index equal to countries.length. The free text is
    // then kept with the code "ZZ".
    if (index < countries.length) {
      user.countryCode = countryCodes[index];
      user.country = countries[index];
    }
    else {
      user.countryCode = "ZZ";
      user.country = countryToFind;
    }
  }

  private void dismissLockScreen() {
    // The non-short-circuit & runs both validators, so both fields show their errors even when the
    // first one fails.
    final boolean valid = views.firstNameText.testValidity() & views.lastNameText.testValidity();

    if (!valid) {
      AppContext.getCallbacks().showError(this, new SyncException(getString(R.string.validation_error_message)));
    }
    else {
      try {
        // Unchanged forms just close. For changed ones a fresh edit is opened and left open for
        // ModifyAccountTask, which ends it.
        if (showLockScreen()) {
          user.beginEdit();
          populateUser(user);

          EntityUtils.validateEntity(user);

          BaseAppCompatActivity.getLockHelper().execute(new ModifyAccountTask(user));
        }
        else {
          AppContext.getCallbacks().finishActivity(this);
        }
      }
      catch (Exception e) {
        // Closes the edit opened for saving when population, entity validation or task submission
        // throws.
        user.cancelEdit();
        AppContext.getCallbacks().showError(this, e);
      }
    }
  }

  @Override
  protected final void onLockFailure(Throwable e) {
    AppContext.getCallbacks().showError(this, e);
  }

  @Override
  protected final void onLockMessage(String msg) {
    // Closing the information dialog finishes the activity.
    DialogHelper.showInfoWithAction(this, getString(R.string.information), msg, new Callable() {
      @Override
      public Object call() throws Exception {
        finish();
        return null;
      }
    });
  }

  /**
   * Runs through the lock helper with the edited copy. The copy is written to SignInManager and
   * saved, with its password cleared, whether the server call succeeded or not.
   */
  final class ModifyAccountTask implements Callable<Object> {
    private User user;

    public ModifyAccountTask(User user) {
      this.user = user;
    }

    @Override
    public final Object call() throws Exception {
      try {
        String errorMsg = null;

        try {
          ServerApi.modifyUser(user);
          user.commitEdit();
        }
        catch (ServerApi.ServerException ex) {
          errorMsg = ex.getMessage();
        }

        final String successMsg = TextUtils.isEmpty(errorMsg)
            ? getString(R.string.successful_modify_account_process)
            : errorMsg;

        user.password = null;
        SignInManager.getInstance().setUser(user);
        SignInManager.getInstance().saveUser();

        // The result message is reported to the user through the thrown exception
        throw new ServerApi.ServerException(successMsg);
      }
      catch (Exception e) {
        // Every path ends in a throw, so this always runs: it cancels the edit and passes the
        // exception on, to the lock helper's callbacks.
        user.cancelEdit();
        throw e;
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme must be set before super.onCreate and setContentView, so that the inflated views
    // use it.
    setTheme(DialogHelper.getAppTheme());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.account_settings);

    views.userNameText = (FormEditText) findViewById(R.id.user_name_text);
    views.passwordText = (FormEditText) findViewById(R.id.password_text);
    views.changePasswordButton = findViewById(R.id.change_password_button);
    views.firstNameText = (FormEditText) findViewById(R.id.first_name_text);
    views.lastNameText = (FormEditText) findViewById(R.id.last_name_text);
    views.countryText = (AutoCompleteTextView) findViewById(R.id.country_text);
    views.referrerText = (FormEditText) findViewById(R.id.txt_referrer);
    views.closeAccountButton = findViewById(R.id.btn_close_account);

    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setTitle(R.string.user_profile);

    views.firstNameText.addValidator(new AndValidator(User.Validators.getNameValidators()));
    views.lastNameText.addValidator(new AndValidator(User.Validators.getTextValidators()));

    User user = SignInManager.getInstance().getUser();

    if (user != null) {
      this.user = (User) user.createCopy();

      // The real password is never loaded into the form, so it can only be replaced, through the
      // dialog's tag, and never shown.
      views.userNameText.setText(this.user.username);
      // Placeholder shown instead of the real password
      views.passwordText.setText("1234567890");
      views.firstNameText.setText(this.user.firstNames);
      views.lastNameText.setText(this.user.lastNames);
      views.countryText.setText(this.user.country);
      views.referrerText.setText(this.user.referrer);

      final String[] countries = getResources().getStringArray(R.array.country_array);
      PaddedSpinnerAdapter<String> adapter = new PaddedSpinnerAdapter<>(this, countries);
      views.countryText.setAdapter(adapter);
      views.changePasswordButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showChangePasswordDialog(AccountSettingsActivity.this);
        }
      });

      // Sets the field inherited from BaseAppCompatActivity to this screen's message resource.
      processingMessageId = R.string.modify_account_process_message;
    }
    else {
      // Without a signed-in user, finishing is posted to run after onCreate returns. The
      // close-account button below is still wired.
      new Handler().post(new Runnable() {
        @Override
        public void run() {
          finish();
        }
      });
    }

    views.closeAccountButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Activity activity = AccountSettingsActivity.this;
        String title = activity.getString(R.string.close_account);
        // "Yes" runs a SignInRequiredCallable for this activity. "No" passes null.
        DialogHelper.showYesNo(activity, activity.getString(R.string.question_close_account), title,
            new SignInRequiredCallable(activity), null);
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The save item uses action_bar_done, so selecting it goes through dismissLockScreen in
    // onOptionsItemSelected.
    MenuItem menuItem = menu.add(0, R.id.action_bar_done, 0, R.string.save);
    Drawable accept = ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionAccept, true);
    menuItem.setIcon(accept);
    MenuItemUtils.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onBackPressed() {
    // System back gets the same unsaved-changes check as the up button.
    enforceRoleRestrictions();
  }

  /**
   * Collects a new password and stores it only as the tag of the activity's password field.
   * Nothing is sent until the profile is saved.
   */
  static void showChangePasswordDialog(final AccountSettingsActivity activity) {
    final Context context = DialogHelper.wrapDialogContext(activity);
    final View view = LayoutInflater.from(context).inflate(R.layout.account_password_changing, null);
    final FormEditText passwordText = (FormEditText) view.findViewById(R.id.txt_password);
    final FormEditText confirmPasswordText = (FormEditText) view.findViewById(R.id.txt_confirm_password);

    passwordText.addValidator(new EmptyValidator(activity.getString(R.string.empty_field_error_message)));
    confirmPasswordText.addValidator(new EmptyValidator(activity.getString(R.string.empty_field_error_message)));

    passwordText.setText("");
    confirmPasswordText.setText("");

    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.enter_your_new_password);
    builder.setView(view);
    // Real handling is attached to the positive button after the dialog is shown
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    final AlertDialog dialog = builder.create();
    dialog.show();

    // AlertDialog buttons dismiss the dialog on their own. Replacing the positive button's
    // listener after show(), the point from which getButton can return the button, keeps the
    // dialog open while errors are shown.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final boolean valid = passwordText.testValidity() & confirmPasswordText.testValidity();

        if (valid) {
          final String password = passwordText.getText().toString();
          final String confirmPassword = confirmPasswordText.getText().toString();
          final List<String> errors = new ArrayList<>();

          // At most one error is added: an empty password takes precedence over a mismatch.
          if (password.length() == 0) {
            errors.add(activity.getString(R.string.login_password_is_missing));
          }
          else if (!password.equals(confirmPassword)) {
            errors.add(activity.getString(R.string.passwords_do_not_match));
          }

          if (errors.size() != 0) {
            String message = EntityUtils.joinLines(errors);
            AppContext.getCallbacks().showError(activity, new SyncException(message));
          }
          else {
            activity.views.passwordText.setTag(password);
            dialog.dismiss();
          }
        }
      }
    });
  }

  /**
   * Plain holder for the bound widgets, read by the static dialog method through the activity it
   * is given.
   */
  static final class Views {
    FormEditText userNameText;
    FormEditText passwordText;
    View changePasswordButton;
    FormEditText firstNameText;
    FormEditText lastNameText;
    AutoCompleteTextView countryText;
    FormEditText referrerText;
    View closeAccountButton;
  }

  private static final String TAG = AccountSettingsActivity.class.getSimpleName();
}
