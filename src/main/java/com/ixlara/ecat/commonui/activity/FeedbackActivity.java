package com.ixlara.ecat.commonui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.formedittextvalidator.Validator;
import com.andreabaccega.formedittextvalidator.AndValidator;
import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;
import com.ixlara.ecat.core.data.domainentities.User;

import java.util.concurrent.Callable;

import unnamed.AppContext;
import unnamed.AppInfo;
import unnamed.AppInitializer;
import unnamed.R;
import unnamed.DialogHelper;
import unnamed.MenuItemUtils;
import unnamed.ServerApi;
import unnamed.SignInManager;
import unnamed.ThemeUtils;

/**
 * User can use this activity to submit feedback.
 */
public class FeedbackActivity extends BaseAppCompatActivity {
    private static final String TAG = FeedbackActivity.class.getSimpleName();
    private FeedbackViews views;

    /**
     * The extra keys "SUBJECT" and "MESSAGE" are the same keys onSaveInstanceState writes, so
     * onCreate reads both sources the same way; either value may be null.
     */
    public static Intent createIntent(Context context, String subject, String message) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        intent.putExtra("SUBJECT", subject);
        intent.putExtra("MESSAGE", message);
        return intent;
    }

    static final class FeedbackViews {
        EditText email;
        FormEditText subject;
        FormEditText message;
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the inflated layout uses it.
        setTheme(DialogHelper.getAppTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        views = new FeedbackViews();

        // Resolve views.
        views.email = (EditText) findViewById(R.id.txt_email);
        views.subject = (FormEditText) findViewById(R.id.txt_subject);
        views.message = (FormEditText) findViewById(R.id.txt_message);

        // Set up the toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.feedback);

        // Set up form validation rules.
        views.subject.addValidator(new AndValidator(new Validator[] {
                new EmptyValidator(getString(R.string.empty_field_error_message)),
        }));
        views.message.addValidator(new AndValidator(new Validator[] {
                new EmptyValidator(getString(R.string.empty_field_error_message)),
        }));

        // We need the current user information.
        User user = SignInManager.getInstance().getUser();
        if (user == null) {
            // Posting defers finish and the sign-in navigation until onCreate has returned; in
            // this branch the fields are left unfilled.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    finish();
                    AppContext.getCallbacks().getNavigator().openSignIn(FeedbackActivity.this);
                }
            });
        } else {
            // Display data in the UI.
            views.email.setText(user.email);

            // Get parameters passed to this activity.
            Bundle extras = null;
            if (getIntent() != null) extras = getIntent().getExtras();
            // Saved state wins over intent extras; only a null saved value falls back, so a saved
            // "" overrides an extra "Hello".
            String subject = (savedInstanceState == null) ? null :
                    savedInstanceState.getString("SUBJECT");
            if (subject == null && extras != null) subject = extras.getString("SUBJECT");
            String message = (savedInstanceState == null) ? null :
                    savedInstanceState.getString("MESSAGE");
            if (message == null && extras != null) message = extras.getString("MESSAGE");

            // If necessary, set or update data in the UI.
            views.subject.setText(subject);
            views.message.setText(message);

            // Place cursor in some text field.
            if (TextUtils.isEmpty(subject)) views.subject.requestFocus();
            else views.message.requestFocus();
        }
    }

    /**
     * Dispatch onResume() to fragments.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when an activity launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional
     * data from it.
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode The integer result code returned by the child activity
     *                   through its setResult().
     * @param data An Intent, which can return result data to the caller
     *               (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatch onPause() to fragments.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called when the activity has detected the user's press of the back key.
     */
    @Override
    public void onBackPressed() {
        // Close, asking first if a typed message would be discarded.
        enforceRoleRestrictions();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored.
     * @param outState The Bundle into which the activity should save its state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save values to passed bundle.
        outState.putString("SUBJECT", views.subject.getText().toString());
        // The keys must match the ones onCreate reads back and createIntent uses.
        outState.putString("MESSAGE", views.message.getText().toString());
        // The values are stored before the superclass saves its own state.
        super.onSaveInstanceState(outState);
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Add a "send" icon in the action bar.
        MenuItem sendItem = menu.add(0, R.id.action_bar_done, 0,
                R.string.send).setIcon(ThemeUtils.getThemeDrawable(
                this, R.attr.mdIcActionAccept, true));
        MenuItemUtils.setShowAsAction(sendItem, MenuItem.SHOW_AS_ACTION_ALWAYS |
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // We still need the system menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when a menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Close, asking first if a typed message would be discarded.
            enforceRoleRestrictions();
        } else if (itemId == R.id.action_bar_done) {
            // Validate both fields so each one shows its own error.
            if (views.subject.testValidity() & views.message.testValidity()) {
                // Get some misc info.
                String username = SignInManager.getInstance().getUser().username;
                String subject = views.subject.getText().toString();
                String message = views.message.getText().toString();
                String newLine = "\n";
                // The diagnostic block is appended after three blank-line breaks: a message "Hi"
                // is sent as "Hi\n\n\n" followed by the dash line, then one "KEY = value" line
                // each for app name, version code, version name, model, brand and Android release.
                String endLine = "----------------------------------------------------------------" + newLine;
                String appendIds = endLine + "APP_NAME = " + AppContext.getAppCore().getAppLabel() + newLine;
                appendIds += "APP_VERSION_CODE = " + AppInfo.getVersionCode(AppInitializer.getApplication()) + newLine;
                appendIds += "APP_VERSION_NAME = " + AppInfo.getVersionName(AppInitializer.getApplication()) + newLine;
                appendIds += "PHONE_MODEL = " + Build.MODEL + newLine;
                appendIds += "BRAND = " + Build.BRAND + newLine;
                appendIds += "ANDROID_VERSION = " + Build.VERSION.RELEASE + newLine;

                String appendLogcat = newLine + newLine + newLine + appendIds;
                message = message + appendLogcat;
                // The "sending" text is chosen before the task is started.
                processingMessageId = R.string.sending;
                getLockHelper().execute(new SendFeedbackTask(username, subject, message));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes the activity, asking for confirmation first if a message has been typed.
     */
    private void enforceRoleRestrictions() {
        // Only the message body decides whether to ask; a typed subject alone is discarded without
        // a prompt.
        if (TextUtils.isEmpty(views.message.getText().toString())) {
            finish();
        } else {
            // Prompt user to confirm.
            DialogHelper.showYesNoShort(
                    this,
                    getString(R.string.question_discard_message),
                    new Callable() {
                        public Object call() throws Exception {
                            // Only the confirming answer closes the screen; the other button
                            // passes null, so declining leaves the form as it is.
                            finish();
                            return null;
                        }
                    }, null);
        }
    }

    // API call task.
    final class SendFeedbackTask implements Callable<Object> {
        /**
         * The values are captured when the task is built, so edits made while it runs do not
         * change what is sent.
         */
        private String username;
        private String subject;
        private String message;

        public SendFeedbackTask(String username, String subject, String message) {
            this.username = username;
            this.subject = subject;
            this.message = message;
        }

        @Override
        public Object call() throws Exception {
            ServerApi.sendFeedback(username, subject, message);
            // No result is needed, so null is returned.
            return null;
        }
    }

    /**
     * Callback to be invoked if task failed to run.
     * @param ex Original error exception.
     */
    @Override
    protected final void onLockFailure(Throwable ex) {
        // The form is not cleared on failure, so the typed subject and message remain for another
        // try.
        AppContext.getCallbacks().handleError(this, ex);
    }

    /**
     * Callback to be invoked if task succeeded to run.
     * @param msgKey Result of the task.
     */
    @Override
    protected final void onLockMessage(String msgKey) {
        // A cancelled send also ends here; nothing was sent then, so the form stays as it is.
        if (getLockHelper().isCancelled()) {
            return;
        }
        // Clearing the fields first means a later back press finds an empty message and closes
        // without the discard prompt.
        views.subject.setText("");
        views.message.setText("");
        DialogHelper.showInfoWithAction(
                this,
                getString(R.string.information),
                getString(R.string.successful_message_sent),
                new Callable() {
                    public Object call() throws Exception {
                        finish();
                        return null;
                    }
                });
    }
}
