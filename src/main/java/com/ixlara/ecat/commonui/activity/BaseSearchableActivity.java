package com.ixlara.ecat.commonui.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.EditableEntity;

import unnamed.DialogHelper;
import unnamed.EntityRepository;
import unnamed.R;

/**
 * Search screen over one content provider. The platform search dialog starts it with ACTION_SEARCH
 * (a typed query: the provider's list is shown) or ACTION_VIEW (a picked suggestion: its id is
 * resolved directly). The screen that started the search passes the search mode in the app data
 * under SEARCH_MODE_KEY and, after clearPendingResult(), finds the picked entity through
 * getPendingResult()/takePendingResult() when it resumes.
 */
public abstract class BaseSearchableActivity extends AppCompatActivity
{
    /** What the starting screen does with the picked entity. */
    public enum SearchMode
    {
        TO_VIEW_ITEM_DETAILS("view_item_details"),
        TO_PICK_UP_ITEM_DIRECTLY("pick_up_item_directly"),
        TO_PICK_UP_ITEM_FROM_ITEM_DETAILS("pick_up_item_from_item_details"),
        TO_BROWSE_THROUGH_ALL_ITEMS("browse_through_all_items");

        private final String key;

        SearchMode(String key)
        {
            this.key = key;
        }

        public String getKey()
        {
            return key;
        }

        /** The mode stored under this key; TO_VIEW_ITEM_DETAILS for a missing or unknown key. */
        public static SearchMode fromKey(String key)
        {
            for (SearchMode mode : values())
            {
                if (mode.key.equals(key))
                {
                    return mode;
                }
            }
            return TO_VIEW_ITEM_DETAILS;
        }
    }

    /** Key of the search mode in the search's app data bundle. */
    public static final String SEARCH_MODE_KEY = "SEARCH_MODE";

    /** Mode of the current (or last) search; kept after the result is taken. */
    protected static SearchMode searchMode = SearchMode.TO_VIEW_ITEM_DETAILS;

    private static BaseEntity pendingResult;

    private ListView listView;

    private CursorAdapter adapter;

    protected abstract <T extends BaseEntity> Class<T> getEntityClass();

    protected abstract Uri getContentUri();

    protected abstract int getLayoutRes();

    protected abstract int getTitleRes();

    protected abstract CursorAdapter createAdapter(BaseSearchableActivity activity, Cursor cursor);

    public static SearchMode getSearchMode()
    {
        return searchMode;
    }

    /** The entity picked by the last search, or null. */
    public static BaseEntity getPendingResult()
    {
        return pendingResult;
    }

    /** The entity picked by the last search, which is then forgotten. */
    public static BaseEntity takePendingResult()
    {
        BaseEntity result = pendingResult;
        pendingResult = null;
        return result;
    }

    /** Forgets a stale result; called before a new search is started. */
    public static void clearPendingResult()
    {
        pendingResult = null;
    }

    /** Keeps the picked entity for the starting screen and closes the search. */
    public <T extends BaseEntity> void setResultAndFinish(T response)
    {
        pendingResult = response;
        finish();
    }

    public LayoutInflater createThemedInflater()
    {
        return LayoutInflater.from(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(DialogHelper.getAppTheme());
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes());
        setTitle(getTitleRes());

        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                pick((int) id);
            }
        });

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy()
    {
        if (adapter != null)
        {
            adapter.changeCursor(null);
        }
        super.onDestroy();
    }

    private void handleIntent(Intent intent)
    {
        Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
        if (appData != null)
        {
            searchMode = SearchMode.fromKey(appData.getString(SEARCH_MODE_KEY));
        }

        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
        {
            // A suggestion was picked: its data is the provider's item URI
            pick(Integer.parseInt(intent.getData().getLastPathSegment()));
        }
        else if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Cursor cursor = query == null || query.trim().isEmpty() ? null :
                    getContentResolver().query(getContentUri(), null, null, new String[]{query.trim()}, null);
            CursorAdapter previous = adapter;
            adapter = createAdapter(this, cursor);
            listView.setAdapter(adapter);
            if (previous != null)
            {
                previous.changeCursor(null);
            }
        }
    }

    private void pick(int id)
    {
        BaseEntity entity = (BaseEntity) EntityRepository.getById((Class<? extends EditableEntity>) (Class) getEntityClass(), id);
        if (entity != null)
        {
            setResultAndFinish(entity);
        }
    }
}
