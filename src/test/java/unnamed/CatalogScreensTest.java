/*
 * Opens the customer, bucketed and item screens, plus the business information, map and web pages,
 * on data made with the TestData helpers, and checks the text they show. The texts helper walks a
 * view tree and collects the visible text of one id. The idle helper advances the main looper by
 * 50 ms so that short delayed posts also run. The compact deep link test runs a stub backend for
 * one synchronisation, while the last test calls MenuManager directly to check tagged items,
 * ordering, sub-categories and items hidden from guests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestData.category;
import static unnamed.TestData.currentBusiness;
import static unnamed.TestData.drinksWithThreeItems;
import static unnamed.TestData.item;
import static unnamed.TestData.price;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlara.ecat.commonui.activity.BucketedCatalogBrowserActivity;
import com.ixlara.ecat.commonui.activity.BusinessInfoFragmentActivity;
import com.ixlara.ecat.commonui.activity.ItemViewV2SliderFragmentActivity;
import com.ixlara.ecat.commonui.activity.ItemViewV4SliderFragmentActivity;
import com.ixlara.ecat.commonui.fragment.CatalogBrowserForCustomerFragmentActivity;
import com.ixlara.ecat.commonui.fragment.ItemViewFragmentActivity;
import com.ixlara.ecat.commonui.fragment.MapFragmentActivity;
import com.ixlara.ecat.commonui.fragment.WebContentFragmentActivity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.dtos.CategoryParamsDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import stubs.server.BackendServer;

/**
 * The customer and bucketed catalogues, the item screens, the business information, map and web
 * pages, with a catalogue made in the app; and the listing rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogScreensTest {

    /**
     * Walks depth-first in child order. A TextView with the id is taken only while it is itself
     * VISIBLE, but every group's children are searched whatever the group's own visibility. So a
     * visible name inside a GONE group is still collected, while a GONE name view yields nothing.
     */
    private static List<String> texts(View view, int id) {
        List<String> found = new ArrayList<>();
        if (view.getId() == id && view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    private static void idle() {
        // idleFor moves the looper clock forward 50 ms and runs the tasks that fall due, so tasks
        // posted with a short delay run too, unlike a plain idle.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    @Test
    public void customerCatalogueShowsTheThreeItemsOfTheChosenCategory() {
        currentBusiness("Corner bar");
        Folder drinks = drinksWithThreeItems();
        CatalogBrowserForCustomerFragmentActivity catalogue = Robolectric.buildActivity(
                CatalogBrowserForCustomerFragmentActivity.class,
                CatalogBrowserForCustomerFragmentActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        idle();

        ListView categories = catalogue.findViewById(R.id.lst_categories);
        int row = 0;
        // Rows are compared by id until the Drinks row is reached.
        while (((Folder) categories.getAdapter().getItem(row)).id != drinks.id) {
            row++;
        }
        // The row index is also passed as the item id.
        categories.performItemClick(categories.getAdapter().getView(row, null, categories), row, row);
        // Picking a category starts the second panel; the test builds that panel from the started
        // intent to see its items.
        Intent toPanel = shadowOf(catalogue).getNextStartedActivity();
        Activity panel = Robolectric.buildActivity(CatalogBrowserForCustomerFragmentActivity.SecondPanelActivity.class, toPanel)
                .setup().get();
        idle();

        ListView items = panel.findViewById(R.id.lst_items);
        // Three items, with Green tea in row 1.
        assertEquals(3, items.getAdapter().getCount());
        assertEquals("Green tea", texts(items.getAdapter().getView(1, null, items), R.id.txt_name).get(0));
    }

    @Test
    public void bucketedCatalogueShowsTheThreeItemsOfTheCategory() {
        currentBusiness("Corner bar");
        Folder drinks = drinksWithThreeItems();
        BucketedCatalogBrowserActivity catalogue = Robolectric.buildActivity(BucketedCatalogBrowserActivity.class,
                BucketedCatalogBrowserActivity.newIntent(RuntimeEnvironment.getApplication(), drinks)).setup().get();
        idle();

        // The visible txt_name texts of each row are gathered in row order; the category screen
        // must show exactly the three item names.
        ListView rows = catalogue.findViewById(R.id.lst_bucket);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            shown.addAll(texts(rows.getAdapter().getView(i, null, rows), R.id.txt_name));
        }
        assertEquals(Arrays.asList("Espresso", "Green tea", "Lemonade"), shown);

        // the top level has a header row per category; laid out again (after an add to the cart,
        // on scroll) each row binds into its own view
        BucketedCatalogBrowserActivity top = Robolectric.buildActivity(BucketedCatalogBrowserActivity.class,
                BucketedCatalogBrowserActivity.newIntent(RuntimeEnvironment.getApplication(), FolderUtils.getRootFolder())).setup().get();
        idle();
        rows = top.findViewById(R.id.lst_bucket);
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is made once and then bound again into that same view as convertView, as
            // the list does when it is laid out again.
            View row = rows.getAdapter().getView(i, null, rows);
            headers.addAll(texts(rows.getAdapter().getView(i, row, rows), R.id.txt_title));
        }
        // The Drinks header must still be present after the rebind.
        assertTrue(headers.contains("Drinks"));
    }

    @Test
    public void itemScreenShowsTheNameAndThePrice() {
        currentBusiness("Corner bar");
        Product tea = item(category("Teas"), "Matcha latte");
        // One price labelled Cup at 3.5, stored as a JSON array on the item and then saved with
        // timestamps.
        tea.priceArraySerialized = JsonHelper.toJson(new Price[] {price("Cup", 3.5f)});
        EntityRepository.saveWithTimestamps(tea);

        ItemViewFragmentActivity activity = Robolectric.buildActivity(ItemViewFragmentActivity.class,
                ItemViewFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), tea,
                        FragmentItemPagerAdapter.PageType.ITEM_DETAILS)).setup().get();
        idle();

        assertEquals("Matcha latte", activity.getTitle().toString());
        View content = activity.findViewById(R.id.lyt_price_list);
        // The price list shows the label under txt_name and the value formatted by ValueFormatter
        // under txt_price.
        assertEquals(Arrays.asList("Cup"), texts(content, R.id.txt_name));
        assertEquals(Arrays.asList(ValueFormatter.formatCurrency(3.5f)), texts(content, R.id.txt_price));
    }

    @Test
    public void fullScreenImagesOpenOnTheItemAndBackGoesToItsSlider() {
        currentBusiness("Corner bar");
        drinksWithThreeItems();
        Product flan2 = item(category("Cakes"), "Cheesecake");

        ItemViewV4SliderFragmentActivity activity = Robolectric.buildActivity(ItemViewV4SliderFragmentActivity.class,
                ItemViewV4SliderFragmentActivity.newIntent(RuntimeEnvironment.getApplication(), flan2)).setup().get();
        idle();

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Cheesecake", pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
        // Back from the full-screen images starts the V2 slider on the same item, passed as a
        // Parcelable under the Product class name.
        activity.onBackPressed();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemViewV2SliderFragmentActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("Cheesecake", ((Product) back.getParcelableExtra(Product.class.getName())).name);
    }

    @Test
    public void businessInformationShowsTheCurrentBusiness() {
        Business business = currentBusiness("Harbour bar");
        business.description = "Fish and chips";
        business.mainPhone = "+34 600 000 000";
        // The fields set above are saved, and the same object is then made the current business.
        EntityRepository.saveWithTimestamps(business);
        BusinessManager.setCurrentBusiness(business);

        Activity activity = Robolectric.buildActivity(BusinessInfoFragmentActivity.class).setup().get();

        assertEquals("Harbour bar", ((TextView) activity.findViewById(R.id.txt_business_name)).getText().toString());
        assertEquals("Fish and chips", ((TextView) activity.findViewById(R.id.txt_business_description)).getText().toString());
        // A main phone is set, so its row shows; no email was set, so the email row is GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_main_phone).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lyt_contact_email).getVisibility());
    }

    @Test
    public void addressOnTheInformationScreenOpensTheMapPage() {
        Business business = currentBusiness("Harbour bar");
        business.address = "1 Quay Street";
        business.city = "Vigo";
        EntityRepository.saveWithTimestamps(business);
        BusinessManager.setCurrentBusiness(business);
        Activity info = Robolectric.buildActivity(BusinessInfoFragmentActivity.class).setup().get();

        // Tapping the address starts MapFragmentActivity, which is then built from that intent.
        info.findViewById(R.id.txt_address).performClick();
        Intent toMap = shadowOf(info).getNextStartedActivity();
        assertEquals(MapFragmentActivity.class.getName(), toMap.getComponent().getClassName());
        Activity map = Robolectric.buildActivity(MapFragmentActivity.class, toMap).setup().get();
        idle();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.where_are_we), map.getTitle().toString());
        String loaded = shadowOf((WebView) map.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The map page URL is the resources URL plus pages/map.php, with the business guid as the
        // bguid parameter.
        assertTrue(loaded, loaded.startsWith(UrlHelper.getResourcesUrl() + "pages/map.php?"));
        assertTrue(loaded, loaded.contains("bguid=" + business.guid));
    }

    @Test
    public void localWebContentShowsItsPage() {
        // The page comes from a raw resource and is loaded as data, so the check reads the last
        // loadDataWithBaseURL call and only expects markup in it.
        Intent intent = WebContentFragmentActivity.createLocalIntent(RuntimeEnvironment.getApplication(), "Help", R.raw.help_offline);
        Activity activity = Robolectric.buildActivity(WebContentFragmentActivity.class, intent).setup().get();
        idle();

        assertEquals("Help", activity.getTitle().toString());
        String html = shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<"));
    }

    @Test
    public void deepLinkWithACompactIdOpensTheItemAfterASync() throws Exception {
        // A stub backend is started for the sync and stopped in finally, even when a check fails.
        BackendServer server = TestServers.startWithTime(RuntimeEnvironment.getApplication());
        try {
            TestServers.signedInUser("Chosen-123");

            currentBusiness("Corner bar");
            Folder drinks = drinksWithThreeItems();
            // One sync must succeed and record a menu sync time above zero; otherwise the link
            // would be handled as before a first sync.
            assertTrue(SyncManager.getInstance().runSyncChanges(true, true, true));
            assertTrue(AppSession.getInstance().getDevice().menuLastSyncTs > 0);

            // Index 1 of the items in Drinks is Green tea.
            Product tea = (Product) MenuManager.getMenuItemList(drinks, MenuManager.ItemListFilter.ITEMS, false).get(1);
            UUID uuid = UUID.fromString(tea.guid);
            // The 16 bytes are the UUID's high then low 64 bits, big-endian as ByteBuffer writes
            // by default, encoded into the compact id used in the link. The test expects 22
            // characters.
            String compact = StringDecoder.encode(ByteBuffer.allocate(16)
                    .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
            assertEquals(22, compact.length());

            Activity link = Robolectric.buildActivity(com.ixlara.ecat.commonui.activity.ParseDeepLinkActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("ecat://catalog/item/" + compact))).setup().get();

            // The link opens the V2 slider on Green tea, and the link screen finishes.
            Intent top = shadowOf(link).getNextStartedActivity();
            assertEquals(ItemViewV2SliderFragmentActivity.class.getName(), top.getComponent().getClassName());
            assertEquals("Green tea", ((Product) top.getParcelableExtra(Product.class.getName())).name);
            assertTrue(link.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void categoryListsItsOwnAndTaggedItemsInItsOrderingHidingGuestHiddenOnes() {
        currentBusiness("Corner bar");
        Folder vegan = category("Vegan");
        // Items stored elsewhere that carry the vegan tag are to be pulled into this category.
        vegan.includeTaggedItems = true;
        vegan.filteringTags = "vegan";
        CategoryParamsDTO params = vegan.getParams();
        // Names are to be listed in descending order.
        params.putParam(CategoryParamsDTO.ParamType.ORDERING, CategoryParamsDTO.Ordering.NAME_DESC.mCodeValue);
        vegan.setParams(params);
        EntityRepository.saveWithTimestamps(vegan);
        category(vegan, "Salads");
        item(vegan, "Hummus");
        Folder other = category("Mains");
        // Tags are a comma-separated list: Tofu curry carries vegan and Steak does not.
        item(other, "Tofu curry", "spicy,vegan,", 0);
        item(other, "Steak", "grill,", 0);
        // a tag that only ends in the category's tag is another tag
        item(other, "Pie", "nonvegan,", 0);
        Product hidden = item(vegan, "Falafel");
        // The visibility flags start from null with the guest role's flag cleared, so the item is
        // hidden from guests.
        hidden.visible = StringFlags.withFlagSet(null, com.ixlara.ecat.core.data.domainentities.UserRoles.Role.GUEST.mCodeValue, false);
        EntityRepository.saveWithTimestamps(hidden);

        List<String> names = new ArrayList<>();
        for (com.ixlara.ecat.core.data.domainentities.BaseEntity e : MenuManager.getMenuItemList(vegan, MenuManager.ItemListFilter.ITEMS, true)) {
            names.add(((Product) e).name);
        }
        // Own and tagged items together, in descending name order: Tofu curry, Hummus, Falafel.
        // Steak and Pie are left out. Falafel is still listed because the guest role is not set
        // yet.
        assertEquals(Arrays.asList("Tofu curry", "Hummus", "Falafel"), names);
        // Only the Salads sub-category counts under CATEGORIES.
        assertEquals(1, MenuManager.getMenuItemList(vegan, MenuManager.ItemListFilter.CATEGORIES, true).size());
        // With the last argument false, only two are listed, matching the category's own Hummus
        // and Falafel.
        assertEquals(2, MenuManager.getMenuItemList(vegan, MenuManager.ItemListFilter.ITEMS, false).size());

        // Once the guest role is set, Falafel drops out of the list.
        AccessControl.setRoles(Arrays.asList(com.ixlara.ecat.core.data.domainentities.UserRoles.Role.GUEST), null);
        names.clear();
        for (com.ixlara.ecat.core.data.domainentities.BaseEntity e : MenuManager.getMenuItemList(vegan, MenuManager.ItemListFilter.ITEMS, true)) {
            names.add(((Product) e).name);
        }
        assertEquals(Arrays.asList("Tofu curry", "Hummus"), names);
    }
}
