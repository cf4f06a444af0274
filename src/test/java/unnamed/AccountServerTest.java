/*
 * Runs the account features end to end against a local backend server, started before each test
 * and stopped after it. The tests drive screens under Robolectric or call the manager classes
 * directly. TestServers supplies users in given states (active, signed in or new) and waitFor,
 * which waits on a condition for results that the screens deliver after the click returns. Most
 * tests sign in or reset app data first, then act through a screen or a static helper, and then
 * check the result both locally and by asking the server again through authenticate or
 * syncFromServer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ixlara.ecat.activity.MainActivity;
import com.ixlara.ecat.activity.NotificationReceiverActivity;
import com.ixlara.ecat.activity.SynchronizationActivity;
import com.ixlara.ecat.commonui.activity.AccountActivationActivity;
import com.ixlara.ecat.commonui.activity.AccountRegistrationActivity;
import com.ixlara.ecat.commonui.activity.AccountSettingsActivity;
import com.ixlara.ecat.commonui.activity.AccountSignActivity;
import com.ixlara.ecat.commonui.activity.FeedbackActivity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.User;
import com.ixlara.ecat.core.data.domainentities.dtos.MessageDTO;
import com.ixlara.md.core.data.domainentities.BaseLicense;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

import stubs.server.BackendServer;

/**
 * The account jobs of the app against the backend stand-in, reached through the app's own
 * settings: the string common_server_root_uri (HTTP) and time_server_url (NTP) both point at this
 * machine, and the server is started on the ports they name.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServerTest {

    /**
     * Set to null by a test that stops the server itself, so stopServer does not stop it twice.
     */
    private BackendServer server;
    /**
     * The Robolectric application, used to build intents and to resolve strings compared with what
     * screens show.
     */
    private Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A new server for every test, paired with the stop in stopServer.
        server = TestServers.startWithTime(context);
    }

    @After
    public void stopServer() {
        // Skips the stop when a test has already stopped the server and cleared the field.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServerMessage() throws Exception {
        // activeUser gives an account with this password on the server, so only the wrong password
        // below can cause the refusal.
        User user = TestServers.activeUser("Chosen-123");
        try {
            SignInManager.authenticate(user.username, "not-the-password");
            fail("signed in with a wrong password");
        } catch (MessageDTO.KnownException e) {
            assertEquals(MessageDTO.ErrorCodeEnum.AUTHENTICATION_ERROR, e.errorCode);
            assertTrue(e.getMessage(), e.getMessage().contains("Wrong password"));
        }
    }

    @Test
    public void unreachableServerIsAConnectionError() throws Exception {
        // Stopping and clearing the field leaves nothing listening on the configured port and
        // keeps the After hook from stopping it again.
        server.stop();
        server = null;
        try {
            ServerApi.login("nobody@example.com", "x");
            fail("no server, yet an answer");
        } catch (ServerApi.ConnectionException e) {
            // The message begins with the localized server_unreachable text. startsWith allows
            // extra detail after it.
            assertTrue(e.getMessage().startsWith(context.getString(R.string.server_unreachable)));
        }
    }

    @Test
    public void signInRunsTheFirstSync() throws Exception {
        User user = TestServers.activeUser("Chosen-123");

        // SignInTask is an inner class created from the manager instance. Running call() on the
        // test thread completes the sign-in, first sync included, before the assertions run.
        SignInManager.getInstance().new SignInTask(user.username, "Chosen-123").call();

        assertTrue(SignInManager.isActive());
        assertEquals(user.username, SignInManager.getInstance().getUser().username);
        // A positive last-sync time on the device shows that the first sync ran as part of
        // sign-in.
        assertTrue(AppSession.getInstance().getDevice().userLastSyncTs > 0);
        assertFalse(SignInManager.needsInitialSync());
    }

    @Test
    public void syncIsRefusedWithoutSignedInUser() {
        // With no signed-in user left, the sync call returns false rather than throwing, and sync
        // is reported as not allowed.
        AppSession.resetAppData();
        assertFalse(SyncManager.getInstance().runSyncChanges(true, true, true));
        assertFalse(SyncManager.isSyncAllowed());
    }

    @Test
    public void signInScreenSignsInAndReturnsOk() throws Exception {
        User user = TestServers.activeUser("Chosen-123");
        AppSession.resetAppData();

        // The intent pre-fills the username and password, so one tap on the sign-in layout is
        // enough.
        final AccountSignActivity activity = Robolectric.buildActivity(AccountSignActivity.class,
                AccountSignActivity.createIntent(context, user.username, "Chosen-123")).setup().get();
        activity.findViewById(R.id.lyt_signin).performClick();

        // The screen finishes itself once the sign-in completes, and only then is its result code
        // read.
        assertTrue(TestServers.waitFor(() -> activity.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(SignInManager.isActive());
        assertEquals(user.username, SignInManager.getInstance().getUser().username);
    }

    @Test
    public void feedbackScreenSendsTheMessage() throws Exception {
        TestServers.signedInUser("Chosen-123");

        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class,
                FeedbackActivity.createIntent(context, "Hello", "The catalogue works")).setup().get();
        // Done sends the message. Success shows in an alert dialog whose message view must match
        // successful_message_sent.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_done));

        assertTrue(TestServers.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.successful_message_sent),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void feedbackScreenKeepsAnEmptyMessage() throws Exception {
        TestServers.signedInUser("Chosen-123");

        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class,
                FeedbackActivity.createIntent(context, "Hello", "")).setup().get();
        // An empty body is caught on the screen: the message field gets an error and no alert
        // dialog opens.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_done));
        ShadowLooper.idleMainLooper();

        TextView message = activity.findViewById(R.id.txt_message);
        assertNotNull(message.getError());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void syncGuardLetsTheJobRunAfterTheFirstSync() throws Exception {
        TestServers.signedInUser("Chosen-123");
        // Each slot records whether one of the two callables ran: slot 0 for the first, slot 1 for
        // the second.
        final boolean[] ran = new boolean[2];

        // A signed-in user has already synced, so the guard runs only the first callable.
        SyncGuard.ensureSynced(Robolectric.setupActivity(Activity.class),
                () -> { ran[0] = true; return null; }, () -> { ran[1] = true; return null; });

        assertTrue(ran[0]);
        assertFalse(ran[1]);
    }

    @Test
    public void syncGuardStopsTheJobWhenTheClockIsBeforeTheLastSync() throws Exception {
        TestServers.signedInUser("Chosen-123");
        // Puts the last sync 86,400,000 ms (24 hours) after the current true time, so the clock
        // now reads earlier than the last sync.
        AppSession.getInstance().getDevice().userLastSyncTs = TrueTimeHelper.now().getMillis() + 86400000L;
        final boolean[] ran = new boolean[2];

        SyncGuard.ensureSynced(Robolectric.setupActivity(Activity.class),
                () -> { ran[0] = true; return null; }, () -> { ran[1] = true; return null; });

        // In that case the guard runs only the second callable and shows an alert dialog.
        assertFalse(ran[0]);
        assertTrue(ran[1]);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void registrationScreenCreatesAnAccountWaitingForActivation() throws Exception {
        // Eight characters of a nonce make the address unique, so registration does not collide
        // with an existing account.
        String email = "user" + NonceGenerator.generate().substring(0, 8) + "@example.com";
        AccountRegistrationActivity activity = Robolectric.buildActivity(AccountRegistrationActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.txt_username)).setText(email);
        ((TextView) activity.findViewById(R.id.txt_email_confirmation)).setText(email);
        ((TextView) activity.findViewById(R.id.txt_first_name)).setText("Ana");
        ((TextView) activity.findViewById(R.id.txt_last_name)).setText("Diaz");
        ((TextView) activity.findViewById(R.id.txt_country)).setText("Spain");

        activity.findViewById(R.id.lyt_signup).performClick();

        assertTrue(TestServers.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        String shown = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message)).getText().toString();
        // The success text is a format string with the email filled in.
        assertEquals(String.format(context.getString(R.string.successful_create_user_process), email), shown);
        try {
            // The screen asks for no password, so the account's password is not one the test
            // knows. Any guess must be refused with AUTHENTICATION_ERROR.
            SignInManager.authenticate(email, "not-the-generated-password");
            fail("the generated password is the only one");
        } catch (MessageDTO.KnownException e) {
            assertEquals(MessageDTO.ErrorCodeEnum.AUTHENTICATION_ERROR, e.errorCode);
        }
    }

    @Test
    public void licencePurchaseAsksThePasswordThenOpensThePurchaseScreen() throws Exception {
        TestServers.signedInUser("Chosen-123");
        Activity activity = Robolectric.setupActivity(Activity.class);

        // The purchase flow first asks for the password in an alert dialog. The right password
        // lets it start the purchase screen, which is checked by class name.
        LicenseNotifier.openLicensePurchase(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.txt_password)).setText("Chosen-123");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // peek leaves the intent queued, so getNextStartedActivity below can still read it.
        assertTrue(TestServers.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals("com.ixlara.paypal.AppLicensesPaypalActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening the purchase screen grants no CATALOG_SYNC licence yet.
        assertFalse(LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.CATALOG_SYNC));
    }

    /** A business of the signed-in user, saved on this install only. */
    private static Business savedBusinessOfTheUser() {
        // Saved on this install only, so it stays a pending change until a sync sends it. Six
        // nonce characters keep the name unique.
        Business business = new Business();
        business.name = "Casa " + NonceGenerator.generate().substring(0, 6);
        // Needs a signed-in user; when signed out, getUser() gives null and this line fails.
        business.userGuid = SignInManager.getInstance().getUser().guid;
        EntityRepository.saveWithTimestamps(business);
        return business;
    }

    @Test
    public void businessSavedOnOneInstallReachesAFreshInstallThroughSync() throws Exception {
        User user = TestServers.signedInUser("Chosen-123");
        Business business = savedBusinessOfTheUser();
        BusinessManager.setCurrentBusiness(business);
        assertTrue(EntitySync.hasPendingChanges());

        // A full sync uploads the business and clears the pending state.
        assertTrue(SyncManager.getInstance().runSyncChanges(true, true, true));
        assertFalse(EntitySync.hasPendingChanges());

        // A fresh install: no local data, then the same account signs in.
        AppSession.resetAppData();
        // The empty list shows that the business can only come back from the server.
        assertTrue(EntityRepository.getAll(Business.class).isEmpty());
        // Signing in again runs the first sync, which brings the user's businesses down.
        SignInManager.getInstance().new SignInTask(user.username, "Chosen-123").call();

        boolean found = false;
        for (Business b : EntityRepository.getAll(Business.class)) {
            // found becomes true if any business has both the same guid and the same name.
            found |= business.guid.equals(b.guid) && business.name.equals(b.name);
        }
        assertTrue(found);
    }

    @Test
    public void synchronizationScreenSyncsTheChosenBusiness() throws Exception {
        TestServers.signedInUser("Chosen-123");
        Business business = savedBusinessOfTheUser();

        final SynchronizationActivity activity = Robolectric.buildActivity(SynchronizationActivity.class).setup().get();
        android.widget.Spinner list = activity.findViewById(R.id.business_list);
        // Selects the business by guid among the spinner's entries, skipping entries that are not
        // Business objects. If nothing matches, the selection stays as it was.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Business && business.guid.equals(((Business) list.getItemAtPosition(i)).guid)) {
                list.setSelection(i);
            }
        }
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_sync));

        // Success is detected by the latest toast text, polled until it matches.
        assertTrue(TestServers.waitFor(() -> context.getString(R.string.successful_synchronization_process).equals(ShadowToast.getTextOfLatestToast())));
        // Syncing the chosen business also makes it the current one.
        assertEquals(business.guid, BusinessManager.getCurrentBusiness().guid);
        assertFalse(EntitySync.hasPendingChanges());
    }

    @Test
    public void profileEditedOnTheSettingsScreenComesBackFromTheServer() throws Exception {
        TestServers.signedInUser("Chosen-123");

        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.first_name_text)).setText("Beatriz");
        // a new password with characters that a username may not hold
        activity.findViewById(R.id.change_password_button).performClick();
        // The change-password button opens its own alert dialog, which the positive button closes
        // at once when both entries match.
        AlertDialog newPassword = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) newPassword.findViewById(R.id.txt_password)).setText("New pass!1");
        ((TextView) newPassword.findViewById(R.id.txt_confirm_password)).setText("New pass!1");
        newPassword.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(newPassword.isShowing());
        // Done sends the edits. The next showing alert dialog, other than the password one, marks
        // the save as done.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_done));

        assertTrue(TestServers.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != newPassword
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        // Reads the user back from the server to show that the first name was stored there, then
        // signs in with the new password.
        assertEquals("Beatriz", SignInManager.syncFromServer().user.toUser().firstNames);
        assertNotNull(SignInManager.authenticate(SignInManager.getInstance().getUser().username, "New pass!1").user);
    }

    @Test
    public void logoutWithoutPendingChangesSignsOut() throws Exception {
        TestServers.signedInUser("Chosen-123");
        Activity activity = TestData.themedActivity();

        // logout asks for confirmation first. With nothing pending, accepting it signs out.
        AccountActions.logout(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(TestServers.waitFor(() -> SignInManager.isDisconnected()));
        try {
            // Any exception here fails the test.
            SignInManager.syncFromServer();
        } catch (Exception e) {
            fail("a signed-out app asks the server nothing: " + e);
        }
    }

    @Test
    public void closeAccountFromTheSettingsScreenAfterThePassword() throws Exception {
        User user = TestServers.signedInUser("Chosen-123");

        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        // Closing takes two dialogs in order: a confirmation, then a password prompt that appears
        // only after the confirmation is accepted, which waitFor detects.
        activity.findViewById(R.id.btn_close_account).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestServers.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != question));
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) password.findViewById(R.id.txt_password)).setText("Chosen-123");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(TestServers.waitFor(() -> SignInManager.getInstance().getUser() == null));
        // After closing, the app starts its home screen, whichever class the callbacks name.
        assertEquals(AppContext.getCallbacks().getHomeClass().getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The server still authenticates the closed account but reports status CLOSED.
        assertEquals(User.UserStatusEnum.CLOSED,
                SignInManager.authenticate(user.username, "Chosen-123").user.toUser().getStatusEnum());
    }

    @Test
    public void activationScreenSetsThePasswordAndSignsIn() throws Exception {
        // newUser is created on the server directly and then signed in, which leaves it waiting
        // for activation rather than active.
        User user = TestServers.newUser();
        ServerApi.createUser(user);
        SignInManager.getInstance().new SignInTask(user.username, user.password).call();
        assertTrue(SignInManager.isWaitingActivation());

        AccountActivationActivity activity = Robolectric.buildActivity(AccountActivationActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.txt_password)).setText("Chosen 123!");
        ((TextView) activity.findViewById(R.id.txt_password_repeated)).setText("Chosen 123!");
        ((TextView) activity.findViewById(R.id.txt_secret_question)).setText("First pet");
        ((TextView) activity.findViewById(R.id.txt_secret_answer)).setText("Rex");
        // Activation sets a new password and a secret question. The screen finishes once the
        // session is active.
        activity.findViewById(R.id.lyt_activate_user).performClick();

        assertTrue(TestServers.waitFor(() -> SignInManager.isActive()));
        assertTrue(activity.isFinishing());
        // The new password now works, and the server reports the account as ACTIVE.
        assertEquals(User.UserStatusEnum.ACTIVE,
                SignInManager.authenticate(user.username, "Chosen 123!").user.toUser().getStatusEnum());
    }

    @Test
    public void invalidTokenNoticeAsksThePasswordOnItsScreenAndClosesItOnceSignedIn() throws Exception {
        TestServers.signedInUser("Chosen-123");
        // Builds the intent that the home screen would get for an INVALID_TOKEN error, with the
        // exception attached.
        Intent notice = MainActivity.newNotificationIntent(context, NotificationHelper.NotificationType.SIMPLE_DIALOG_MESSAGE,
                null, "Session expired", new MessageDTO.KnownException(MessageDTO.ErrorCodeEnum.INVALID_TOKEN, "Session expired"));
        // the home screen hands the notice's extras on to the receiver (AppStartTest)
        Intent opened = new Intent(context, NotificationReceiverActivity.class).putExtras(notice.getExtras());
        // Only the extras are copied, into an intent aimed at the receiver screen.
        NotificationReceiverActivity receiver = Robolectric.buildActivity(NotificationReceiverActivity.class, opened).setup().get();

        // Accepting the notice opens a password prompt on the same screen, which stays open until
        // sign-in completes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(receiver.isFinishing());
        ((TextView) password.findViewById(R.id.txt_password)).setText("Chosen-123");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestServers.waitFor(receiver::isFinishing));
    }

    @Test
    public void forgottenPasswordIsReplacedByTheServer() throws Exception {
        User user = TestServers.activeUser("Chosen-123");
        // With local data cleared, the forgotten-password dialog for the user's email sends its
        // request when accepted.
        AppSession.resetAppData();
        AccountSignActivity activity = Robolectric.buildActivity(AccountSignActivity.class).setup().get();

        AccountSignActivity.showEmailDialog(activity, user.email);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Keeps checking until the old password is refused with AUTHENTICATION_ERROR, which means
        // the server replaced it. While the old password still works, the check returns false and
        // waiting continues.
        assertTrue(TestServers.waitFor(() -> {
            try {
                SignInManager.authenticate(user.username, "Chosen-123");
                return false;
            } catch (MessageDTO.KnownException e) {
                return e.errorCode == MessageDTO.ErrorCodeEnum.AUTHENTICATION_ERROR;
            }
        }));
    }

    @Test
    public void actionNeedingAnAccountLeadsToTheSignInScreen() throws Exception {
        AppSession.resetAppData();
        Activity activity = TestData.themedActivity();

        // Signed out, the check returns false and shows a dialog. Accepting it starts the sign-in
        // screen for a result, carrying the request code passed in (7).
        assertFalse(AccountActions.requireActiveAccount(activity, 7));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AccountSignActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(7, next.requestCode);
    }
}
