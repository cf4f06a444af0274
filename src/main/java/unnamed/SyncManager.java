/*
 * Runs the app's two-way data synchronization with the data portal server and reports each stage
 * as a status event broadcast under SYNC_KEY. A sync is queued through startSync or submitSync,
 * which wrap SyncOptions in an ExtendedSyncTask on the lazily created task queue. That task calls
 * doSyncChanges, which holds stateLock for the whole run. Under it, changed images are pushed
 * first by syncImages, then two messages are exchanged with the server for users, menus and
 * businesses, the server's data is persisted by applySyncData, and finally entities that were
 * never synchronized are sent. A SyncRequest picks a role-based SyncPolicy that decides which
 * domains send local changes and which are fetched, and every broadcast passes through
 * broadcastStatusDetails, which records the resulting Intent as lastIntent under intentLock.
 */
package unnamed;

import com.google.gson.Gson;
import android.content.Intent;
import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.EditableEntity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Menu;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.User;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.DeviceDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.EntityImageDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.JwtDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.MessageDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IDto;
import com.ixlara.md.core.data.domainentities.BaseLicense;
import com.ixlara.md.core.data.domainentities.License;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SyncManager
{

    private static final String LOG_TAG = SyncManager.class.getSimpleName();
    /**
     * Guards only lastIntent, so reading the last status never waits on a running sync, which
     * holds stateLock instead.
     */
    private static final Object intentLock = new Object();
    /**
     * Held by doSyncChanges for its entire run; getStateLock hands out this same monitor so other
     * code can synchronize against a sync in progress.
     */
    private static final Object stateLock = new Object();
    /**
     * Action key for every status event this class sends. It is built once at class load from the
     * application's intent action prefix, so AppInitializer must already hold the application when
     * the class is first touched.
     */
    public static String SYNC_KEY = AppInfo.getIntentActionPrefix(AppInitializer.getApplication()) + "SYNCHRONIZATION";
    /**
     * Single instance, created on the first getInstance call and kept for the life of the process.
     */
    private static SyncManager instance;
    /**
     * Null until getTaskQueue first runs; every submitted ExtendedSyncTask goes through this one
     * queue.
     */
    private CancellableTask taskQueue;
    /**
     * Shared Gson used for both server messages and, through the singleton, by the static
     * extractDtos.
     */
    private Gson jsonMapper = new Gson();
    /**
     * Intent of the most recent status broadcast; written only by broadcastStatusDetails and read
     * only by getLastIntent, both under intentLock.
     */
    private Intent lastIntent;

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private SyncManager()
    {
    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one SyncManager.
     */
    public static synchronized SyncManager getInstance()
    {
        if (instance == null)
        {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * Code that synchronizes on this monitor waits until any running doSyncChanges finishes, and a
     * sync started meanwhile waits for that code in turn.
     */
    public static Object getStateLock()
    {
        return stateLock;
    }

    /**
     * Reads under the same lock that broadcastStatusDetails writes with, so the most recently
     * stored Intent is seen across threads; null until the first broadcast.
     */
    public final Intent getLastIntent()
    {
        synchronized (intentLock)
        {
            return lastIntent;
        }
    }

    /**
     * Created on first use with a null argument and reused afterward. submitSync and isSyncAllowed
     * both go through this accessor, so isSyncAllowed also creates the queue when no sync was ever
     * submitted.
     */
    public final CancellableTask getTaskQueue()
    {
        if (taskQueue == null)
        {
            taskQueue = new CancellableTask(null);
        }
        return taskQueue;
    }

    /**
     * Queues a sync that never clears local menu or business data. syncChanges keeps its default
     * false, so ExtendedSyncTask skips the preliminary full sync, and menu and business stay null,
     * so no current menu or business is switched.
     */
    public final void startSync(boolean syncUsers, boolean syncCatalogs, boolean syncBusinesses)
    {
        SyncOptions extSyncOptions = new SyncOptions();
        extSyncOptions.syncUsers = syncUsers;
        extSyncOptions.syncCatalogs = syncCatalogs;
        extSyncOptions.syncBusinesses = syncBusinesses;

        extSyncOptions.clearMenu = false;
        extSyncOptions.clearBusiness = false;

        submitSync(extSyncOptions);
    }

    /**
     * Nothing is returned here; the sync itself runs inside ExtendedSyncTask.call on the task
     * queue, and its outcome reaches callers only through the SYNC_KEY broadcasts and
     * getLastIntent.
     */
    public final void submitSync(SyncOptions extSyncOptions)
    {
        getTaskQueue().execute(new ExtendedSyncTask(extSyncOptions));
    }

    /**
     * The four helpers below differ only in which of message, error or progress they pass; the
     * other two slots are null.
     */
    private void broadcastStatus(String key, SyncStatus status)
    {
        broadcastStatusDetails(key, status, null, null, null);
    }

    private void broadcastStatusMessage(String key, SyncStatus status, String message)
    {
        broadcastStatusDetails(key, status, message, null, null);
    }

    private void broadcastError(String key, SyncStatus status, Exception error)
    {
        broadcastStatusDetails(key, status, null, error, null);
    }

    private void broadcastProgress(String key, SyncStatus status, int progress)
    {
        broadcastStatusDetails(key, status, null, null, progress);
    }

    /**
     * The event is sent first and the Intent it returns is stored afterwards, so getLastIntent
     * always reports the latest status this manager has sent.
     */
    private void broadcastStatusDetails(String key, SyncStatus status, String message, Exception err, Integer progress)
    {
        Intent intent = BroadcastEvents.buildAndSendEvent(key, status, message, err, progress, null, null);
        synchronized (intentLock)
        {
            lastIntent = intent;
        }
    }

    /**
     * Blocking entry point that never clears data. It returns false when the user checks fail, the
     * image sync fails, the current business cannot be restored, sending never-synchronized
     * entities fails, or an exception reaches the outer catch.
     */
    public final boolean runSyncChanges(boolean syncUsers, boolean syncMenus, boolean syncBusinesses)
    {
        return doSyncChanges(syncUsers, syncMenus, syncBusinesses, false, false);
    }

    // blocking call.
    private boolean doSyncChanges(boolean syncUsers, boolean syncMenus, boolean syncBusinesses, boolean clearMenu, boolean clearBusiness)
    {
        // Holding stateLock for the whole run means a second caller, including runSyncChanges
        // called from ExtendedSyncTask, waits instead of interleaving two server exchanges.
        synchronized (stateLock)
        {
            // status stays true unless a user check, the image sync, business restoration, the
            // never-synchronized step or an exception turns it false. e holds the exception later
            // reported with SYNC_CHANGES_FINISHED, and serverEx holds a server-side stop whose
            // message is sent with the success status.
            boolean status = true;
            Exception e = null;
            ServerApi.ServerException serverEx = null;

            // A disconnected sign-in or a user who is not ACTIVE ends the run with one status
            // broadcast; in these two cases neither SYNC_CHANGES_STARTED nor SYNC_CHANGES_FINISHED
            // is sent.
            if (SignInManager.isDisconnected())
            {
                broadcastStatus(SYNC_KEY, SyncStatus.CURRENT_USER_IS_UNDEFINED);
                status = false;
            } else if (SignInManager.getInstance().getUser().getStatusEnum() != User.UserStatusEnum.ACTIVE)
            {
                broadcastStatus(SYNC_KEY, SyncStatus.CURRENT_USER_IS_NOT_ACTIVE);
                status = false;
            } else
            {
                broadcastStatus(SYNC_KEY, SyncStatus.SYNC_CHANGES_STARTED);

                // Images are pushed before anything else. If syncImages returns false, the whole
                // exchange below is skipped and only SYNC_CHANGES_FINISHED follows, with a null
                // error because e is never set.
                if (EntitySync.needsSync(EntityImage.class))
                {
                    status = syncImages(); // blocking call
                }

                if (status)
                {
                    try
                    {
                        // The network time source is initialised before any timestamp is taken
                        // with TrueTimeHelper.now below.
                        TrueTimeHelper.initTrueTime(AppInitializer.getApplication());
                        // Building the request checks which domains have pending changes and picks
                        // the role-based policy. It can throw, and that exception lands in the
                        // outer catch and fails the run.
                        SyncRequest syncRequest = new SyncRequest(syncUsers, syncMenus, syncBusinesses);

                        try
                        {
                            // The inner try catches only ServerException; any other exception from
                            // here goes to the outer catch and fails the run.
                            checkAuthentication(); // may throw SyncException

                            // Clearing happens only after authentication passes, so a rejected
                            // account keeps its local menu and business data.
                            if (clearMenu)
                            {
                                MenuManager.clearMenuData();
                            }

                            if (clearBusiness)
                            {
                                BusinessManager.clearBusinessData();
                            }

                            System.gc();

                            MessageDTO.MessageTypeEnum messageType = MessageDTO.MessageTypeEnum.SYNCHRONIZE_USER;
                            SyncPolicy policy = syncRequest.policy;

                            // Timestamp of this run sent to the server, which returns its own
                            // SYNC_PROCESS_TIMESTAMP in the reply that is later echoed back.
                            long syncProcessTimestamp = TrueTimeHelper.now().getMillis();

                            Map<String, Object> parameters = new HashMap<String, Object>();
                            parameters.put("SYNC_PROCESS_TIMESTAMP", syncProcessTimestamp);

                            // Each pair of keys carries one domain's policy answers: the first of
                            // a pair its shouldSync value and the second its shouldFetch value,
                            // for users, menus and businesses in that order. The same six pairs
                            // are sent again in the second message.
                            parameters.put("USUI", policy.shouldSyncUsers());
                            parameters.put("USDI", policy.shouldFetchUsers());
                            parameters.put("CSUI", policy.shouldSyncMenus());
                            parameters.put("CSDI", policy.shouldFetchMenus());
                            parameters.put("BSUI", policy.shouldSyncBusinesses());
                            parameters.put("BSDI", policy.shouldFetchBusinesses());

                            // First of two messages: the client asks for all updated entities, and
                            // the server answers with its data, per-domain error codes and the
                            // encrypted device record.
                            parameters.put("REQUEST", "ALL_UPDATED_ENTITIES");

                            MessageDTO dto = new MessageDTO(messageType, parameters, null, null);
                            // Blocking round trip to the main data portal URL.
                            MessageDTO responseDTO = ServerApi.sendMessage(UrlHelper.getDataPortalUrlForMain(), jsonMapper, dto, true);
                            // An ERROR reply becomes a KnownException carrying the server's code
                            // and content text, handled by the surrounding catch blocks according
                            // to its type. A reply whose type is neither ERROR nor the sent type
                            // is ignored: nothing is persisted or sent, and the run goes on to
                            // business restoration.
                            if (responseDTO.getMessageType() == MessageDTO.MessageTypeEnum.ERROR)
                            {
                                MessageDTO.ErrorCodeEnum code = MessageDTO.ErrorCodeEnum.fromCodeValue(responseDTO.errorCode);
                                String msg = String.valueOf(responseDTO.content);
                                throw new MessageDTO.KnownException(code, msg);
                            } else if (responseDTO.getMessageType() == messageType)
                            {
                                // The server's values sit under PARAMETERS inside the content map.
                                // Every key read below must be present, since calling toString on
                                // a missing value throws and ends the run in the outer catch.
                                parameters = (Map<String, Object>) ((Map<String, Object>) responseDTO.content).get("PARAMETERS");

                                String request = (String) parameters.get("REQUEST");

                                // Both values must be whole-number text for parseLong; they are
                                // passed back unchanged in the reply parameters.
                                long processTimestamp = Long.parseLong(parameters.get("SYNC_PROCESS_TIMESTAMP").toString());
                                long clockDephasing = Long.parseLong(parameters.get("CLOCK_DEPHASING").toString());

                                // Error codes are read through Float so that a number rendered
                                // with a decimal part, such as "0.0", still parses; intValue then
                                // truncates it, giving 0.
                                int userSyncErrorCode = Float.valueOf(parameters.get("USEC").toString()).intValue();
                                String userSyncErrorMessage = (String) parameters.get("USEM");

                                int menuSyncErrorCode = Float.valueOf(parameters.get("CSEC").toString()).intValue();
                                String menuSyncErrorMessage = (String) parameters.get("CSEM");

                                int businessSyncErrorCode = Float.valueOf(parameters.get("BSEC").toString()).intValue();
                                String businessSyncErrorMessage = (String) parameters.get("BSEM");

                                // Returned encrypted: convert to DTO
                                String deviceStr = (String) parameters.get("DEVICE");
                                // The decrypted text is JSON for a DeviceDTO, whose guids and
                                // last-sync timestamps drive the license update and the choice
                                // between full and changed-only payloads below.
                                DeviceDTO deviceDTO = jsonMapper.fromJson(CredentialStore.getPrimaryCipher().decrypt(deviceStr), DeviceDTO.class);

                                // Only this request value leads to the reply and the data-applying
                                // steps; any other value, including null, skips to business
                                // restoration with nothing persisted.
                                if ((request != null) && request.equals("ALL_UPDATED_ENTITIES"))
                                {
                                    // Client request for all updated entities after timestamp.
                                    parameters = new HashMap<String, Object>();
                                    // The name parameters now refers to a fresh map for the reply.
                                    // The server's timestamp and CLOCK_DEPHASING value are echoed
                                    // back with the same policy flags as the first message.
                                    parameters.put("SYNC_PROCESS_TIMESTAMP", processTimestamp);
                                    parameters.put("CLOCK_DEPHASING", clockDephasing);

                                    parameters.put("USUI", policy.shouldSyncUsers());
                                    parameters.put("USDI", policy.shouldFetchUsers());
                                    parameters.put("CSUI", policy.shouldSyncMenus());
                                    parameters.put("CSDI", policy.shouldFetchMenus());
                                    parameters.put("BSUI", policy.shouldSyncBusinesses());
                                    parameters.put("BSDI", policy.shouldFetchBusinesses());

                                    parameters.put("RESPONSE", "ALL_UPDATED_ENTITIES");

                                    // Persist the entities returned from the server
                                    applySyncData((Map<String, Object>) responseDTO.content);

                                    // device is possibly updated
                                    AppSession.getInstance().getDevice().menuGuid = deviceDTO.menuGuid;
                                    // The server's menu and business guids overwrite the local
                                    // device's, and the device is saved once for both.
                                    AppSession.getInstance().getDevice().businessGuid = deviceDTO.businessGuid;
                                    AppSession.getInstance().saveDevice();

                                    // TextUtils.isEmpty treats a null and an empty guid alike, so
                                    // either one clears the cached business license list.
                                    if (TextUtils.isEmpty(deviceDTO.businessGuid))
                                    {
                                        // remove business license
                                        ServerLicenseCache.getInstance().getServerLicenses().businessLicenseList = null;
                                        ServerLicenseCache.getInstance().saveServerLicenses();
                                    } else
                                    {
                                        // get business licenses from server response (even if empty)
                                        // and save result in cache
                                        List<License> blList = JsonHelper.getListFromMap(License.class, (Map<String, Object>) responseDTO.content, "BUSINESS_LICENSES");
                                        // The list from BUSINESS_LICENSES replaces the cached one
                                        // before saving, even when that list is empty.
                                        ServerLicenseCache.getInstance().getServerLicenses().businessLicenseList = blList;
                                        ServerLicenseCache.getInstance().saveServerLicenses();
                                    }

                                    // Local changes from every uploading domain are merged into
                                    // one map of updated entities and one of deleted guids, which
                                    // buildSyncMessage turns into the single reply.
                                    Map<String, Object> updatedEntities = new HashMap<String, Object>();
                                    Map<String, List<String>> deletedGuids = new HashMap<String, List<String>>();

                                    // For each domain: when the policy uploads and the server
                                    // reported NONE, the reply code is NONE, unless collecting
                                    // local changes throws, which gives UNKNOWN with that
                                    // exception's message. When the server reported an error, its
                                    // code and message are echoed back, whether or not the policy
                                    // uploads.
                                    if (policy.shouldSyncUsers())
                                    {
                                        if (userSyncErrorCode == MessageDTO.ErrorCodeEnum.NONE.mCodeValue)
                                        {
                                            try
                                            {
                                                // Local user changes are gathered only when
                                                // EntitySync reports that User needs sync; the code
                                                // is still set to NONE when nothing is gathered.
                                                if (syncRequest.userRequired)
                                                {
                                                    // A device that has never synced users, with
                                                    // userLastSyncTs of 0, sends all user entities
                                                    // instead of only the changed ones.
                                                    boolean allEntities = (deviceDTO.userLastSyncTs == 0);
                                                    EntitySync.SyncPayload userSyncPayload = new EntitySync.SyncPayload(User.class, allEntities);
                                                    updatedEntities.putAll(userSyncPayload.updatedEntities);
                                                    deletedGuids.putAll(userSyncPayload.deletedEntities);
                                                }

                                                parameters.put("USEC", MessageDTO.ErrorCodeEnum.NONE.mCodeValue);
                                            } catch (Exception ex2)
                                            {
                                                parameters.put("USEC", MessageDTO.ErrorCodeEnum.UNKNOWN.mCodeValue);
                                                parameters.put("USEM", ex2.getMessage());
                                            }
                                        } else
                                        {
                                            parameters.put("USEC", userSyncErrorCode);
                                            parameters.put("USEM", userSyncErrorMessage);
                                        }
                                    } else
                                    {
                                        if (userSyncErrorCode == MessageDTO.ErrorCodeEnum.NONE.mCodeValue)
                                        {
                                            parameters.put("USEC", MessageDTO.ErrorCodeEnum.NONE.mCodeValue);
                                        } else
                                        {
                                            parameters.put("USEC", userSyncErrorCode);
                                            parameters.put("USEM", userSyncErrorMessage);
                                        }
                                    }

                                    // Same rule as for users, applied to Menu with menuRequired,
                                    // menuLastSyncTs and the menu keys.
                                    if (policy.shouldSyncMenus())
                                    {
                                        if (menuSyncErrorCode == MessageDTO.ErrorCodeEnum.NONE.mCodeValue)
                                        {
                                            try
                                            {
                                                if (syncRequest.menuRequired)
                                                {
                                                    // A menuLastSyncTs of 0 marks a first menu sync, so
                                                    // every menu entity is collected.
                                                    boolean allEntities = (deviceDTO.menuLastSyncTs == 0);
                                                    EntitySync.SyncPayload menuSyncPayload = new EntitySync.SyncPayload(Menu.class, allEntities);
                                                    updatedEntities.putAll(menuSyncPayload.updatedEntities);
                                                    deletedGuids.putAll(menuSyncPayload.deletedEntities);
                                                }

                                                parameters.put("CSEC", MessageDTO.ErrorCodeEnum.NONE.mCodeValue);
                                            } catch (Exception ex2)
                                            {
                                                parameters.put("CSEC", MessageDTO.ErrorCodeEnum.UNKNOWN.mCodeValue);
                                                parameters.put("CSEM", ex2.getMessage());
                                            }
                                        } else
                                        {
                                            parameters.put("CSEC", menuSyncErrorCode);
                                            parameters.put("CSEM", menuSyncErrorMessage);
                                        }
                                    } else
                                    {
                                        if (menuSyncErrorCode == MessageDTO.ErrorCodeEnum.NONE.mCodeValue)
                                        {
                                            parameters.put("CSEC", MessageDTO.ErrorCodeEnum.NONE.mCodeValue);
                                        } else
                                        {
                                            parameters.put("CSEC", menuSyncErrorCode);
                                            parameters.put("CSEM", menuSyncErrorMessage);
                                        }
                                    }

                                    // Same rule for Business. businessRequired is always false
                                    // when the business feature is disabled, so no business
                                    // payload is built in that case.
                                    if (policy.shouldSyncBusinesses())
                                    {
                                        if (businessSyncErrorCode == MessageDTO.ErrorCodeEnum.NONE.mCodeValue)
                                        {
                                            try
                                            {
                                                if (syncRequest.businessRequired)
                                                {
                                                    boolean allEntities = (deviceDTO.businessLastSyncTs == 0);
                                                    EntitySync.SyncPayload businessSyncPayload = new EntitySync.SyncPayload(Business.class, allEntities);
                                                    updatedEntities.putAll(businessSyncPayload.updatedEntities);
                                                    deletedGuids.putAll(businessSyncPayload.deletedEntities);
                                                }

                                                parameters.put("BSEC", MessageDTO.ErrorCodeEnum.NONE.mCodeValue);
                                            } catch (Exception ex2)
                                            {
                                                parameters.put("BSEC", MessageDTO.ErrorCodeEnum.UNKNOWN.mCodeValue);
                                                parameters.put("BSEM", ex2.getMessage());
                                            }
                                        } else
                                        {
                                            parameters.put("BSEC", businessSyncErrorCode);
                                            parameters.put("BSEM", businessSyncErrorMessage);
                                        }
                                    } else
                                    {
                                        if ((businessSyncErrorCode == MessageDTO.ErrorCodeEnum.NONE.mCodeValue))
                                        {
                                            parameters.put("BSEC", MessageDTO.ErrorCodeEnum.NONE.mCodeValue);
                                        } else
                                        {
                                            parameters.put("BSEC", businessSyncErrorCode);
                                            parameters.put("BSEM", businessSyncErrorMessage);
                                        }
                                    }

                                    // Both accumulated maps and the reply parameters are
                                    // serialized together into the text of the second message.
                                    String message = EntitySync.buildSyncMessage(updatedEntities, deletedGuids, parameters);

                                    // Unlike sendMessage in the first message, sendAndParse takes
                                    // the already serialized text and returns the parsed reply.
                                    responseDTO = ServerApi.sendAndParse(UrlHelper.getDataPortalUrlForMain(), jsonMapper, message); // blocking call

                                    // A null reply is turned into a ServerException carrying the
                                    // "synchronization without changes" text. The inner catch
                                    // keeps it, and the run can still end with success, with that
                                    // text as its message.
                                    if (responseDTO == null)
                                    {
                                        throw new ServerApi.ServerException(AppInitializer.getApplication().getString(R.string.synchronization_without_changes)); // throw exception to catch.
                                    } else
                                    {
                                        // An ERROR reply here also becomes a KnownException, after
                                        // the server's data have already been applied and the
                                        // device and license cache saved above.
                                        if (responseDTO.getMessageType() == MessageDTO.MessageTypeEnum.ERROR)
                                        {
                                            MessageDTO.ErrorCodeEnum code = MessageDTO.ErrorCodeEnum.fromCodeValue(responseDTO.errorCode);
                                            String m = String.valueOf(responseDTO.content);
                                            throw new MessageDTO.KnownException(code, m);
                                        } else
                                        {
                                            Map<String, Object> content = (Map<String, Object>) responseDTO.content;
                                            // These final parameters carry each domain's outcome
                                            // as decided by the server.
                                            parameters = (Map<String, Object>) content.get("PARAMETERS");

                                            // A domain's outcome is read whenever the policy
                                            // either uploads or fetches it. A code other than NONE
                                            // raises a notification under that domain's error id;
                                            // NONE stamps the domain's last-sync time, saves the
                                            // device and cancels that notification.
                                            if (policy.shouldSyncUsers() || policy.shouldFetchUsers())
                                            {
                                                int usec = Float.valueOf(parameters.get("USEC").toString()).intValue();
                                                String usem = (String) parameters.get("USEM");

                                                if (usec != MessageDTO.ErrorCodeEnum.NONE.mCodeValue)
                                                {
                                                    MessageDTO.ErrorCodeEnum code = MessageDTO.ErrorCodeEnum.fromCodeValue(usec);
                                                    NotificationHelper.showErrorWithId(new MessageDTO.KnownException(code, usem), MessageDTO.ErrorCodeEnum.USER_SYNC.mCodeValue);
                                                } else
                                                {
                                                    // A user success also moves imagesLastSyncTs
                                                    // forward, so the next syncImages queries from this
                                                    // newer timestamp.
                                                    AppSession.getInstance().getDevice().imagesLastSyncTs = TrueTimeHelper.now().getMillis();
                                                    AppSession.getInstance().getDevice().userLastSyncTs = TrueTimeHelper.now().getMillis();
                                                    AppSession.getInstance().saveDevice();
                                                    NotificationHelper.cancel(MessageDTO.ErrorCodeEnum.USER_SYNC.mCodeValue);
                                                }
                                            }

                                            if (policy.shouldSyncMenus() || policy.shouldFetchMenus())
                                            {
                                                int csec = Float.valueOf(parameters.get("CSEC").toString()).intValue();
                                                String csem = (String) parameters.get("CSEM");

                                                if (csec != MessageDTO.ErrorCodeEnum.NONE.mCodeValue)
                                                {
                                                    MessageDTO.ErrorCodeEnum code = MessageDTO.ErrorCodeEnum.fromCodeValue(csec);
                                                    NotificationHelper.showErrorWithId(new MessageDTO.KnownException(code, csem), MessageDTO.ErrorCodeEnum.CATALOG_SYNC.mCodeValue);
                                                } else
                                                {
                                                    // As with users, a menu success advances the image
                                                    // timestamp as well as the menu one.
                                                    AppSession.getInstance().getDevice().imagesLastSyncTs = TrueTimeHelper.now().getMillis();
                                                    AppSession.getInstance().getDevice().menuLastSyncTs = TrueTimeHelper.now().getMillis();
                                                    AppSession.getInstance().saveDevice();
                                                    NotificationHelper.cancel(MessageDTO.ErrorCodeEnum.CATALOG_SYNC.mCodeValue);
                                                }
                                            }

                                            if (policy.shouldSyncBusinesses() || policy.shouldFetchBusinesses())
                                            {
                                                int bsec = Float.valueOf(parameters.get("BSEC").toString()).intValue();
                                                String bsem = (String) parameters.get("BSEM");

                                                if (bsec != MessageDTO.ErrorCodeEnum.NONE.mCodeValue)
                                                {
                                                    MessageDTO.ErrorCodeEnum code = MessageDTO.ErrorCodeEnum.fromCodeValue(bsec);
                                                    NotificationHelper.showErrorWithId(new MessageDTO.KnownException(code, bsem), MessageDTO.ErrorCodeEnum.BUSINESS_SYNC.mCodeValue);
                                                } else
                                                {
                                                    // Unlike users and menus, a business success leaves
                                                    // imagesLastSyncTs unchanged.
                                                    AppSession.getInstance().getDevice().businessLastSyncTs = TrueTimeHelper.now().getMillis();
                                                    AppSession.getInstance().saveDevice();
                                                    NotificationHelper.cancel(MessageDTO.ErrorCodeEnum.BUSINESS_SYNC.mCodeValue);
                                                }
                                            }

                                            // Called for every second reply that is not an error,
                                            // before the with-changes check below.
                                            LicenseChecker.resetImageSyncDate();

                                            // A zero SYNCHRONIZATION_WITH_CHANGES value takes the
                                            // same ServerException path as a null reply, so the
                                            // run can still succeed with the "without changes"
                                            // message. For example "0.0" parses to 0 and triggers
                                            // it.
                                            boolean syncWithChanges = (Float.valueOf(parameters.get("SYNCHRONIZATION_WITH_CHANGES").toString()).intValue() != 0);

                                            if (!syncWithChanges)
                                            {
                                                throw new ServerApi.ServerException(AppInitializer.getApplication().getString(R.string.synchronization_without_changes)); // throw exception to catch.
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (ServerApi.ServerException ex1)
                        {
                            // A server-side stop is kept rather than rethrown: the run continues
                            // to business restoration, and the message is later sent with the
                            // success status.
                            serverEx = ex1;
                        }

                        // Runs even after a ServerException or an ignored reply. A failed restore
                        // marks the run as failed, but because no exception is set, it still falls
                        // through to the notification cleanup below.
                        if (!BusinessManager.restoreCurrentBusiness())
                        {
                            broadcastStatus(SYNC_KEY, SyncStatus.CURRENT_BUSINESS_IS_UNDEFINED);
                            status = false;
                        } else
                        {
                            // Synchronize the entities which have never been synchronized
                            if (status && syncRequest.syncMenus && LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.CATALOG_SYNC))
                            {
                                // Needs status true, the request's syncMenus flag and a catalog
                                // sync license. syncRequest.syncMenus is true when the caller
                                // passed false, when menus never synced, or when menus have
                                // pending changes.
                                status = syncEntitiesNotSynchronized(MenuManager.getSyncEntityClasses());
                            }
                            if (status && syncRequest.syncBusinesses && LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.BUSINESS_SYNC))
                            {
                                // Same gate for business classes with the business sync license; a
                                // failed menu step leaves status false and so skips this one.
                                status = syncEntitiesNotSynchronized(BusinessManager.getSyncEntityClasses());
                            }

                            if (status && syncRequest.syncBusinesses && LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.BUSINESS_SYNC))
                            {
                                // Old orders are purged only after the business step succeeded
                                // under the same three conditions.
                                OrderManager.purgeOldOrders();
                            }
                        }

                        if (status)
                        {
                            // The server-stop message, or an empty string, lets listeners of
                            // SYNC_CHANGES_SUCCESS tell a finish without changes from a normal
                            // one.
                            String message = (serverEx != null) ? serverEx.getMessage() : "";
                            broadcastStatusMessage(SYNC_KEY, SyncStatus.SYNC_CHANGES_SUCCESS, message);
                        }

                        // Hide error notifications when all went well
                        NotificationHelper.cancelByType(NotificationHelper.NotificationType.UNREACHABLE_SERVER);

                        // These cancellations run whenever no exception reached the outer catch,
                        // including when status became false from business restoration or the
                        // never-synchronized step.
                        NotificationHelper.cancel(MessageDTO.ErrorCodeEnum.GENERAL_SYNC.mCodeValue);

                        NotificationHelper.cancelByType(NotificationHelper.NotificationType.APP_VERSION_TOO_OLD);
                        NotificationHelper.cancelByType(NotificationHelper.NotificationType.AUTHENTICATION_ERROR);

                        NotificationHelper.cancel(MessageDTO.ErrorCodeEnum.SERVICE_STOPPED.mCodeValue);

                        NotificationHelper.cancel(MessageDTO.ErrorCodeEnum.DEVICE_CLOCK_TOO_DEPHASED.mCodeValue);

                        NotificationHelper.cancel(MessageDTO.ErrorCodeEnum.INVALID_TOKEN.mCodeValue);
                    } catch (Exception ex)
                    {
                        // Any exception the inner catch does not take ends the run as failed; data
                        // applied and the device saved before it remain as they are.
                        e = ex;
                        status = false;
                    }

                    if (e != null)
                    {
                        broadcastError(SYNC_KEY, SyncStatus.SYNC_CHANGES_ERROR, e);

                        // Both branches keep the SYNC_CHANGES_ERROR broadcast above; only the kind
                        // of notification differs, keyed by type for connection failures and by
                        // the general sync id for everything else.
                        if (e instanceof ServerApi.ConnectionException)
                        {
                            // Unreachable server: one notification per type only.
                            NotificationHelper.showErrorOfType(e, NotificationHelper.NotificationType.UNREACHABLE_SERVER);
                        } else
                        {
                            NotificationHelper.showErrorWithId(e, MessageDTO.ErrorCodeEnum.GENERAL_SYNC.mCodeValue);
                        }
                    }
                }
                // Sent for every run that passed the user checks, whether it succeeded or not; e
                // is null unless the outer catch ran.
                broadcastError(SYNC_KEY, SyncStatus.SYNC_CHANGES_FINISHED, e);
            }
            return status;
        }
    }

    /**
     * Throws SyncException when signed out or when no JWT string is held. Only the presence of a
     * token string is checked here, with no server call.
     */
    private static void checkAuthentication() throws Exception
    {
        if (SignInManager.isDisconnected())
        {
            throw new SyncException(AppInitializer.getApplication().getString(R.string.authenticated_account_is_required));
        }

        JwtDTO currentJwtDTO = JwtHolder.getInstance().getJwt();
        if ((currentJwtDTO == null) || TextUtils.isEmpty(currentJwtDTO.jwtString))
        {
            throw new SyncException(AppInitializer.getApplication().getString(R.string.invalid_token));
        }
    }

    // blocking call.
    private synchronized boolean syncImages()
    {
        // Synchronized on this instance, a different monitor from stateLock, so image syncs
        // serialize with each other and with syncEntitiesNotSynchronized.
        boolean status = true;
        Exception error = null;
        ServerApi.ServerException serverEx = null;

        try
        {
            broadcastStatus(SYNC_KEY, SyncStatus.SYNC_IMAGES_STARTED);
            // The network time source is initialised before TrueTimeHelper.now is used for message
            // timestamps and the final image timestamp.
            TrueTimeHelper.initTrueTime(AppInitializer.getApplication());

            try
            {
                checkAuthentication(); // lance une exception de type SyncException au besoin

                // Progress is reset to 0 before the queries so listeners see a fresh start.
                broadcastProgress(SYNC_KEY, SyncStatus.SYNC_IMAGES_PROGRESS, 0);

                // get changed images (updated + deleted)
                Class<EntityImage> entityClass = com.ixlara.ecat.core.data.domainentities.EntityImage.class;
                // Only images updated or deleted after the last image sync are selected.
                // doSyncChanges also advances this timestamp after a user or menu success.
                long lastSyncTs = AppSession.getInstance().getDevice().imagesLastSyncTs;
                List<EntityImage> list1 = (List<EntityImage>) EntityRepository.query(entityClass, EntitySync.updateParams(lastSyncTs));
                List<EntityImage> list2 = (List<EntityImage>) EntityRepository.query(entityClass, EntitySync.deleteParams(lastSyncTs));

                // The progress step comes from integer division. With 3 images the step is 33 and
                // the loop ends at 99; with more than 100 images it is 0, so progress stays at 0
                // until the final 100 below. With no images the loop is skipped.
                int size = list1.size() + list2.size();
                if (size > 0)
                {
                    int increment = 100 / size;
                    int progress = 0;

                    // Deleted images are appended after updated ones, so both go through the same
                    // per-image exchange; this changes the list returned by the first query.
                    list1.addAll(list2);

                    for (EntityImage entityImage : list1)
                    {
                        try
                        {
                            // Touch the entities which use the image
                            for (Business business : entityImage.businesses)
                            {
                                EntityRepository.touchAndSave(business);
                            }

                            for (Table table : entityImage.orderLocations)
                            {
                                EntityRepository.touchAndSave(table);
                            }

                            for (Folder category : entityImage.categories)
                            {
                                EntityRepository.touchAndSave(category);
                            }

                            for (Product item : entityImage.items)
                            {
                                EntityRepository.touchAndSave(item);
                            }
                        } catch (ServerApi.ServerException ex)
                        {
                            // A ServerException while touching linked businesses, tables, folders
                            // or products skips this image entirely: it is logged, progress still
                            // advances, and the image's sync counters stay unchanged.
                            Logger.logVerbose(LOG_TAG, ex.getMessage());

                            progress += increment;
                            broadcastProgress(SYNC_KEY, SyncStatus.SYNC_IMAGES_PROGRESS, progress);
                            continue;
                        }

                        System.gc();

                        try
                        {
                            // The image becomes its default DTO, wrapped as ENTITY. The same
                            // wrapped map is sent again in the reply.
                            EntityImageDTO dto = (EntityImageDTO) EntitySync.toDefaultDto(entityImage);

                            MessageDTO.MessageTypeEnum messageType = MessageDTO.MessageTypeEnum.SYNCHRONIZE_ENTITY_IMAGE;
                            Map<String, Object> entity = EntitySync.wrapDto(EntityImageDTO.class, dto);
                            long syncProcessTimestamp = TrueTimeHelper.now().getMillis();

                            Map<String, Object> parameters = new HashMap<String, Object>();
                            parameters.put("SYNC_PROCESS_TIMESTAMP", syncProcessTimestamp);
                            parameters.put("ENTITY", entity);
                            MessageDTO messageDTO = new MessageDTO(messageType, parameters, null, null);

                            // First message for one image. The reply must carry the request
                            // UPDATED_ENTITY for the second message to be sent; any other reply
                            // type or request falls through to the success bookkeeping.
                            MessageDTO responseDTO = ServerApi.sendMessage(UrlHelper.getDataPortalUrlForMain(), jsonMapper, messageDTO, true); // blocking call
                            if (responseDTO.getMessageType() == MessageDTO.MessageTypeEnum.ERROR)
                            {
                                MessageDTO.ErrorCodeEnum code = MessageDTO.ErrorCodeEnum.fromCodeValue(responseDTO.errorCode);
                                String msg = String.valueOf(responseDTO.content);
                                throw new MessageDTO.KnownException(code, msg);
                            } else if (responseDTO.getMessageType() == messageType)
                            {
                                Map<String, Object> content = (Map<String, Object>) responseDTO.content;
                                parameters = (Map<String, Object>) content.get("PARAMETERS");

                                String request = (String) parameters.get("REQUEST");

                                // The server's timestamp and CLOCK_DEPHASING value are echoed back
                                // unchanged in the reply parameters.
                                long processTimestamp = Long.parseLong(parameters.get("SYNC_PROCESS_TIMESTAMP").toString());
                                long clockDephasing = Long.parseLong(parameters.get("CLOCK_DEPHASING").toString());

                                if ((request != null) && request.equals("UPDATED_ENTITY"))
                                {
                                    parameters = new HashMap<String, Object>();
                                    parameters.put("SYNC_PROCESS_TIMESTAMP", processTimestamp);
                                    parameters.put("CLOCK_DEPHASING", clockDephasing);
                                    parameters.put("ENTITY", entity);

                                    // Persist the entities returned from the server
                                    applySyncData((Map<String, Object>) responseDTO.content);

                                    // The RESPONSE marker is added after the server's data have
                                    // been persisted.
                                    parameters.put("RESPONSE", "UPDATED_ENTITY");

                                    // buildImageSyncMessage receives the image itself together
                                    // with the reply parameters.
                                    String message = EntitySync.buildImageSyncMessage(entityImage, parameters);
                                    responseDTO = ServerApi.sendAndParse(UrlHelper.getDataPortalUrlForMain(), jsonMapper, message); // blocking call

                                    if (responseDTO == null)
                                    {
                                        // A null reply takes the ServerException path, so the
                                        // image is logged and still counts as attempted.
                                        throw new ServerApi.ServerException(AppInitializer.getApplication().getString(R.string.synchronization_without_changes)); // throw exception to catch.
                                    } else
                                    {
                                        if (responseDTO.getMessageType() == MessageDTO.MessageTypeEnum.ERROR)
                                        {
                                            MessageDTO.ErrorCodeEnum code = MessageDTO.ErrorCodeEnum.fromCodeValue(responseDTO.errorCode);
                                            String msg = String.valueOf(responseDTO.content);
                                            throw new MessageDTO.KnownException(code, msg);
                                        } else
                                        {
                                            content = (Map<String, Object>) responseDTO.content;
                                            parameters = (Map<String, Object>) content.get("PARAMETERS");

                                            LicenseChecker.resetImageSyncDate();

                                            // Unlike doSyncChanges, the value is cast straight to
                                            // Double, so it must arrive as a Double. A zero ends
                                            // this image through the ServerException path.
                                            boolean syncWithChanges = ((int) Math.floor((Double) parameters.get("SYNCHRONIZATION_WITH_CHANGES")) != 0);
                                            if (!syncWithChanges)
                                            {
                                                throw new ServerApi.ServerException(AppInitializer.getApplication().getString(R.string.synchronization_without_changes)); // throw exception to catch.
                                            }
                                        }
                                    }
                                }
                            }

                            // Success, an ignored reply and a ServerException all reset the
                            // failure count and record the attempt time; only other exceptions
                            // increase the count.
                            entityImage.lastFailedSyncIntentCount = 0;
                            entityImage.setLastSyncIntentDate(TrueTimeHelper.now());
                        } catch (ServerApi.ServerException ex)
                        {
                            entityImage.lastFailedSyncIntentCount = 0;
                            entityImage.setLastSyncIntentDate(TrueTimeHelper.now());

                            Logger.logVerbose(LOG_TAG, ex.getMessage());
                        } catch (Exception ex)
                        {
                            // Any other exception increases the count and is rethrown. That leaves
                            // the loop, skips the timestamp update below, and ends the image sync
                            // with status false.
                            entityImage.lastFailedSyncIntentCount++;
                            throw ex;
                        }

                        progress += increment;
                        broadcastProgress(SYNC_KEY, SyncStatus.SYNC_IMAGES_PROGRESS, progress);
                    }
                }

                // Reached only when every image either succeeded or hit a ServerException; the
                // next run then queries from this moment. A ServerException thrown before the loop
                // skips this update but keeps status true.
                AppSession.getInstance().getDevice().imagesLastSyncTs = TrueTimeHelper.now().getMillis();
                AppSession.getInstance().saveDevice();

                broadcastProgress(SYNC_KEY, SyncStatus.SYNC_IMAGES_PROGRESS, 100);
            } catch (ServerApi.ServerException ex)
            {
                serverEx = ex;
            }
        } catch (Exception ex)
        {
            error = ex;
            status = false;
        }

        // A ServerException alone does not fail the image sync; its message is sent with
        // SYNC_IMAGES_SUCCESS.
        if (status)
        {
            String message = (serverEx != null) ? serverEx.getMessage() : "";
            broadcastStatusMessage(SYNC_KEY, SyncStatus.SYNC_IMAGES_SUCCESS, message);
        } else
        {
            broadcastError(SYNC_KEY, SyncStatus.SYNC_IMAGES_ERROR, error);
        }
        return status;
    }

    // retourne vrai si au moins un objet est persiste
    private static <T extends com.ixlara.ecat.core.data.domainentities.BaseEntity> boolean applySyncData(Map<String, Object> contentResponse)
    {
        // Set to true as soon as any class yields a non-empty list, whether from ENTITIES or
        // DELETED_ENTITIES.
        boolean atLeastOnePersisted = false;

        // Process response entity collection.
        List<Class<? extends BaseEntity>> entityClasses = getSyncEntityClasses();

        // Classes are visited in getSyncEntityClasses order, so one type's entities are all
        // persisted before the next type's. Within a class, entities are persisted in the order
        // the server sent them.
        if ((contentResponse.get("ENTITIES") != null) && (contentResponse.get("ENTITIES") instanceof Map)) // make sure the entities branch exists before trying to enumerate
        {
            Map<String, Object> entities = (Map<String, Object>) contentResponse.get("ENTITIES");
            if (entities != null)
            {
                for (Class<? extends BaseEntity> entityClass : entityClasses)
                {
                    // DTOs are looked up under the simple name of each entity class's DTO class; a
                    // class the server omitted yields an empty list and is skipped.
                    List<? extends IDto<? extends BaseEntity>> dtos = extractDtos(entities, JsonHelper.getDtoClass(entityClass));
                    if (dtos.size() != 0)
                    {
                        List<BaseEntity> entityList = toEntities(dtos);

                        for (BaseEntity entity : entityList)
                        {
                            EntityRepository.persistEntity(entity, false, true);
                        }

                        // there is at least one entity persisted.
                        atLeastOnePersisted = true;
                    }
                }
            }
        }

        // Deleted entries arrive in the same DTO shape; only the guid of each is used, to find the
        // local row.
        if ((contentResponse.get("DELETED_ENTITIES") != null) && (contentResponse.get("DELETED_ENTITIES") instanceof Map))// make sure the deleted entities branch exists before trying to enumerate
        {
            // Delete the entities with the fetched guids.
            Map<String, Object> deleted = (Map<String, Object>) contentResponse.get("DELETED_ENTITIES");
            if (deleted != null)
            {
                for (Class<? extends BaseEntity> entityClass : entityClasses)
                {
                    List<? extends IDto<? extends BaseEntity>> dtos = extractDtos(deleted, JsonHelper.getDtoClass(entityClass));

                    if (dtos.size() != 0)
                    {
                        List<BaseEntity> entities = toEntities(dtos);
                        for (BaseEntity entity : entities)
                        {
                            // The query uses the runtime class of the entity built from the DTO
                            // and its guid. Only the first match is marked deleted, and the cast
                            // requires that class to be an EditableEntity.
                            List<? extends BaseEntity> existingEntities = EntityRepository.queryByFilter(entity.getClass(), new QueryParam("guid", entity.guid));

                            if (existingEntities.size() != 0) // If not in the data base it is already deleted.
                            {
                                EntityRepository.markDeleted((EditableEntity) existingEntities.get(0));
                            }
                        }

                        // there is at least one entity deleted.
                        atLeastOnePersisted = true;
                    }
                }
            }
        }

        return atLeastOnePersisted;
    }

    /**
     * Built fresh on each call: EntityImage first, then the classes of the sign-in, menu and
     * business managers. applySyncData uses this list to decide which DTO keys it reads and in
     * which order.
     */
    public static List<Class<? extends BaseEntity>> getSyncEntityClasses()
    {
        List<Class<? extends BaseEntity>> entityClasses = new ArrayList<Class<? extends BaseEntity>>();

        entityClasses.add(EntityImage.class);
        entityClasses.addAll(SignInManager.getSyncEntityClasses());
        entityClasses.addAll(MenuManager.getSyncEntityClasses());
        entityClasses.addAll(BusinessManager.getSyncEntityClasses());

        return entityClasses;
    }

    /**
     * Null DTOs are dropped, so the result can be shorter than the input; the order of the rest is
     * kept.
     */
    private static List<BaseEntity> toEntities(List<? extends IDto<? extends BaseEntity>> dtos)
    {
        List<BaseEntity> entities = new ArrayList<BaseEntity>();

        for (IDto<? extends BaseEntity> idto : dtos)
        {
            if (idto != null)
            {
                entities.add(idto.toEntity());
            }
        }

        return entities;
    }

    /**
     * Each raw element is serialized back to JSON and parsed again as clazz, turning the generic
     * parsed structure into a typed DTO. The key is clazz's simple name; a missing key gives an
     * empty list, and null elements are skipped. The singleton's Gson is used because this method
     * is static.
     */
    private static <T extends IDto<? extends BaseEntity>> List<T> extractDtos(Map<String, Object> entities, java.lang.Class<T> clazz)
    {
        Gson jMapper = SyncManager.getInstance().jsonMapper;
        List<T> dtos = new ArrayList<T>();
        ArrayList<Object> objList = (ArrayList<Object>) entities.get(clazz.getSimpleName());

        if (objList != null)
        {
            for (Object obj : objList)
            {
                if (obj != null)
                {
                    String json = jMapper.toJson(obj);
                    T dto = jMapper.fromJson(json, clazz);
                    dtos.add(dto);
                }
            }
        }
        return dtos;
    }

    /**
     * Sends locally created entities that were never synchronized in a GET_ENTITIES message and
     * applies whatever the server returns. It is synchronized on this instance, like syncImages.
     * It returns false only when an exception other than ServerException occurs; a ServerException
     * still counts as success, and its message goes out with the success status.
     */
    private synchronized boolean syncEntitiesNotSynchronized(List<Class<BaseEntity>> entityClasses)
    {
        boolean status = true;
        Exception error = null;
        ServerApi.ServerException serverEx = null;

        try
        {
            broadcastStatus(SYNC_KEY, SyncStatus.SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED);

            try
            {
                checkAuthentication(); // throw SyncException if account is invalid

                // A timeStamp of 0 selects entities that have never been synchronized.
                QueryParam queryParam = new QueryParam("timeStamp", 0);
                Map<String, ?> createdEntitiesColl = EntitySync.collectEntitiesFor(entityClasses, queryParam);

                // When no such entity exists, nothing is sent and the method still reports
                // success.
                if (createdEntitiesColl.size() > 0)
                {
                    Map<String, Object> parameters = new HashMap<>();
                    // The current menu and business guids are sent along, or null when none is
                    // current.
                    parameters.put("MENU_GUID", ((MenuManager.getCurrentMenu() != null) ? MenuManager.getCurrentMenu().guid : null));
                    parameters.put("BUSINESS_GUID", ((BusinessManager.getCurrentBusiness() != null) ? BusinessManager.getCurrentBusiness().guid : null));

                    String jsonGuids = EntitySync.serializeJson(createdEntitiesColl, true);
                    // A unique placeholder is serialized as the message content. Its quoted form
                    // is then replaced with the raw JSON, so the collection is embedded as JSON
                    // structure instead of an escaped string; for example, the quoted key becomes
                    // the object produced by serializeJson.
                    String getEntitiesKey = "getEntitiesKey" + NonceGenerator.generate();
                    String messageText = EntitySync.serializeJson(new MessageDTO(MessageDTO.MessageTypeEnum.GET_ENTITIES, parameters, getEntitiesKey, null), false);

                    messageText = messageText.replace("\"" + getEntitiesKey + "\"", jsonGuids);

                    // A null reply takes the ServerException path and an ERROR reply becomes a
                    // KnownException, the same handling as in the other exchanges.
                    MessageDTO responseDTO = ServerApi.sendAndParse(UrlHelper.getDataPortalUrlForMain(), jsonMapper, messageText);
                    if (responseDTO == null)
                    {
                        throw new ServerApi.ServerException(AppInitializer.getApplication().getString(R.string.synchronization_without_changes)); // throw exception to catch.
                    } else if (responseDTO.getMessageType() == MessageDTO.MessageTypeEnum.ERROR)
                    {
                        MessageDTO.ErrorCodeEnum code = MessageDTO.ErrorCodeEnum.fromCodeValue(responseDTO.errorCode);
                        String msg = String.valueOf(responseDTO.content);
                        throw new MessageDTO.KnownException(code, msg);
                    } else
                    {
                        applySyncData((Map<String, Object>) responseDTO.content);
                    }
                }
            } catch (ServerApi.ServerException ex1)
            {
                serverEx = ex1;
            }

            // Reached after success or a ServerException; the message is empty in the first case.
            String message = (serverEx != null) ? serverEx.getMessage() : "";
            broadcastStatusMessage(SYNC_KEY, SyncStatus.SYNC_ENTITIES_NOT_SYNCHRONIZED_SUCCESS, message);
        } catch (Exception ex)
        {
            error = ex;
            status = false;
        }

        // The error status is broadcast only when the outer catch ran; a ServerException never
        // produces it.
        if (error != null)
        {
            broadcastError(SYNC_KEY, SyncStatus.SYNC_ENTITIES_NOT_SYNCHRONIZED_ERROR, error);
        }
        return status;
    }

    /**
     * GUEST is checked before ANONYMOUS, so a user holding both roles gets the guest policy. The
     * anonymous policy ignores syncBusinesses entirely, and any other user gets the full policy.
     */
    static SyncPolicy getSyncPolicy(boolean syncUsers, boolean syncMenus, boolean syncBusinesses)
    {
        return AccessControl.hasRole(UserRoles.Role.GUEST) ? new GuestSyncPolicy(syncUsers, syncMenus, syncBusinesses)
                : AccessControl.hasRole(UserRoles.Role.ANONYMOUS) ? new UserSyncPolicy(syncUsers, syncMenus)
                : new FullSyncPolicy(syncUsers, syncMenus, syncBusinesses);
    }

    /**
     * Statuses sent under SYNC_KEY. A doSyncChanges run that passes the user checks sends
     * SYNC_CHANGES_STARTED, then possibly image and never-synchronized sub-statuses and SUCCESS or
     * ERROR, and finally FINISHED. ExtendedSyncTask brackets its work with the EXTENDED statuses.
     */
    public enum SyncStatus
    {
        SYNC_IMAGES_STARTED,
        SYNC_IMAGES_PROGRESS,
        SYNC_IMAGES_SUCCESS,
        SYNC_IMAGES_ERROR,
        CURRENT_USER_IS_UNDEFINED,
        CURRENT_USER_IS_NOT_ACTIVE,
        SYNC_CHANGES_STARTED,
        SYNC_CHANGES_SUCCESS,
        SYNC_CHANGES_ERROR,
        SYNC_CHANGES_FINISHED,
        CURRENT_BUSINESS_IS_UNDEFINED,
        SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED,
        SYNC_ENTITIES_NOT_SYNCHRONIZED_SUCCESS,
        SYNC_ENTITIES_NOT_SYNCHRONIZED_ERROR,
        SYNC_CHANGES_EXTENDED_STARTED,
        SYNC_CHANGES_EXTENDED_SUCCESS,
        SYNC_CHANGES_EXTENDED_ERROR
    }

    /**
     * A new sync is allowed only when the queue reports done and the session subscription is
     * valid. Calling this creates the queue if it does not exist yet.
     */
    public static boolean isSyncAllowed()
    {
        SyncManager syncManager = SyncManager.getInstance();
        CancellableTask queue = syncManager.getTaskQueue();
        return queue.isDone() && AppSession2.getInstance().getSubscription().isValid();
    }

    /**
     * Input to submitSync. syncChanges asks ExtendedSyncTask for a preliminary full sync; menu and
     * business, when set, become current before the main sync; the two clear flags wipe local menu
     * or business data once authentication passes.
     */
    public static final class SyncOptions
    {
        public boolean syncUsers;
        public boolean syncCatalogs;
        public boolean syncBusinesses;
        public boolean clearMenu;
        public boolean clearBusiness;
        public boolean syncChanges = false;
        public Menu menu = null;
        public Business business = null;
    }

    /**
     * Per domain, the shouldSync answer decides whether local changes are collected and sent, and
     * the shouldFetch answer is only passed to the server. A domain's result code is read when
     * either answer is true.
     */
    public static abstract class SyncPolicy
    {
        public abstract Boolean shouldSyncUsers();

        public abstract Boolean shouldFetchUsers();

        public abstract Boolean shouldSyncMenus();

        public abstract Boolean shouldFetchMenus();

        public abstract Boolean shouldSyncBusinesses();

        public abstract Boolean shouldFetchBusinesses();
    }

    /**
     * Computed once per doSyncChanges run. For each domain, the Required flag records whether
     * EntitySync reports pending changes. The sync flag is true when the caller passed false, when
     * the domain never synced, or when changes are pending; for example, caller true,
     * menuLastSyncTs 1000 and no pending menus give syncMenus false.
     */
    static final class SyncRequest
    {
        boolean userRequired;
        private boolean syncUsers;
        boolean menuRequired;
        boolean syncMenus;
        boolean businessRequired;
        boolean syncBusinesses;
        SyncPolicy policy;

        public SyncRequest(boolean syncUsers, boolean syncMenus, boolean syncBusinesses) throws Exception
        {
            userRequired = EntitySync.needsSync(User.class);
            this.syncUsers = !syncUsers || (AppSession.getInstance().getDevice().userLastSyncTs == 0) || userRequired;

            menuRequired = EntitySync.needsSync(Menu.class);
            this.syncMenus = !syncMenus || (AppSession.getInstance().getDevice().menuLastSyncTs == 0) || menuRequired;

            // With the business feature off, both business flags are false, so no policy syncs or
            // fetches businesses.
            if (AppInitializer.getFeatureFlags().isBusinessEnabled())
            {
                businessRequired = EntitySync.needsSync(Business.class);
                this.syncBusinesses = !syncBusinesses || (AppSession.getInstance().getDevice().businessLastSyncTs == 0) || businessRequired;
            }
            else
            {
                businessRequired = false;
                this.syncBusinesses = false;
            }

            // The policy receives the computed flags, not the caller's arguments.
            policy = getSyncPolicy(this.syncUsers, this.syncMenus, this.syncBusinesses);
        }
    }

    /**
     * An inner, non-static class, so call can use the enclosing manager's broadcast and sync
     * methods directly.
     */
    final class ExtendedSyncTask implements Callable<Object>
    {
        private SyncOptions options;

        public ExtendedSyncTask(SyncOptions options)
        {
            this.options = options;
        }

        @Override
        public final Object call() throws Exception
        {
            boolean status = true;
            // With null options, call does nothing and sends no broadcast.
            if (options != null)
            {
                broadcastStatus(SYNC_KEY, SyncStatus.SYNC_CHANGES_EXTENDED_STARTED);

                // The preliminary full sync runs only when a current business can be restored;
                // otherwise it is skipped and status stays true.
                if (options.syncChanges && BusinessManager.restoreCurrentBusiness())
                {
                    // run a complete sync
                    status = runSyncChanges(true, true, true);
                }

                // The menu and business are switched only after a successful preliminary sync, and
                // before the main sync so that run uses them.
                if (status && (options.menu != null))
                {
                    MenuManager.setCurrentMenu(options.menu);
                }

                if (status && (options.business != null))
                {
                    BusinessManager.setCurrentBusiness(options.business);
                }

                if (status)
                {
                    // Main sync with the caller's domains and clear flags; it blocks on stateLock
                    // while any other sync holds it.
                    status = doSyncChanges(options.syncUsers, options.syncCatalogs, options.syncBusinesses, options.clearMenu, options.clearBusiness);
                }

                if (status)
                {
                    broadcastStatus(SYNC_KEY, SyncStatus.SYNC_CHANGES_EXTENDED_SUCCESS);
                } else
                {
                    broadcastStatus(SYNC_KEY, SyncStatus.SYNC_CHANGES_EXTENDED_ERROR);
                }
            }
            // Always returns null; the outcome is reported only by the EXTENDED success or error
            // broadcast.
            return null;
        }
    }

    /**
     * Apply the policy: users and menus are only fetched, businesses are synchronized and fetched.
     */
    static final class GuestSyncPolicy extends SyncPolicy
    {
        /**
         * Filled from the SyncRequest's computed flags and named for what this policy does with
         * each of them.
         */
        private boolean fetchUsers;
        private boolean fetchMenus;
        private boolean syncBusinesses;

        public GuestSyncPolicy(boolean fetchUsers, boolean fetchMenus, boolean syncBusinesses)
        {
            this.fetchUsers = fetchUsers;
            this.fetchMenus = fetchMenus;
            this.syncBusinesses = syncBusinesses;
        }

        @Override
        public final Boolean shouldSyncUsers()
        {
            // Guests never send local user or menu changes, whatever the request computed.
            return false;
        }

        @Override
        public final Boolean shouldFetchUsers()
        {
            return fetchUsers;
        }

        @Override
        public final Boolean shouldSyncMenus()
        {
            return false;
        }

        @Override
        public final Boolean shouldFetchMenus()
        {
            return fetchMenus;
        }

        @Override
        public final Boolean shouldSyncBusinesses()
        {
            // Business sync and fetch share one flag, so guests either exchange businesses fully
            // or not at all.
            return syncBusinesses;
        }

        @Override
        public final Boolean shouldFetchBusinesses()
        {
            return syncBusinesses;
        }
    }

    /**
     * Apply the policy: full user fetch, no menus sync, full menus fetch.
     */
    static final class UserSyncPolicy extends SyncPolicy
    {
        /**
         * The constructor takes no business flag, so under this policy businesses are neither sent
         * nor fetched.
         */
        private boolean fetchUsers;

        private boolean fetchMenus;

        public UserSyncPolicy(boolean fetchUsers, boolean fetchMenus)
        {
            this.fetchUsers = fetchUsers;
            this.fetchMenus = fetchMenus;
        }

        @Override
        public final Boolean shouldSyncUsers()
        {
            // Local user changes are never sent under this policy.
            return false;
        }

        @Override
        public final Boolean shouldFetchUsers()
        {
            return fetchUsers;
        }

        @Override
        public final Boolean shouldSyncMenus()
        {
            return false;
        }

        @Override
        public final Boolean shouldFetchMenus()
        {
            return fetchMenus;
        }

        @Override
        public final Boolean shouldSyncBusinesses()
        {
            return false;
        }

        // no business sync is needed in the UserSyncPolicy
        @Override
        public final Boolean shouldFetchBusinesses()
        {
            return false;
        }
    }

    /**
     * The entire synchronization is applied.
     * The local users, menus and businesses are synchronized and fetched.
     */
    static final class FullSyncPolicy extends SyncPolicy
    {
        /**
         * Each domain's fetch answer equals its sync answer, so a domain is either fully exchanged
         * or left out.
         */
        private boolean syncUsers;

        private boolean syncMenus;

        private boolean syncBusinesses;

        public FullSyncPolicy(boolean syncUsers, boolean syncMenus, boolean syncBusinesses)
        {
            this.syncUsers = syncUsers;
            this.syncMenus = syncMenus;
            this.syncBusinesses = syncBusinesses;
        }

        @Override
        public final Boolean shouldSyncUsers()
        {
            return syncUsers;
        }

        @Override
        public final Boolean shouldFetchUsers()
        {
            return syncUsers;
        }

        @Override
        public final Boolean shouldSyncMenus()
        {
            return syncMenus;
        }

        @Override
        public final Boolean shouldFetchMenus()
        {
            return syncMenus;
        }

        @Override
        public final Boolean shouldSyncBusinesses()
        {
            return syncBusinesses;
        }

        @Override
        public final Boolean shouldFetchBusinesses()
        {
            return syncBusinesses;
        }
    }
}
