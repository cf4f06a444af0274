/*
 * Lets the signed-in user set a new password and activate the account. onCreate fills the form
 * from SignInManager's user, or closes the screen when there is none. The keyboard action, the
 * activate button and the done menu item all lead to enforceRoleRestrictions, which checks both
 * password fields and hands an ActivationTask to the shared lock helper. The task calls the
 * server, stores the new password on the signed-in user and always ends by throwing a
 * ServerException that carries a success or error text. onLockFailure and onLockMessage handle the
 * two outcomes the lock helper reports back.
 */
package com.ixlara.ecat.commonui.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;
import com.ixlara.ecat.core.data.domainentities.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.AppContext;
import unnamed.R;
import unnamed.BusinessHelper;
import unnamed.DrawableHelper;
import unnamed.PickerStyler;
import unnamed.SignInManager;
import unnamed.ServerApi;
import unnamed.SyncException;
import unnamed.EntityUtils;

public class AccountActivationActivity extends BaseAppCompatActivity {
    private static final String LOG_TAG = AccountActivationActivity.class.getSimpleName();
    private final ActivationViews views = new ActivationViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_MenuDroid_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activation);
        views.usernameField = ((EditText) findViewById(R.id.txt_username));
        views.passwordField = ((FormEditText) findViewById(R.id.txt_password));
        views.repeatPasswordField = ((FormEditText) findViewById(R.id.txt_password_repeated));
        views.secretQuestionField = ((EditText) findViewById(R.id.txt_secret_question));
        views.secretAnswerField = ((EditText) findViewById(R.id.txt_secret_answer));
        views.activateLayout = findViewById(R.id.lyt_activate_user);
        views.activateImage = ((ImageView) findViewById(R.id.img_activate_user));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.user_activation_process_title);
        views.passwordField.addValidator(new EmptyValidator(getString(R.string.empty_field_error_message)));
        views.repeatPasswordField.addValidator(new EmptyValidator(getString(R.string.empty_field_error_message)));
        // Username, secret question and secret answer come from the signed-in user and are sent
        // back unchanged, so only the password is really entered here.
        User user = SignInManager.getInstance().getUser();
        if (user != null) {
            views.usernameField.setText(user.username);
            views.secretQuestionField.setText(user.secretQuestion);
            views.secretAnswerField.setText(user.secretAnswer);
            views.repeatPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public final boolean onEditorAction(TextView paramAnonymousTextView, int paramAnonymousInt, KeyEvent paramAnonymousKeyEvent) {
                    boolean bool = false;
                    // Validation runs on editor action 6, or on a key-down (action 0) of key code
                    // 66; any other event is left to the default handling by returning false.
                    if ((paramAnonymousInt == 6) || ((paramAnonymousKeyEvent != null) && (paramAnonymousKeyEvent.getAction() == 0) && (paramAnonymousKeyEvent.getKeyCode() == 66))) {
                        AccountActivationActivity.this.enforceRoleRestrictions();
                        bool = true;
                    }
                    return bool;
                }
            });
            Context localContext = new ContextThemeWrapper(this, BusinessHelper.getDefaultThemeResId());
            // The button is styled with a context themed by the default business theme, not by
            // this activity's light theme.
            PickerStyler.applyStyle(this.views.activateLayout, PickerStyler.resolveStyle(localContext));
            Drawable localDrawable = DrawableHelper.loadTintedDrawable(this, R.drawable.ic_action_user_activate_black, getResources().getColor(R.color.white_100), Integer.valueOf(255));
            this.views.activateImage.setImageDrawable(localDrawable);
            if (this.views.activateLayout != null) {
                this.views.activateLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View paramAnonymousView) {
                        AccountActivationActivity.this.enforceRoleRestrictions();
                    }
                });
            }
            // processingMessageId is a field of the base activity that holds the text shown while
            // the lock helper runs.
            this.processingMessageId = R.string.user_activation_process_message;
        } else {
            // With no signed-in user there is nothing to activate; finish is posted to the handler
            // so that it runs after onCreate has returned.
            new Handler().post(new Runnable() {
                @Override
                public final void run() {
                    AccountActivationActivity.this.finish();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_bar_back) {
            AppContext.getCallbacks().navigateBack(AccountActivationActivity.this);
        } else if (itemId == android.R.id.home) {
            AppContext.getCallbacks().navigateBack(AccountActivationActivity.this);
        } else if (itemId == R.id.action_bar_done) {
            this.enforceRoleRestrictions();
        }
        return super.onOptionsItemSelected(item);
    }

    private void enforceRoleRestrictions() {
        // The single & runs both validity tests, so each field shows its own error instead of
        // stopping at the first failure.
        if ((this.views.passwordField.testValidity() & this.views.repeatPasswordField.testValidity())) {
            List<String> messages = new ArrayList();
            // A password that passes the empty validator is checked again for length zero, and
            // only otherwise compared with the repeated one, so at most one message is added.
            if (this.views.passwordField.getText().toString().length() == 0) {
                messages.add(getString(R.string.login_password_is_missing));
            } else if (!this.views.passwordField.getText().toString().equals(this.views.repeatPasswordField.getText().toString())) {
                messages.add(getString(R.string.passwords_do_not_match));
            }
            if (messages.size() != 0) {
                // The messages are joined into one text and shown as a SyncException through the
                // app callbacks.
                String message = EntityUtils.joinLines(messages);
                AppContext.getCallbacks().showError(this, new SyncException(message));
            } else {
                // A new User is built from the form rather than changing the signed-in one, so the
                // stored user is only updated inside ActivationTask.call.
                User userRole = new User();
                userRole.username = this.views.usernameField.getText().toString();
                userRole.password = this.views.passwordField.getText().toString();
                userRole.secretQuestion = this.views.secretQuestionField.getText().toString();
                userRole.secretAnswer = this.views.secretAnswerField.getText().toString();
                // The task runs through the lock helper, whose outcome comes back through
                // onLockFailure or onLockMessage.
                BaseAppCompatActivity.getLockHelper().execute(new ActivationTask(userRole));
            }
        }
    }

    @Override
    protected final void onLockFailure(Throwable throwable) {
        AppContext.getCallbacks().showError(this, throwable);
    }

    @Override
    protected final void onLockMessage(String message) {
        // Signs in again with SignInManager's stored credentials, whose password
        // ActivationTask.call has replaced with the newly entered one, and then closes the screen.
        SignInManager.getInstance().signIn(SignInManager.getInstance().getUser().username, SignInManager.getInstance().getUser().password);
        finish();
    }

    final class ActivationTask implements Callable<Object> {
        private User user;

        public ActivationTask(User paramUser) {
            this.user = paramUser;
        }

        @Override
        public final Object call() throws Exception {
            String localObject = null;
            try {
                // A ServerException from the server is caught, and its message becomes the text
                // that is passed on.
                ServerApi.activateUser(this.user);
            } catch (ServerApi.ServerException ex) {
                localObject = ex.getMessage();
            }
            // An empty or null server message means success, so the localized success text is used
            // instead; for example, an exception with message "x" carries "x" on.
            String str = TextUtils.isEmpty(localObject) ? AccountActivationActivity.this.getString(R.string.successful_user_activation_process) : localObject;
            // The signed-in user gets the new password and is saved; this step runs after the
            // server call whether or not that call threw.
            User localUserRole = SignInManager.getInstance().getUser();
            localUserRole.password = this.user.password;
            SignInManager.getInstance().setUser(localUserRole);
            SignInManager.getInstance().saveUser();
            // The resulting message, success or error, is reported by throwing it
            throw new ServerApi.ServerException(str);
        }
    }

    static final class ActivationViews {
        TextView usernameField;
        FormEditText passwordField;
        FormEditText repeatPasswordField;
        TextView secretQuestionField;
        TextView secretAnswerField;
        View activateLayout;
        ImageView activateImage;
    }
}
