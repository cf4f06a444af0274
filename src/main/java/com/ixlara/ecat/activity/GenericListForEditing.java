/*
 * Lists every active entity of one class (items, categories, order locations, catalogs or
 * businesses) so the user can open, select and delete them. The class comes from saved state or
 * the launching intent and drives the title, the row layout and how each row is filled. `onResume`
 * reloads the shared `entities` list through `enforceRoleRestrictions`, which filters out the root
 * folder and other users' records and clears selection. The adapter holds the same list instance,
 * so reloads and deletes only need `notifyDataSetChanged`. Deletion goes through a confirmation
 * dialog, then a `SyncedTask` that deletes per type and reloads the list afterwards.
 */
package com.ixlara.ecat.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;
import com.ixlara.ecat.commonui.fragment.CatalogBrowserFragmentActivity;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Menu;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithName;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithUserGuid;
import com.ixlara.ecat.core.data.domainentities.interfaces.ISynchronizable;
import com.ixlara.ecat.entityedit.CategoryEditHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.AppInitializer;
import unnamed.R;
import unnamed.AppSession;
import unnamed.BusinessManager;
import unnamed.DialogHelper.SyncedTask;
import unnamed.DrawableHelper;
import unnamed.EntityRepository;
import unnamed.FolderUtils;
import unnamed.FormViewHolders;
import unnamed.ImageViewHelper;
import unnamed.ItemTypes.ItemType;
import unnamed.Logger;
import unnamed.MenuItemUtils;
import unnamed.MenuManager;
import unnamed.Navigator;
import unnamed.ProductUtils;
import unnamed.QueryParam;
import unnamed.TableListAdapter;
import unnamed.ThemeUtils;
import unnamed.ValueFormatter;
import unnamed.ViewHolders.SortableRowHolder;

public class GenericListForEditing extends BaseAppCompatActivity
    {
        @SuppressWarnings({"FieldCanBeLocal", "unused"})
        private static final String TAG=GenericListForEditing.class.getSimpleName();
        /**
         * Decides everything class-specific here; restored from "ENTITY_CLASS" in saved state or
         * the intent.
         */
        private Class<? extends BaseEntity> entityClass;
        /**
         * Same list object the adapter reads; it is refilled in place, never replaced, so the
         * adapter always sees current data.
         */
        private List<BaseEntity> entities=null;
        private String title=null,subtitle=null;
        private ListViews views=null;

        /**
         * Row taps open the editor for the entity stored in the row's `SortableRowHolder`, which
         * `getView` sets on every bind.
         */
        private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                BaseEntity entity=((SortableRowHolder)view.getTag()).entity;
                EntityEditActivity.startEdit(GenericListForEditing.this, entity);
            }
        };

        /**
         * Passes the class as a serializable extra read back in `onCreate` under the same key.
         */
        public static Intent createIntent(Context context, Class<? extends BaseEntity> entityClass)
        {
            Intent intent=new Intent(context, GenericListForEditing.class);
            intent.putExtra("ENTITY_CLASS", entityClass);
            return intent;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            setTheme(Navigator.getAppTheme());
            super.onCreate(savedInstanceState);
            setContentView(R.layout.entity_list_for_editing);


            views=new ListViews();
            views.listView=(ListView)findViewById(R.id.list_view);
            views.subtitleLayout=findViewById(R.id.subtitle_layout);

            Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Bundle extras=null;
            if (getIntent()!=null)
                extras=getIntent().getExtras();

            // Saved state is checked before the intent so a recreated screen keeps its class; the
            // casts are unchecked.
            entityClass=(Class<? extends BaseEntity>)(savedInstanceState==null?null:savedInstanceState.getSerializable("ENTITY_CLASS"));
            if (entityClass==null)
                entityClass=(Class<? extends BaseEntity>)(extras==null?null:extras.getSerializable("ENTITY_CLASS"));
            // Classes outside the five branches below leave the title null.
            title=subtitle=null;
            if (entityClass==Product.class)
            {
                title=getString(R.string.items);
            } else if (entityClass==Folder.class)
            {
                title=getString(R.string.categories);
            } else if (entityClass==Table.class)
            {
                title=getString(R.string.order_locations);
            } else if (entityClass==Menu.class)
            {
                title=getString(R.string.catalogs);
            } else if (entityClass==Business.class)
            {
                title=getString(R.string.businesses);
            }

            Comparator<BaseEntity> itemCompare = null;
            // A name comparator is built only for `OrderItem` types that do not implement
            // `IEntityWithName`; for all other classes the list keeps query order.
            if(!IEntityWithName.class.isAssignableFrom(entityClass) && OrderItem.class.isAssignableFrom(entityClass))
            {
                itemCompare = new Comparator<BaseEntity>() {
                    @Override
                    public int compare(BaseEntity b1, BaseEntity b2) {
                        String name1 = ((OrderItem)b1).getProduct().name;
                        String name2 = ((OrderItem)b2).getProduct().name;
                        // Null names sort first: for names null, "Tea" and "Coffee" the order is
                        // null, "Coffee", "Tea".
                        return name1 == null && name2 == null ? 0 :
                                name1 == null ? -1 :
                                        name2 == null ? +1 : name1.compareTo(name2);
                    }
                };
            }
            // Starts empty; the first load happens in `onResume`.
            entities=new ArrayList<>();
            EntityListAdapter adapter=new EntityListAdapter(this, entityClass, entities, itemCompare);
            views.listView.setAdapter(adapter);
            views.listView.setOnItemClickListener(itemClickListener);
            views.listView.setOnCreateContextMenuListener(this);
            // Long presses go to `onCreateContextMenu` and `onContextItemSelected`.
            registerForContextMenu(views.listView);
        }

        @Override
        public boolean onCreateOptionsMenu(android.view.Menu menu)
        {
            getMenuInflater().inflate(R.menu.generic_crud_menu, menu);
            // The add action is added in code on top of the inflated menu and always shown with
            // its label.
            MenuItem addMenuItem=menu.add(0, R.id.action_bar_add,
                0, R.string.add)
                .setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionNew, true));
            MenuItemUtils.setShowAsAction(addMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int itemId=item.getItemId();
            if (itemId ==R.id.action_bar_back)
            {
                Navigator.finishUnlessMain(this);
            } else if (itemId==android.R.id.home)
            {
                Navigator.finishUnlessMain(this);
            } else if (itemId==R.id.action_bar_add)
            {
                // Opens the editor for a new entity of the listed class.
                EntityEditActivity.startAddInCurrentFolder(this, entityClass);
            } else if (itemId==R.id.select_all)
            {
                // The bulk selection actions change `isSelected` on the entities themselves, then
                // notify so the checkboxes redraw.
                EntityRepository.setSelected(entities, true);
                ((EntityListAdapter)views.listView.getAdapter()).notifyDataSetChanged();
            } else if (itemId==R.id.deselect_all)
            {
                EntityRepository.setSelected(entities, false);
                ((EntityListAdapter)views.listView.getAdapter()).notifyDataSetChanged();
            } else if (itemId==R.id.invert_selection)
            {
                EntityRepository.toggleSelected(entities);
                ((EntityListAdapter)views.listView.getAdapter()).notifyDataSetChanged();
            } else if (itemId==R.id.entity_delete_selected)
            {
                // Passes the whole list; which entities are actually removed is decided by the
                // confirmation step, which hands back its own list.
                deleteEntities(entities, true);
            }
            return true;
        }

        /**
         * Reloads `entities` from the repository with filters that depend on the class, then
         * refreshes the list view.
         */
        private void enforceRoleRestrictions()
        {
            List<QueryParam> whereList=new ArrayList<QueryParam>();
            if (Folder.class.isAssignableFrom(entityClass))
            {
                // the root folder is left out of the list to edit
                whereList.add(new QueryParam("id", FolderUtils.getRootFolder().id, QueryParam.Operator.NOT_EQUAL));
            }

            if (IEntityWithUserGuid.class.isAssignableFrom(entityClass))
            {
                // Entities that carry a user GUID are limited to the current device's user.
                whereList.add(new QueryParam("userGuid", AppSession.getInstance().getDevice().userGuid));
            }

            List<BaseEntity> renewedEntities=EntityRepository.queryActive((Class<BaseEntity>) entityClass, whereList);
            //Get rid of any phantom selected entities
            EntityRepository.setSelected(entities, false);
            entities.clear();
            entities.addAll(renewedEntities);
            // The fresh entries are deselected too, so every reload starts with nothing selected.
            EntityRepository.setSelected(entities, false);
            ((EntityListAdapter)views.listView.getAdapter()).notifyDataSetChanged();
        }

        /**
         * `entities` here shadows the field; it must hold at least one element and its first
         * element is cast to `ISynchronizable` for the task.
         */
        private void deleteEntities(final List<? extends BaseEntity> entities, final boolean isGroupOperation)
        {
            Navigator.confirmDeleteEntities(GenericListForEditing.this, entities, isGroupOperation, new CatalogBrowserFragmentActivity.EntitiesListener()
            {
                @Override
                public void onEntitiesChanged(final List<BaseEntity> list)
                {
                    // Shows the deleting and deleted messages; the first callable does the work
                    // and the second runs afterwards.
                    SyncedTask task=new SyncedTask(
                        GenericListForEditing.this,
                        R.string.deleting,
                        R.string.deleted, (ISynchronizable)entities.get(0),
                        new Callable()
                        {
                            @Override
                            public Object call() throws Exception
                            {
                                // Deletes each confirmed entity with the routine for its type:
                                // folders recursively, products, catalogs and businesses through
                                // their own helpers, and any other type through the repository.
                                for (BaseEntity entity : list)
                                {
                                    if (entity instanceof Folder)
                                    {
                                        FolderUtils.setDeletedRecursive((Folder)entity, true);
                                    }
                                    else if (entity instanceof Product)
                                    {
                                        ProductUtils.setDeleted((Product)entity, true);
                                    } else if (entity instanceof Menu)
                                    {
                                        MenuManager.deleteMenu((Menu)entity);
                                    } else if (entity instanceof Business)
                                    {
                                        BusinessManager.deleteBusiness((Business)entity);
                                    } else
                                    {
                                        EntityRepository.deleteEntity(entity, true);
                                    }
                                }
                                return null;
                            }
                        }
                        ,
                        new Callable()
                        {
                            @Override
                            public Object call() throws Exception
                            {
                                // Reloads the list after deleting so removed entities disappear
                                // and selection is cleared.
                                enforceRoleRestrictions();
                                return null;
                            }
                        }

                    );
                    task.execute();
                }
            });

        }

        @Override
        public boolean onPrepareOptionsMenu(android.view.Menu menu)
        {
            try
            {
                MenuItem selectAllOption=menu.findItem(R.id.select_all);
                MenuItem deselectAllOption=menu.findItem(R.id.deselect_all);
                MenuItem invertSelectionOption=menu.findItem(R.id.invert_selection);
                MenuItem deleteOption=menu.findItem(R.id.entity_delete_selected);

                // All four options start disabled and the branches below enable them from the
                // selection count.
                selectAllOption.setEnabled(false);
                deselectAllOption.setEnabled(false);
                invertSelectionOption.setEnabled(false);
                deleteOption.setEnabled(false);

                int totalItems=entities.size();
                int selectedItems=0;
                for (BaseEntity item : entities)
                {
                    if (item.isSelected)
                        selectedItems++;
                }
                // For example, 3 items with 1 selected reach the last branch and enable every
                // option; 3 of 3 selected disables only select all.
                if (totalItems == 0)
                {
                    selectAllOption.setEnabled(false);
                    deselectAllOption.setEnabled(false);
                    invertSelectionOption.setEnabled(false);
                    deleteOption.setEnabled(false);
                } else if (selectedItems == 0)
                {
                    selectAllOption.setEnabled(true);
                    deselectAllOption.setEnabled(false);
                    invertSelectionOption.setEnabled(true);
                    deleteOption.setEnabled(false);
                } else if (selectedItems == totalItems)
                {
                    selectAllOption.setEnabled(false);
                    deselectAllOption.setEnabled(true);
                    invertSelectionOption.setEnabled(true);
                    deleteOption.setEnabled(true);
                } else
                {
                    selectAllOption.setEnabled(true);
                    deselectAllOption.setEnabled(true);
                    invertSelectionOption.setEnabled(true);
                    deleteOption.setEnabled(true);
                }
            } catch (Exception e)
            {
                Logger.logError(TAG, e);
                AppInitializer.reportSilentException(e);
                // Returning false keeps the menu from showing when a lookup or count fails, for
                // instance if an item id is absent from the inflated menu.
                return false;
            }
            return true;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
        {
            // Builds a "type: name" header for the pressed row; the row's object is cast to the
            // listed class to read its name.
            String contextType=null;
            String entityName=null;
            AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
            Object entity=views.listView.getItemAtPosition(info.position);
            if (entityClass==Product.class)
            {
                contextType=getString(R.string.item);
                entityName=((Product)entity).name;
            } else if (entityClass==Folder.class)
            {
                contextType=getString(R.string.category);
                entityName=((Folder)entity).name;
            } else if (entityClass==Table.class)
            {
                contextType=getString(R.string.order_location);
                entityName=((Table)entity).name;
            } else if (entityClass==Menu.class)
            {
                contextType=getString(R.string.catalog);
                entityName=((Menu)entity).name;
            } else if (entityClass==Business.class)
            {
                contextType=getString(R.string.business);
                entityName=((Business)entity).name;
            }
            menu.setHeaderTitle(contextType+ ": " + entityName);
            menu.add(0, R.id.menu_option_edit, 0, R.string.edit);
            menu.add(0, R.id.menu_option_delete, 0, R.string.delete);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item)
        {
            AdapterView.AdapterContextMenuInfo menuInfo=(AdapterView.AdapterContextMenuInfo)item
                .getMenuInfo();
            // The position comes from the context menu info so the action applies to the row that
            // was long-pressed.
            BaseEntity entity=(BaseEntity)views.listView.getItemAtPosition(menuInfo.position);
            int itemId=item.getItemId();
            if (itemId ==R.id.menu_option_edit)
            {
                EntityEditActivity.startEdit(this, entity);
                return true;
            } else if (itemId ==R.id.menu_option_delete)
            {
                // A single entity is wrapped in a one-element list and sent as a non-group delete.
                List<BaseEntity> toDelete=new ArrayList<BaseEntity>();
                toDelete.add(entity);
                deleteEntities(toDelete, false);
                return true;
            }
            return super.onContextItemSelected(item);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        protected void onPause()
        {
            super.onPause();
        }

        @Override
        protected void onSaveInstanceState(Bundle outState)
        {
            // Read back first in `onCreate`, so a recreated screen lists the same class.
            outState.putSerializable("ENTITY_CLASS", entityClass);
            super.onSaveInstanceState(outState);
        }

        @Override
        protected void onResume()
        {
            // Reloading here also picks up edits and additions made in `EntityEditActivity` when
            // the user returns.
            enforceRoleRestrictions();
            if (views.subtitleLayout!=null)
                views.subtitleLayout.setVisibility(View.GONE);
            // Runs after the reload, so an empty result hides the list.
            if(views.listView.getAdapter().getCount() != 0)
                views.listView.setVisibility(View.VISIBLE);
            else
                views.listView.setVisibility(View.GONE);
            setTitle(title);
            getSupportActionBar().setSubtitle(subtitle);
            super.onResume();
        }

        /**
         * Holds the list and optional subtitle layout found once in `onCreate`.
         */
        public static final class ListViews
        {
            ListView listView;
            View subtitleLayout;
        }

        /**
         * Row holder for items, adding the text view that shows the item's folder path.
         */
        public static final class ProductViewHolder extends SortableRowHolder
        {
            public TextView path;
        }

        /**
         * Binds the shared entity list to rows whose layout and contents depend on the entity
         * class. It returns null from `getFilter`.
         */
        public static final class EntityListAdapter extends BaseAdapter implements Filterable
        {
            private LayoutInflater inflater;
            private GenericListForEditing activity;
            private Class<? extends BaseEntity> entityClass;
            private List<? extends BaseEntity> items;
            private Comparator<BaseEntity> comparator;

            /**
             * Stores the list reference without copying it, so later changes made by the activity
             * show up on the next notify.
             */
            private EntityListAdapter(GenericListForEditing activity, Class<? extends BaseEntity> entityClass,
                List<? extends BaseEntity> items)
            {
                this.inflater=LayoutInflater.from(activity);
                this.activity=activity;
                this.entityClass=entityClass;
                this.items=items;
            }

            @SuppressWarnings("unchecked")
            public EntityListAdapter(GenericListForEditing activity, Class<? extends BaseEntity> entityClass,
                List<? extends BaseEntity> items, Comparator<BaseEntity> comparator) {
                this(activity, entityClass, items);
                this.comparator = comparator;
                if(this.comparator != null) {
                    // Sorts the caller's list in place at construction when a comparator is given.
                    Collections.sort((List<BaseEntity>)items, this.comparator);
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public void notifyDataSetChanged()
            {
                // Re-sorts in place before each refresh so reloaded entities keep the comparator
                // order.
                if(this.comparator != null) {
                    Collections.sort((List<BaseEntity>)items, this.comparator);
                }
                super.notifyDataSetChanged();
            }

            @Override
            public View getView(int i, View view, ViewGroup container)
            {
                BaseEntity entity=(BaseEntity)getItem(i);
                SortableRowHolder holder=null;
                // A new row gets a holder matching the class and finds its views once; a recycled
                // row reuses the holder kept in its tag.
                if (view==null)
                {
                    if (entityClass==Product.class)
                    {
                        holder=new ProductViewHolder();
                        view=inflater.inflate(R.layout.catalog_item_row_simple, null);
                        holder.iconView=(ImageView)view.findViewById(R.id.icon);
                        holder.nameView=(TextView)view.findViewById(R.id.txt_name);
                        holder.descriptionView=(TextView)view.findViewById(R.id.txt_description);
                        holder.statusView=(TextView)view.findViewById(R.id.txt_status);
                        ((ProductViewHolder)holder).path=(TextView)view
                            .findViewById(R.id.txt_path);
                    } else if (entityClass==Folder.class)
                    {
                        holder=new CategoryEditHelper.EditViews();
                        view=inflater.inflate(R.layout.category_row, null);
                        holder.iconView=(ImageView)view.findViewById(R.id.icon);
                        holder.nameView=(TextView)view.findViewById(R.id.txt_name);
                        holder.descriptionView=(TextView)view.findViewById(R.id.txt_description);
                        holder.statusView=(TextView)view.findViewById(R.id.txt_status);
                        ((CategoryEditHelper.EditViews)holder).categoryNameView=(TextView)view
                            .findViewById(R.id.txt_path);
                    } else if (entityClass==Table.class)
                    {
                        holder=new FormViewHolders.CheckRowHolder();
                        view=inflater.inflate(R.layout.order_location_row, null);
                        holder.iconView=(ImageView)view.findViewById(R.id.icon);
                        ((FormViewHolders.CheckRowHolder)holder).icon=(ImageView)view
                            .findViewById(R.id.img_order_location_availability);
                        holder.nameView=(TextView)view.findViewById(R.id.txt_name);
                        holder.descriptionView=(TextView)view.findViewById(R.id.txt_description);
                        holder.statusView=(TextView)view.findViewById(R.id.txt_status);
                    } else if (entityClass==Menu.class)
                    {
                        holder=new SortableRowHolder();
                        view=inflater.inflate(R.layout.generic_selectable_row, null);
                        holder.nameView=(TextView)view.findViewById(R.id.txt_name);
                        holder.descriptionView=(TextView)view.findViewById(R.id.txt_description);
                    } else if (entityClass==Business.class)
                    {
                        holder=new FormViewHolders.EditScreenHolder();
                        view=inflater.inflate(R.layout.generic_selectable_with_binding_row, null);
                        holder.iconView=(ImageView)view.findViewById(R.id.icon);
                        holder.nameView=(TextView)view.findViewById(R.id.txt_name);
                        holder.descriptionView=(TextView)view.findViewById(R.id.txt_description);
                        ((FormViewHolders.EditScreenHolder)holder).label=(TextView)view.findViewById(R.id.binding_text);
                    }
                    //Common to all
                    holder.checkBox=(CheckBox)view.findViewById(R.id.selected_checkbox);
                    if (holder.checkBox!=null)
                    {
                        holder.checkBox.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // The holder is read from the checkbox's tag, which is reset on
                                // every bind, so a recycled row toggles the entity it currently
                                // shows.
                                SortableRowHolder holder=(SortableRowHolder)view.getTag();
                                holder.entity.isSelected=!holder.entity.isSelected;
                            }
                        });
                    }
                    view.setTag(holder);
                } else
                {
                    holder=(SortableRowHolder)view.getTag();
                }
                // The entity is attached on every bind because row clicks and checkbox clicks read
                // it from the holder.
                holder.entity=entity;
                if (holder.checkBox!=null)
                {
                    holder.checkBox.setTag(holder);
                    holder.checkBox.setChecked(entity.isSelected);
                }
                if (entityClass==Product.class)
                {
                    holder.nameView.setText(((Product)entity).name);
                    holder.descriptionView.setText(((Product)entity).description);
                    Navigator.showUnavailableStatus(holder.statusView, entity);
                    ((ProductViewHolder)holder).path.setText(FolderUtils
                        .getFolderPath((((Product)entity).getFolder())));
                    // Fallback icon for items with no image.
                    Drawable d=DrawableHelper
                        .getTintedDrawable(activity, ItemType.UNDEFINED.getIcon(false), false);
                    ImageViewHelper
                        .setEntityImage(holder.iconView, entity, ((Product)entity).getImage(), EntityImage.ClientImageType.THUMBNAIL_ROUNDED, d);


                } else if (entityClass==Folder.class)
                {
                    holder.nameView.setText(((Folder)entity).name);
                    holder.descriptionView.setText(((Folder)entity).description);
                    Navigator.showUnavailableStatus(holder.statusView, entity);
                    ((CategoryEditHelper.EditViews)holder).categoryNameView
                        .setText(FolderUtils.getFolderPath(((Folder)entity).getFolder()));
                    Drawable d=DrawableHelper
                        .getTintedDrawable(activity, ItemType.CATEGORY.getIcon(false), false);
                    ImageViewHelper
                        .setEntityImage(holder.iconView, entity, ((Folder)entity).getImage(), EntityImage.ClientImageType.THUMBNAIL_ROUNDED, d);


                } else if (entityClass==Table.class)
                {
                    holder.nameView.setText(((Table)entity).name);
                    holder.descriptionView.setText(((Table)entity).description);
                    Navigator.showUnavailableStatus(holder.statusView, entity);
                    // The fallback icon reflects the location's status code converted by
                    // `Table.OrderLocationStatus.fromCode`.
                    Drawable d=TableListAdapter.getStatusDrawable(activity,
                        Table.OrderLocationStatus.fromCode(((Table)entity).status));
                    ImageViewHelper
                        .setEntityImage(holder.iconView, entity, ((Table)entity).getImage(), EntityImage.ClientImageType.THUMBNAIL_ROUNDED, d);

                } else if (entityClass==Menu.class)
                {
                    holder.nameView.setText(((Menu)entity).name);
                    holder.descriptionView.setText(((Menu)entity).description);
                } else if (entityClass==Business.class)
                {
                    holder.nameView.setText(((Business)entity).name);
                    holder.descriptionView.setText(((Business)entity).description);
                    ((FormViewHolders.EditScreenHolder)holder).label
                        .setText(ValueFormatter.entityToString(((Business)entity).getMenu()));
                    holder.iconView.setVisibility(View.VISIBLE);
                    // The fallback drawable is loaded from the app config's primary colour
                    // resource.
                    Drawable d=activity.getResources().getDrawable(AppInitializer.getAppConfig().getPrimaryColor());
                    ImageViewHelper
                        .setEntityImage(holder.iconView, entity, ((Business)entity).getImage(), EntityImage.ClientImageType.THUMBNAIL_ROUNDED, d);


                }
                return view;
            }

            @Override
            public Filter getFilter()
            {
                return null;
            }

            @Override
            public long getItemId(int position)
            {
                // The position doubles as the id, so ids change whenever the list is reloaded or
                // re-sorted.
                return position;
            }

            @Override
            public int getCount()
            {
                return items.size();
            }

            @Override
            public Object getItem(int position)
            {
                return items.get(position);
            }
        }
    }
