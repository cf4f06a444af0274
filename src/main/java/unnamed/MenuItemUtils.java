package unnamed;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;

/**
 * Action bar menu item helpers, handing on to the support library's MenuItemCompat.
 */
public final class MenuItemUtils {

	/**
	 * What to do when a menu item's action view is expanded or collapsed. Each returns true to let
	 * the item expand or collapse.
	 */
	public interface MenuActionCallbacks {
		boolean onExpand();

		boolean onCollapse();
	}

	private MenuItemUtils() {
	}

	public static void setShowAsAction(MenuItem item, int actionEnum) {
		MenuItemCompat.setShowAsAction(item, actionEnum);
	}

	public static MenuItem setActionView(MenuItem item, View view) {
		return MenuItemCompat.setActionView(item, view);
	}

	public static MenuItem setOnActionExpandListener(MenuItem item, final MenuActionCallbacks callbacks) {
		return MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				return callbacks.onExpand();
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				return callbacks.onCollapse();
			}
		});
	}
}
