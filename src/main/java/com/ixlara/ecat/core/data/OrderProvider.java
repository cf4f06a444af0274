/*
 * Exposes orders through BaseContentProvider, using "order" as the list path and an authority made
 * from the package name and this class's simple name. List and suggestion queries search orders by
 * the filter text, narrowed by the current order list setting, and return null for an empty
 * filter. Id and shortcut queries load one order by the numeric last path segment.
 * OrderManager.toSearchCursor shapes suggestion and shortcut results, and
 * EntityRepository.toCursor shapes list and id results.
 */
package com.ixlara.ecat.core.data;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.Order;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppInfo;
import unnamed.EntityRepository;
import unnamed.OrderManager;
import unnamed.SettingsManager;

public class OrderProvider extends BaseContentProvider
{
    private static String getAuthority(Context context)
    {
        return AppInfo.getPackageName(context) + "." + OrderProvider.class.getSimpleName();
    }

    public static Uri getContentUri(Context context)
    {
        return Uri.parse("content://" + getAuthority(context) + "/order");
    }

    @Override
    protected final UriMatcher createUriMatcher()
    {
        return buildUriMatcher(getAuthority(getContext()), "order");
    }

    @Override
    protected final Cursor querySuggestions(String filter)
    {
        if (!TextUtils.isEmpty(filter))
        {
            // The orderListFilter setting is read on each call, so suggestions follow the current
            // setting rather than one captured at startup.
            return OrderManager.toSearchCursor(OrderManager.searchOrders(filter,
                    SettingsManager.getInstance().getSettings().orderListFilter), false);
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
            // Same search and filter setting as the suggestions, but returned as a plain entity
            // cursor.
            return EntityRepository.toCursor(OrderManager.searchOrders(filter, SettingsManager.getInstance().getSettings().orderListFilter));
        }
        else
        {
            return null;
        }
    }

    @Override
    protected final Cursor queryById(Uri uri)
    {
        int id = Integer.valueOf(uri.getLastPathSegment());

        List<Order> results = new ArrayList<Order>();
        results.add(EntityRepository.getById(Order.class, id));

        return EntityRepository.toCursor(results);
    }

    @Override
    protected final Cursor queryShortcut(Uri uri)
    {
        // Shortcut segments are not restricted to digits, so a non-numeric segment throws
        // NumberFormatException here.
        int id = Integer.valueOf(uri.getLastPathSegment());

        List<Order> results = new ArrayList<Order>();
        results.add(EntityRepository.getById(Order.class, id));

        return OrderManager.toSearchCursor(results, true);
    }
}
