package unnamed;

import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Menu;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.CategoryParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.DeviceDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Menu related stuff.
 */
public class MenuManager {
	private static final String logTag = MenuManager.class.getSimpleName();
	/**
	 * Cached result. It is reloaded whenever the device's userGuid or menuGuid no longer matches.
	 */
	private static Menu currentMenu;	// the current menu

	/**
	 * Uses the ordering parameter of the <code>Folder</code> to decide how to order categories and <code>Product</code>s (items).
	 * If that ordering is not a fixed one, or the folder is the root, the ordering is taken from the current <code>Business</code>.
	 *
	 * @param folder               If <code>null</code> or its <code>id</code> is <code>&lt;= 0</code>, the list of elements will contain all the elements in the root folder.
	 * @param filter               Whether to include categories, items or both in the result.
	 * @param includeTaggedItems   Enables the tagged-based filtering of items that may have category tags set (the list can optionally include such tagged items).
	 */
	public static List<BaseEntity> getMenuItemList(Folder folder, ItemListFilter filter, boolean includeTaggedItems) {
		String tmpTag = null;
		List<BaseEntity> items = new ArrayList<>();
		try {
			if (filter == ItemListFilter.ALL || filter == ItemListFilter.CATEGORIES) {
				Dao dao = DatabaseHelper.getInstance().getCachedDao(Folder.class);
				// Only the id column is selected. The rows then pass through
				// EntityRepository.refreshList before they are returned.
				QueryBuilder queryBuilder = dao.queryBuilder().selectColumns("id");
				// ORMLite stacks the clauses. For the root, or(2) joins the two parent checks and
				// and(2) joins that with isDeleted, giving isDeleted = false AND (parent_id = 0 OR
				// parent_id IS NULL), then AND visibility.
				Where where = queryBuilder.where();
				where.eq("isDeleted", false);
				// for the root folder, match a parent id of 0 or NULL
				if (isRootFolder(folder)) {
					where.eq("parent_id", 0);
					where.isNull("parent_id");
					where.or(2);
					where.and(2);
				} else {
					where.and().eq("parent_id", folder.id);
				}

				// Filter elements not visible to current user
				String visibilityClause = getFolderVisibilityClause();
				where.and().raw(visibilityClause);

				// The root always uses the business ordering. Any other folder uses its own
				// ORDERING and falls back to the business rule for values other than NAME_ASC,
				// NAME_DESC and CUSTOM.
				boolean doSort = isRootFolder(folder);		// the database root always follows the business ordering rule
				CategoryParamsDTO.Ordering sort = null;
				if (!doSort) {
					sort = CategoryParamsDTO.Ordering.fromCodeValue((int) folder.getParams().getLongParam(CategoryParamsDTO.ParamType.ORDERING));
					switch (sort) {
						case NAME_ASC:
							queryBuilder.orderBy("name", true);
							break;
						case NAME_DESC:
							queryBuilder.orderBy("name", false);
							break;
						case CUSTOM:
							queryBuilder.orderBy("customOrdering", true);
							break;
						default:
							doSort = true;
					}
				}
				if (doSort) {
					BusinessParamsDTO businessParams = BusinessManager.getCurrentBusinessParams();
					// The stored long is used as an enum ordinal, so it must lie within
					// CategoryListSort's range. The catch below handles only SQLException.
					SettingsDTO.CategoryListSort categorySort = SettingsDTO.CategoryListSort.values()[(int) businessParams.getLongParam(BusinessParamsDTO.ParamType.ORDERING_OF_CATEGORIES)];
					switch (categorySort) {
						case NAME_ASC:
							queryBuilder.orderBy("name", true);
							break;
						case NAME_DESC:
							queryBuilder.orderBy("name", false);
							break;
						case CUSTOM_ASC:
							queryBuilder.orderBy("customOrdering", true);
							break;
						case CUSTOM_DESC:
							queryBuilder.orderBy("customOrdering", false);
							break;
					}
				}

				if (AppInitializer.getAppConfig().isDebugEnabled()) {
					tmpTag = "List<BaseEntity> getMenuItemList(Folder, MenuItemListFilterEnum, CategoryListSort, ItemListSort) -> generated query:";
					Logger.logVerbose(logTag, tmpTag);
					tmpTag = queryBuilder.prepareStatementString();
					Logger.logVerbose(logTag, tmpTag);
				}
				// Folders are added before products, so in an ALL list the categories come first.
				items.addAll(EntityRepository.refreshList(Folder.class, dao.query(queryBuilder.prepare())));
			}
			if (filter == ItemListFilter.ALL || filter == ItemListFilter.ITEMS) {
				Dao dao = DatabaseHelper.getInstance().getCachedDao(Product.class);
				QueryBuilder queryBuilder = dao.queryBuilder().selectColumns("id");
				// For a non-root folder, the folder_id check and each tag LIKE are merged by
				// or(2 * tags + 1), then and(2) joins that with isDeleted. Tags "a,b" give folder_id =
				// X OR tags LIKE 'a,%' OR tags LIKE '%,a,%' OR tags LIKE 'b,%' OR tags LIKE '%,b,%'.
				Where where = queryBuilder.where();
				where.eq("isDeleted", false);
				// for the root folder, match a folder id of 0 or NULL
				if (isRootFolder(folder)) {
					where.eq("folder_id", 0).or().isNull("folder_id");
					where.and(2);
				} else {
					where.eq("folder_id", folder.id);
					// tagging logic (filtering & hiding)
					if (includeTaggedItems && folder.includeTaggedItems && !TextUtils.isEmpty(folder.filteringTags)) {
						// Each pattern expects the stored tags to end every entry with a comma. Each
						// tag must match a whole entry, at the start or after a comma.
						String[] tagArr = folder.filteringTags.split(",");

						for (int i = 0; i < tagArr.length; i++) {
							where.like("tags", tagArr[i].trim() + ",%");
							where.like("tags", "%," + tagArr[i].trim() + ",%");
						}
						where.or(2 * tagArr.length + 1);
					}

					where.and(2);
				}

				// Filter elements not visible to current user
				String visibilityClause = getProductVisibilityClause();
				where.and().raw(visibilityClause);

				// Same ordering rule as for folders, using ORDERING_OF_ITEMS. Its value must be a
				// valid ItemListSort ordinal.
				boolean doSort = isRootFolder(folder);		// the database root always follows the business ordering rule
				CategoryParamsDTO.Ordering sort = null;
				if (!doSort) {
					sort = CategoryParamsDTO.Ordering.fromCodeValue((int) folder.getParams().getLongParam(CategoryParamsDTO.ParamType.ORDERING));
					switch (sort) {
						case NAME_ASC:
							queryBuilder.orderBy("name", true);
							break;
						case NAME_DESC:
							queryBuilder.orderBy("name", false);
							break;
						case CUSTOM:
							queryBuilder.orderBy("customOrdering", true);
							break;
						default:
							doSort = true;
					}
				}
				if (doSort) {
					BusinessParamsDTO businessParams = BusinessManager.getCurrentBusinessParams();
					SettingsDTO.ItemListSort itemSort = SettingsDTO.ItemListSort.values()[(int) businessParams.getLongParam(BusinessParamsDTO.ParamType.ORDERING_OF_ITEMS)];
					switch (itemSort) {
						case NAME_ASC:
							queryBuilder.orderBy("name", true);
							break;
						case NAME_DESC:
							queryBuilder.orderBy("name", false);
							break;
						case CUSTOM_ASC:
							queryBuilder.orderBy("customOrdering", true);
							break;
						case CUSTOM_DESC:
							queryBuilder.orderBy("customOrdering", false);
							break;
					}
				}

				if (AppInitializer.getAppConfig().isDebugEnabled()) {
					tmpTag = "List<BaseEntity> getMenuItemList(Folder, MenuItemListFilterEnum, CategoryListSort, ItemListSort) -> generated query:";
					Logger.logVerbose(logTag, tmpTag);
					tmpTag = queryBuilder.prepareStatementString();
					Logger.logVerbose(logTag, tmpTag);
				}
				items.addAll(EntityRepository.refreshList(Product.class, dao.query(queryBuilder.prepare())));
			}
		} catch (SQLException e) {
			// On SQL errors the method logs and reports the error, then returns whatever was
			// already added, for example only the folders.
			Logger.logError(logTag, e);
			AppInitializer.reportSilentException(e);
		}

		return items;	// items can contain products, categories or both
	}

	/**
	 * @param folder
	 * @return true if folder is null or has an id <= 0
	 */
	private static boolean isRootFolder(Folder folder) {
		// A null folder or an unsaved id (<= 0) means the root, where items have a parent id of 0
		// or NULL.
		return folder == null || folder.id <= 0;
	}

	/**
	 * Returns a flattened list containing all the elements got from recursive calls of getMenuItemList for every Folder child of root.
	 */
	public static List<BaseEntity> getMenuItemListFlattened(Folder root, ItemListFilter flip, boolean includeTaggedItems) {
		// Always queries ALL, whatever flip says, because folders are needed for recursion. The
		// root itself is not included. At each level, products come first, then each folder
		// followed by its descendants. A cycle in the folder parents would recurse without end.
		List<BaseEntity> list = MenuManager.getMenuItemList(root, ItemListFilter.ALL, includeTaggedItems);
		List<BaseEntity> flatList = new ArrayList<BaseEntity>();
		for (BaseEntity entity : list) {
			if (entity instanceof Product && (flip == ItemListFilter.ALL || flip == ItemListFilter.ITEMS)) {
				flatList.add(entity);
			}
		}
		for (BaseEntity entity : list) {
			if (entity instanceof Folder) {
				if (flip == ItemListFilter.ALL || flip == ItemListFilter.CATEGORIES) {
					flatList.add(entity);
				}
				// use recursion to get the inner elements
				flatList.addAll(MenuManager.getMenuItemListFlattened((Folder) entity, flip, includeTaggedItems));
			}
		}
		return flatList;
	}

	/**
	 * Returns the visible, non-deleted <code>Product</code>s (items) tagged with any of the given tags.
	 *
	 * @param items         The comma separated list of tags (string values) used for filtering items.
	 * @param orderOfItems  The ordering to apply, or <code>null</code> for none.
	 */
	public static List<BaseEntity> getCatalogItemList(String items, SettingsDTO.ItemListSort orderOfItems) {
		String tmpTag = null;
		List<BaseEntity> products = new ArrayList<>();
		// A null or empty tag string returns an empty list without querying.
		if (TextUtils.isEmpty(items)) {
			return products;
		}
		try {
			Dao dao = DatabaseHelper.getInstance().getCachedDao(Product.class);
			QueryBuilder queryBuilder = dao.queryBuilder().selectColumns("id");
			Where where = queryBuilder.where();

			where.eq("isDeleted", false);
			// tagging logic (filtering)
			String[] tagArr = items.split(",");

			for (int i = 0; i < tagArr.length; i++) {
				where.like("tags", tagArr[i].trim() + ",%");
				where.like("tags", "%," + tagArr[i].trim() + ",%");
			}
			where.or(2 * tagArr.length);
			where.and(2);

			// Filter elements not visible to current user
			String visibilityClause = getProductVisibilityClause();
			where.and().raw(visibilityClause);

			// With null, no ORDER BY is added and the database order is kept.
			if (orderOfItems != null) {
				switch (orderOfItems) {
					case NAME_ASC:
						queryBuilder.orderBy("name", true);
						break;
					case NAME_DESC:
						queryBuilder.orderBy("name", false);
						break;
					case CUSTOM_ASC:
						queryBuilder.orderBy("customOrdering", true);
						break;
					case CUSTOM_DESC:
						queryBuilder.orderBy("customOrdering", false);
						break;
				}
			}

			if (AppInitializer.getAppConfig().isDebugEnabled()) {
				tmpTag = "List<BaseEntity> getCatalogItemList(String, MenuItemListFilterEnum, ItemListSort) -> generated query:";
				Logger.logVerbose(logTag, tmpTag);
				tmpTag = queryBuilder.prepareStatementString();
				Logger.logVerbose(logTag, tmpTag);
			}
			products.addAll(EntityRepository.refreshList(Product.class, dao.query(queryBuilder.prepare())));
		} catch (SQLException e) {
			Logger.logError(logTag, e);
			AppInitializer.reportSilentException(e);
		}
		return products;
	}

	/**
	 * Gets the SQL filter that selects only visible Folders for the current user
	 * @return SQL clause
	 */
	public static String getFolderVisibilityClause() {
		AccessControl.loadPermissions();
		// SQLite SUBSTR is 1-based, hence the +1. Only the first role in AccessControl.roles
		// counts. Role code 2 reads SUBSTR(visible, 3, 1), so "110" hides the row from that role.
		// A NULL or empty visible column shows the row to every role.
		String role = String.valueOf(AccessControl.roles.get(0).mCodeValue + 1);
		StringBuilder clause = new StringBuilder();
		clause.append("(");
		clause.append(SqlUtil.quoteTableColumn("folder", "visible"));
		clause.append(" is NULL OR ");
		clause.append(SqlUtil.quoteTableColumn("folder", "visible"));
		clause.append(" = '' OR SUBSTR(");
		clause.append(SqlUtil.quoteTableColumn("folder", "visible"));
		clause.append(", ");
		clause.append(role);
		clause.append(", 1) = '1')");
		return clause.toString();
	}

	/**
	 * Gets the SQL filter that selects only visible Products for the current user
	 * @return SQL clause
	 */
	public static String getProductVisibilityClause() {
		AccessControl.loadPermissions();
		String role = String.valueOf(AccessControl.roles.get(0).mCodeValue + 1);
		StringBuilder clause = new StringBuilder();
		clause.append("(");
		clause.append(SqlUtil.quoteTableColumn("product", "visible"));
		clause.append(" is NULL OR ");
		clause.append(SqlUtil.quoteTableColumn("product", "visible"));
		clause.append(" = '' OR SUBSTR(");
		clause.append(SqlUtil.quoteTableColumn("product", "visible"));
		clause.append(", ");
		clause.append(role);
		clause.append(", 1) = '1')");
		return clause.toString();
	}

	public enum ItemListFilter implements Titled {
		ALL(), CATEGORIES(), ITEMS();

		@Override
		public int getTitleResId() {
			int resId = -1;
			switch (this) {
				case ALL:
					resId = R.string.all_elements_title;
					break;
				case CATEGORIES:
					resId = R.string.categories;
					break;
				case ITEMS:
					resId = R.string.items;
					break;
			}

			return resId;
		}
	}

	public static synchronized Menu getCurrentMenu() {
		DeviceDTO device = AppSession.getInstance().getDevice();
		// The local currentMenu declared inside this block shadows the field. The return below
		// reads the field set at the end of the block.
		if (currentMenu == null || !currentMenu.userGuid.equals(device.userGuid) || !currentMenu.guid.equals(device.menuGuid)) {
			List<QueryParam> queryParamList = new ArrayList<QueryParam>();
			queryParamList.add(new QueryParam("userGuid", device.userGuid));
			queryParamList.add(new QueryParam("guid", device.menuGuid));
			List<Menu> menuList = EntityRepository.query(Menu.class, queryParamList);
			Menu currentMenu = menuList.size() > 0 ? menuList.get(0) : null;
			if (currentMenu == null) {
				// fall back to the menu of the business marked as current
				Business currentBusiness = BusinessManager.findCurrentBusinessInDb();
				if (currentBusiness != null) {
					currentMenu = currentBusiness.getMenu();
				}
			}
			MenuManager.currentMenu = currentMenu;
		}
		return currentMenu;
	}

	/**
	 * Sets the menu as being current. This will modify the currentMenu field.
	 */
	public static void setCurrentMenu(Menu menu) {
		// Only persisted menus (id > 0) are accepted, and re-selecting the same guid does nothing.
		if (menu != null && menu.id > 0) {
			Menu currentMenu = getCurrentMenu();
			if (currentMenu == null || !menu.guid.equals(currentMenu.guid)) {
				saveCurrentMenuGuid(menu);
			}
		}
	}

	/**
	 * Saves the menu guid to the DeviceDTO and clears the cached currentMenu field.
	 */
	private synchronized static void saveCurrentMenuGuid(Menu menu) {
		// Cleared first so the next getCurrentMenu() reloads using the new device menuGuid. Unlike
		// businesses, no database flag is changed.
		currentMenu = null;
		AppSession.getInstance().getDevice().menuGuid = menu.guid;
		AppSession.getInstance().getDevice().menuLastSyncTs = 0;
		AppSession.getInstance().saveDevice();
	}

	public static <T extends BaseEntity> List<Class<T>> getSyncEntityClasses() {
		List<Class<T>> syncEntityClasses = new ArrayList<>();
		syncEntityClasses.add((Class<T>) Product.class);
		syncEntityClasses.add((Class<T>) Folder.class);
		return syncEntityClasses;
	}

	public static void clearMenuData() {
		// Deletes every Product and Folder row, not only those of one menu.
		for (Class<? extends BaseEntity> cls : getSyncEntityClasses()) {
			List entities = EntityRepository.getAll(cls);
			EntityRepository.deleteAll((Collection<? extends BaseEntity>) entities);
		}
	}

	/**
	 * Deletes a menu.
	 */
	public static void deleteMenu(Menu menu) {
		// Businesses that use this menu are deleted first. deleteBusiness() also clears table and
		// order data when one of them is current.
		List<Business> businessList = EntityRepository.queryByFilter(Business.class, new QueryParam("menu_id", menu.id));
		Iterator<Business> i = businessList.iterator();

		while (i.hasNext()) {
			Business business = i.next();
			// delete every business found for this menu
			BusinessManager.deleteBusiness(business);
		}

		//Determine if the current menu is affected by the delete operation
		if (getCurrentMenu() != null && getCurrentMenu().guid.equals(menu.guid)) {
			// Product and folder data are cleared only when the deleted menu is the current one.
			clearMenuData();
		}
		// delete the menu itself
		EntityRepository.deleteEntity(menu, true);
	}
}
