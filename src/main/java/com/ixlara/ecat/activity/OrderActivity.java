/*
 * Android screen for editing one order: it lists the order's items and lets the user add products
 * from the catalog browser or from search, change quantities and item statuses, change the order
 * status, move the order to another table, print, share and save. A static OrderManager held in
 * controller carries the order and its item list across activity recreations. onCreate keeps that
 * controller when the same order and table come back and replaces it otherwise; leaving the screen
 * or finishing detaches it and sets it to null. Nearly every change ends in refresh, which
 * re-sorts and re-filters the nested OrderItemAdapter from the saved sort and filter settings,
 * then updates the subtitle, status bar and total and invalidates the options menu. Saving runs
 * controller.commitAll inside a DialogHelper.SyncedTask, and follow-up work such as finishing,
 * printing or starting a new order runs after it.
 */
package com.ixlara.ecat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlara.ecat.commonui.activity.BaseSearchableActivity;
import com.ixlara.ecat.commonui.activity.BaseWithBannerAdsFromAdmobActivity;
import com.ixlara.ecat.commonui.activity.SearchableCatalog;
import com.ixlara.ecat.commonui.fragment.CatalogBrowserFragmentActivity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.ItemModifier;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

import unnamed.AppBootstrap;
import unnamed.AppInitializer;
import unnamed.AppSession2;
import unnamed.BusinessManager;
import unnamed.DialogHelper;
import unnamed.DrawableHelper;
import unnamed.EntityRepository;
import unnamed.ErrorHandler;
import unnamed.FolderListener;
import unnamed.FolderUtils;
import unnamed.FormViewHolders;
import unnamed.FragmentItemPagerAdapter;
import unnamed.ImageViewHelper;
import unnamed.ItemDetailDialogFragment;
import unnamed.ItemTypes;
import unnamed.Logger;
import unnamed.MenuItemUtils;
import unnamed.MenuManager;
import unnamed.Navigator;
import unnamed.OrderDetailsDialog;
import unnamed.OrderDialogs;
import unnamed.OrderDetailsFragment;
import unnamed.OrderItemStatusUtils;
import unnamed.OrderItemUtils;
import unnamed.OrderItems;
import unnamed.OrderManager;
import unnamed.OrderWrapperFactory;
import unnamed.PickerDialogHost;
import unnamed.R;
import unnamed.SerializationUtils;
import unnamed.SettingsManager;
import unnamed.SoundManager;
import unnamed.ThemeUtils;
import unnamed.ValueFormatter;
import unnamed.ViewHolders;

public class OrderActivity extends BaseWithBannerAdsFromAdmobActivity implements FolderListener, OrderDetailsFragment.OrderEditListener, OrderDetailsFragment.OrderProvider2 {

private static final String TAG = OrderActivity.class.getSimpleName();
/**
 * Key of the flag recording whether the order details dialog has already been shown. onCreate
 * reads it from the saved instance state first and then from the intent extras, and
 * onSaveInstanceState writes it.
 */
private static final String EDIT_ORDER_DETAILS_DIALOG_SHOWN = "EDIT_ORDER_DETAILS_DIALOG_SHOWN";
    /**
     * Static, so it outlives a single activity instance and survives recreation such as rotation.
     * It is null before the first onCreate and after leaving, submitting or finishing the screen,
     * so code reached from callbacks checks it before use.
     */
    static OrderManager controller;
    ScreenHolder screen = null;
    /**
     * Rebuilt by setupList whenever the controller is replaced, because the adapter wraps that
     * controller's orderItems list.
     */
    private OrderItemAdapter itemAdapter;
    private OrderItem selectedItem;
    /**
     * True when the order's id was 0 at onCreate. It makes onResume offer the details dialog and
     * makes submitOrder ask for a status before saving.
     */
    private boolean isNewOrder;
    /**
     * Boxed so onCreate can use null to mean "no saved state" and then fall back to the intent
     * extra.
     */
    private Boolean detailsShown = false;

    /**
     * Same as the three-argument form with no table, so onCreate later takes the table from the
     * saved state or from the order itself.
     */
    public static Intent createIntent(Context packageContext, Order order) {
	return createIntent(packageContext, order, (Table) null);
    }

    /**
     * Both extras are keyed by their class names, the same keys onCreate reads back. The table may
     * be null.
     */
    public static Intent createIntent(Context packageContext, Order order, Table table) {
	final Intent intent = new Intent(packageContext, OrderActivity.class);
	intent.putExtra(Order.class.getName(), (Parcelable) order);
	intent.putExtra(Table.class.getName(), (Parcelable) table);
	return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	// The theme must be set before super.onCreate and setContentView so the inflated views use it.
	setTheme(Navigator.getThemeResId());
	super.onCreate(savedInstanceState);
	setContentView(R.layout.order_edit);
	screen = new ScreenHolder();

	screen.slimToolBar = new FormViewHolders.SectionHolder();
	screen.slimToolBar.leftPanel = (LinearLayout) findViewById(R.id.slim_tool_bar_layout);
	screen.slimToolBar.rightPanel = (LinearLayout) findViewById(R.id.filter_layout);
	screen.slimToolBar.label = (TextView) findViewById(R.id.filter_text);
	screen.slimToolBar.panel = (LinearLayout) findViewById(R.id.sort_layout);
	screen.slimToolBar.value = (TextView) findViewById(R.id.sort_text);
	screen.listView = (ListView) findViewById(R.id.list_view);
	screen.statusBar = findViewById(R.id.lyt_slim_status_bar);
	screen.leftPlaceText = (TextView) findViewById(R.id.txt_left_place);
	screen.rightPlaceText = (TextView) findViewById(R.id.txt_right_place);
	screen.moreDetailsButton = (ImageView) findViewById(R.id.img_more_details);

	Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	setSupportActionBar(toolbar);
	getSupportActionBar().setDisplayShowTitleEnabled(true);
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	// Extras may be absent, so every later lookup in the bundle guards against null.
	final Bundle bundle = getIntent() != null ? getIntent().getExtras() : null;

	// An order saved with the instance state takes precedence over the one passed in the intent.
	Order ord = null != savedInstanceState ? (Order) savedInstanceState.getParcelable(Order.class.getName()) : null;

	if (null == ord) { // Pick up the passed in order:
	    ord = null != bundle ? (Order) bundle.get(Order.class.getName()) : null;
	}

	// Reloads the order through the repository so the screen edits current data rather than the
	// parcelled copy; a null order stays null.
	ord = null == ord ? null : (Order) EntityRepository.refreshEntity(ord);

	// The table is looked up in this order: saved state, then intent extra, then the table
	// attached to the order.
	Table table = null != savedInstanceState ? // May have been passed in or saved with the instance:
		(Table) savedInstanceState.getParcelable(Table.class.getName()) : null;

	if (null == table) {
	    table = null != bundle ? (Table) bundle.get(Table.class.getName()) : null;
	}

	if (null == table && null != ord) {
	    table = ord.getTable(); // Maybe it's attached to the order.
	}

	// A table with id -1 counts as no table.
	final boolean noTableYet = null != table && -1 == table.id;
	// Only a real table is reloaded from the repository. A null table or one with id -1 leaves the
	// order without a table.
	table = null == table || noTableYet ? null : (Table) EntityRepository.refreshEntity(table);

	// First order opened since the controller was last cleared: build a new controller around the
	// order and attach the resolved table.
	if (null == controller) {
	    controller = new OrderManager(ord);
	    controller.order.setTable(table);
	} else {
	    // See if the same order and table are being edited.
	    final Order current = controller.order;
	    // Two orders match when both guids are empty or both are non-empty and equal. For example,
	    // "" against "" counts as the same (two unsaved orders), while "" against a non-empty guid
	    // counts as different.
	    boolean sameOrder = null != current && null != ord &&
		    (TextUtils.isEmpty(current.guid) && TextUtils.isEmpty(ord.guid)
			    || !TextUtils.isEmpty(current.guid) && !TextUtils.isEmpty(ord.guid)
				    && current.guid.equals(ord.guid));

	    // The table only counts as the same when the order already matched. It then needs both
	    // tables null, or both non-null with equal guids.
	    boolean sameTable = sameOrder && (null == current.getTable() && null == table
		    || null != current.getTable() && null != table && current.getTable().guid.equals(table.guid));

	    // On any mismatch the old controller is detached before being replaced, so it is not left
	    // attached to the previous order.
	    if (!(sameOrder && sameTable)) {
		// Not the same order or table.
		controller.detach();

		controller = new OrderManager(ord);
		controller.order.setTable(table);

                // Clear the item filter but keep the sort setting.
                SettingsManager.getInstance().getSettings().orderItemListFilterForOrder = new SettingsDTO.OrderItemListFilterForOrder();
                // Only the filter is reset and persisted here; orderItemListSortForOrder is
                // untouched, so the user's sort order carries over to the other order.
                SettingsManager.getInstance().save();

	    }

	    // else: same order and table, keep the same controller instance.
	}

	// Evaluated after the controller is settled, so a reused controller reports the state of the
	// order it already held.
	isNewOrder = controller.order.id == 0;

	// With saved state the stored flag wins; without it, null triggers the fallback to the intent
	// extra and then to false.
	detailsShown = savedInstanceState != null ? Boolean.valueOf(savedInstanceState.getBoolean(EDIT_ORDER_DETAILS_DIALOG_SHOWN)) : null;

	if (detailsShown == null) {
	    detailsShown = bundle != null ? bundle.getBoolean(EDIT_ORDER_DETAILS_DIALOG_SHOWN) : false;
	}

	// The slim tool bar's left panel and the more-details button are hidden on this screen; the
	// filter and sort texts stay in place.
	screen.slimToolBar.leftPanel.setVisibility(View.GONE);
	screen.moreDetailsButton.setVisibility(View.GONE);

	// Tapping the status bar opens the order details dialog for the current order. It does nothing
	// if the controller has been cleared.
	screen.statusBar.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		if (null != controller) {
		    OrderDetailsDialog.show(OrderActivity.this, Navigator.getThemeResId(), controller.order);
		}
	    }
	});

	// Must follow the controller setup above, because the adapter is built over
	// controller.orderItems.
	setupList();

	// A long press on a row opens the item context menu; setupList also opens it on a plain click
	// through showContextMenuForChild.
	registerForContextMenu(screen.listView);

	AppInitializer.prepare();
        AppBootstrap.getDelegate();
AppBootstrap.getDelegate();
AppInitializer.prepareFor(this);

	ErrorHandler.show(OrderDialogs.getOrderTaxValue(controller.order));
    }

    @Override
    protected void onResume() {
	// The list is re-filtered and re-sorted on every resume, so changes made on other screens to
	// settings or items show up here.
	refresh(true);

	AppSession2.getInstance().markActive();

	super.onResume();

	// A product picked in the search screen started from onSearchRequested is left as a pending
	// result. It is added to the order only in the direct pick-up mode, and takePendingResult
	// consumes it.
	if (SearchableCatalog.getPendingResult() != null) {
	    switch (SearchableCatalog.getSearchMode()) {
                    case TO_PICK_UP_ITEM_DIRECTLY:
			addProduct((Product) SearchableCatalog.takePendingResult());
			break;
                    default:
			break;
                }
	}

	if (null != controller) {
	    final Order current = controller.order;

	    // The details dialog opens at most once per new order: only when the setting asks for it,
	    // the order is new and the flag is still false. Setting the flag first keeps later resumes
	    // from opening it again.
	    if (SettingsManager.getInstance().getSettings().showOrderDetailsAtCreationTime && isNewOrder && !detailsShown) {
		detailsShown = true;
		// Posted to the main thread so the dialog opens after onResume returns rather than during
		// it.
		new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                OrderDetailsDialog.show(OrderActivity.this, Navigator.getThemeResId(), current);
			}
		    });
	    }
	} else {
	    // No controller left to edit: close the screen.
	    new Handler().post(new Runnable() {
		@Override
		public void run() {
		    // Without a controller there is nothing to edit, so the finish is posted and the
		    // screen closes right after resuming.
		    finish();
		}
	    });
	}
    }

    @Override
    protected void onPause() {
	// Only a real exit releases the shared controller; a pause for rotation or another screen
	// keeps it so onCreate can reuse it.
	if (isFinishing()) {
	    if (null != controller) {
		controller.detach();
                controller = null;
	    }

	    // Paired with markActive in onResume, but only on the finishing path.
	    AppSession2.getInstance().markInactive();
	}

	super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Adds the sort, filter, print, share, transfer, properties, search, add and save actions in a
	// fixed order. Search, add and save are always shown in the bar; onPrepareOptionsMenu later
	// adjusts which are enabled or visible.
	MenuItemUtils.setShowAsAction(menu.add(0, R.id.action_bar_sort, 0, R.string.sort).setIcon(DrawableHelper.getTintedDrawable(this, R.drawable.ic_action_sort_list_black, false)), MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	MenuItemUtils.setShowAsAction(menu.add(0, R.id.action_bar_filter, 0, R.string.filter).setIcon(DrawableHelper.getTintedDrawable(this, R.drawable.ic_action_filter_list_black, false)), MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	MenuItemUtils.setShowAsAction(menu.add(0, R.id.action_bar_print, 0, R.string.print).setIcon(
            SettingsManager.getInstance().getSettings().lowLight ? R.drawable.ic_action_google_cloud_print_holo_dark : R.drawable.ic_action_google_cloud_print_holo_light),
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	MenuItemUtils.setShowAsAction(menu.add(0, R.id.action_bar_share, 0, R.string.share).setIcon(
		DrawableHelper.getTintedDrawable(this, R.drawable.ic_action_share_black, false)),
			MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	MenuItem transferItem = menu.add(0, R.id.order_transfer, 0, R.string.cmd_order_transfer);
	SettingsManager.getInstance().getSettings();
	MenuItemUtils.setShowAsAction(transferItem.setIcon(
            R.drawable.ic_action_bar_transfer_order),
			MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	MenuItem detailsItem = menu.add(0, R.id.order_details, 0, R.string.properties);
	SettingsManager.getInstance().getSettings();
	MenuItemUtils.setShowAsAction(detailsItem.setIcon(
            R.drawable.ic_action_bar_edit_order),
			MenuItem.SHOW_AS_ACTION_WITH_TEXT);


	MenuItemUtils.setShowAsAction(menu.add(0, R.id.action_bar_search, 0, R.string.cmd_order_item_add).setIcon(
		ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionSearch, true)),
			MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	MenuItemUtils.setShowAsAction(menu.add(0, R.id.action_bar_add, 0, R.string.cmd_order_item_add).setIcon(
		ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionNew, true)),
			MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	MenuItemUtils.setShowAsAction(menu.add(0, R.id.action_bar_done, 0, R.string.save).setIcon(
		ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionAccept, true)),
			MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);


	return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	// Returning false when there is no controller or order keeps the menu from being shown at all.
	boolean success = null != controller && null != controller.order;

	if (success) {
	    try {
		final MenuItem transferOrder = menu.findItem(R.id.order_transfer);
		// Transfer is enabled only when OrderManager allows it for this order.
		boolean transferAllowed = OrderManager.canTransfer(controller.order);
		transferOrder.setEnabled(transferAllowed);
		// A disabled option stays visible unless the hideOptionsIfTheyAreNotAvailable setting asks
		// to hide it; the same rule is used for the item menus below.
		transferOrder.setVisible(transferAllowed || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable);

		final MenuItem search = menu.findItem(R.id.action_bar_search);
		// Search and add share the same rule, and their icons are fetched in the enabled or
		// disabled style to match.
		boolean searchEnabled = controller.canAddItem();
		search.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionSearch, searchEnabled));
		search.setEnabled(searchEnabled);

		final MenuItem add = menu.findItem(R.id.action_bar_add);
		boolean addEnabled = controller.canAddItem();
		add.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionNew, addEnabled));
		add.setEnabled(addEnabled);

	    } catch (Exception ex) {
		// Any failure while adjusting the menu is logged, reported silently and turns into a false
		// result, so the menu is not shown.
		Logger.logError(TAG, ex);
		AppInitializer.reportSilentException(ex);
		success = false;
	    }
	}

	return success;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean success = true;
	final int itemId = item.getItemId();
	if (itemId == R.id.action_bar_back) {
	    success = super.onOptionsItemSelected(item);
	} else if (itemId == R.id.action_bar_search) {
	    onSearchRequested();
	    success = super.onOptionsItemSelected(item);
	} else if (itemId == R.id.action_bar_done) {
	    submitOrder();
	} else if (itemId == android.R.id.home) {
	    leaveOrder();
	} else if (itemId == R.id.action_bar_add) {
	    // Products can be added from the catalog only while the order is OPEN; in any other status
	    // an error is shown instead.
	    if (Order.OrderStatus.fromCodeValue(controller.order.status) == Order.OrderStatus.OPEN) {
		Intent catalogIntent = CatalogBrowserFragmentActivity.createIntent(this, FolderUtils.getRootFolder(),
			null, CatalogBrowserFragmentActivity.BrowserStyle.SELECTOR, MenuManager.ItemListFilter.ALL);
		// The request code 514 is the one onActivityResult matches to read back the chosen
		// product.
		startActivityForResult(catalogIntent, 514);
	    } else {
		Navigator.showError(this, new Exception(getString(R.string.order_can_not_be_edited)));
	    }
	} else if (itemId == R.id.order_add) {
	    // After the user confirms, the item filter is reset and persisted, then the current order
	    // is saved and a new one is started on the same table.
	    Navigator.showYesNo(this, getString(R.string.question_create_order),
		    getString(R.string.information), new Callable<Integer>() {

		@Override
		public Integer call() throws Exception {
                    SettingsManager.getInstance().getSettings().orderItemListFilterForOrder = new SettingsDTO.OrderItemListFilterForOrder();
                    SettingsManager.getInstance().save();

                    saveAndCreateOrder();
		    return null;
		}
	    }, null);
	} else if (itemId == R.id.order_open) {
	    // All order status options go through changeStatus with no follow-up, which opens a
	    // confirmation or payment dialog only when the status actually changes.
	    changeStatus(Order.OrderStatus.OPEN, null);
	} else if (itemId == R.id.order_details) {
	    OrderDetailsDialog.show(OrderActivity.this, Navigator.getThemeResId(), controller.order);
	} else if (itemId == R.id.order_transfer) {
	    transferOrder();
	} else if (itemId == R.id.order_lock) {
	    changeStatus(Order.OrderStatus.LOCKED, null);
	} else if (itemId == R.id.order_close) {
	    changeStatus(Order.OrderStatus.CLOSED, null);
	} else if (itemId == R.id.order_verify) {
	    changeStatus(Order.OrderStatus.VERIFIED, null);
	} else if (itemId == R.id.order_pay) {
	    changeStatus(Order.OrderStatus.PAID, null);
	} else if (itemId == R.id.order_cancel) {
	    changeStatus(Order.OrderStatus.CANCELED, null);
	} else if (itemId == R.id.action_bar_print) {
	    // Returns directly instead of falling through, with printOrder's result, which is always
	    // true.
	    return printOrder();
	} else if (itemId == R.id.action_bar_share) {
	    shareOrder();
	} else if (itemId == R.id.action_bar_sort) {
            showSortDialog();
            success = super.onOptionsItemSelected(item);
	} else if (itemId == R.id.action_bar_filter) {

            // When the filter dialog closes with a change, refresh(true) re-runs the adapter
            // filter with the new settings.
            OrderItemListActivity.showFilterDialog(this, SettingsManager.getInstance().getSettings().orderItemListFilterForOrder, false,
                    new Callable<Integer>() {

		@Override
		public Integer call() throws Exception {
			refresh(true);
		    return null;
		}
	    });
            success = super.onOptionsItemSelected(item);

        } else {
	    success = super.onOptionsItemSelected(item);
	}
	return success;
    }

    /**
     * Printing goes through runAfterSaving, so an order with unsaved changes is saved, after the
     * user agrees, before it is printed.
     */
    public final boolean printOrder() {
	boolean success = true;
	runAfterSaving(new Callable<Integer>() {
	    @Override
	    public Integer call() throws Exception {
		OrderDialogs.printOrder(OrderActivity.this, controller.order);

		return null;
	    }
	});

	return success;
    }

    /**
     * Shares the order the same way printOrder prints it: after any pending save.
     */
    public final void shareOrder() {
	runAfterSaving(new Callable<Integer>() {
	    @Override
	    public Integer call() throws Exception {
		OrderDialogs.shareOrder(OrderActivity.this, controller.order);

		return null;
	    }
	});
    }


    /**
     * Shared by printOrder and shareOrder. The action needs the stored state of the order, so
     * unsaved changes are committed before it runs.
     */
    private void runAfterSaving(final Callable<Integer> action) {
	// When saveChanges() reports true, the user is asked to save first. Otherwise the action runs
	// at once, and its exceptions are shown to the user.
	if (controller.saveChanges()) {
	    Navigator.showYesNo(this, getString(R.string.question_save_modified_data), getString(R.string.warning), new Callable<Integer>() {
		@Override
		public Integer call() throws Exception {
		    // After the user agrees, saveThenRun commits the changes in a background task and runs
		    // the action once that task finishes.
		    saveThenRun(action);
		    return null;
		}
	    }, null);
	} else {
	    try {
		action.call();
	    } catch (Exception ex) {
		Navigator.showError(this, ex);
	    }
	}
    }

    /**
     * Used both by the home button and by back. With no controller the screen just closes; with
     * unsaved changes the user chooses between saving and discarding.
     */
    private void leaveOrder() {
	if (null == controller) {
	    Navigator.finishUnlessMain(OrderActivity.this);
	} else if (controller.saveChanges()) {
	    Navigator.showYesNo(this, getString(R.string.question_save_modified_data), getString(R.string.warning), new Callable<Integer>() {

		@Override
		public Integer call() throws Exception {
		    // Choosing to save goes through submitOrder, so a new OPEN order still gets the status
		    // choice before it is saved and the screen closes.
		    submitOrder();
		    return null;
		}
	    }, new Callable<Integer>() {

                @Override
                public Integer call() throws Exception {
                    // Choosing to discard detaches the controller without committing, clears it so
                    // the next onCreate starts fresh, and closes the screen.
                    controller.detach();
                    controller = null;
                    Navigator.finishUnlessMain(OrderActivity.this);
		    return null;
		}
	    });
	} else {
	    // No unsaved changes: release the controller and close the screen.
	    controller.detach();
	    controller = null;
	    Navigator.finishUnlessMain(OrderActivity.this);
	}
    }

    @Override
    public void onBackPressed() {
	leaveOrder();
    }

    /**
     * The action saves whatever is pending, then releases the controller and closes the screen.
     */
    private void submitOrder() {
	Callable<Integer> action = new Callable<Integer>() {

	    @Override
	    public Integer call() throws Exception {
		saveThenRun(new Callable<Integer>() {
		    @Override
		    public Integer call() throws Exception {
			if (null != controller) {
                            controller.detach();
                            controller = null;
			}
			Navigator.finishUnlessMain(OrderActivity.this);
			return null;
		    }
		});
		return null;
	    }
	};

	// A new order that is still OPEN first asks for a status; the chosen status is applied by
	// changeStatus and the save-and-close action runs after it. Otherwise the action runs at once.
	if (isNewOrder && Order.OrderStatus.fromCodeValue(controller.order.status) == Order.OrderStatus.OPEN) {

	    final Callable<Integer> closeAction = action;

	    OrderDialogs.showStatusChoice(this, getString(R.string.choose_status_for) + " " + getString(R.string.order).toLowerCase()
		    + " " + controller.getDescription(true), Order.OrderStatus.fromCodeValue(controller.order.status), new OrderDialogs.StatusListener() {

			@Override
			public void onStatusSelected(Order.OrderStatus status) {
			    changeStatus(status, closeAction);
			}
		    });

	} else {
	    try {
		action.call();
	    } catch (Exception ex) {
		// Errors from the save-and-close action are only printed to the stack trace here, not
		// shown to the user.
		ex.printStackTrace();
	    }
	}
    }

    /**
     * Synchronized on the activity so two calls cannot interleave their checks of the controller.
     * With unsaved changes the commit runs in a SyncedTask and the list refresh and next step run
     * after it; without changes they run at once.
     */
    private synchronized void saveThenRun(final Callable<Integer> next) {
	if (null != controller) {
            if (controller.saveChanges()) {
                // The first callable does the commit (skipped if the controller has been cleared
                // meanwhile); the second runs afterwards to refresh and continue with next.
                final DialogHelper.SyncedTask task = new DialogHelper.SyncedTask(this, R.string.saving, R.string.saved, controller.order, new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        if (controller != null) {
                            controller.commitAll();
                        }
                        return null;
                    }
                }, new Callable<Integer>() {

                    @Override
                    public Integer call() throws Exception {
                        refresh(false);
                        if (next != null) {
                            next.call();
                        }
                        return null;
                    }
                });

                task.execute();

            } else {
                // Nothing to save, so only the on-screen values are refreshed before next runs;
                // its errors are only printed.
                refresh(false);
                if (null != next) {
                    try {
                        next.call();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    // Saves the current order, then starts a new one on the same table.
    private void saveAndCreateOrder() {
	if (null != controller) {
	    new DialogHelper.SyncedTask(this, R.string.saving, R.string.saved, controller.order, new Callable<Integer>() {
		@Override
		public Integer call() throws Exception {
		    if (controller != null) {
			controller.commitAll();
		    }
		    return null;
		}
	    }, new Callable<Integer>() {

		@Override
		public Integer call() throws Exception {
		    // The table is read before the old controller is detached, so the new order lands on
		    // the same table.
		    Table table = controller.order.getTable();
		    Order order = OrderManager.createOrder();
		    controller.detach();
		    controller = new OrderManager(order);
		    controller.order.setTable(table);
		    // The adapter still points at the old order's item list, so it must be rebuilt before
		    // the refresh shows the empty new order.
		    setupList();
		    refresh(false);
		    Navigator.playSound(SoundManager.SoundEffect.OPEN_ORDER);
		    Navigator.vibrate(50L);
		    return null;
		}
	    }).execute();
	}
    }

    @Override
    public boolean onSearchRequested() {
        Bundle bundle = new Bundle();
        bundle.putString(SearchableOrder.SEARCH_MODE_KEY, BaseSearchableActivity.SearchMode.TO_PICK_UP_ITEM_DIRECTLY.getKey());

        // Clears any earlier result so onResume does not add a product left over from a previous
        // search.
        SearchableCatalog.clearPendingResult();

        startSearch(null, false, bundle, false);

        return true;
    }

    /**
     * Applies an order status, then runs next. When the status differs, a payment dialog (for
     * PAID) or a status-change dialog is shown, and the callable runs from that dialog.
     */
    private void changeStatus(final Order.OrderStatus status, final Callable<Integer> next) {
        Callable<Integer> changeStatus = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                try {

                    // A failure to change the status is shown to the user, but next still runs
                    // afterwards.
                    controller.changeStatus(status);

                    refresh(true);

                } catch (Exception ex) {
                    Navigator.showError(OrderActivity.this, ex);
                }

                // This is how submitOrder chains saving and closing after the status choice.
                if (null != next) {
                    next.call();
                }

                return null;
            }
        };

        if (status != Order.OrderStatus.fromCodeValue(controller.order.status)) {

            if (status == Order.OrderStatus.PAID) {
                OrderDialogs.showPaymentDialog(this, controller.order, controller.orderItems, changeStatus);
            } else {
                OrderDialogs.changeOrderStatus(this, controller.order, controller.orderItems, status, changeStatus);
            }

        } else {
            // Choosing the status the order already has skips the dialogs and runs the callable at
            // once, so next still runs.
            try {
                changeStatus.call();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Lets the user pick one order-item sort except the two tag sorts; the pick is saved in the
     * settings and the list is re-sorted.
     */
    private void showSortDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sort);

        // Ignore the TAGS...:
        final int[] sortIndexes = new int[SettingsDTO.OrderItemListSort.values().length - 2];
        // sortIndexes and names are parallel arrays two shorter than the enum, which holds only if
        // TAGS_ASC and TAGS_DESC each appear exactly once.
        CharSequence[] names = new CharSequence[sortIndexes.length];
        int currentSortIndex = 0;
        int index = 0;

	// Dialog position maps to enum ordinal. For example, if the enum listed A, B, TAGS_ASC,
	// TAGS_DESC, C, then sortIndexes would be [0, 1, 4] and picking the third entry would select
	// ordinal 4.
	for (SettingsDTO.OrderItemListSort sort : SettingsDTO.OrderItemListSort.values()) {

	    if (sort != SettingsDTO.OrderItemListSort.TAGS_ASC && sort != SettingsDTO.OrderItemListSort.TAGS_DESC) {
		sortIndexes[index] = sort.ordinal();
                names[index] = sort.getTitle();
                // The current sort is marked as checked; if it is a tag sort, none matches and
                // position 0 stays checked.
                if (sort.ordinal() == SettingsManager.getInstance().getSettings().orderItemListSortForOrder.ordinal()) {
                    currentSortIndex = index;
		}
		index++;
	    }
	}

        builder.setSingleChoiceItems(names, currentSortIndex, new DialogInterface.OnClickListener() {

            @Override
	    public void onClick(DialogInterface dialog, int which) {
                // The dialog position is turned back into an enum value through sortIndexes, then
                // saved, applied with refresh(true), and the dialog is dismissed.
                SettingsManager.getInstance().getSettings().orderItemListSortForOrder = SettingsDTO.OrderItemListSort.values()[sortIndexes[which]];
                SettingsManager.getInstance().save();
                refresh(true);
		dialog.dismiss();
	    }
	});

	AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	super.onCreateContextMenu(menu, v, menuInfo);

	if (v.getId() == R.id.list_view) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    OrderItem oi = (OrderItem) screen.listView.getItemAtPosition(info.position);
	    if (null != oi) {

		// Opening the menu removes the row's selection highlight, both from the item and from its
		// visible row view.
		if (oi.isSelected) {
		    oi.isSelected = false;
                    int first = screen.listView.getFirstVisiblePosition();
                    // getChildAt counts only visible rows. For example, position 12 with first
                    // visible position 10 is child 2; a row that is off screen gives null and is
                    // skipped.
                    View row = screen.listView.getChildAt(info.position - first);
		    if (null != row) {
			OrderItemAdapter.highlightRow(row, oi);
			row.invalidate();
		    }
                }

		menu.setHeaderTitle(oi.getProduct().name);

		menu.add(0, R.id.order_item_details, 0, R.string.properties);
		menu.add(0, R.id.order_status, 0, R.string.status);
		MenuItem delete = menu.add(0, R.id.order_item_remove, 0, R.string.cmd_order_item_delete);

		// See if deletable:
		boolean canDelete = OrderManager.canDelete(oi.getOrder()) &&
			Order.OrderStatus.fromCodeValue(oi.getOrder().status) == Order.OrderStatus.OPEN;

		// Delete is enabled only when OrderManager allows deleting from the order and the order is
		// OPEN; visibility follows the hide-unavailable-options setting.
		delete.setEnabled(canDelete);
		delete.setVisible(canDelete || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable);

            }
	} else if (v.getId() == R.id.txt_status) {

	    // The status text view carries its row holder as its tag (set in bindRow), which gives the
	    // item.
	    OrderItem oi = (OrderItem) ((OrderItemAdapter.RowHolder) v.getTag()).entity;

	    menu.setHeaderTitle(oi.getProduct().name);

	    if (null != oi) {
		// Status options are built with enabledOnly true, so every status the item may change to
		// is offered.
		addStatusMenu(menu, oi);
	    }
	}
    }

    /**
     * Builds the full item menu: one entry per item status plus delete. Statuses are checked with
     * enabledOnly false, so an entry counts as allowed only within the item's current status
     * group.
     */
    public static void addItemMenu(ContextMenu menu, OrderItem oi) {
	MenuItem open = menu.add(0, R.id.order_item_open, 0, R.string.cmd_order_item_open);
	boolean statusAllowed = isStatusAllowed(oi, OrderItem.OrderItemStatus.OPEN, false);
	open.setEnabled(statusAllowed);
	open.setVisible(statusAllowed || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable);

	MenuItem req = menu.add(0, R.id.order_item_request, 0, R.string.cmd_order_item_request);
	statusAllowed = isStatusAllowed(oi, OrderItem.OrderItemStatus.REQUESTED, false);
	req.setEnabled(statusAllowed);
	req.setVisible(statusAllowed || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable);

	MenuItem begin = menu.add(0, R.id.order_item_preparation_begin, 0, R.string.cmd_order_item_begin_preparation);
	statusAllowed = isStatusAllowed(oi, OrderItem.OrderItemStatus.PROCESSING, false);
	begin.setEnabled(statusAllowed);
	begin.setVisible(statusAllowed || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable);

	MenuItem end = menu.add(0, R.id.order_item_preparation_end, 0, R.string.cmd_order_item_end_preparation);
	statusAllowed = isStatusAllowed(oi, OrderItem.OrderItemStatus.READY, false);
	end.setEnabled(statusAllowed);
	end.setVisible(statusAllowed || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable);

	MenuItem send = menu.add(0, R.id.order_item_send, 0, R.string.cmd_order_item_send);
	statusAllowed = isStatusAllowed(oi, OrderItem.OrderItemStatus.SENDING, false);
	send.setEnabled(statusAllowed);
	send.setVisible(statusAllowed || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable);

	MenuItem receive = menu.add(0, R.id.order_item_deliver, 0, R.string.cmd_order_item_deliver);
	statusAllowed = isStatusAllowed(oi, OrderItem.OrderItemStatus.DELIVERED, false);
	receive.setEnabled(statusAllowed);
	receive.setVisible(statusAllowed || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable);

	MenuItem cancel = menu.add(0, R.id.order_item_cancel, 0, R.string.cmd_order_item_cancel);
	statusAllowed = isStatusAllowed(oi, OrderItem.OrderItemStatus.CANCELED, false);
	cancel.setEnabled(statusAllowed);
	cancel.setVisible(statusAllowed || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable);

	{
	    // Uses the same deletability rule as onCreateContextMenu.
	    MenuItem delete = menu.add(0, R.id.order_item_remove, 0, R.string.cmd_order_item_delete);

	    // See if deletable:
	    boolean canDelete = OrderManager.canDelete(oi.getOrder()) &&
		    Order.OrderStatus.fromCodeValue(oi.getOrder().status) == Order.OrderStatus.OPEN;

	    delete.setEnabled(canDelete);
	    delete.setVisible(canDelete || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable);
	}
    }

    // Adds the status options to the menu, if any; returns whether any option would be shown.
    private static boolean addStatusMenu(ContextMenu menu, OrderItem oi) {
	// With a null menu nothing is added and only the result is computed; getView uses this to
	// enable the status text when at least one option would be offered.
	boolean shown = false;
	boolean allowed;
	boolean show;

	allowed = isStatusAllowed(oi, OrderItem.OrderItemStatus.OPEN, true);
	show = allowed || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable;
	shown |= show;

	// Each status is added only when it is allowed or unavailable options are not hidden; a
	// disallowed one appears disabled.
	if (show && null != menu) {
	    MenuItem item = menu.add(0, R.id.order_item_open, 0, R.string.cmd_order_item_open);
	    item.setEnabled(allowed);
	    item.setVisible(true);
	}

	allowed = isStatusAllowed(oi, OrderItem.OrderItemStatus.REQUESTED, true);
	show = allowed || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable;
	shown |= show;
	if (show && null != menu) {
	    MenuItem item = menu.add(0, R.id.order_item_request, 0, R.string.cmd_order_item_request);
	    item.setEnabled(allowed);
	    item.setVisible(true);
	}

	allowed = isStatusAllowed(oi, OrderItem.OrderItemStatus.PROCESSING, true);
	show = allowed || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable;
	shown |= show;
	if (show && null != menu) {
	    MenuItem beginItem = menu.add(0, R.id.order_item_preparation_begin, 0, R.string.cmd_order_item_begin_preparation);
	    beginItem.setEnabled(allowed);
	    beginItem.setVisible(show);
	}

	allowed = isStatusAllowed(oi, OrderItem.OrderItemStatus.READY, true);
	show = allowed || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable;
	shown |= show;
	if (show && null != menu) {
	    MenuItem endItem = menu.add(0, R.id.order_item_preparation_end, 0, R.string.cmd_order_item_end_preparation);
	    endItem.setEnabled(allowed);
	    endItem.setVisible(show);
	}

	allowed = isStatusAllowed(oi, OrderItem.OrderItemStatus.SENDING, true);
	show = allowed || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable;
	shown |= show;
	if (show && null != menu) {
	    MenuItem sendItem = menu.add(0, R.id.order_item_send, 0, R.string.cmd_order_item_send);
	    sendItem.setEnabled(allowed);
	    sendItem.setVisible(show);
	}

	allowed = isStatusAllowed(oi, OrderItem.OrderItemStatus.DELIVERED, true);
	show = allowed || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable;
	shown |= show;
	if (show && null != menu) {
	    MenuItem deliverItem = menu.add(0, R.id.order_item_deliver, 0, R.string.cmd_order_item_deliver);
	    deliverItem.setEnabled(allowed);
	    deliverItem.setVisible(show);
	}

	allowed = isStatusAllowed(oi, OrderItem.OrderItemStatus.CANCELED, true);
	show = allowed || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable;
	shown |= show;
	if (show && null != menu) {
	    MenuItem cancelItem = menu.add(0, R.id.order_item_cancel, 0, R.string.cmd_order_item_cancel);
	    cancelItem.setEnabled(allowed);
	    cancelItem.setVisible(show);
	}

	return shown;
    }

    /**
     * A status is allowed when OrderItemUtils permits the change and either the target is in the
     * same status group as the current status or enabledOnly is true. With enabledOnly true the
     * group check is skipped, so only canChangeStatus decides.
     */
    private static boolean isStatusAllowed(OrderItem oi, OrderItem.OrderItemStatus status, boolean enabledOnly) {
	return OrderItemUtils.canChangeStatus(oi, status, false)
		&& (OrderItemUtils.statusGroup(OrderItem.OrderItemStatus.fromCodeValue(oi.status))
		== OrderItemUtils.statusGroup(status)
		|| enabledOnly);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
	AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	OrderItem selectedItem = (OrderItem) screen.listView.getItemAtPosition(menuInfo.position);

	if (selectedItem != null) {
	    final int itemId = item.getItemId();
	    if (itemId == R.id.order_item_open) {
		changeItemStatus(selectedItem, OrderItem.OrderItemStatus.OPEN);
		return true;
	    } else if (itemId == R.id.order_item_details) {
		editItemDetails(selectedItem);
		return true;
	    } else if (itemId == R.id.order_status) {
		showItemStatusDialog(selectedItem);
		return true;
	    } else if (itemId == R.id.order_item_request) {
		changeItemStatus(selectedItem, OrderItem.OrderItemStatus.REQUESTED);
		return true;
	    } else if (itemId == R.id.order_item_preparation_begin) {
		changeItemStatus(selectedItem, OrderItem.OrderItemStatus.PROCESSING);
		return true;
	    } else if (itemId == R.id.order_item_preparation_end) {
		changeItemStatus(selectedItem, OrderItem.OrderItemStatus.READY);
		return true;
	    } else if (itemId == R.id.order_item_send) {
		changeItemStatus(selectedItem, OrderItem.OrderItemStatus.SENDING);
		return true;
	    } else if (itemId == R.id.order_item_deliver) {
		changeItemStatus(selectedItem, OrderItem.OrderItemStatus.DELIVERED);
		return true;
	    } else if (itemId == R.id.order_item_remove) {
		// Deleting removes the item through the controller, plays a sound, vibrates and re-filters
		// the list.
		controller.removeItem(selectedItem);
		Navigator.playSound(SoundManager.SoundEffect.DELETE);
		Navigator.vibrate(50L);
		refresh(true);
		return true;
	    } else if (itemId == R.id.order_item_cancel) {
		// Cancel also re-filters afterwards, so a canceled item drops out of the list if the
		// filter hides it.
		changeItemStatus(selectedItem, OrderItem.OrderItemStatus.CANCELED);
		refresh(true);
		return true;
	    } else if (itemId == R.id.menu_option_cancel) {
		return true;
	    }
	}

	return super.onContextItemSelected(item);
    }

    /**
     * Only statuses the item may move to are listed (nothing changes yet). statuses and values are parallel
     * lists indexed alike. currentIndex stays -1 when the current status is not listed, and then
     * no choice is checked.
     */
    private void showItemStatusDialog(final OrderItem item) {

	// Choosing an entry applies it through changeItemStatus, which does nothing when the chosen
	// status is the current one.
	final OrderItemStatusUtils.StatusSelectionListener listener = new OrderItemStatusUtils.StatusSelectionListener() {

	    @Override
	    public void onStatusSelected(OrderItem.OrderItemStatus status) {
	        OrderActivity.this.changeItemStatus(item, status);
	    }
	};

	{

	    // Each status below is appended only if allowed; when the appended one is the item's
	    // current status, its index is remembered for the check mark.
	    int currentIndex = -1;

	    final List<OrderItem.OrderItemStatus> statuses = new ArrayList<OrderItem.OrderItemStatus>();
	    final List<CharSequence> values = new ArrayList<CharSequence>();

	    if (isStatusAllowed(item, OrderItem.OrderItemStatus.OPEN, true)) {
		statuses.add(OrderItem.OrderItemStatus.OPEN);
		values.add(getString(R.string.order_item_status_open));
		if (OrderItem.OrderItemStatus.fromCodeValue(item.status) == OrderItem.OrderItemStatus.OPEN) {
		    currentIndex = values.size() - 1;
		}
	    }

	    if (isStatusAllowed(item, OrderItem.OrderItemStatus.REQUESTED, true)) {
		statuses.add(OrderItem.OrderItemStatus.REQUESTED);
		values.add(getString(R.string.order_item_status_requested));
		if (OrderItem.OrderItemStatus.fromCodeValue(item.status) == OrderItem.OrderItemStatus.REQUESTED) {
		    currentIndex = values.size() - 1;
		}
	    }

	    if (isStatusAllowed(item, OrderItem.OrderItemStatus.PROCESSING, true)) {
		statuses.add(OrderItem.OrderItemStatus.PROCESSING);
		values.add(getString(R.string.order_item_status_processing));
		if (OrderItem.OrderItemStatus.fromCodeValue(item.status) == OrderItem.OrderItemStatus.PROCESSING) {
		    currentIndex = values.size() - 1;
		}
	    }

	    if (isStatusAllowed(item, OrderItem.OrderItemStatus.READY, true)) {
		statuses.add(OrderItem.OrderItemStatus.READY);
		values.add(getString(R.string.order_item_status_ready));
		if (OrderItem.OrderItemStatus.fromCodeValue(item.status) == OrderItem.OrderItemStatus.READY) {
		    currentIndex = values.size() - 1;
		}
	    }

	    if (isStatusAllowed(item, OrderItem.OrderItemStatus.SENDING, true)) {
		statuses.add(OrderItem.OrderItemStatus.SENDING);
		values.add(getString(R.string.order_item_status_sending));
		if (OrderItem.OrderItemStatus.fromCodeValue(item.status) == OrderItem.OrderItemStatus.SENDING) {
		    currentIndex = values.size() - 1;
		}
	    }

	    if (isStatusAllowed(item, OrderItem.OrderItemStatus.DELIVERED, true)) {
		statuses.add(OrderItem.OrderItemStatus.DELIVERED);
		values.add(getString(R.string.order_item_status_delivered));
		if (OrderItem.OrderItemStatus.fromCodeValue(item.status) == OrderItem.OrderItemStatus.DELIVERED) {
		    currentIndex = values.size() - 1;
		}
	    }

	    if (isStatusAllowed(item, OrderItem.OrderItemStatus.CANCELED, true)) {
		statuses.add(OrderItem.OrderItemStatus.CANCELED);
		values.add(getString(R.string.order_item_status_canceled));
		if (OrderItem.OrderItemStatus.fromCodeValue(item.status) == OrderItem.OrderItemStatus.CANCELED) {
		    currentIndex = values.size() - 1;
		}
	    }

	    // The labels become the dialog's choice array; statuses keeps the matching status at each
	    // index.
	    final CharSequence[] sa = values.toArray(new CharSequence[0]);

	    final String message = getString(R.string.choose_status_for) + " " + getString(R.string.order_item).toLowerCase() + " '" + item.getProduct().name + "'";

	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(message);

	    // A pick maps back through the parallel statuses list, and the dialog closes right away.
	    builder.setSingleChoiceItems(sa, currentIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onStatusSelected(statuses.get(which));
		dialog.dismiss();
	    }
	});

	AlertDialog dialog = builder.create();
        dialog.show();

    }
    }

    /**
     * Changes an item's status only when it differs from the current one; failures are shown to
     * the user.
     */
    private void changeItemStatus(OrderItem oi, OrderItem.OrderItemStatus status) {

	if (OrderItem.OrderItemStatus.fromCodeValue(oi.status) != status) {
	    try {
		OrderItemUtils.changeStatus(oi, status, false);

                // Reselects the item, redraws and scrolls to it so the changed row stays in view.
                refreshItem(oi);

	    } catch (Exception ex) {
		Navigator.showError(this, ex);
	    }
	}
    }

    /**
     * Clears every item's selection flag, marks this one, re-filters and scrolls to it. The
     * selected item is drawn highlighted by highlightRow.
     */
    public final void refreshItem(OrderItem selectedItem) {
            // Clear previous selection:
            ((OrderItemAdapter) screen.listView.getAdapter()).clearSelection();
	    // Select current:
	    selectedItem.isSelected = true;
	    // Redraw the list:
	    refresh(true);
	    // Scroll to selected item:
	    Navigator.scrollToSelectedItem(screen.listView);
    }

    // Selects the item and turns the filter off if it would hide the item.
    private void selectItem(OrderItem item) {
	if (null != item) {
	    ((OrderItemAdapter) screen.listView.getAdapter()).clearSelection();
	    item.isSelected = true;
	    // If the current filter would hide the item, the filter is switched to all order items and
	    // saved, and a toast says so, so a newly added or edited item is always visible.
	    if (!OrderItemUtils.matchesFilter(item, SettingsManager.getInstance().getSettings().orderItemListFilterForOrder)) {
		SettingsManager.getInstance().getSettings().orderItemListFilterForOrder.allOrderItems = true;
		SettingsManager.getInstance().save();
		Toast.makeText(this, R.string.filtering_was_deactivated, Toast.LENGTH_SHORT).show();
	    }
	    refresh(true);
	}
    }

    // Returns the holder of the visible row showing the item, or null.
    private OrderItemAdapter.RowHolder findRowHolder(OrderItem item) {
	// Walks only the row views on screen and compares their entity with the item. Scrolled-off
	// items give null, which bindRow ignores.
	for (int i = 0; i < screen.listView.getChildCount(); i++) {
	    OrderItemAdapter.RowHolder holder = (OrderItemAdapter.RowHolder) screen.listView.getChildAt(i).getTag();
	    if (item.equals((OrderItem) holder.entity)) {
		return holder;
	    }
	}
	return null;
    }

    @Override
    public final void onOrderSaved(PickerDialogHost orderPrintFormat, String email, String phone, int personCount, DateTime date2Serve, Order order2) {
	OrderDialogs.saveGuestDetails(orderPrintFormat, email, phone, personCount, date2Serve, order2, false, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                refresh(false);
                return null;
	    }
	});
    }

    @Override
    public final void onTransfer(Order order) {
	transferOrder();
    }

    @Override
    public final void onStatusChanged(Order order) {
	OrderDialogs.showStatusChoice(this, getString(R.string.choose_status_for) + " " + getString(R.string.order).toLowerCase()
		+ " " + controller.getDescription(true), Order.OrderStatus.fromCodeValue(order.status), new OrderDialogs.StatusListener() {

		    @Override
		    public void onStatusSelected(Order.OrderStatus status) {
			changeStatus(status, null);
		    }
		});
    }

    @Override
    public final void onExtendedStatusChanged(Order order) {
    }

    /**
     * Builds the adapter over the controller's item list, starting with the saved filter,
     * serialized into the filter text, and the saved sort.
     */
    final void setupList() {
        itemAdapter = new OrderItemAdapter(this, controller.orderItems, SerializationUtils.serialize(SettingsManager.getInstance().getSettings().orderItemListFilterForOrder),
                new OrderItemUtils.OrderItemComparator(SettingsManager.getInstance().getSettings().orderItemListSortForOrder));

        // Every change published by the adapter refreshes the header values and scrolls to the
        // selected row.
        itemAdapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                // refresh(false) does not re-run the filter; refresh(true) here would filter
                // again, publish again and call back into this observer without end.
                refresh(false);
                super.onChanged();
                Navigator.scrollToSelectedItem(screen.listView);
            }

            @Override
            public void onInvalidated() {
                refresh(false);
                super.onInvalidated();
            }
        });

        screen.listView.setAdapter(itemAdapter);

	// A plain tap on a row opens the same context menu as a long press.
	screen.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    @Override
	    public void onItemClick(AdapterView<?> listView, View rowView, int position, long id) {
		listView.showContextMenuForChild(rowView);
	    }
	});
    }

    @Override
    public final void refresh(boolean reload) {

	if (reload) {
	    final OrderItemAdapter adapter = (OrderItemAdapter) screen.listView.getAdapter();
            adapter.comparator = new OrderItemUtils.OrderItemComparator(SettingsManager.getInstance().getSettings().orderItemListSortForOrder);

	    final CharSequence filter = SerializationUtils.serialize(SettingsManager.getInstance().getSettings().orderItemListFilterForOrder);

	    adapter.getFilter().filter(filter);
	}

	setTitle(R.string.order_items);

	if (null != controller) {

	    if (getSupportActionBar() != null) {
		getSupportActionBar().setSubtitle(getString(R.string.order) + " " + controller.getDescription(false));
	    }

	    // Makes the system call onPrepareOptionsMenu again, so enabled states follow the order's
	    // current status.
	    invalidateOptionsMenu();

	    // The left part of the status bar shows the name returned by the order wrapper and the
	    // controller's extended status.
	    final String tableName = OrderWrapperFactory.create(controller.order).getDeviceName();

	    screen.leftPlaceText.setText(tableName + " - " + controller.getExtendedStatus().getDisplayName());

	    // The total includes tax only when the business parameter SHOW_TAX is set.
	    float amount = controller.calculateTotal(BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_TAX));
	    screen.rightPlaceText.setText(ValueFormatter.formatCurrency(amount));

	    screen.slimToolBar.label.setText(R.string.filter);
	    // The slim tool bar value shows the title of the current sort.
	    screen.slimToolBar.value.setText(SettingsManager.getInstance().getSettings().orderItemListSortForOrder.getTitle());
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	super.onActivityResult(requestCode, resultCode, intent);
	switch (resultCode) {
	    case Activity.RESULT_OK:
		switch (requestCode) {
		    case 514: {
                            final Bundle bundle = intent.getExtras();
                            Product product = null != bundle ?
                                    (Product) bundle.get(Product.class.getName()) :
				    null;

			// Reloads the picked product through the repository before adding it.
			product = EntityRepository.refreshEntity(product);

			addProduct(product);
			break;
		    }
		    default:
			break;
		}
		break;

	    default:
		break;
	}
    }

    /**
     * Adding runs in two dialogs: first a price pick, then quantity, modifiers and notes. Only
     * then is the item created through the controller.
     */
    private void addProduct(final Product product) {
	OrderDialogs.showPricePicker(OrderActivity.this, controller.order, product, new OrderItems.PriceSelectedListener() {
	    @Override
	    public void onPriceSelected(final Product product, final Price price) {
		OrderDialogs.addProductToOrder(OrderActivity.this, controller.order, product, price, new OrderItems.ProductAddedListener() {
		    @Override
		    public void onProductAdded(Product product, Price price, int displayQuantity, List<ItemModifier> itemModifiers, String itemNotes) {
                        try {
                            OrderItem oi = controller.addItem(product, price, displayQuantity, itemModifiers, itemNotes);

                            // An item added with a positive quantity is moved straight to
                            // REQUESTED; with a quantity of 0 it keeps the status the controller
                            // gave it.
                            if (displayQuantity > 0) {
                                OrderItemUtils.changeStatus(oi, OrderItem.OrderItemStatus.REQUESTED, true);
                            }

                            Navigator.playSound(SoundManager.SoundEffect.REQUEST_ORDER_ITEM);
                            Navigator.vibrate(50L);

			    // Selects the new item; this can switch the filter off so the item is not hidden.
			    selectItem(oi);

			} catch (Exception ex) {
			    Navigator.showError(OrderActivity.this, ex);
			}
		    }
		});
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	outState.putBoolean(EDIT_ORDER_DETAILS_DIALOG_SHOWN, detailsShown);

	super.onSaveInstanceState(outState);
    }

    /**
     * Transfer is checked with OrderManager first. The table picker's result is applied in a
     * SyncedTask that sets the table and commits, then refreshes the header.
     */
    private void transferOrder() {
	boolean allowed = OrderManager.canTransfer(controller.order);

	if (allowed) {
	    ImageViewHelper.ResultCallback action = new ImageViewHelper.ResultCallback() {
		@Override
		public void onResult(final Object data) {
		    // The picker hands back the chosen table as a plain Object.
		    final Table selectedTable = (Table)data;

			new DialogHelper.SyncedTask(OrderActivity.this, R.string.saving, R.string.saved, controller.order, new Callable<Integer>() {
			    @Override
			    public Integer call() throws Exception {
                                controller.order.setTable(selectedTable);
                                controller.commitAll();
                                return null;
			    }
			}, new Callable<Integer>() {

			    @Override
			    public Integer call() throws Exception {
				refresh(false);
				return null;
			    }
			}).execute();
                }
            };

	    // The picker opens with the order's current table as its starting choice.
	    OrderListActivity.showTablePicker(OrderActivity.this, controller.order.getTable(), action, false);

	} else {
	    Navigator.showError(OrderActivity.this, new Exception(getString(R.string.order_can_not_be_transferred)));

        }
    }

    @Override
    public final Order getOrder() {
        return controller.order;
    }

    @Override
    public final List<OrderItem> getOrderItems() {
	return controller.orderItems;
    }

    /**
     * Opens the edit dialog for an item. On confirm the new quantity, modifiers and notes go
     * through the controller, a plus or minus sound marks the direction, and the item is selected.
     */
    private void editItemDetails(final OrderItem item) {
        selectedItem = item;

        OrderDialogs.editOrderItem(OrderActivity.this, item, new OrderItems.OrderItemEditedListener() {

            @Override
            public void onItemEdited(OrderItem item, int quantity, List<ItemModifier> itemModifiers, String itemNotes) {
                try {

                    // The quantity is read before configureItem changes it. For example, 2 before
                    // and 3 after plays PLUS, 3 then 1 plays MINUS, and an equal quantity plays
                    // nothing.
                    int prior = (int) item.quantity;

                    controller.configureItem(item, quantity, itemModifiers, null, itemNotes);

                    int next = quantity;

                    if (next > prior) {
                        Navigator.playSound(SoundManager.SoundEffect.PLUS);
                        Navigator.vibrate(50L);
                    } else if (next < prior) {
                        Navigator.playSound(SoundManager.SoundEffect.MINUS);
                        Navigator.vibrate(50L);
                    }

                    // Rebind the row if it is on the screen:
                    OrderItemAdapter.bindRow(findRowHolder(item));

                    // selectItem also clears the filter if it would now hide the edited item.
                    selectItem(item);

		} catch (Exception ex) {
                    Navigator.showError(OrderActivity.this, ex);
                }
            }
        });
    }

    /**
     * List adapter for the order's items. It keeps the full list and a filtered, sorted visible
     * list; the visible list is rebuilt by the Filter and read under the adapter's lock.
     */
    public static final class OrderItemAdapter extends BaseAdapter implements Filterable {

        /**
         * The controller's own item list, so changes the controller makes show up on the next
         * filter run.
         */
        private List<OrderItem> items;
	/**
	 * What the ListView shows: items after the filter text and comparator are applied.
	 */
	private List<OrderItem> visibleItems;
	private LayoutInflater inflater;
private OrderActivity activity;
	private OrderItemFilter filter;
	/**
	 * Package-visible so refresh can swap in a new sort before filtering again.
	 */
	Comparator<OrderItem> comparator;

        /**
         * Holds the views of one row; the entity field from the base class points to the OrderItem
         * now bound to it.
         */
        public static final class RowHolder extends ViewHolders.SortableRowHolder {

	    public TextView priceNameText;
	    public TextView tagsText;
	    public TextView modifiersText;
	    public TextView updatedText;
	    public View pricesLayout;
	    public TextView totalWithoutDiscountText;
	    public TextView totalText;
	    public ImageView moreButton;
	    public TextView quantityText;
	    public ImageView plusButton;
	    public ImageView minusButton;
	    public ImageView statusButton;
	    public ImageView iconImage;
	    public TextView nameText;
	    public TextView descriptionText;
	    public TextView statusText;

        }

	/**
	 * The initial visible list is computed right away, so the list has rows before the first
	 * asynchronous filter run.
	 */
	public OrderItemAdapter(OrderActivity activity, List<OrderItem> items, CharSequence query, Comparator<OrderItem> comparator) {
	    inflater = LayoutInflater.from(activity);

this.activity = activity;

            this.items = items;

	    this.comparator = comparator;

	    visibleItems = OrderItemUtils.filterItems(this.items, query, this.comparator);
        }

	/**
	 * Clears the flag on all items, visible or filtered out, so at most the one item marked next
	 * is highlighted.
	 */
	public void clearSelection() {
            for (OrderItem item: this.items) {
                item.isSelected = false;
            }
        }

	@Override
	public long getItemId(int position) {
	    return position;
        }

	@Override
	public Object getItem(int position) {
	    // Reads under the same lock that publishResults holds while it replaces visibleItems.
	    synchronized (this) {
		return this.visibleItems.get(position);
	    }
	}

	@Override
	public int getCount() {
	    synchronized (this) {
		return this.visibleItems.size();
	    }
        }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View rowView = convertView;

	    final OrderItem item = (OrderItem) getItem(position);
	    RowHolder row;

	    if (rowView == null) {
		row = new RowHolder();

		rowView = inflater.inflate(R.layout.order_item_row, null);

		row.iconImage = (ImageView) rowView.findViewById(R.id.icon);
		row.nameText = (TextView) rowView.findViewById(R.id.txt_name);
		row.priceNameText = (TextView) rowView.findViewById(R.id.txt_price_name);
		row.descriptionText = (TextView) rowView.findViewById(R.id.txt_description);
		row.statusText = (TextView) rowView.findViewById(R.id.txt_status);
		row.tagsText = (TextView) rowView.findViewById(R.id.txt_tags);
		row.modifiersText = (TextView) rowView.findViewById(R.id.txt_modifiers_and_note);
		row.updatedText = (TextView) rowView.findViewById(R.id.updated_text);

		row.pricesLayout = rowView.findViewById(R.id.lyt_prices);
		row.totalWithoutDiscountText = (TextView) rowView.findViewById(R.id.txt_total_amount_without_discount);
		row.totalText = (TextView) rowView.findViewById(R.id.txt_total_amount);

		row.moreButton = (ImageView) rowView.findViewById(R.id.btn_more);

		row.quantityText = (TextView) rowView.findViewById(R.id.quantity_text);
		row.plusButton = (ImageView) rowView.findViewById(R.id.plus_button);
		row.minusButton = (ImageView) rowView.findViewById(R.id.minus_button);
		row.statusButton = (ImageView) rowView.findViewById(R.id.btn_change_status);

		// Button icons are tinted through a fixed green theme, independent of the activity theme.
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(activity, R.style.Theme_MenuDroid_Green);

                row.moreButton.setImageDrawable(DrawableHelper.getTintedDrawable(contextThemeWrapper, R.drawable.ic_action_ellipsis_black));

		row.plusButton.setImageDrawable(DrawableHelper.getTintedDrawable(contextThemeWrapper, R.drawable.ic_action_plus_black));
		row.minusButton.setImageDrawable(DrawableHelper.getTintedDrawable(contextThemeWrapper, R.drawable.ic_action_minus_black));

                row.statusButton.setImageDrawable(DrawableHelper.getTintedDrawable(contextThemeWrapper, R.drawable.ic_action_ok_black));

		// Listeners read the holder from the clicked view's tag at click time, so a recycled row
		// acts on the item it currently shows rather than the one it was first created for.
		row.iconImage.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
                        RowHolder parentRow = (RowHolder) v.getTag();

			OrderItem docitem = (OrderItem) parentRow.entity;

                        ItemDetailDialogFragment.show(activity, docitem.getProduct(), FragmentItemPagerAdapter.PageType.ITEM_DETAILS);

                    }
		});

		row.moreButton.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
                        RowHolder parentRow = (RowHolder) v.getTag();

			OrderItem docitem = (OrderItem) parentRow.entity;

                        activity.editItemDetails(docitem);
                    }
		});

		row.statusText.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
                        RowHolder parentRow = (RowHolder) v.getTag();

			OrderItem docitem = (OrderItem) parentRow.entity;

                        activity.showItemStatusDialog(docitem);
                    }
		});

		row.plusButton.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
			RowHolder row = (RowHolder) v.getTag();

			OrderItem oi = (OrderItem) row.entity;

			try {
			    // The quantity changes on the item directly; the row is rebound and the header
			    // refreshed without re-filtering.
			    OrderItemUtils.incrementQuantity(oi);

                            OrderItemAdapter.bindRow(row);

                            activity.refresh(false);

			} catch (Exception ex) {
			    Navigator.showError(activity, ex);
			}
		    }
		});

		// The touch listener only adds sound and vibration on release; returning false lets the
		// click still reach onClick.
		row.plusButton.setOnTouchListener(new View.OnTouchListener() {

		    @Override
		    public boolean onTouch(View v, MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_UP) {
			    Navigator.playSound(SoundManager.SoundEffect.PLUS);
			    Navigator.vibrate(50L);
			}

			return false;
		    }
		});

		row.minusButton.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
			RowHolder row = (RowHolder) v.getTag();
			OrderItem oi = (OrderItem) row.entity;
			try {
			    OrderItemUtils.decrementQuantity(oi);

                            OrderItemAdapter.bindRow(row);

                            activity.refresh(false);

			} catch (Exception ex) {
			    Navigator.showError(activity, ex);
			}
		    }
		});

		row.minusButton.setOnTouchListener(new View.OnTouchListener() {

		    @Override
		    public boolean onTouch(View v, MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_UP) {
			    Navigator.playSound(SoundManager.SoundEffect.MINUS);
			    Navigator.vibrate(50L);
			}

			return false;
		    }
		});

		// A requestable item is moved to REQUESTED; otherwise it goes back to OPEN when that is
		// allowed. The row is then rebound.
		row.statusButton.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
			RowHolder row = (RowHolder) v.getTag();
			OrderItem oi = (OrderItem) row.entity;

			if (OrderItemUtils.isRequestable(oi)) {
                            activity.changeItemStatus(oi, OrderItem.OrderItemStatus.REQUESTED);
			} else if (isStatusAllowed(oi, OrderItem.OrderItemStatus.OPEN, true)) {
			    // Set it back to "open":
                            activity.changeItemStatus(oi, OrderItem.OrderItemStatus.OPEN);
			}

                        OrderItemAdapter.bindRow(row);

                        activity.refresh(false);

                    }
		});

		row.statusButton.setOnTouchListener(new View.OnTouchListener() {

		    @Override
		    public boolean onTouch(View v, MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_UP) {
			    Navigator.playSound(SoundManager.SoundEffect.REQUEST_ORDER_ITEM);
			    Navigator.vibrate(50L);
			}

			return false;
		    }
		});

		// The holder is stored as the row's tag, which is how recycled views and findRowHolder get
		// it back.
		rowView.setTag(row);
	    } else {
		row = (RowHolder) rowView.getTag();
	    }

	    row.entity = item;
	    // The status text is enabled only when at least one status option would appear in its
	    // menu.
	    row.statusText.setEnabled(addStatusMenu(null, item));

	    bindRow(row);

	    // Also runs for recycled views, so a reused row loses the highlight of the item it showed
	    // before.
	    highlightRow(rowView, item);

	    return rowView;
	}

        @Override
        public Filter getFilter() {

	    if (null == this.filter) {
		this.filter = new OrderItemFilter();
	    }

	    return this.filter;
	}

/**
 * The constraint is the serialized filter setting from refresh. performFiltering runs on a worker
 * thread and publishResults on the UI thread, so both take the adapter's lock.
 */
final class OrderItemFilter extends Filter {

	    @Override
            protected FilterResults performFiltering(CharSequence constraint) {

		synchronized (OrderItemAdapter.this) {

		    // Filters and sorts into a new list, leaving items untouched.
		    List<OrderItem> list = OrderItemUtils.filterItems(items, constraint, comparator);

		    FilterResults results = new FilterResults();

		    results.values = list;

		    results.count = list.size();
		    return results;
                }
            }

	    @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
		synchronized (OrderItemAdapter.this) {
		    // Swaps in the new list and notifies the observer from setupList, which refreshes the
		    // header and scrolls.
		    visibleItems = (List<OrderItem>) results.values;
		    notifyDataSetChanged();
		}
	    }
        }

	/**
	 * The background is set explicitly in both cases, so a recycled row does not keep an old
	 * highlight.
	 */
	public static void highlightRow(View rowView, final OrderItem item) {
	    // Highlight the row if its item is selected:
	    if (item.isSelected) {
		rowView.setBackgroundResource(R.drawable.shape_row_highlighted);
	    } else {
		rowView.setBackgroundDrawable(null);
	    }
        }

        /**
         * Static so the activity can rebind one row found by findRowHolder without a full list
         * refresh. A null holder (row not on screen) is ignored.
         */
        public static void bindRow(RowHolder holder) {

	    if (null == holder) { // Not found in screen:
		return;
	    }

	    final OrderItem item = (OrderItem) holder.entity;

	    // Each clickable view gets the holder as its tag, which the listeners use to reach the
	    // item.
	    holder.iconImage.setTag(holder);
	    holder.statusText.setTag(holder);
	    holder.moreButton.setTag(holder);

	    holder.plusButton.setTag(holder);
	    holder.minusButton.setTag(holder);

	    holder.statusButton.setTag(holder);

	    Product product = item.getProduct();

	    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(holder.iconImage.getContext(), R.style.Theme_MenuDroid_Green);

	    boolean statusButtonEnabled;

		// Three cases: a requestable item has working plus and minus (minus only above 0) and an
		// OK button enabled if REQUESTED is allowed; an item that may return to OPEN gets an edit
		// icon and no quantity buttons; anything else has every button disabled.
		if (OrderItemUtils.isRequestable(item)) {
                    holder.plusButton.setEnabled(true);
		    holder.minusButton.setEnabled(item.quantity > 0);
		    holder.statusButton.setImageDrawable(DrawableHelper.getTintedDrawable(contextThemeWrapper, R.drawable.ic_action_ok_black));
		    statusButtonEnabled = OrderItemUtils.canChangeStatus(item, OrderItem.OrderItemStatus.REQUESTED, false);

		} else if (isStatusAllowed(item, OrderItem.OrderItemStatus.OPEN, true)) {
		    // Can edit:
		    holder.plusButton.setEnabled(false);
                    holder.minusButton.setEnabled(false);
		    holder.statusButton.setImageDrawable(DrawableHelper.getTintedDrawable(contextThemeWrapper, R.drawable.ic_action_edit_black));
		    statusButtonEnabled = true;
                } else {
		    holder.plusButton.setEnabled(false);
                    holder.minusButton.setEnabled(false);
		    holder.statusButton.setImageDrawable(DrawableHelper.getTintedDrawable(contextThemeWrapper, R.drawable.ic_action_ok_black));
		    statusButtonEnabled = false;
		}

		holder.statusButton.setEnabled(statusButtonEnabled);

                // Fallback icon used when the product has no image.
                Drawable profileImage = DrawableHelper.getTintedDrawable(holder.iconImage.getContext(), ItemTypes.ItemType.UNDEFINED.getIcon(false), false);

	    ImageViewHelper.setEntityImage(holder.iconImage, product,
		    product.getImage(), EntityImage.ClientImageType.THUMBNAIL_ROUNDED, profileImage);

	    holder.statusText.setText(OrderItem.OrderItemStatus.fromCodeValue(item.status).getDisplayName());
	    holder.quantityText.setText(ValueFormatter.getInstance().formatPlain(item.quantity));
	    holder.updatedText.setText(OrderItemUtils.getUpdatedText(item));

	    if (TextUtils.isEmpty(item.tags)) {
		holder.tagsText.setVisibility(View.GONE);
	    } else {
                holder.tagsText.setVisibility(View.VISIBLE);
		holder.tagsText.setText(item.tags);
	    }

	    final String text = OrderItemUtils.getModifiersText(item);
            holder.modifiersText.setText(text);

            holder.nameText.setText(product.name);

	    if (null != holder.descriptionText) {
		holder.descriptionText.setText(product.description);
	    }

	    // With no price name, the whole price area is hidden.
	    if (TextUtils.isEmpty(item.selectedPriceName)) {
		holder.pricesLayout.setVisibility(View.GONE);
		holder.priceNameText.setText("");
	    } else {
		holder.pricesLayout.setVisibility(View.VISIBLE);

		holder.priceNameText.setText(item.selectedPriceName);

		// Both prices honor SHOW_TAX. The discounted price is only computed when a discount is
		// set; otherwise it equals the plain price.
		final float netUnitPrice = OrderItemUtils.calculatePrice(item, false, BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_TAX));
		final float netDiff = item.discount == 0f ? netUnitPrice : OrderItemUtils.calculatePrice(item, true, BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_TAX));

		// When a discount changes the price, the plain price is shown struck through next to the
		// discounted one; for example 10.00 struck through beside 8.00.
		if (netUnitPrice != netDiff) {
		    holder.totalWithoutDiscountText.setVisibility(View.VISIBLE);

                    Navigator.strikeThrough(holder.totalWithoutDiscountText);

                    holder.totalWithoutDiscountText.setText(ValueFormatter.formatCurrency(netUnitPrice));
		} else {
		    holder.totalWithoutDiscountText.setVisibility(View.GONE);
		}

		holder.totalText.setText(ValueFormatter.formatCurrency(netDiff));
	    }
	}
    }

    /**
     * Holds the screen's views, looked up once in onCreate so the other methods avoid repeated
     * findViewById calls.
     */
    static final class ScreenHolder extends ViewHolders.SortableRowHolder {
        FormViewHolders.SectionHolder slimToolBar;
        ListView listView;
        View statusBar;
        TextView leftPlaceText;
        TextView rightPlaceText;
        ImageView moreDetailsButton;
    }
}
