/*
 * Exposes order items through BaseContentProvider, using "order_item" as the list path and an
 * authority made from the package name and this class's simple name. List and suggestion queries
 * search items by the filter text, narrowed by the current order item list setting, and return
 * null for an empty filter. Id and shortcut queries load one item by the numeric last path
 * segment. Suggestion and shortcut results are shaped by OrderItemUtils.toSearchCursor, and list
 * and id results by EntityRepository.toCursor.
 */
package com.ixlara.ecat.core.data;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.OrderItem;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppInfo;
import unnamed.EntityRepository;
import unnamed.OrderItemUtils;
import unnamed.SettingsManager;

public class OrderItemProvider extends BaseContentProvider
{
    private static String getAuthority(Context context)
    {
        return AppInfo.getPackageName(context) + "." + OrderItemProvider.class.getSimpleName();
    }

    public static Uri getContentUri(Context context)
    {
        return Uri.parse("content://" + getAuthority(context) + "/order_item");
    }

    @Override
    protected final UriMatcher createUriMatcher()
    {
        return buildUriMatcher(getAuthority(getContext()), "order_item");
    }

    @Override
    protected final Cursor querySuggestions(String filter)
    {
        if (!TextUtils.isEmpty(filter))
        {
            // The orderItemListFilter setting is read again on every query, so a changed setting
            // affects the next suggestions without rebuilding the provider.
            return OrderItemUtils.toSearchCursor(OrderItemUtils.searchItems(filter,
                    SettingsManager.getInstance().getSettings().orderItemListFilter), false);
        }
        else
        {
            return null;
        }
    }

    @Override
    protected final Cursor queryList(String filter)
    {
        if (!TextUtils.isEmpty(filter))
        {
            // Uses the same search and setting as the suggestions; only the cursor shape differs.
            return EntityRepository.toCursor(
                    OrderItemUtils.searchItems(filter, SettingsManager.getInstance().getSettings().orderItemListFilter));
        }
        else
        {
            return null;
        }
    }

    @Override
    protected final Cursor queryById(Uri uri)
    {
        // Code 1 guarantees a digit-only segment, but a value past int range still throws
        // NumberFormatException.
        int id = Integer.valueOf(uri.getLastPathSegment());

        List<OrderItem> results = new ArrayList<OrderItem>();
        results.add(EntityRepository.getById(OrderItem.class, id));

        return EntityRepository.toCursor(results);
    }

    @Override
    protected final Cursor queryShortcut(Uri uri)
    {
        // Shortcut URIs match any segment, so a non-numeric one makes Integer.valueOf throw
        // NumberFormatException out of query.
        int id = Integer.valueOf(uri.getLastPathSegment());

        List<OrderItem> results = new ArrayList<OrderItem>();
        results.add(EntityRepository.getById(OrderItem.class, id));

        return OrderItemUtils.toSearchCursor(results, true);
    }
}
