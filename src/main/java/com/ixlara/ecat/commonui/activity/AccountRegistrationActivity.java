/*
 * Collects the details of a new account, checks them and sends a create-user request. onCreate
 * sets validators on each field, fills the username from the saved state or the start intent, and
 * loads the country list. The keyboard actions, the sign-up button and the done menu item all call
 * enforceRoleRestrictions, which builds a User with a random GUID and a generated password and
 * runs a RegistrationTask through the shared lock helper. The task always reports its outcome by
 * throwing a ServerException carrying a success or error text. onLockMessage shows that text and
 * moves on to the account-created navigation.
 */
package com.ixlara.ecat.commonui.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.andreabaccega.formedittextvalidator.AndValidator;
import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;
import com.ixlara.ecat.core.data.domainentities.User;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import unnamed.AppContext;
import unnamed.R;
import unnamed.BusinessHelper;
import unnamed.DialogHelper;
import unnamed.DrawableHelper;
import unnamed.EntityUtils;
import unnamed.NonceGenerator;
import unnamed.PickerStyler;
import unnamed.ServerApi;
import unnamed.SettingsManager;
import unnamed.PaddedSpinnerAdapter;
import unnamed.SyncException;

public class AccountRegistrationActivity extends BaseAppCompatActivity {
    private static final String LOG_TAG = AccountRegistrationActivity.class.getSimpleName();
    private final RegistrationViews views = new RegistrationViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_MenuDroid_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_registration);
        views.usernameField = ((FormEditText) findViewById(R.id.txt_username));
        views.emailConfirmationField = ((FormEditText) findViewById(R.id.txt_email_confirmation));
        views.firstNameField = ((FormEditText) findViewById(R.id.txt_first_name));
        views.lastNameField = ((FormEditText) findViewById(R.id.txt_last_name));
        views.countryField = ((AutoCompleteTextView) findViewById(R.id.txt_country));
        views.referrerField = ((FormEditText) findViewById(R.id.txt_referrer));
        views.signupLayout = findViewById(R.id.lyt_signup);
        views.signupImage = ((ImageView) findViewById(R.id.img_signup));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.new_user_registration_title);
        // Username and confirmation share the email validators, so the username must be an email
        // address; it is copied into both email and username later.
        views.usernameField.addValidator(new AndValidator(User.Validators.getEmailValidators()));
        views.emailConfirmationField.addValidator(new AndValidator(User.Validators.getEmailValidators()));
        views.firstNameField.addValidator(new AndValidator(User.Validators.getNameValidators()));
        views.lastNameField.addValidator(new AndValidator(User.Validators.getTextValidators()));
        views.referrerField.addValidator(new AndValidator(User.Validators.getSecretAnswerValidators()));
        // The username is first taken from the saved instance state and then from the "USER_NAME"
        // extra of the starting intent; either missing source gives an empty string.
        String username = savedInstanceState == null ? "" : (String) savedInstanceState.getSerializable("USER_NAME");
        if (username == "") {
            Bundle localBundle = getIntent() == null ? null : getIntent().getExtras();
            username = localBundle == null ? "" : (String) localBundle.get("USER_NAME");
        }
        views.usernameField.setText(username);
        String[] arrayOfString = getResources().getStringArray(R.array.country_array);
        // The country list feeds the auto-complete adapter, and its order must match
        // country_code_array, because enforceRoleRestrictions maps a name to a code by position.
        PaddedSpinnerAdapter adapter = new PaddedSpinnerAdapter(this, arrayOfString);
        views.countryField.setAdapter(adapter);
        processingMessageId = R.string.create_account_process_message;
        // On the country field, editor action 6 or a key-down (action 0) of key code 66 submits
        // the form.
        views.countryField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView paramAnonymousTextView, int paramAnonymousInt, KeyEvent paramAnonymousKeyEvent) {
                boolean bool = false;
                if ((paramAnonymousInt == 6) || ((paramAnonymousKeyEvent != null) && (paramAnonymousKeyEvent.getAction() == 0) && (paramAnonymousKeyEvent.getKeyCode() == 66))) {
                    AccountRegistrationActivity.this.enforceRoleRestrictions();
                    bool = true;
                }
                return bool;
            }
        });
        views.referrerField.setVisibility(8);
        // The same submit behaviour is given to the referrer field.
        TextView.OnEditorActionListener localOnEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView paramAnonymousTextView, int paramAnonymousInt, KeyEvent paramAnonymousKeyEvent) {
                boolean bool = false;
                if ((paramAnonymousInt == 6) || ((paramAnonymousKeyEvent != null) && (paramAnonymousKeyEvent.getAction() == 0) && (paramAnonymousKeyEvent.getKeyCode() == 66))) {
                    AccountRegistrationActivity.this.enforceRoleRestrictions();
                    bool = true;
                }
                return bool;
            }
        };
        views.referrerField.setOnEditorActionListener(localOnEditorActionListener);
        Context context = new ContextThemeWrapper(this, BusinessHelper.getDefaultThemeResId());
        PickerStyler.applyStyle(views.signupLayout, PickerStyler.resolveStyle(context));
        Drawable localDrawable = DrawableHelper.loadTintedDrawable(this, R.drawable.ic_action_signup_black, this.getResources().getColor(R.color.white_100), Integer.valueOf(255));
        views.signupImage.setImageDrawable(localDrawable);
        if (views.signupLayout != null) {
            views.signupLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View paramAnonymousView) {
                    AccountRegistrationActivity.this.enforceRoleRestrictions();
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
            AppContext.getCallbacks().navigateBack(AccountRegistrationActivity.this);
        } else if (itemId == android.R.id.home) {
            AppContext.getCallbacks().navigateBack(AccountRegistrationActivity.this);
        } else if (itemId == R.id.action_bar_done) {
            this.enforceRoleRestrictions();
        }
        return super.onOptionsItemSelected(item);
    }

    private void enforceRoleRestrictions() {
        // The single & runs every required field's test, so each one shows its own error even
        // after an earlier field fails.
        boolean validInput = ((views.usernameField.testValidity() & views.emailConfirmationField.testValidity()) & views.firstNameField.testValidity()) & views.lastNameField.testValidity();
        // The referrer is optional and only validated when filled in
        if (!TextUtils.isEmpty(views.referrerField.getText()
                .toString())) {
            validInput = validInput & views.referrerField.testValidity();

        }
        // Any failed field shows one general validation message; the per-field errors come from
        // the validators.
        if (!validInput) {
            AppContext.getCallbacks().showError(AccountRegistrationActivity.this, new SyncException(getString(R.string.validation_error_message)));
        } else {
            User user = new User();
            // The GUID is made on the device, and the password is a generated nonce rather than
            // user input.
            user.guid = UUID.randomUUID().toString();
            user.email = views.usernameField.getText().toString();
            user.username = user.email;
            user.password = NonceGenerator.generate();

            user.firstNames = views.firstNameField.getText().toString();
            user.lastNames = views.lastNameField.getText().toString();
            user.referrer = views.referrerField.getText().toString();

            String selectedCountryName = views.countryField.getText().toString();
            String[] countries = AccountRegistrationActivity.this.getResources()
                    .getStringArray(R.array.country_array);
            String[] countyCodes = AccountRegistrationActivity.this.getResources()
                    .getStringArray(R.array.country_code_array);
            // Linear search for the typed name, ignoring case; with countries {"Spain", "France"},
            // typing "france" stops at index 1, while "Atlantis" runs through to index 2, which
            // equals the length.
            int countryIndex = 0;
            for (String countryName : countries) {
                if (countryName.equalsIgnoreCase(selectedCountryName)) {
                    break;
                }
                countryIndex++;
            }
            // A found index takes the code and the canonical spelling from the arrays; a name that
            // is not in the list gets code "ZZ" and keeps the text as typed.
            if (countryIndex < countries.length) {
                user.countryCode = countyCodes[countryIndex];
                user.country = countries[countryIndex];
            } else {
                user.countryCode = "ZZ";
                user.country = selectedCountryName;
            }
            // The username is saved to settings before the email confirmation is compared, so it
            // is kept even when the request is not sent.
            SettingsManager.getInstance()
                    .getSettings().username = views.usernameField.getText().toString();
            SettingsManager.getInstance()
                    .save();

            List<String> messages = new ArrayList<String>();
            // The two emails must match exactly, including case, because equals is used.
            if (!views.usernameField.getText().toString().equals(views.emailConfirmationField.getText().toString())) {
                messages.add(getString(R.string.emails_do_not_match));
            }
            if (messages.size() != 0) {
                String message = EntityUtils.joinLines(messages);
                AppContext.getCallbacks().showError(AccountRegistrationActivity.this, new SyncException(message));
            } else {
                try {
                    // validateEntity can throw for entity-level rules; that exception is shown to
                    // the user and the task is not started.
                    EntityUtils.validateEntity(user);
                    BaseAppCompatActivity.getLockHelper().execute(new RegistrationTask(user));
                } catch (Exception ex) {
                    AppContext.getCallbacks().showError(AccountRegistrationActivity.this, ex);
                }

            }
        }
    }

    @Override
    protected final void onLockFailure(Throwable throwable) {
        AppContext.getCallbacks().showError(AccountRegistrationActivity.this, throwable);
    }

    @Override
    protected final void onLockMessage(String message) {
        // The info dialog runs its callable when its action is chosen, and only then navigates to
        // account-created and closes this screen.
        DialogHelper.showInfoWithAction(this, this.getString(R.string.information), message, new Callable() {
            @Override
            public Object call() throws Exception {
                AppContext.getCallbacks().getNavigator().onAccountCreated(AccountRegistrationActivity.this);
                AccountRegistrationActivity.this.finish();
                return null;
            }
        });
    }

    final class RegistrationTask implements Callable<Object> {
        private User user;

        public RegistrationTask(User paramUser) {
            this.user = paramUser;
        }

        @Override
        public final Object call() throws Exception {
            String localObject = null;
            try {
                // A ServerException from the server is caught, and its message becomes the text
                // that is passed on.
                ServerApi.createUser(this.user);
            } catch (ServerApi.ServerException ex) {
                localObject = ex.getMessage();
            }
            // An empty server message means success, and the success text is formatted with the
            // user's email; any other message is passed on unchanged.
            String str = TextUtils.isEmpty(localObject) ? String.format(AccountRegistrationActivity.this.getString(R.string.successful_create_user_process), this.user.email) : localObject;
            // The resulting message, success or error, is reported by throwing it
            throw new ServerApi.ServerException(str);
        }
    }

    /**
     * Holds the form views that onCreate finds, for use in the listeners and in
     * enforceRoleRestrictions.
     */
    static final class RegistrationViews {
        FormEditText usernameField;
        FormEditText emailConfirmationField;
        FormEditText firstNameField;
        FormEditText lastNameField;
        AutoCompleteTextView countryField;
        FormEditText referrerField;
        View signupLayout;
        ImageView signupImage;
    }
}
