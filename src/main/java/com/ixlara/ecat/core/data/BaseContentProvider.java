/*
 * Serves read-only cursors under an authority chosen by a subclass. onCreate asks the subclass for
 * a UriMatcher, and query and getType send each matched code to one of four abstract lookups or to
 * a fixed MIME type. buildUriMatcher gives subclasses a standard table of codes 0 to 3: a list
 * path, an item path, and the search-suggestion query and shortcut paths. The matcher is the only
 * shared state and is set in onCreate; before that, query and getType return null. Insert, delete
 * and update always throw UnsupportedOperationException.
 */
package com.ixlara.ecat.core.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public abstract class BaseContentProvider extends ContentProvider
{
    private static final String TAG = BaseContentProvider.class.getSimpleName();

    /**
     * Null until onCreate runs; query and getType check it and return null rather than try to
     * match.
     */
    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate()
    {
        // Built in onCreate rather than at construction, so subclasses can call getContext() to
        // derive their authority.
        uriMatcher = createUriMatcher();
        return true;
    }

    protected static UriMatcher buildUriMatcher(String packageName, String path)
    {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        // 0: list, 1: single item by id, 2: search suggestions, 3: suggestion shortcut
        matcher.addURI(packageName, path, 0);
        // The # wildcard matches digits only, so .../catalog/42 gives code 1 while .../catalog/abc
        // gives NO_MATCH, which query rejects.
        matcher.addURI(packageName, path + "/#", 1);
        // The bare suggestion path and the path plus any one segment both give code 2, so either
        // form reaches querySuggestions.
        matcher.addURI(packageName, "search_suggest_query", 2);
        matcher.addURI(packageName, "search_suggest_query/*", 2);
        matcher.addURI(packageName, "search_suggest_shortcut", 3);
        // Shortcut URIs accept any single segment, not only digits, so the subclass must parse the
        // id itself.
        matcher.addURI(packageName, "search_suggest_shortcut/*", 3);

        return matcher;
    }

    protected abstract UriMatcher createUriMatcher();

    protected abstract Cursor querySuggestions(String filter);

    protected abstract Cursor queryList(String filter);

    protected abstract Cursor queryById(final Uri uri);

    protected abstract Cursor queryShortcut(final Uri uri);

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {
        if (uriMatcher == null)
        {
            return null;
        }

        String filter = null;
        Cursor cursor;

        // Codes 0 and 2 take their filter from selectionArgs[0], and codes 1 and 3 read the id
        // from the URI. Projection, selection and sortOrder are not used on any path.
        switch (uriMatcher.match(uri))
        {
            case 0:
                if (selectionArgs == null)
                {
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " +
                                                       uri);
                }
                // Only the first selection argument is read; any others are ignored.
                filter = selectionArgs[0];
                cursor = queryList(filter);
                break;

            case 1:
                cursor = queryById(uri);
                break;

            case 2:
                if (selectionArgs == null)
                {
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " +
                                                       uri);
                }
                filter = selectionArgs[0];
                cursor = querySuggestions(filter);
                break;

            case 3:
                cursor = queryShortcut(uri);
                break;

            // NO_MATCH (-1) and any unlisted code end here with an IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        if (uriMatcher == null)
        {
            return null;
        }

        String type;

        // Mirrors the codes in query: directory types for the list and suggestion paths, item
        // types for a single id and a shortcut.
        switch (uriMatcher.match(uri))
        {
            case 0:
                type = "vnd.android.cursor.dir/vnd.examplecorp.ecat.data";
                break;

            case 1:
                type = "vnd.android.cursor.item/vnd.examplecorp.ecat.data";
                break;

            case 2:
                type = "vnd.android.cursor.dir/vnd.android.search.suggest";
                break;

            case 3:
                type = "vnd.android.cursor.item/vnd.android.search.suggest";
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String selectionArgs[])
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }
}
