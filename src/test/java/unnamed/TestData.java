/*
 * Builds test fixtures by constructing domain entities, giving each a random GUID and saving it
 * through EntityRepository.saveWithTimestamps, so later code finds them as if a user had made
 * them. The overloads chain down to one full method each: category and item default to the root
 * folder from FolderUtils, and business first makes a new catalogue, then a default business using
 * it. The menu helper reads the device's user from AppSession, so a session with a device must
 * exist before menu, business or currentBusiness run. The rest are Robolectric helpers: launching
 * screens, a JUnit rule that swaps AccessControl roles, and a recursive view search.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.ixlara.ecat.activity.BusinessEditActivity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Menu;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.data.domainentities.UserRoles;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Data the tests make in the app as a user would, and the screen helpers they share. */
public final class TestData {

    private TestData() {
    }

    /**
     * The parent is set before the single save, so the stored folder is already under parent;
     * repeated names make separate folders because each gets its own random guid.
     */
    public static Folder category(Folder parent, String name) {
        Folder folder = new Folder();
        folder.name = name;
        folder.guid = UUID.randomUUID().toString();
        folder.setParent(parent);
        EntityRepository.saveWithTimestamps(folder);
        return folder;
    }

    public static Folder category(String name) {
        return category(FolderUtils.getRootFolder(), name);
    }

    /** An item of the root category. */
    public static Product item(String name, Price... prices) {
        return item(FolderUtils.getRootFolder(), name, null, 0, prices);
    }

    public static Product item(Folder folder, String name, Price... prices) {
        return item(folder, name, null, 0, prices);
    }

    /**
     * Prices are stored as one JSON array in priceArraySerialized, and only when at least one is
     * given; with none the field keeps whatever Product starts with. For example, item(drinks,
     * "Tea", null, 2, price("Cup", 2.5f)) saves one price under customOrdering 2 with no tags.
     */
    public static Product item(Folder folder, String name, String tags, int ordering, Price... prices) {
        Product product = new Product();
        product.name = name;
        product.tags = tags;
        product.customOrdering = ordering;
        product.guid = UUID.randomUUID().toString();
        product.setFolder(folder);
        if (prices.length > 0) {
            product.priceArraySerialized = JsonHelper.toJson(prices);
        }
        EntityRepository.saveWithTimestamps(product);
        return product;
    }

    /** Drinks with Espresso, Green tea and Lemonade, beside Desserts with Flan. */
    public static Folder drinksWithThreeItems() {
        Folder drinks = category("Drinks");
        item(drinks, "Espresso");
        item(drinks, "Green tea");
        item(drinks, "Lemonade");
        item(category("Desserts"), "Flan");
        return drinks;
    }

    /**
     * Never saved on its own; a price exists only inside the serialized array of the item it is
     * passed to.
     */
    public static Price price(String name, float amount) {
        Price price = new Price();
        price.name = name;
        price.amount = amount;
        return price;
    }

    public static Table table(String name) {
        Table table = new Table();
        table.name = name;
        table.guid = UUID.randomUUID().toString();
        EntityRepository.saveWithTimestamps(table);
        return table;
    }

    /** A catalogue of this device's user. */
    public static Menu menu(String name) {
        Menu menu = new Menu();
        menu.name = name;
        menu.guid = UUID.randomUUID().toString();
        menu.userGuid = AppSession.getInstance().getDevice().userGuid;
        EntityRepository.saveWithTimestamps(menu);
        return menu;
    }

    /** A default business using a new catalogue named menuName. */
    public static Business business(String menuName, String name) {
        Menu menu = menu(menuName);
        // The defaults come from createDefaultBusiness, then guid and name are overwritten and the
        // menu attached before the one save.
        Business business = BusinessManager.createDefaultBusiness();
        business.guid = UUID.randomUUID().toString();
        business.name = name;
        business.setMenu(menu);
        EntityRepository.saveWithTimestamps(business);
        return business;
    }

    /** A default business using a new catalogue named Summer. */
    public static Business business(String name) {
        return business("Summer", name);
    }

    public static Business currentBusiness(String name) {
        Business business = business(name);
        BusinessManager.setCurrentBusiness(business);
        return business;
    }

    /** The business editor on the business, showing the given tabs. */
    public static BusinessEditActivity businessEditor(Business business, BusinessEditActivity.Section... sections) {
        // setup() takes the activity through create, start and resume, so the returned editor is
        // already showing; the sections are copied into a new ArrayList for the intent.
        return Robolectric.buildActivity(BusinessEditActivity.class, BusinessEditActivity.createIntent(
                RuntimeEnvironment.getApplication(), business.id, new ArrayList<>(Arrays.asList(sections)), null)).setup().get();
    }

    /** Runs each test as a user who may do everything, and puts the roles before back after it. */
    public static TestRule superuser() {
        return new ExternalResource() {
            private List<UserRoles.Role> rolesBefore;

            @Override
            protected void before() {
                // Permissions are loaded before the roles are copied, so after() puts back the
                // loaded roles; after() restores them with an empty privilege list.
                AccessControl.loadPermissions();
                rolesBefore = new ArrayList<>(AccessControl.roles);
                AccessControl.setRoles(Collections.singletonList(UserRoles.Role.SUPERUSER), new ArrayList<UserPrivileges.Privilege>());
            }

            @Override
            protected void after() {
                AccessControl.setRoles(rolesBefore, new ArrayList<UserPrivileges.Privilege>());
            }
        };
    }

    /** A plain screen in the app's light theme, as the account dialogs need. */
    public static Activity themedActivity() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class);
        // The theme is set on the activity before setup(), so it is already in place when the
        // activity is created.
        screen.get().setTheme(R.style.Theme_MenuDroid_Light);
        return screen.setup().get();
    }

    /**
     * Searches depth-first, checking a view before its children and children in index order, and
     * returns the first match or null. String.valueOf turns a missing description into the text
     * "null", which is what such views are compared as.
     */
    public static View findByDescription(View view, String description) {
        if (description.equals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByDescription(((ViewGroup) view).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
