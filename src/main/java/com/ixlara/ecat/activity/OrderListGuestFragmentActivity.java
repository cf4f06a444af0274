/*
 * Hosts one order list fragment under a toolbar and serves as the listener for that fragment's
 * list, loading and order-edit callbacks. createIntent can carry an order guid, which onCreate
 * passes to a newly built fragment along with the theme id. The `fragment` field is set in
 * onCreate and is then used by refresh and search. Saving guest details, transferring an order to
 * another table and changing its extended status all finish by calling refresh(true), which
 * reloads the list through the fragment.
 */
package com.ixlara.ecat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ixlara.ecat.commonui.activity.BaseWithBannerAdsFromAdmobActivity;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.Table;

import java.util.concurrent.Callable;

import org.joda.time.DateTime;

import unnamed.AppContext;
import unnamed.R;
import unnamed.DialogHelper;
import unnamed.EntityRepository;
import unnamed.FolderListener;
import unnamed.ImageViewHelper;
import unnamed.Navigator;
import unnamed.OrderDialogs;
import unnamed.OrderDetailsFragment;
import unnamed.OrderListFragment;
import unnamed.OrderManager;
import unnamed.PickerDialogHost;

public class OrderListGuestFragmentActivity extends BaseWithBannerAdsFromAdmobActivity
        implements FolderListener, OrderDetailsFragment.OrderEditListener, OrderListFragment.OrderListCallbacks {
    /**
     * The tag is derived from OrderListFragment's class name: the upper-cased name plus "_TAG".
     * The restore lookup and the replace in onCreate depend on both using this value.
     */
    private static final String TAG = OrderListFragment.class.getName().toUpperCase() + "_TAG";

    /**
     * Holds null until onCreate runs, so refresh and onSearchRequested must not be called before
     * it.
     */
    private OrderListFragment fragment;

    /**
     * Returns Intent to start the activity.
     * @param context Application context.
     * @return Intent.
     */
    public static Intent createIntent(Context context) {
        // Delegates with a null guid, so the list is given no preselected order.
        return createIntent(context, null);

    }

    /**
     * Returns Intent to start the activity.
     * @param context Application context.
     * @param orderGuid Order id to be used on initial load.
     * @return Intent.
     */
    public static Intent createIntent(Context context, String orderGuid) {
        Intent intent = new Intent(context, OrderListGuestFragmentActivity.class);
        intent.putExtra("ORDER_GUID_KEY", orderGuid);
        // setFlags overwrites any existing flags. With NO_HISTORY, the activity is not kept on the
        // back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the views created afterwards use it.
        setTheme(Navigator.getThemeId());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.toolbar_plus_frame);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar is not null here because the toolbar was installed on the line
        // above.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.orders);

        // Only a recreated activity can find an earlier fragment by tag. On a fresh launch the
        // field stays null.
        if (savedInstanceState != null) {
            fragment = (OrderListFragment) getSupportFragmentManager().findFragmentByTag(TAG);
        }

        String selectedOrder = null;
        if (getIntent() != null && getIntent().getExtras() != null) {
            selectedOrder = getIntent().getExtras().getString("ORDER_GUID_KEY");
        }

        // A new fragment is built only when none was restored. A restored fragment keeps its own
        // arguments, so the guid from the intent is not applied again.
        if (fragment == null) {
            fragment = new OrderListFragment();
            Bundle fragmentArguments = OrderListFragment.newInstance(Navigator.getThemeId(), selectedOrder);
            fragment.setArguments(fragmentArguments);
        }

        // replace leaves a single list fragment in the container and registers it under TAG, which
        // the lookup above relies on after recreation.
        getSupportFragmentManager().beginTransaction().replace(R.id.frg_container, fragment, TAG).commit();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        int id = item.getItemId();
        // After navigateUp runs, the item is still passed to super, so the base class sees every
        // selection as well.
        if (id == R.id.action_bar_back)
            AppContext.getCallbacks().navigateUp(this);

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void refresh(boolean force)
    {
        fragment.refresh(force);
    }

    @Override
    public boolean onSearchRequested() {
        return fragment.startSearch();
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        // Calls a static reset on the fragment class rather than on the held instance.
        OrderListFragment.resetErrorState();
    }

    @Override
    public final void onLoaded() {
        // The fragment's loading callbacks show and hide the base class progress bar.
        super.hideProgressBar();
    }

    @Override
    public final void onLoading() {
        super.showProgressBar();
    }

    @Override
    public final void setTitle(final String title) {
        super.setTitle(title);
    }

    @Override
    public final void onOrderSaved(PickerDialogHost host, String orderGuid, String orderStatus, int guestCount,
                                   DateTime reservationDate, Order order)
    {
        // The completion callback forces a list refresh once the guest details are saved.
        OrderDialogs.saveGuestDetails(host, orderGuid, orderStatus, guestCount, reservationDate, order, true, new Callable() {
            @Override
            public Object call() throws Exception {
                refresh(true);
                return null;
            }
        });
    }

    @Override
    public final void onTransfer(final Order order)
    {
        // Orders that fail canTransfer never reach the picker. An error built from a string
        // resource is shown instead.
        if (OrderManager.canTransfer(order)) {
            OrderListActivity.showTablePicker(this, order.getTable(), new ImageViewHelper.ResultCallback() {
                @Override
                public void onResult(final Object value) {
                    // The picker result is cast to Table, so it must be a Table.
                    final Table value2 = (Table)value;

                    // SyncedTask is given saving and saved message resources, the order, a
                    // callable that moves the order to the picked table, and a callable that
                    // refreshes the list.
                    new DialogHelper.SyncedTask(OrderListGuestFragmentActivity.this, R.string.saving, R.string.saved,
                            order,
                            new Callable() {
                                @SuppressWarnings("unused")
                                public Integer call() throws Exception {
                                    try {
                                        // The table change, the save and commitEdit run inside an
                                        // edit. Any exception cancels the edit and is rethrown so
                                        // that the task sees the failure.
                                        order.beginEdit();
                                        // A picked table whose id is -1 clears the order's table
                                        // instead of assigning that entry.
                                        if (value2.id == -1) {
                                            order.setTable((Table)null);
                                        } else {
                                            order.setTable(value2);
                                        }
                                        // The save comes before commitEdit, so a failed save leads
                                        // to cancelEdit rather than a committed but unsaved
                                        // change.
                                        EntityRepository.saveWithTimestamps(order);
                                        order.commitEdit();
                                        return null;
                                    } catch (Exception e) {
                                        order.cancelEdit();
                                        throw e;
                                    }
                                }},
                            new Callable() {
                                @SuppressWarnings("unused")
                                public Integer call() throws Exception {
                                    refresh(true);
                                    return null;
                                }}
                    ).execute();
                }
            },
            false);
        } else
            Navigator.showError(this, new Exception(this.getString(R.string.order_can_not_be_transferred)));
    }

    @Override
    public final void onStatusChanged(final Order selectedOrder)
    {
        // No refresh callback is passed here, unlike in onExtendedStatusChanged.
        OrderDialogs.chooseStatus(this, selectedOrder);
    }

    @Override
    public final void onExtendedStatusChanged(final Order selectedOrder)
    {
        OrderDialogs.chooseExtendedStatus(this, selectedOrder, new Callable() {
            @Override
            public Object call() throws Exception {
                refresh(true);
                return null;
            }
        });
    }
}
