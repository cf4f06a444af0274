/*
 * Hosts one monitor order list fragment under a toolbar and serves as that fragment's host and
 * order-edit listener. onCreate restores the fragment by tag, or builds one whose arguments carry
 * only the theme id, then places it in the frame container. The `fragment` field backs refresh and
 * search. Guest-detail saves, table transfers and extended status changes each end in
 * refresh(true).
 */
package com.ixlara.ecat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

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
import unnamed.MonitorOrderListFragment;
import unnamed.OrderManager;
import unnamed.PickerDialogHost;

public class OrderListMonitorFragmentActivity extends com.ixlara.ecat.commonui.activity.BaseWithBannerAdsFromAdmobActivity
        implements FolderListener, OrderDetailsFragment.OrderEditListener, MonitorOrderListFragment.Host {
    /**
     * The tag is built from MonitorOrderListFragment's class name. The restore lookup and the replace
     * below must use this same value.
     */
    private static final String TAG = MonitorOrderListFragment.class.getName().toUpperCase() + "_TAG";

    /**
     * Assigned in onCreate. refresh and onSearchRequested dereference it without a null check.
     */
    private MonitorOrderListFragment fragment;

    /**
     * Returns Intent to start the activity.
     * @param context Application context.
     * @return Intent.
     */
    public static Intent createIntent(Context context) {
        // Unlike an intent that carries extras or flags, this one has neither, so onCreate reads
        // nothing from it.
        Intent intent = new Intent(context, OrderListMonitorFragmentActivity.class);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that views created afterwards use this theme.
        setTheme(Navigator.getThemeId());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.toolbar_plus_frame);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.orders);

        // A fragment can be found by tag only when the activity is being recreated.
        if (savedInstanceState != null) {
            fragment = (MonitorOrderListFragment) getSupportFragmentManager().findFragmentByTag(TAG);
        }

        // Only a newly created fragment receives arguments. A restored one keeps those it was
        // created with.
        if (fragment == null) {
            fragment = new MonitorOrderListFragment();
            Bundle fragmentArguments = MonitorOrderListFragment.createArguments(Navigator.getThemeId());
            fragment.setArguments(fragmentArguments);
        }

        // replace registers the fragment under TAG, which the restore lookup depends on.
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
        // The item is forwarded to super even after navigateUp has been called.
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
        // Resets static state on the fragment class rather than on the held instance.
        MonitorOrderListFragment.resetSyncState();
    }

    @Override
    public final void stopLoading() {
        // These host callbacks let the fragment hide and show the base class progress bar.
        super.hideProgressBar();
    }

    @Override
    public final void startLoading() {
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
        // The completion callback reloads the list with force set.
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
        // If the order cannot be transferred, no picker opens and an error from a string resource
        // is shown.
        if (OrderManager.canTransfer(order)) {
            OrderListActivity.showTablePicker(this, order.getTable(), new ImageViewHelper.ResultCallback() {
                @Override
                public void onResult(final Object value) {
                    // The picker's result is cast directly to Table.
                    final Table value2 = (Table)value;

                    // The first callable moves the order to the chosen table and saves it. The
                    // second refreshes the list.
                    new DialogHelper.SyncedTask(OrderListMonitorFragmentActivity.this, R.string.saving, R.string.saved,
                            order,
                            new Callable() {
                                @SuppressWarnings("unused")
                                public Integer call() throws Exception {
                                    try {
                                        // The edit is committed only after the save succeeds. On
                                        // any exception it is cancelled and the exception is
                                        // rethrown to the task.
                                        order.beginEdit();
                                        // An id of -1 clears the order's table rather than
                                        // assigning the picked entry.
                                        if (value2.id == -1) {
                                            order.setTable((Table)null);
                                        } else {
                                            order.setTable(value2);
                                        }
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
        // No refresh callback is passed to chooseStatus, whereas chooseExtendedStatus below is
        // given one.
        OrderDialogs.chooseStatus(this, selectedOrder);
    }

    @Override
    public final void onExtendedStatusChanged(final Order selectedOrder)
    {
        // The callback forces a list refresh after the extended status is chosen.
        OrderDialogs.chooseExtendedStatus(this, selectedOrder, new Callable() {
            @Override
            public Object call() throws Exception {
                refresh(true);
                return null;
            }
        });
    }
}
