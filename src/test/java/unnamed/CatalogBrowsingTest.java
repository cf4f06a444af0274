/*
 * Drives the catalogue screens through Robolectric with data made by the TestData helpers. Each
 * test creates categories and items, builds a screen from the intent its own factory method makes,
 * and idles the main looper where work is posted. It then checks views, titles or the next started
 * activity. The search test links two screens through SearchableCatalog's pending result, and the
 * slide player tests save their form through the done action and read it back with
 * SlideHelper.loadParams.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestData.category;
import static unnamed.TestData.currentBusiness;
import static unnamed.TestData.drinksWithThreeItems;
import static unnamed.TestData.item;

import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.ixlara.ecat.activity.SlidePlayerFragmentActivity;
import com.ixlara.ecat.commonui.activity.BaseSearchableActivity;
import com.ixlara.ecat.commonui.activity.BucketedCatalogBrowserActivity;
import com.ixlara.ecat.commonui.activity.ItemViewV2SliderFragmentActivity;
import com.ixlara.ecat.commonui.activity.ItemViewV3SliderFragmentActivity;
import com.ixlara.ecat.commonui.activity.ParseDeepLinkActivity;
import com.ixlara.ecat.commonui.activity.SearchableCatalog;
import com.ixlara.ecat.commonui.fragment.CatalogBrowserFragmentActivity;
import com.ixlara.ecat.commonui.helpers.SlideHelper;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.User;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.ecat.core.image.ResourceFromEntityImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Browsing the catalogue through its screens: the item slider over a category, the staff browser,
 * a search picked up by the bucketed catalogue, the slide players and their settings, a deep link
 * before the first synchronisation, and entity images put into views from the image cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CatalogBrowsingTest {

    /**
     * Desserts with Flan is added so the slider can be seen to page only through the tea's own
     * category, not through every item.
     */
    @Test
    public void itemSliderPagesThroughTheItemsOfTheCategory() {
        Folder drinks = category("Drinks");
        item(drinks, "Espresso");
        Product tea = item(drinks, "Green tea");
        item(drinks, "Lemonade");
        item(category("Desserts"), "Flan");

        Intent intent = ItemViewV2SliderFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), tea);
        ItemViewV2SliderFragmentActivity activity =
                Robolectric.buildActivity(ItemViewV2SliderFragmentActivity.class, intent).setup().get();

        ViewPager pager = activity.findViewById(R.id.pager);
        // Three pages (Espresso, Green tea and Lemonade), and the slider opens on the page of the
        // item it was given.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Green tea", pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
        assertEquals("Green tea", activity.getTitle().toString());

        // Moving to index 2, Lemonade, changes the activity title too, so the title follows the
        // current page.
        pager.setCurrentItem(2);
        assertEquals("Lemonade", activity.getTitle().toString());
    }

    @Test
    public void staffBrowserListsTheCategoryUnderAnUpRow() {
        // The assertions below expect Drinks to hold Espresso, Green tea and Lemonade in that
        // order.
        Folder drinks = drinksWithThreeItems();

        Intent intent = CatalogBrowserFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), drinks, null,
                CatalogBrowserFragmentActivity.BrowserStyle.BROWSER, MenuManager.ItemListFilter.ALL);
        CatalogBrowserFragmentActivity activity =
                Robolectric.buildActivity(CatalogBrowserFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewSwitcher switcher = activity.findViewById(R.id.view_switcher);
        // The switcher's current view wraps the list as its first child.
        AbsListView list = (AbsListView) ((ViewGroup) switcher.getCurrentView()).getChildAt(0);
        // Four rows: the up row at index 0, then the three items, which puts Green tea at index 2.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.go_up), ((Folder) list.getAdapter().getItem(0)).name);
        assertEquals("Green tea", ((Product) list.getAdapter().getItem(2)).name);

        // the up row goes up to the root, which holds the category and has no up row
        list.measure(0, 0);
        // The list has no child views until it is measured and laid out; performItemClick needs a
        // real row view from getChildAt(0).
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();
        // Only Folder rows are collected. The root should list Drinks and should no longer carry a
        // row named with the go_up text.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Folder) {
                names.add(((Folder) list.getAdapter().getItem(i)).name);
            }
        }
        assertTrue(names.contains("Drinks"));
        assertFalse(names.contains(activity.getString(R.string.go_up)));
    }

    @Test
    public void searchedItemOpensOnceFromTheBucketedCatalogue() {
        Folder teas = category("Teas");
        item(teas, "Rooibos");
        Product tea = item(teas, "Matcha latte");
        item(teas, "Chai");
        Application app = RuntimeEnvironment.getApplication();

        // The search finds the item by part of its name; picking it keeps it for the catalogue.
        Bundle appData = new Bundle();
        // The search mode travels in the APP_DATA bundle, as the platform's search passes it. With
        // TO_VIEW_ITEM_DETAILS, the picked result is expected to be kept as a pending result.
        appData.putString(SearchableCatalog.SEARCH_MODE_KEY, BaseSearchableActivity.SearchMode.TO_VIEW_ITEM_DETAILS.getKey());
        // Upper-case "MATCHA" must match "Matcha latte", so the search is expected to ignore case
        // and match part of a name; exactly one of the three teas is found.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "MATCHA")
                .putExtra(SearchManager.APP_DATA, appData);
        SearchableCatalog searchActivity = Robolectric.buildActivity(SearchableCatalog.class, search).setup().get();
        ListView results = searchActivity.findViewById(R.id.list_view);
        assertEquals(1, results.getAdapter().getCount());
        // The results list is not laid out, so the row view to click is made from the adapter.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, results.getAdapter().getItemId(0));
        assertEquals(tea.id, SearchableCatalog.getPendingResult().id);

        // Back in the catalogue the item opens in the slider, and only the first time.
        ActivityController<BucketedCatalogBrowserActivity> catalogue = Robolectric.buildActivity(
                BucketedCatalogBrowserActivity.class, BucketedCatalogBrowserActivity.newIntent(app, FolderUtils.getRootFolder()))
                .setup();
        // On setup, the catalogue starts the item slider, passing the pending item as a Parcelable
        // extra under the Product class name.
        Intent opened = shadowOf(catalogue.get()).getNextStartedActivity();
        assertEquals(ItemViewV2SliderFragmentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Matcha latte", ((Product) opened.getParcelableExtra(Product.class.getName())).name);
        // Pausing and resuming runs the resume path again; an empty queue shows the pending result
        // is used only once.
        catalogue.pause().resume();
        assertNull(shadowOf(catalogue.get()).getNextStartedActivity());
    }

    @Test
    public void bucketedCatalogueStaysInTheOpenedCategoryWhenRecreated() {
        Folder drinks = drinksWithThreeItems();
        ActivityController<BucketedCatalogBrowserActivity> controller = Robolectric.buildActivity(BucketedCatalogBrowserActivity.class,
                BucketedCatalogBrowserActivity.newIntent(RuntimeEnvironment.getApplication(), FolderUtils.getRootFolder())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The category is chosen by calling the activity directly rather than by clicking a row.
        controller.get().onFolderSelected(drinks);
        shadowOf(Looper.getMainLooper()).idle();

        // recreate destroys and rebuilds the activity through its saved state; the title staying
        // Drinks shows the opened category survives it.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Drinks", controller.get().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void slidesPlayInTheDialogPlayerWithoutTheFullScreenLicence() {
        // A single item gives the slideshow something to play.
        item("Soup");

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Started on a plain FragmentActivity host with the first slide config.
        SlideHelper.startSlideshow(activity, SettingsDTO.SettingType.PLAY_SLIDES_PARAMS_CONFIG_01);
        shadowOf(Looper.getMainLooper()).idle();

        // The test expects a ProductDialogFragment tagged with its class name and no started
        // activity, meaning the dialog player is used instead of a full-screen one.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ProductDialogFragment.class.getName()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedSlidePlayerSettingsAreTheOnesPlayed() {
        SettingsDTO.SettingType type = SettingsDTO.SettingType.PLAY_SLIDES_PARAMS_CONFIG_01;
        ActivityController<SlidePlayerFragmentActivity> controller = Robolectric.buildActivity(
                SlidePlayerFragmentActivity.class, SlidePlayerFragmentActivity.newIntent(RuntimeEnvironment.getApplication(), type))
                .setup();
        shadowOf(Looper.getMainLooper()).idle();
        SlidePlayerFragmentActivity activity = controller.get();

        ((CheckBox) activity.findViewById(R.id.chk_autoplay)).setChecked(true);
        ((EditText) activity.findViewById(R.id.txt_autoplay_delay)).setText("30");
        // The done action is expected to save what the form holds and finish the screen.
        shadowOf(activity).clickMenuItem(R.id.action_bar_done);

        SlideHelper.PlaySlidesParams saved = SlideHelper.loadParams(type);
        assertEquals(true, saved.getBooleanParam(SlideHelper.PlaySlidesParams.ParamType.AUTOPLAY));
        // The delay is typed in seconds and stored in milliseconds: 30 becomes 30000.
        assertEquals(30000L, saved.getLongParam(SlideHelper.PlaySlidesParams.ParamType.AUTOPLAY_DELAY_MILLIS));
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void slidePlayerSettingsSaveWithAutoplayOffAndTheDelayCleared() {
        SettingsDTO.SettingType type = SettingsDTO.SettingType.PLAY_SLIDES_PARAMS_CONFIG_01;
        SlidePlayerFragmentActivity activity = Robolectric.buildActivity(
                SlidePlayerFragmentActivity.class, SlidePlayerFragmentActivity.newIntent(RuntimeEnvironment.getApplication(), type))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ((CheckBox) activity.findViewById(R.id.chk_autoplay)).setChecked(false);
        ((EditText) activity.findViewById(R.id.txt_autoplay_delay)).setText("");
        // With autoplay off and an empty delay, the form must still save and close.
        shadowOf(activity).clickMenuItem(R.id.action_bar_done);

        assertEquals(false, SlideHelper.loadParams(type).getBooleanParam(SlideHelper.PlaySlidesParams.ParamType.AUTOPLAY));
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void fullScreenPlayerPlaysTheItemsOfTheChosenCategory() {
        Folder specials = category("Specials");
        item(specials, "Soup of the day");
        item(specials, "Fish of the day");
        item(category("Breads"), "Baguette");

        // Run from behind the SHOW_FULLSCREEN_SLIDE_PLAYER licence check: the player is opened
        // directly, with the settings the check would pass on.
        SlideHelper.PlaySlidesParams params = new SlideHelper.PlaySlidesParams();
        // These two params are the ones the licence check would pass on: include the items of one
        // category, picked by its guid.
        params.putParam(SlideHelper.PlaySlidesParams.ParamType.INCLUDE_ITEMS_FROM_CATEGORY, true);
        params.putParam(SlideHelper.PlaySlidesParams.ParamType.CATEGORY_GUID, specials.guid);
        // A resumed host supplies the Context for createIntent.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        Intent intent = ItemViewV3SliderFragmentActivity.createIntent(host.get(), params);
        ItemViewV3SliderFragmentActivity player =
                Robolectric.buildActivity(ItemViewV3SliderFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = player.findViewById(R.id.pager);
        // Two pages: only the Specials items. The Breads item is left out.
        assertEquals(2, pager.getAdapter().getCount());
        // Soup of the day comes first even though Fish of the day sorts first by name, so the
        // pages are not in name order.
        assertEquals("Soup of the day", pager.getAdapter().getPageTitle(0).toString());
    }

    @Test
    public void deepLinkBeforeTheFirstSyncOpensHomeAndKeepsTheLink() {
        // The app keeps the Application it was started with.
        Application app = AppInitializer.getApplication();
        // A random id, so the link names no stored item.
        Uri link = Uri.parse("ecat://catalog/item/" + UUID.randomUUID());
        ParseDeepLinkActivity activity = Robolectric.buildActivity(ParseDeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).setup().get();

        // With no synchronisation done, the link leads to the home activity that the app callbacks
        // name.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(AppContext.getCallbacks().getHomeActivityClass().getName(), next.getComponent().getClassName());
        // The full link text is kept in the install_referrer preferences under referrer, in the
        // Application the app holds.
        assertEquals(link.toString(), app.getSharedPreferences("install_referrer", Context.MODE_PRIVATE)
                .getString("referrer", null));
    }

    @Test
    public void thumbnailMadeFromACachedImageLeavesThatImageShowable() {
        EntityImage image = new EntityImage();
        image.guid = UUID.randomUUID().toString();
        // The image offers the CROPPED server type, which the resource below is made for.
        image.addType(EntityImage.ServerImageType.CROPPED);
        ResourceFromEntityImage resource = new ResourceFromEntityImage(image, EntityImage.ServerImageType.CROPPED);
        // The 64x64 source is cached under the resource key; the returned bitmap stands for the
        // one already on screen.
        Bitmap shown = ImageManager.transformAndCacheSource(resource.getKey(), EntityImage.ServerImageType.CROPPED,
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));

        // A 32 pixel square thumbnail must be obtainable from the cached source.
        assertNotNull(ImageManager.getBitmap(resource, new ImageManager.ImageParams(new ImageManager.ImageSize(32), EntityImage.ClientImageType.THUMBNAIL_SQUARE)));
        // Making the thumbnail must not recycle the bitmap that was handed out for display.
        assertFalse(shown.isRecycled());
    }

    @Test
    public void deepLinkWithoutTheItemIdIsHandled() {
        // A current business, an active signed-in user and a menu sync time above zero set up the
        // state after a first sync, so the link is not turned away for lack of any of them.
        currentBusiness("Corner bar");
        User user = TestServers.newUser();
        user.status = User.UserStatusEnum.ACTIVE.ordinal();
        SignInManager.getInstance().setUser(user);
        AppSession.getInstance().getDevice().menuLastSyncTs = 1;

        // The link ends at item, with no item id after it.
        ParseDeepLinkActivity activity = Robolectric.buildActivity(ParseDeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ecat://catalog/item"))).setup().get();

        // The screen is expected to finish on the missing id.
        assertTrue(activity.isFinishing());
    }
}
