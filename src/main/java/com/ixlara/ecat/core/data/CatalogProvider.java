/*
 * Exposes products through BaseContentProvider, using "catalog" as the list path. List and
 * suggestion queries search products by the filter text and return null for an empty filter. Id
 * and shortcut queries load one product by the numeric last path segment. Suggestion and shortcut
 * results go through CatalogUtils.toSearchCursor with false and true respectively, while list and
 * id results use EntityRepository.toCursor.
 */
package com.ixlara.ecat.core.data;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.Product;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppInfo;
import unnamed.CatalogUtils;
import unnamed.EntityRepository;

public class CatalogProvider extends BaseContentProvider
{
    private static String getAuthority(Context context)
    {
        // Both getContentUri and createUriMatcher take the authority from here, e.g.
        // "<package>.CatalogProvider", so URIs built by one are matched by the other.
        return AppInfo.getPackageName(context) + "." + CatalogProvider.class.getSimpleName();
    }

    public static Uri getContentUri(Context context)
    {
        return Uri.parse("content://" + getAuthority(context) + "/catalog");
    }

    @Override
    protected final UriMatcher createUriMatcher()
    {
        return buildUriMatcher(getAuthority(getContext()), "catalog");
    }

    @Override
    protected final Cursor querySuggestions(String filter)
    {
        // A null or empty filter yields a null cursor instead of a search over all products.
        if (!TextUtils.isEmpty(filter))
        {
            return CatalogUtils.toSearchCursor(CatalogUtils.searchProducts(filter), false);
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
            return EntityRepository.toCursor(CatalogUtils.searchProducts(filter));
        }
        else
        {
            return null;
        }
    }

    @Override
    protected final Cursor queryById(Uri uri)
    {
        // Integer.valueOf throws NumberFormatException for a segment that is not an int. Code 1
        // segments are digits only, but a number beyond int range still fails.
        int id = Integer.valueOf(uri.getLastPathSegment());

        List<Product> results = new ArrayList<Product>();
        results.add(EntityRepository.getById(Product.class, id));

        return EntityRepository.toCursor(results);
    }

    @Override
    protected final Cursor queryShortcut(Uri uri)
    {
        int id = Integer.valueOf(uri.getLastPathSegment());

        List<Product> results = new ArrayList<Product>();
        // A one-element list lets the single product reuse the same list-based cursor builder as
        // search results.
        results.add(EntityRepository.getById(Product.class, id));

        return CatalogUtils.toSearchCursor(results, true);
    }
}
