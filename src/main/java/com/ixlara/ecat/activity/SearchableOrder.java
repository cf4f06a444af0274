/*
 * Lets the user search orders through the shared searchable screen by supplying the Order entity
 * class, the order content URI, the common layout, a title and a row adapter. Each result row
 * carries only an _id, which the adapter uses to load the full Order. Picking a result in direct
 * pick-up mode opens that order's screen, and the search screen then finishes.
 */
package com.ixlara.ecat.activity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ixlara.ecat.commonui.activity.BaseSearchableActivity;
import com.ixlara.ecat.core.data.OrderProvider;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Order;

import unnamed.R;
import unnamed.EntityRepository;
import unnamed.OrderAdapter;

public class SearchableOrder extends BaseSearchableActivity {

    @Override
    protected final <T extends BaseEntity> Class<T> getEntityClass() {
        return (Class<T>) Order.class;
    }

    @Override
    protected final Uri getContentUri() {
        return OrderProvider.getContentUri(getApplication());
    }

    @Override
    protected final int getLayoutRes() {
        return R.layout.searchable;
    }

    @Override
    protected final int getTitleRes() {
        return R.string.search_label_order;
    }

    @Override
    protected final CursorAdapter createAdapter(BaseSearchableActivity baseSearchableActivity, Cursor cursor) {
        return new OrderCursorAdapter(baseSearchableActivity, cursor);
    }

    @Override
    public final <T extends BaseEntity> void setResultAndFinish(T response) {
        // Only TO_PICK_UP_ITEM_DIRECTLY opens the order screen; any other mode goes straight to
        // finish().
        switch (searchMode) {
            case TO_PICK_UP_ITEM_DIRECTLY:
                startActivity(OrderActivity.createIntent(this, (Order)response));
                break;
        }
        finish();
    }

    static final class OrderCursorAdapter extends CursorAdapter {

        public OrderCursorAdapter(Context context, Cursor cursor) {
            // Passing false turns off auto-requery, so rows change only when a new cursor is given
            // to the adapter.
            super(context, cursor, false);
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            // The _id column is read as text and parsed with Integer.valueOf, so a non-numeric id
            // throws NumberFormatException before the repository lookup.
            OrderAdapter.bindView(view, EntityRepository.getById(Order.class, Integer.valueOf(cursor.getString(cursor.getColumnIndex("_id")))));
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The cast needs the adapter to be built with a BaseSearchableActivity as its context,
            // as createAdapter does.
            View view = OrderAdapter.createView(context, ((BaseSearchableActivity) context).createThemedInflater());
            bindView(view, context, cursor);
            return view;
        }
    }
}
