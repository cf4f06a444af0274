/*
 * Manages the signed-in user and the account flows: sign-in, sign-out, sign-in-and-sync, password
 * recovery and account closing. Public entry points wrap each flow in a task and hand it to that
 * flow's own lazily created CancellableTask, and the flows report progress as AuthEvent broadcasts
 * on action strings built from the app's intent prefix. Steps that touch server or local data hold
 * SyncManager's state lock, so they do not interleave with syncing. The current User is cached in
 * memory and read back from SecurePrefs on demand; saveUser persists it and drops the cache, so
 * the next getUser reloads the stored copy.
 */
package unnamed;

import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.Menu;
import com.ixlara.ecat.core.data.domainentities.User;
import com.ixlara.ecat.core.data.domainentities.dtos.MessageDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithUserGuid;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SignInManager {
    private static final String TAG = SignInManager.class.getSimpleName();
    private static SignInManager instance;
    /**
     * These action strings are computed once during class initialization, so AppContext must
     * already hold the application when the class is first used.
     */
    public static String signInAction = AppInfo.getIntentActionPrefix(AppContext.getApplication()) + "USER_SIGNIN";
    public static String passwordRecoveryAction = AppInfo.getIntentActionPrefix(AppContext.getApplication()) + "USER_PASSWORD_RECOVERY";
    public static String signOutAction = AppInfo.getIntentActionPrefix(AppContext.getApplication()) + "USER_SIGNOUT";
    public static String closeAccountAction = AppInfo.getIntentActionPrefix(AppContext.getApplication()) + "CLOSE_ACCOUNT";

    public CancellableTask queue;
    /**
     * One queue per flow, each created on first request by its getter.
     */
    private CancellableTask signInQueue;
    private CancellableTask signOutQueue;
    private CancellableTask passwordRecoveryQueue;
    /**
     * Cached signed-in user; null means the next getUser call loads it from SecurePrefs.
     */
    private User user;
    private CancellableTask signInAndSyncQueue;

    /**
     * True when an active user still lacks a first sync of user data, or of the current menu or
     * business when one is selected; a last-sync timestamp of 0 marks data never synced. For
     * example, an active user with a business selected and businessLastSyncTs 0 needs a sync even
     * if userLastSyncTs is set. The current business is restored first so the business check sees
     * the persisted selection.
     */
    public static boolean needsInitialSync() {
        BusinessManager.restoreCurrentBusiness();
        return isActive()
                &&
                (AppSession.getInstance().getDevice().userLastSyncTs == 0
                        ||
                        (MenuManager.getCurrentMenu() != null
                                &&
                                AppSession.getInstance().getDevice().menuLastSyncTs == 0
                        )
                        ||
                        (BusinessManager.getCurrentBusiness() != null
                                &&
                                AppSession.getInstance().getDevice().businessLastSyncTs == 0));
    }

    private SignInManager() {
    }

    /**
     * Each of these getters creates its queue on the first call and returns that same queue
     * afterwards, so all tasks of one flow go through one CancellableTask.
     */
    public final CancellableTask getPasswordRecoveryQueue() {
        if (passwordRecoveryQueue == null)
            passwordRecoveryQueue = new CancellableTask(null);
        return passwordRecoveryQueue;
    }

    public final CancellableTask getSignInQueue() {
        if (signInQueue == null)
            signInQueue = new CancellableTask(null);
        return signInQueue;
    }

    public final CancellableTask getSignOutQueue() {
        if (signOutQueue == null)
            signOutQueue = new CancellableTask(null);
        return signOutQueue;
    }

    public final CancellableTask getSignInAndSyncQueue() {
        if (signInAndSyncQueue == null)
            signInAndSyncQueue = new CancellableTask(null);
        return signInAndSyncQueue;
    }

    /**
     * Synchronized so concurrent first calls still create just one manager.
     */
    public static synchronized SignInManager getInstance() {
        if (instance == null)
            instance = new SignInManager();
        return instance;
    }

    /**
     * Loads the user stored under "UPK" only when nothing is cached, and on each such load records
     * the user's guid and username as crash data, or empty strings when no user is stored, so
     * crash reports name the signed-in user.
     */
    public final synchronized User getUser() {

        if (user == null) {
            user = SecurePrefs.getPref(User.class, "UPK");

            if (user != null) {
                AppInitializer.putCrashData(AppInitializer.CrashDataKey.USER_GUID, user.guid);
                AppInitializer.putCrashData(AppInitializer.CrashDataKey.USER_NAME, user.username);
            } else {
                AppInitializer.putCrashData(AppInitializer.CrashDataKey.USER_GUID, "");
                AppInitializer.putCrashData(AppInitializer.CrashDataKey.USER_NAME, "");
            }
        }

        return user;
    }

    public final synchronized void setUser(User user) {
        this.user = user;
    }

    /**
     * Persists the cached user, which may be null, then clears the cache so the next getUser
     * rereads the stored copy and refreshes the crash data.
     */
    public final synchronized void saveUser() {
        SecurePrefs.saveEntity("UPK", user);
        user = null;
    }

    /**
     * Returns at once; the result arrives as AuthEvent broadcasts on signInAction.
     */
    public final void signIn(String username, String password) {
        SignInTask task = new SignInTask(username, password);
        getSignInQueue().execute(task);
    }

    /**
     * The flag decides whether pending changes are synced before signing out; SignOutTask always
     * also logs out on the server.
     */
    public final void signOut(boolean performSignOutFlag) {
        SignOutTask task = new SignOutTask(performSignOutFlag);
        getSignOutQueue().execute(task);
    }

    /**
     * The sign-out step always runs and never logs out on the server; signOutFirst only decides
     * whether it syncs changes first.
     */
    public final void signInAndSync(boolean signOutFirst, String username, String password) {
        SignInAndSyncTask task = new SignInAndSyncTask(signOutFirst, username, password);
        getSignInAndSyncQueue().execute(task);
    }

    /**
     * These status checks read the user through getUser, so they may load it from storage; a
     * missing user counts as disconnected but neither active nor waiting for activation.
     */
    public static boolean isActive() {
        User user = getInstance().getUser();
        return user != null && user.getStatusEnum() == User.UserStatusEnum.ACTIVE;
    }

    public static boolean isWaitingActivation() {
        User user = getInstance().getUser();
        return user != null && user.getStatusEnum() == User.UserStatusEnum.WAITING_ACTIVATION;
    }

    public static boolean isDisconnected() {
        User user = getInstance().getUser();
        return user == null || user.getStatusEnum() == User.UserStatusEnum.DISCONNECTED;
    }

    /**
     * Returns true only when the optional sync succeeded and the optional server logout and data
     * reset finished. A failed sync returns false after only the STARTED event, while an exception
     * broadcasts USER_SIGNOUT_ERROR and shows a notification: the unreachable-server kind for
     * connection errors and the general sync error otherwise.
     */
    public static boolean performSignOut(boolean sync, boolean logoutServer) {
        boolean signedOutSuccessfully;

        // Sent before taking the lock, so listeners hear it even while a running sync holds the
        // lock.
        BroadcastEvents.sendEvent(SignInManager.signOutAction, AuthEvent.USER_SIGNOUT_STARTED);
        synchronized (SyncManager.getStateLock()) {
            signedOutSuccessfully = true;

            try {
                // With sync false the flag stays true and the data is reset without pushing
                // changes.
                if (sync)
                    signedOutSuccessfully =
                            SyncManager.getInstance().runSyncChanges(true, true, true);

                if (signedOutSuccessfully) {

                    if (logoutServer)
                        ServerApi.logout();

                    // Local data is wiped only after the sync and server logout succeed, so
                    // unsynced changes survive a failed sync.
                    AppSession.resetAppData();

                    BroadcastEvents.sendEvent(SignInManager.signOutAction,
                            AuthEvent.USER_SIGNOUT_SUCCESS);

                    return true;
                }
            } catch (Exception e) {
                BroadcastEvents.sendEventWithException(SignInManager.signOutAction,
                        AuthEvent.USER_SIGNOUT_ERROR, e);

                if (e instanceof ServerApi.ConnectionException)
                    NotificationHelper.showErrorOfType(e, NotificationHelper.NotificationType.UNREACHABLE_SERVER);
                else
                    NotificationHelper.showErrorWithId(e, MessageDTO.ErrorCodeEnum.GENERAL_SYNC.mCodeValue);
            }
        }
        return false;
    }

    /**
     * Returns a new list of the Business and Menu classes on each call; the unchecked casts let
     * callers request it for any BaseEntity subtype.
     */
    public static <T extends BaseEntity> List<Class<T>> getSyncEntityClasses() {
        ArrayList<Class<T>> entityClassesList = new ArrayList();
        entityClassesList.add((Class<T>) Business.class);
        entityClassesList.add((Class<T>) Menu.class);
        return entityClassesList;
    }

    public static boolean isDemoUser(User user) {
        return (user == null) ? false : isDemoUsername(user.username);
    }

    /**
     * Matches exactly "demo" or a seven-character name starting with "demo_": "demo_42" matches,
     * while "demo_1" and "demo_123" do not; null never matches.
     */
    public static boolean isDemoUsername(String username) {
        return (username != null)
                && (username.equals("demo") || (username.length() == 7 && username.startsWith("demo_")));
    }

    /**
     * Logs in under the state lock, then stores and persists the returned JWT, cancels any
     * invalid-token notification left from an earlier failure, and applies licenses and server
     * data from the result. If login throws, none of these steps run. LoginResult is passed where
     * a SessionInfo is expected, so it carries the user, license and server fields read later.
     */
    public static ServerApi.LoginResult authenticate(String username, String password) throws Exception {
        synchronized (SyncManager.getStateLock()) {
            ServerApi.LoginResult loginResult = ServerApi.login(username, password);
            // The token is persisted before applySyncResult, so it is kept even if applying the
            // session data then throws.
            JwtHolder.getInstance().setJwt(loginResult.jwt);
            JwtHolder.getInstance().saveJwt();
            NotificationHelper.cancel(MessageDTO.ErrorCodeEnum.INVALID_TOKEN.mCodeValue);
            applySyncResult(loginResult);
            return loginResult;
        }
    }

    /**
     * A null result leaves stored state untouched, sends no success broadcast and is returned as
     * is.
     */
    public static ServerApi.SessionInfo syncFromServer() throws Exception {
        synchronized (SyncManager.getStateLock()) {
            ServerApi.SessionInfo sessionInfo = ServerApi.fetchUserDeviceData();
            if (sessionInfo != null) {
                applySyncResult(sessionInfo);
                BroadcastEvents.sendEvent(SyncManager.SYNC_KEY, SyncManager.SyncStatus.SYNC_CHANGES_SUCCESS);
            }
            return sessionInfo;
        }
    }

    /**
     * Copies the session's user, device and compilation license lists into the license cache and
     * saves it. It then writes the user guid and server list into the server registry prefs,
     * clears the registry's cached value and saves the prefs under "S1PK". Device info on both is
     * refreshed from the application context first. The session must carry a user, since its guid
     * is read unconditionally.
     */
    private static void applySyncResult(ServerApi.SessionInfo sessionInfo) {
        ServerLicenseCache.getInstance().getServerLicenses().updateDevice(AppContext.getApplication());
        ServerLicenseCache.getInstance().getServerLicenses().userLicenseList = sessionInfo.userLicenses;
        ServerLicenseCache.getInstance().getServerLicenses().deviceLicenseList = sessionInfo.deviceLicenses;
        ServerLicenseCache.getInstance().getServerLicenses().compilationLicenseList = sessionInfo.compilationLicenses;
        ServerLicenseCache.getInstance().saveServerLicenses();

        ServerRegistry.getInstance().getPrefs().initDeviceInfo(AppContext.getApplication());
        ServerRegistry.getInstance().getPrefs().userGuid = sessionInfo.user.getGuid();
        ServerRegistry.getInstance().getPrefs().serverList = sessionInfo.servers;

        ServerRegistry se1 = ServerRegistry.getInstance();
        se1.cached = null;
        if (se1.prefs != null)
            se1.prefs.initDeviceInfo(AppContext.getApplication());

        SecurePrefs.saveEntity("S1PK", se1.prefs);
    }

    /**
     * Asks the server to close the account under the state lock; only after that call returns is
     * local app data wiped, followed by CLOSE_ACCOUNT_SUCCESS carrying the server's message, and
     * the method returns true. Any exception is broadcast as CLOSE_ACCOUNT_ERROR, shown as a
     * notification chosen as in performSignOut, and yields false.
     */
    public static boolean closeAccount() {

        BroadcastEvents.sendEvent(closeAccountAction, AuthEvent.CLOSE_ACCOUNT_STARTED);

        synchronized (SyncManager.getStateLock()) {
            try {
                String successMessage = ServerApi.closeAccount();

                AppSession.resetAppData();

                BroadcastEvents.sendEventWithMessage(closeAccountAction,
                        AuthEvent.CLOSE_ACCOUNT_SUCCESS, successMessage);

                return true;
            } catch (Exception e) {
                BroadcastEvents.sendEventWithException(closeAccountAction, AuthEvent.CLOSE_ACCOUNT_ERROR, e);
                if (e instanceof ServerApi.ConnectionException)
                    NotificationHelper.showErrorOfType(e, NotificationHelper.NotificationType.UNREACHABLE_SERVER);
                else
                    NotificationHelper.showErrorWithId(e, MessageDTO.ErrorCodeEnum.GENERAL_SYNC.mCodeValue);
            }
        }
        return false;
    }

    /**
     * Broadcast payloads: a STARTED event opens a flow, and SUCCESS, ERROR or, for sign-in,
     * WAITING_ACTIVATION report how it ended.
     */
    public enum AuthEvent {
        USER_SIGNIN_STARTED,
        USER_SIGNIN_SUCCESS,
        USER_SIGNIN_WAITING_ACTIVATION,
        USER_SIGNIN_ERROR,
        USER_PASSWORD_RECOVERY_STARTED,
        USER_PASSWORD_RECOVERY_SUCCESS,
        USER_PASSWORD_RECOVERY_ERROR,
        USER_SIGNOUT_STARTED,
        USER_SIGNOUT_SUCCESS,
        USER_SIGNOUT_ERROR,
        CLOSE_ACCOUNT_STARTED,
        CLOSE_ACCOUNT_SUCCESS,
        CLOSE_ACCOUNT_ERROR,
    }

    /**
     * Requests reactivation for a username without taking the state lock. A ServerException still
     * counts as success, its message becoming the result text, and an empty result falls back to
     * the standard reset-password text. Only other exceptions produce
     * USER_PASSWORD_RECOVERY_ERROR.
     */
    public final class PasswordRecoveryTask implements Callable<Object> {
        private String username;

        public PasswordRecoveryTask(String username) {
            this.username = username;
        }

        @Override
        public final Object call() throws Exception {
            try {
                BroadcastEvents.sendEvent(SignInManager.passwordRecoveryAction,
                        AuthEvent.USER_PASSWORD_RECOVERY_STARTED);
                String successMessage;

                try {
                    successMessage = ServerApi.reactivateUser(username);
                } catch (ServerApi.ServerException e) {
                    successMessage = e.getMessage();
                }

                successMessage = (TextUtils.isEmpty(successMessage)) ?
                        AppContext.getApplication().getString(R.string.successful_reset_password_process)
                        : successMessage;

                BroadcastEvents.sendEventWithMessage(SignInManager.passwordRecoveryAction,
                        AuthEvent.USER_PASSWORD_RECOVERY_SUCCESS, successMessage);
            } catch (Exception e) {
                BroadcastEvents.sendEventWithException(SignInManager.passwordRecoveryAction,
                        AuthEvent.USER_PASSWORD_RECOVERY_ERROR, e);
            }
            return null;
        }
    }

    /**
     * Signs out first, then runs the same sign-in steps as SignInTask, but only when that sign-out
     * returned true; otherwise it ends with no sign-in events.
     */
    final class SignInAndSyncTask implements Callable<Object> {
        private boolean signOutFirst;
        private String username;
        private String password;

        public SignInAndSyncTask(boolean signOutFirst, String username, String password) {
            this.signOutFirst = signOutFirst;
            this.username = username;
            this.password = password;
        }

        @Override
        public final Object call() throws Exception {
            if (performSignOut(signOutFirst, false)) {
                BroadcastEvents.sendEvent(signInAction, AuthEvent.USER_SIGNIN_STARTED);

                synchronized (SyncManager.getStateLock()) {
                    try {
                        User currentUser = getInstance().getUser();
                        // Captured before the stored user is replaced: signing in again as the
                        // same username keeps the device's sync state and settings, while a
                        // different or first user resets them below.
                        boolean obtainingNewToken = (currentUser != null && currentUser.username.equals(username));

                        // authenticate takes the state lock again while this block holds it, which
                        // Java's reentrant monitors allow.
                        ServerApi.SessionInfo authenticationResult = authenticate(username, password);

                        User signedUpUser = authenticationResult.user.toUser();
                        // Cleared before the user is cached and saved, so the stored user carries
                        // no password.
                        signedUpUser.password = null;
                        getInstance().setUser(signedUpUser);
                        getInstance().saveUser();

                        // Read back through getUser, which reloads the just-saved user because
                        // saveUser cleared the cache; the reload also refreshes the crash data.
                        String newUserGuid = getInstance().getUser().guid;

                        // Assign the signed-in user to stored entities that have no owner yet
                        for (Class<?> entityClass : SyncManager.getSyncEntityClasses())
                            if (IEntityWithUserGuid.class.isAssignableFrom(entityClass)) {
                                for (Object item : EntityRepository.getAll((Class<BaseEntity>) entityClass)) {
                                    IEntityWithUserGuid entity = (IEntityWithUserGuid) item;
                                    // Entities that already carry a guid, even another user's,
                                    // keep it.
                                    if (TextUtils.isEmpty(entity.getUserGuid())) {
                                        entity.setUserGuid(newUserGuid);
                                        EntityRepository.saveEntity((BaseEntity) entity, false);
                                    }
                                }
                            }

                        // For a new user the device is rebound to their guid and userLastSyncTs is
                        // zeroed, which makes needsInitialSync true once the user is active;
                        // settings also return to defaults.
                        if (!obtainingNewToken) {
                            AppSession.getInstance().getDevice().userGuid = signedUpUser.guid;
                            AppSession.getInstance().getDevice().userLastSyncTs = 0;
                            AppSession.getInstance().saveDevice();
                            AppSession.resetSettingsToDefaults();
                        }

                        // A non-empty server message is shown as an error notification even when
                        // sign-in goes on to succeed.
                        if (!TextUtils.isEmpty(authenticationResult.message))
                            NotificationHelper.showError(new Throwable(authenticationResult.message));

                        // WAITING_ACTIVATION broadcasts that event and ends the task, and ACTIVE
                        // broadcasts success and then syncs changes. Any other status throws with
                        // a status-specific message, which the catch below turns into
                        // USER_SIGNIN_ERROR. In all three cases the user and entity updates above
                        // are already saved.
                        if (signedUpUser.getStatusEnum() == User.UserStatusEnum.WAITING_ACTIVATION) {
                            BroadcastEvents.sendEvent(signInAction,
                                    AuthEvent.USER_SIGNIN_WAITING_ACTIVATION);
                        } else if (signedUpUser.getStatusEnum() != User.UserStatusEnum.ACTIVE) {
                            String message;

                            if (signedUpUser.getStatusEnum() == User.UserStatusEnum.INACTIVE)
                                message = AppContext.getApplication().getString(R.string.inactive_account_status);
                            else if (signedUpUser.getStatusEnum() == User.UserStatusEnum.CLOSED)
                                message = AppContext.getApplication().getString(R.string.closed_account_status);
                            else
                                message = AppContext.getApplication().getString(R.string.unknown_account_status);

                            throw new Exception(message);
                        } else {
                            BroadcastEvents.sendEvent(signInAction, AuthEvent.USER_SIGNIN_SUCCESS);

                            SyncManager.getInstance().runSyncChanges(false, false, false);
                        }
                    } catch (Exception e) {
                        // Connection failures show the unreachable-server notification, anything
                        // else the general sync error, as in performSignOut.
                        BroadcastEvents.sendEventWithException(signInAction, AuthEvent.USER_SIGNIN_ERROR, e);
                        if (e instanceof ServerApi.ConnectionException)
                            NotificationHelper.showErrorOfType(e, NotificationHelper.NotificationType.UNREACHABLE_SERVER);
                        else
                            NotificationHelper.showErrorWithId(e, MessageDTO.ErrorCodeEnum.GENERAL_SYNC.mCodeValue);
                    }
                }
            }
            return null;
        }
    }

    final class SignOutTask implements Callable<Object> {
        private boolean performSignOutFlag;
        private boolean clearLocalData;

        public SignOutTask(boolean performSignOutFlag) {
            this.performSignOutFlag = performSignOutFlag;
            // Always true and passed as the logoutServer argument, so this sign-out always logs
            // out on the server.
            this.clearLocalData = true;
        }

        @Override
        public final Object call() throws Exception {
            performSignOut(performSignOutFlag, clearLocalData);
            return null;
        }

    }

    /**
     * Same sign-in steps as SignInAndSyncTask but without the sign-out before them: it
     * authenticates, saves the user without password, assigns unowned entities, resets device sync
     * state for a different user and reports the outcome by account status.
     */
    final class SignInTask implements Callable<Object> {
        private String username;
        private String password;

        public SignInTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        public final Object call() throws Exception {
            // Sent before waiting for the state lock, so listeners see the start even while a sync
            // is running.
            BroadcastEvents.sendEvent(signInAction, AuthEvent.USER_SIGNIN_STARTED);

            synchronized (SyncManager.getStateLock()) {
                try {
                    User currentUser = getInstance().getUser();
                    // Decided before the user is replaced; only a different or first username
                    // resets device sync state and settings below.
                    boolean obtainingNewToken = (currentUser != null
                            && currentUser.username.equals(username));

                    ServerApi.SessionInfo authenticationResult = authenticate(username, password);

                    User signedUpUser = authenticationResult.user.toUser();
                    signedUpUser.password = null;
                    getInstance().setUser(signedUpUser);
                    getInstance().saveUser();

                    String newUserGuid = getInstance().getUser().guid;

                    // Assign the signed-in user to stored entities that have no owner yet
                    for (Class<?> entityClass : SyncManager.getSyncEntityClasses())
                        if (IEntityWithUserGuid.class.isAssignableFrom(entityClass)) {
                            for (Object item : EntityRepository.getAll((Class<BaseEntity>) entityClass)) {
                                IEntityWithUserGuid entity = (IEntityWithUserGuid) item;
                                if (TextUtils.isEmpty(entity.getUserGuid())) {
                                    entity.setUserGuid(newUserGuid);
                                    EntityRepository.saveEntity((BaseEntity) entity, false);
                                }
                            }
                        }

                    if (!obtainingNewToken) {
                        AppSession.getInstance().getDevice().userGuid = signedUpUser.guid;
                        AppSession.getInstance().getDevice().userLastSyncTs = 0;
                        AppSession.getInstance().saveDevice();
                        AppSession.resetSettingsToDefaults();
                    }

                    if (!TextUtils.isEmpty(authenticationResult.message))
                        NotificationHelper.showError(new Throwable(authenticationResult.message));

                    // The outcome depends on account status exactly as in SignInAndSyncTask, with
                    // non-active statuses reported through the catch below.
                    if (signedUpUser.getStatusEnum() == User.UserStatusEnum.WAITING_ACTIVATION) {
                        BroadcastEvents.sendEvent(signInAction, AuthEvent.USER_SIGNIN_WAITING_ACTIVATION);
                    } else if (signedUpUser.getStatusEnum() != User.UserStatusEnum.ACTIVE) {
                        String message;

                        if (signedUpUser.getStatusEnum() == User.UserStatusEnum.INACTIVE)
                            message = AppContext.getApplication().getString(R.string.inactive_account_status);
                        else if (signedUpUser.getStatusEnum() == User.UserStatusEnum.CLOSED)
                            message = AppContext.getApplication().getString(R.string.closed_account_status);
                        else
                            message = AppContext.getApplication().getString(R.string.unknown_account_status);

                        throw new Exception(message);
                    } else {
                        BroadcastEvents.sendEvent(signInAction, AuthEvent.USER_SIGNIN_SUCCESS);
                        SyncManager.getInstance().runSyncChanges(false, false, false);
                    }
                } catch (Exception e) {
                    BroadcastEvents.sendEventWithException(signInAction, AuthEvent.USER_SIGNIN_ERROR, e);
                    if (e instanceof ServerApi.ConnectionException)
                        NotificationHelper.showErrorOfType(e, NotificationHelper.NotificationType.UNREACHABLE_SERVER);
                    else
                        NotificationHelper.showErrorWithId(e, MessageDTO.ErrorCodeEnum.GENERAL_SYNC.mCodeValue);
                }
            }
            return null;
        }
    }
}
