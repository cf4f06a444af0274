package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.ixlara.ecat.activity.SynchronizationActivity;
import com.ixlara.ecat.commonui.activity.LoadingCatalogActivity;
import com.ixlara.ecat.commonui.fragment.MapFragmentActivity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.image.ResourceFromEntityImage;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Menu;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

import stubs.server.BackendServer;

/**
 * The synchronisation jobs against the backend stand-in: catalogue and order data made on one
 * install reach a second install of the same user, a deletion travels, the first-sync loading
 * screen, syncs started from the order and catalogue screens and before sign-out, and the sync
 * refused by an unreachable or refusing server. A second install is the same database emptied by
 * AppSession.resetAppData with another ANDROID_ID, as a fresh device would start.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /**
     * Used both when the user is created and when signing in again on the second install, so both
     * must stay the same.
     */
    private static final String PASSWORD = "Chosen-123";

    /**
     * A field so a test can stop the server early; it then sets the field to null so stopServer
     * does not stop it a second time.
     */
    private BackendServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestServers.startWithTime(context);
    }

    @After
    public void stopServer() {
        // Null when a test has already stopped the server itself.
        if (server != null) {
            server.stop();
        }
    }

    /** A catalogue with a business using it, made current on this install. */
    private static Business currentBusinessWithCatalogue(String name) {
        Menu menu = new Menu();
        menu.guid = UUID.randomUUID().toString();
        menu.name = name;
        menu.userGuid = SignInManager.getInstance().getUser().guid;
        EntityRepository.saveWithTimestamps(menu);
        MenuManager.setCurrentMenu(menu);
        Business business = new Business();
        business.guid = UUID.randomUUID().toString();
        business.name = name;
        business.userGuid = menu.userGuid;
        business.setMenu(menu);
        EntityRepository.saveWithTimestamps(business);
        BusinessManager.setCurrentBusiness(business);
        return business;
    }

    private static Product itemWithPrice(Folder folder, String name, float amount) {
        return TestData.item(folder, name, TestData.price("Glass", amount));
    }

    /** Starts this install again as another device: no local data, another ANDROID_ID. */
    private void becomeAnotherDevice() throws Exception {
        AppSession.resetAppData();
        // A new random ANDROID_ID makes the system report another device.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        // The device id is cached in a static field; clearing it by reflection makes the next read
        // take the new ANDROID_ID. Renaming that field breaks this line with NoSuchFieldException.
        java.lang.reflect.Field cached = DeviceIdentifier.class.getDeclaredField("deviceId");
        cached.setAccessible(true);
        cached.set(null, null);
        // Registers the device under its new identity.
        AppSession.getInstance().saveDevice();
    }

    /** Picks the business on the synchronisation screen and runs its sync, as a user does. */
    private void chooseBusinessAndSync(String businessGuid) throws Exception {
        // setup runs the screen through resume, so the spinner already holds the offered
        // businesses.
        SynchronizationActivity activity = Robolectric.buildActivity(SynchronizationActivity.class).setup().get();
        android.widget.Spinner list = activity.findViewById(R.id.business_list);
        boolean found = false;
        // The loop does not stop at a match, so if a guid were listed twice the last one would be
        // selected.
        for (int i = 0; i < list.getCount(); i++) {
            Object b = list.getItemAtPosition(i);
            if (b instanceof Business && businessGuid.equals(((Business) b).guid)) {
                list.setSelection(i);
                found = true;
            }
        }
        assertTrue("the business is offered", found);
        // Clears earlier toasts so the wait below sees only the toast of this sync.
        ShadowToast.reset();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_sync));
        assertTrue(TestServers.waitFor(() -> context.getString(R.string.successful_synchronization_process).equals(ShadowToast.getTextOfLatestToast())));
    }

    /** The user signs in on another device and syncs the business there. */
    private void syncOnAnotherDevice(User user, String businessGuid) throws Exception {
        becomeAnotherDevice();
        // call() runs the sign-in on this thread, so the user is signed in before the
        // synchronisation screen opens.
        SignInManager.getInstance().new SignInTask(user.username, PASSWORD).call();
        chooseBusinessAndSync(businessGuid);
    }

    private static <T extends com.ixlara.ecat.core.data.domainentities.BaseEntity> T byGuid(Class<T> type, String guid) {
        // The first row with the guid, or null when the guid is not stored on this install.
        List<T> found = EntityRepository.queryByFilter(type, new QueryParam("guid", guid));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Waits until a sync queued with SyncManager.startSync has run. */
    private static boolean waitForQueuedSync() throws Exception {
        // The short pause lets the queued task start, so the queue is not read as done before it
        // has begun.
        Thread.sleep(100);
        // Done means the queue is finished and nothing local still waits to be sent.
        return TestServers.waitFor(() -> SyncManager.getInstance().getTaskQueue().isDone() && !EntitySync.hasPendingChanges());
    }

    @Test
    public void catalogueItemWithItsPriceAndItsDeletionReachAnotherDevice() throws Exception {
        User user = TestServers.signedInUser(PASSWORD);
        Business business = currentBusinessWithCatalogue("Bar " + NonceGenerator.generate().substring(0, 6));
        Folder drinks = TestData.category("Drinks");
        Product wine = itemWithPrice(drinks, "Red wine", 4.5f);
        // runSyncChanges returns true here on a successful sync; the refused syncs below return
        // false.
        assertTrue(SyncManager.getInstance().runSyncChanges(true, true, true));
        // The map screen's page shows the synced business.
        String map = MapFragmentActivity.createIntent(context, "Map", business).getStringExtra("CONTENT_URL");
        assertTrue(TestServers.page(map).contains("<h1>" + business.name + "</h1>"));

        syncOnAnotherDevice(user, business.guid);

        Product copy = byGuid(Product.class, wine.guid);
        assertNotNull(copy);
        assertEquals("Red wine", copy.name);
        assertEquals(drinks.guid, copy.getFolder().guid);
        // The price is compared with a tolerance of 0.001, as float amounts may not be stored
        // exactly.
        assertEquals(4.5f, copy.getPriceList().get(0).amount, 0.001f);

        // Deleted on this device and synced from the catalogue screen's sync action.
        ProductUtils.setDeleted(copy, true);
        com.ixlara.ecat.commonui.activity.BucketedCatalogBrowserActivity catalogue = Robolectric.buildActivity(
                com.ixlara.ecat.commonui.activity.BucketedCatalogBrowserActivity.class,
                com.ixlara.ecat.commonui.activity.BucketedCatalogBrowserActivity.newIntent(context, FolderUtils.getRootFolder())).setup().get();
        // The deletion must be pending before the sync action is used, or the test would prove
        // nothing.
        assertTrue(EntitySync.hasPendingChanges());
        catalogue.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_sync));
        assertTrue(waitForQueuedSync());
        syncOnAnotherDevice(user, business.guid);
        // Only the item is deleted; its folder must remain on the third install.
        assertNotNull(byGuid(Folder.class, drinks.guid));
        Product gone = byGuid(Product.class, wine.guid);
        // The item may either be missing or be present with its deleted flag set.
        assertTrue(gone == null || gone.isDeleted);
    }

    @Test
    public void orderWithItemsSyncedFromTheOrderScreenReachesAnotherDevice() throws Exception {
        User user = TestServers.signedInUser(PASSWORD);
        Business business = currentBusinessWithCatalogue("Cafe " + NonceGenerator.generate().substring(0, 6));
        Product tea = itemWithPrice(FolderUtils.getRootFolder(), "Tea", 2f);
        assertTrue(SyncManager.getInstance().runSyncChanges(true, true, true));
        Table terrace = TestData.table("Terrace");
        OrderManager manager = new OrderManager();
        manager.order.setTable(terrace);
        manager.order.client = "Luis";
        // Adds three of tea at its first price, with no value for the fourth argument and the note
        // "hot".
        manager.addItem(tea, tea.getPriceList().get(0), 3, null, "hot");
        manager.commitAll();

        // The order screens queue a sync of the local changes (OrderListActivity.requestSync).
        SyncManager.getInstance().startSync(true, true, false);
        assertTrue(waitForQueuedSync());

        syncOnAnotherDevice(user, business.guid);
        Order order = byGuid(Order.class, manager.order.guid);
        assertNotNull(order);
        assertEquals("Luis", order.client);
        assertEquals("Terrace", order.getTable().name);
        // Items are looked up by the order's local id on this install, which the sync links
        // through the guids.
        List<OrderItem> items = EntityRepository.queryByFilter(OrderItem.class, new QueryParam("order_id", order.id));
        assertEquals(1, items.size());
        assertEquals(3f, items.get(0).quantity, 0.001f);
        assertEquals(tea.guid, items.get(0).getProduct().guid);
    }

    @Test
    public void itemImageIsUploadedAndDownloadedOnAnotherDevice() throws Exception {
        User user = TestServers.signedInUser(PASSWORD);
        Business business = currentBusinessWithCatalogue("Deli " + NonceGenerator.generate().substring(0, 6));
        EntityImage image = new EntityImage();
        image.guid = UUID.randomUUID().toString();
        image.userGuid = user.guid;
        // Marks the image as having a cropped variant, the type cached and requested below.
        image.addType(EntityImage.ServerImageType.CROPPED);
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(android.graphics.Color.RED);
        // The 64 by 64 red bitmap is put in the image cache under the key of the image's cropped
        // resource, as if the user had chosen it, before the image record is saved.
        ImageManager.transformAndCacheSource(new ResourceFromEntityImage(image, EntityImage.ServerImageType.CROPPED).getKey(),
                EntityImage.ServerImageType.CROPPED, red);
        EntityRepository.saveWithTimestamps(image);
        Product cake = itemWithPrice(FolderUtils.getRootFolder(), "Cake", 3f);
        cake.setImage(image);
        EntityRepository.saveWithTimestamps(cake);
        assertTrue(SyncManager.getInstance().runSyncChanges(true, true, true));
        // No image record is left waiting for sync once the upload has run.
        assertFalse(EntitySync.needsSync(EntityImage.class));

        syncOnAnotherDevice(user, business.guid);
        Product copy = byGuid(Product.class, cake.guid);
        assertEquals(image.guid, copy.getImage().guid);
        ResourceFromEntityImage resource = new ResourceFromEntityImage(copy.getImage(), EntityImage.ServerImageType.CROPPED);
        // The new install has an empty cache, so the request below must download the image from
        // the server.
        assertNull(ImageManager.getCachedBitmap(resource, EntityImage.ServerImageType.CROPPED));

        // One-element arrays let the anonymous listener set results that the waiting lambda can
        // read.
        final android.graphics.Bitmap[] loaded = new android.graphics.Bitmap[1];
        final boolean[] failed = new boolean[1];
        ImageManager.getInstance().request(resource, new ImageRequest.RequestListener() {
            @Override public void onSuccess(android.graphics.Bitmap bitmap) { loaded[0] = bitmap; }
            @Override public void onError() { failed[0] = true; }
            @Override public void onCancel() { failed[0] = true; }
        }).start(context);
        // Waits for either outcome, so a failed download ends the wait early; then success is
        // asserted.
        assertTrue(TestServers.waitFor(() -> loaded[0] != null || failed[0]));
        assertNotNull(loaded[0]);
    }

    @Test
    public void loadingScreenFinishesAfterTheFirstCatalogueSync() throws Exception {
        TestServers.signedInUser(PASSWORD);
        currentBusinessWithCatalogue("Pub " + NonceGenerator.generate().substring(0, 6));
        // Before the first catalogue sync the loading screen is needed.
        assertTrue(LoadingCatalogActivity.isInitialSyncNeeded());
        LoadingCatalogActivity screen = Robolectric.buildActivity(LoadingCatalogActivity.class,
                LoadingCatalogActivity.newIntent(context, "Pub")).setup().get();
        assertFalse(screen.isFinishing());

        // The catalogue screens start it when the first sync is needed (CatalogBrowserFragmentActivity).
        SyncManager.getInstance().startSync(true, true, false);

        // The loading screen finishes itself once the first sync is done, and reports RESULT_OK.
        assertTrue(TestServers.waitFor(() -> screen.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(LoadingCatalogActivity.isInitialSyncNeeded());
    }

    @Test
    public void pendingChangesAreSyncedBeforeSignOut() throws Exception {
        User user = TestServers.signedInUser(PASSWORD);
        Business business = currentBusinessWithCatalogue("Inn " + NonceGenerator.generate().substring(0, 6));
        // A first sync leaves the new product below as the only pending change.
        assertTrue(SyncManager.getInstance().runSyncChanges(true, true, true));
        Product soup = itemWithPrice(FolderUtils.getRootFolder(), "Soup", 5f);
        assertTrue(EntitySync.hasPendingChanges());
        Activity activity = TestData.themedActivity();

        // Sign-out asks for confirmation; after yes, idling shows a second dialog asking to sync
        // first, and its yes runs the sync and then disconnects.
        AccountActions.logout(activity);
        android.app.AlertDialog question = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog syncFirst = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // A different dialog must follow, or the sync-first question was never asked.
        assertTrue(syncFirst != question);
        syncFirst.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestServers.waitFor(() -> SignInManager.isDisconnected()));

        syncOnAnotherDevice(user, business.guid);
        // The product reaches the next install only if it was sent before sign-out.
        assertNotNull(byGuid(Product.class, soup.guid));
    }

    /**
     * Every notification posted so far, read from the shadow of the notification manager.
     */
    private static List<android.app.Notification> notifications(Context context) {
        return shadowOf((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Matches on the start of the text, so a longer text that begins with the expected words
     * counts; notifications without text are skipped.
     */
    private static boolean notified(Context context, String text) {
        for (android.app.Notification n : notifications(context)) {
            CharSequence shown = n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
            if (shown != null && shown.toString().startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void syncIsRefusedWhenTheServerIsUnreachable() throws Exception {
        TestServers.signedInUser(PASSWORD);
        currentBusinessWithCatalogue("Bistro");
        itemWithPrice(FolderUtils.getRootFolder(), "Bread", 1f);
        // The server is stopped and the field set to null, so the next sync finds nothing
        // listening and stopServer skips it.
        server.stop();
        server = null;

        assertFalse(SyncManager.getInstance().runSyncChanges(true, true, true));

        // A refused sync keeps the local changes pending for later.
        assertTrue(EntitySync.hasPendingChanges());
        assertTrue(notified(context, context.getString(R.string.server_unreachable)));
        // The last status broadcast is SYNC_CHANGES_FINISHED even though the sync failed.
        assertEquals(SyncManager.SyncStatus.SYNC_CHANGES_FINISHED,
                SyncManager.getInstance().getLastIntent().getSerializableExtra(SyncManager.SyncStatus.class.getName()));
    }

    @Test
    public void syncIsRefusedWithTheServerMessageWhenTheSessionWasDropped() throws Exception {
        User user = TestServers.signedInUser(PASSWORD);
        currentBusinessWithCatalogue("Diner");
        itemWithPrice(FolderUtils.getRootFolder(), "Pie", 2f);
        // Password recovery asked on another device ends every session of the account.
        ServerApi.reactivateUser(user.email);

        // Once the session has ended on the server, the sync is refused.
        assertFalse(SyncManager.getInstance().runSyncChanges(true, true, true));

        assertTrue(EntitySync.hasPendingChanges());
        // The notification begins with the server's own message.
        assertTrue(notified(context, "The session is no longer valid"));
    }

    @Test
    public void reportFileDownloadedFromTheReportsPageOpensFromItsNotification() throws Exception {
        TestServers.signedInUser(PASSWORD);
        currentBusinessWithCatalogue("Tavern " + NonceGenerator.generate().substring(0, 6));
        Table patio = TestData.table("Patio");
        OrderManager manager = new OrderManager();
        manager.order.setTable(patio);
        Product beer = itemWithPrice(FolderUtils.getRootFolder(), "Beer", 3f);
        manager.addItem(beer, beer.getPriceList().get(0), 2, null, null);
        manager.commitAll();
        assertTrue(SyncManager.getInstance().runSyncChanges(true, true, true));

        // A plain activity starts the reports page, so the started intent can be read from its
        // shadow.
        Activity launcher = Robolectric.setupActivity(Activity.class);
        ReportLauncher.openReports(launcher);
        android.content.Intent reports = shadowOf(launcher).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(com.ixlara.ecat.commonui.fragment.WebContentFragmentActivity.class, reports).setup().get();
        String url = reports.getStringExtra("CONTENT_URL");
        // The page is fetched directly with OkHttp to find the download link; the regex captures
        // the path after its leading slash, which is added to the server's base URL below.
        String html = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute().body().string();
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"/(yiimdreports/download/[^\"]+)\"").matcher(html);
        assertTrue(html, link.find());

        // The page's link, followed in the reports screen's web view, is a download.
        android.webkit.WebView web = findWebView(page.getWindow().getDecorView());
        assertNotNull(web);
        // Calls the web view's download listener as a tapped link would, with empty user agent and
        // content disposition, type text/csv and length 0.
        shadowOf(web).getDownloadListener().onDownloadStart(server.getBaseUrl() + link.group(1), "", "", "text/csv", 0);
        // The finished download is announced by a notification that offers to open the file.
        assertTrue(TestServers.waitFor(() -> notified(context, context.getString(R.string.select_to_open))));

        android.app.Notification done = null;
        // Matches the whole text here and keeps the last matching notification.
        for (android.app.Notification n : notifications(context)) {
            done = context.getString(R.string.select_to_open).equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT))) ? n : done;
        }
        // The intent saved in the notification's PendingIntent is the one that opens the file.
        android.content.Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(android.content.Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        // The file the viewer is handed, as the app's file provider names it, holds the synced order.
        String name;
        // The content URI is queried for its display name; try-with-resources closes the cursor.
        try (android.database.Cursor row = context.getContentResolver().query(open.getData(), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            name = row.getString(row.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME));
        }
        // The file is read from the app's files directory under the provider's display name, and
        // must hold the table of the synced order.
        String csv = new String(java.nio.file.Files.readAllBytes(new java.io.File(context.getFilesDir(), name).toPath()), "UTF-8");
        assertTrue(csv, csv.contains("\"Patio\""));
    }

    /**
     * Depth-first search that returns the first WebView found, or null when the tree holds none.
     */
    private static android.webkit.WebView findWebView(android.view.View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.webkit.WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
