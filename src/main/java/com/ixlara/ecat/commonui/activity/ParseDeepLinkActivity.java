/*
 * Turns a deep-link URI into a stack of activities, starts it and finishes. When the app is
 * disconnected or the menu has never synced, it stores the link as the install referrer and opens
 * the home screen. Otherwise it walks the path segments: "home" queues the home screen, "catalog"
 * requests the catalog, and "category" and "item" take the segment that follows as a folder or
 * product id. After the loop a catalog intent for the chosen folder and then an item intent for
 * the product are appended, and home is the fallback when nothing was queued.
 */
package com.ixlara.ecat.commonui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.ixlara.ecat.commonui.InstallReferrerBroadcastReceiver;
import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Product;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

import unnamed.AppContext;
import unnamed.AppException;
import unnamed.AppInitializer;
import unnamed.AppSession;
import unnamed.DialogHelper;
import unnamed.EntityRepository;
import unnamed.FolderUtils;
import unnamed.SignInManager;
import unnamed.StringDecoder;

public class ParseDeepLinkActivity extends BaseAppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null || intent.getData() == null) {
            finish();
            return;
        }

        // No catalog data can be looked up yet in either case, so the link is kept as the referrer
        // and handled from the home screen.
        boolean firstSync = SignInManager.isDisconnected() || AppSession.getInstance().getDevice().menuLastSyncTs == 0;

        if (firstSync) {
            InstallReferrerBroadcastReceiver.setReferrer(intent.getData().toString());
            startActivity(new Intent(this, AppContext.getCallbacks().getHomeActivityClass()));
            finish();
            return;
        }
        Uri uri = intent.getData();
        // The builder and its intents use the application context rather than this activity, which
        // finishes right after starting them.
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(AppInitializer.getApplication());
        List<String> segments = uri.getPathSegments();
        String folderId = null;
        String productId = null;
        boolean showCatalog = false;
        Intent nextIntent;
        if (segments != null) {
            for (String segment : segments) {
                nextIntent = null;
                if ("home".equals(segment)) {
                    nextIntent = new Intent(AppInitializer.getApplication(), AppContext.getCallbacks().getHomeActivityClass());
                } else if ("catalog".equals(segment)) {
                    showCatalog = true;
                } else if ("category".equals(segment)) {
                    // The id is the segment after the first "category"; for /category/42 it is
                    // "42", and a trailing "category" gives null.
                    folderId = segments.indexOf(segment) + 1 < segments.size() ? segments.get(segments.indexOf(segment) + 1) : null;
                } else if ("item".equals(segment)) {
                    productId = segments.indexOf(segment) + 1 < segments.size() ? segments.get(segments.indexOf(segment) + 1) : null;
                    // a 22-character id is a compact encoding of the 16 UUID bytes
                    if (productId != null && productId.length() == 22) {
                        try {
                            // The decoded bytes are read as two longs, the first eight forming the
                            // high half, and productId becomes the hyphenated UUID string; an
                            // AppException leaves the raw id unchanged.
                            ByteBuffer byteBuffer = ByteBuffer.wrap(StringDecoder.decode(productId));
                            long high = byteBuffer.getLong();
                            long low = byteBuffer.getLong();
                            UUID uuid = new UUID(high, low);
                            productId = uuid.toString();
                        } catch (AppException e) {

                        }
                    }
                }
                if (nextIntent != null) {
                    taskStackBuilder.addNextIntentWithParentStack(nextIntent);
                }
            }
        }
        // The folder comes from the category id, else the product's folder, else root; for
        // /catalog/item/X the catalog opens on the folder holding product X.
        if (!TextUtils.isEmpty(folderId) || showCatalog) {
            Folder folder = null;
            if (!TextUtils.isEmpty(folderId)) {
                folder = EntityRepository.getByUserGuidAndGuid(Folder.class, null, folderId);
            } else if (!TextUtils.isEmpty(productId)) {
                Product product = EntityRepository.getByUserGuidAndGuid(Product.class, null, productId);
                if (product != null) {
                    folder = product.getFolder();
                }
            }
            if (folder == null)
                folder = FolderUtils.getRootFolder();
            taskStackBuilder.addNextIntentWithParentStack(DialogHelper.createCatalogIntent(AppInitializer.getApplication(), folder));
        }
        // Added after the catalog intent, so going back from the item lands in its folder.
        if (!TextUtils.isEmpty(productId)) {
            Product product = EntityRepository.getByUserGuidAndGuid(Product.class, null, productId);
            if (product != null) {
                taskStackBuilder.addNextIntentWithParentStack(ItemViewV2SliderFragmentActivity.createIntent(AppInitializer.getApplication(), product));
            }
        }
        // A URI with no recognized segment still opens the home screen.
        if (taskStackBuilder.getIntentCount() == 0) {
            Intent homeIntent = new Intent(AppInitializer.getApplication(), AppContext.getCallbacks().getHomeActivityClass());
            taskStackBuilder.addNextIntent(homeIntent);
        }
        taskStackBuilder.startActivities();
        // Cleared once the stack is started; the disconnected branch returns before this line and
        // keeps the referrer.
        InstallReferrerBroadcastReceiver.setReferrer(null);
        finish();
    }
}
