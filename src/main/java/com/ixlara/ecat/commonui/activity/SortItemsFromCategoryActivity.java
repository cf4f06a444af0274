/*
 * Lets the user put the entries of one folder into a custom order and save that order. onCreate
 * takes the folder from saved state, or from the launching intent if there is none, reloads it
 * from the repository and fills a sortable list with the folder's entries. onResume shows the
 * folder path and hides the list when it is empty. The save action runs a background task under
 * the sync state lock that writes each entry's list position as its custom ordering. The lock
 * callbacks then either report the error, or show a toast and close the screen.
 */
package com.ixlara.ecat.commonui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.AppContext;
import unnamed.AppInitializer;
import unnamed.R;
import unnamed.DialogHelper;
import unnamed.EntityRepository;
import unnamed.FolderUtils;
import unnamed.MenuItemUtils;
import unnamed.MenuManager;
import unnamed.SortableCatalogAdapter;
import unnamed.SyncManager;
import unnamed.ThemeUtils;
import unnamed.ViewHolders;

public class SortItemsFromCategoryActivity extends BaseWithBannerAdsFromAdmobActivity {

 /**
  * Constants for logging and resource identification.
  */
 private static final String TAG = SortItemsFromCategoryActivity.class.getSimpleName();

 /**
  * Available entities for navigation.
  */
 private List<BaseEntity> items;
 
 /**
  * Available navigation folder.
  */
 private Folder folder = null;

 /**
  * Adapter on the entity lists.
  */
 SortableCatalogAdapter adapter;

 /**
  * View controls.
  */
 private SortItemsViewHolder viewHolder = null;

 //#region Activity lifecycle callbacks
 /**
  * Default {@link #setContentView(int)} and bind {@link #viewHolder} accordingly.
  *
  * @param savedInstanceState The previously saved state, or null.
  */
 @Override public void onCreate(Bundle savedInstanceState) {

  // The theme must be set before super.onCreate and setContentView so that the inflated views use
  // it.
  setTheme(DialogHelper.getAppTheme());

  super.onCreate(savedInstanceState);

  setContentView(R.layout.sort_items_from_category);

  viewHolder = new SortItemsViewHolder();
  viewHolder.listView = (ListView)findViewById(R.id.list_view);
  viewHolder.subtitleView = (TextView)findViewById(R.id.subtitle);
  viewHolder.loadingLayout = findViewById(R.id.loading_layout);

  Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
  setSupportActionBar(toolbar);

  initBannerAds();
  getSupportActionBar().setDisplayShowTitleEnabled(true);
  getSupportActionBar().setDisplayHomeAsUpEnabled(true);

  Bundle intentBundle = null;

  if(getIntent() != null) {
   intentBundle = getIntent().getExtras();
  }

  // Saved state takes priority over the intent, so a recreated activity keeps its folder. The
  // "CURRENT_CATEGORY" key must match onSaveInstanceState and createIntent.
  folder = (savedInstanceState == null) ? null : (Folder)savedInstanceState.getParcelable("CURRENT_CATEGORY");

  if(folder == null) {
   folder = (intentBundle == null) ? null : (Folder)intentBundle.get("CURRENT_CATEGORY");
  }

  if(folder != null) {
   // Replaces the parceled copy with the repository's version. A null folder is passed on
   // unchanged to the list load below.
   folder = EntityRepository.refreshEntity(folder);
  }

  // Load all entities of the folder.
  items = MenuManager.getMenuItemList(folder, MenuManager.ItemListFilter.ALL, false);

  // Bind the items into the list.
  adapter = new SortableCatalogAdapter(this, items, R.id.btn_handler);
  // The save step reads the new order back from this adapter, not from items.
  viewHolder.listView.setAdapter(adapter);
  registerForContextMenu(viewHolder.listView);

  // Initialize controls.
  viewHolder.loadingLayout.setVisibility(View.GONE);
  processingMessageId = R.string.saving;

  AppInitializer.initialize();
 }

 /**
  * Refresh the subtitle, the list visibility and the title.
  */
 @Override protected void onResume() {
  super.onResume();
  try {
   viewHolder.subtitleView.setText(FolderUtils.getFolderPath(folder));
   // An empty folder hides the list instead of showing no rows. The count is checked again on
   // every resume.
   if(adapter.getCount() != 0) {
    viewHolder.listView.setVisibility(View.VISIBLE);
   } else {
    viewHolder.listView.setVisibility(View.GONE);
   }

   getSupportActionBar().setTitle(R.string.custom_sorting);
   // Rebuilds the options menu so that onCreateOptionsMenu adds the save action.
   invalidateOptionsMenu();
  } catch(Exception e) {
   // Any failure here is only printed, and the activity stays open.
   e.printStackTrace();
  }
 }
 @Override protected void onSaveInstanceState(Bundle outState) {
  // Stored as a Parcelable under the same key that onCreate reads first.
  outState.putParcelable("CURRENT_CATEGORY", folder);
  super.onSaveInstanceState(outState);
 }
 //#region Menu
 @Override public boolean onCreateOptionsMenu(Menu menu) {
  MenuItem menuItem;

  // This is the only item added here. The up arrow comes from setDisplayHomeAsUpEnabled in
  // onCreate and is handled as android.R.id.home.
  menuItem = menu.add(Menu.NONE, R.id.action_bar_done, Menu.NONE, R.string.save).setIcon(ThemeUtils.getThemeDrawable(SortItemsFromCategoryActivity.this, R.attr.mdIcActionAccept, true));
  MenuItemUtils.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

  return true;
 }

 /**
  * Respond to menu events.
  *
  * @param item The selected menu item.
  *
  * @return Always true.
  */
 @Override public boolean onOptionsItemSelected(MenuItem item) {
  int itemId = item.getItemId();

  if(itemId == android.R.id.home) {
   onBackPressed();
  } else if(itemId == R.id.action_bar_done) {
   BaseWithBannerAdsFromAdmobActivity.getLockHelper()
    .execute(
     new Callable<Object>() {
      @Override public Object call() throws Exception {
       synchronized(SyncManager.getStateLock()) {
        // Copies the rows in adapter order, so that positions reflect the on-screen order at the
        // moment the task runs.
        List<BaseEntity> list = new ArrayList<>();
        for(int i = 0; i < adapter.getCount(); i++) {
         list.add((BaseEntity)adapter.getItem(i));
        }
        int position = 0;
        Exception failure = null;
        // Each entry gets its zero-based row index; for example, three rows get 0, 1 and 2. The
        // position advances even when a save fails, so later entries still get their true
        // positions.
        for(BaseEntity entity : list) {
         try {
          // Folder or Product.CustomOrdering=...
          entity.beginEdit();
          if(entity instanceof Folder) {
           ((Folder)entity).customOrdering = position;
          } else if(entity instanceof Product) {
           ((Product)entity).customOrdering = position;
          }
          EntityRepository.saveWithTimestamps(entity);
          entity.commitEdit();
         } catch(Exception e) {
          // A failing entry is rolled back and the loop continues. Only the first exception is
          // kept, and it is thrown after the loop so that the task ends in onLockFailure.
          entity.cancelEdit();
          if(failure == null) {
           failure = e;
          }
         }
         position++;
        }

        if(failure != null) {
         throw failure;
        }
        return null;
       }
      }
     }
    );
  }
  return true;
 }

 /**
  * Handle the back action.
  */
 @Override public void onBackPressed() {
  // Back handling, including the up arrow, is delegated to the app-wide callbacks.
  AppContext.getCallbacks().handleBackPressed(this);
 }
 //#endregion

 /**
  * Handle a failed save.
  *
  * @param throwable The Throwable that caused the task to fail
  */
 @Override public final void onLockFailure(Throwable throwable) {
  AppContext.getCallbacks().handleError(this, throwable);
 }

 /**
  * After save, show a confirmation and close.
  *
  * @param result The result of the computation.
  */
 @Override public final void onLockMessage(String result) {
  // Runs after a successful save task. The screen closes, so the saved order is not shown again
  // here.
  Toast.makeText(SortItemsFromCategoryActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
  finish();
 }
 //#endregion

 final static class SortItemsViewHolder {
  ListView listView;
  TextView subtitleView;
  View loadingLayout;
 }

 public static Intent createIntent(Context context, Folder folder) {
  Intent result = new Intent(context, SortItemsFromCategoryActivity.class);
  // The cast selects the Parcelable overload of putExtra, which matches the getParcelable call in
  // onCreate.
  result.putExtra("CURRENT_CATEGORY", (Parcelable)folder);
  return result;
 }

 private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
   ViewHolders.SortableRowHolder holder = (ViewHolders.SortableRowHolder)view.getTag();
   BaseEntity selectedEntity =  holder.entity;

   // Only products open a detail view; tapping a folder row does nothing.
   if(selectedEntity instanceof Product) {
    // * Launch view item with appropriate function.
    Product product = (Product)selectedEntity;
    final Intent intentToCallItemViewActivity = ItemViewV2FragmentActivity.newIntent(SortItemsFromCategoryActivity.this, product);
    // With NO_HISTORY, the detail screen is not kept on the back stack once the user leaves it.
    intentToCallItemViewActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    startActivity(intentToCallItemViewActivity);

    return;
   }
  }
 };
}
