/*
 * Supplies catalog entities, folders and products, to either a ListView or a GridView and supports
 * text or category filtering. The full list is kept in entities, and the visible list in
 * filteredEntities. The constructor fills filteredEntities from the initial filter, and
 * EntityFilter later recomputes it from the full list and swaps it in under the adapter's lock,
 * which getCount and getItem also take. getView builds a holder that suits the parent type, binds
 * names, prices and status, and for list rows wires detail, edit, delete and role actions
 * according to the activity's browser style and edit rights. The view type, and with it the grid
 * layout and image size, comes from settings or from a business parameter.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixlara.ecat.commonui.fragment.CatalogBrowserFragmentActivity;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.ICatalogItem;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithDescription;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithImage;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class ProductListAdapter extends BaseAdapter implements Filterable {
    private CatalogBrowserFragmentActivity activity;
    /**
     * The unfiltered source list, which every filter pass starts from. It may be returned
     * unchanged as filteredEntities when the filter text is empty.
     */
    private List<BaseEntity> entities;
    private EntityFilter filter;
    private List<BaseEntity> filteredEntities;
    private LayoutInflater inflater;

    public static final class ListRowHolder extends ViewHolders.SortableRowHolder {
        public OrderItems.ProductViewHolder price = new OrderItems.ProductViewHolder();
    }

    public ProductListAdapter(CatalogBrowserFragmentActivity activity, List<BaseEntity> entities, CharSequence filter) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.entities = entities;
        // Filtering in the constructor means the first getCount already reflects the initial
        // filter text, with no filter pass needed.
        this.filteredEntities = filterEntities(this.entities, filter);
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        int size;
        // Locks on the adapter, the same monitor publishResults uses, so the count is read from
        // one list while a filter result may be swapped in.
        synchronized (this) {
            size = this.filteredEntities == null ? 0 : this.filteredEntities.size();
        }
        return size;
    }

    @Override // android.widget.Adapter
    public final Object getItem(int i) {
        BaseEntity baseEntity;
        synchronized (this) {
            baseEntity = this.filteredEntities == null ? null : this.filteredEntities.get(i);
        }
        return baseEntity;
    }

    @Override // android.widget.Adapter
    public final long getItemId(int i) {
        // The id is just the position, so ids shift whenever the filtered list changes.
        return i;
    }

    @Override // android.widget.Adapter
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolders.SortableRowHolder holder;
        BaseEntity item = (BaseEntity) getItem(position);
        boolean canDeleteEntity = false;
        boolean canShowEntityDetails = false;
        boolean canEditEntity = false;
        boolean canEntityEnableDisable = false;
        boolean canEntityActionObtained = false;
        // A new view and holder are built only when no recycled view exists. ListView parents get
        // a full row with price and action views, GridView parents get an icon cell, and any other
        // parent gets a null holder.
        if (convertView == null) {
            if (parent instanceof ListView) {
                holder = new ListRowHolder();
                convertView = this.inflater.inflate(R.layout.generic_row, null);
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.txt_name);
                holder.descriptionView = (TextView) convertView.findViewById(R.id.txt_description);
                holder.statusView = (TextView) convertView.findViewById(R.id.txt_status);
                holder.handleView = (ImageView) convertView.findViewById(R.id.btn_handler);
                holder.leftView = (ImageView) convertView.findViewById(R.id.btn_visible_for_guest_and_anonymous_roles);
                holder.middleView = (ImageView) convertView.findViewById(R.id.btn_delete);
                holder.rightView = (ImageView) convertView.findViewById(R.id.btn_details);
                holder.accessoryView = (ImageView) convertView.findViewById(R.id.btn_edit);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.chk_selected);
                holder.radioButton = (RadioButton) convertView.findViewById(R.id.opt_selected);
                ((ListRowHolder) holder).price.root = convertView.findViewById(R.id.lyt_price);
                ((ListRowHolder) holder).price.discountView = (TextView) convertView.findViewById(R.id.txt_price_without_discount);
                ((ListRowHolder) holder).price.priceView = (TextView) convertView.findViewById(R.id.txt_price);
                ((ListRowHolder) holder).price.addButton = (ImageView) convertView.findViewById(R.id.btn_add_order_item);
                ((ListRowHolder) holder).price.countView = (TextView) convertView.findViewById(R.id.txt_quantity);
                // The holder is read from the radio button's own tag rather than from convertView,
                // so the button must carry the holder as its tag by the time it is checked. The
                // bound entity is then handed back to the activity as the selection.
                holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override // android.widget.CompoundButton.OnCheckedChangeListener
                    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        BaseEntity baseEntity = ((ViewHolders.SortableRowHolder) buttonView.getTag()).entity;
                        ProductListAdapter.this.activity.returnEntity(baseEntity);
                    }
                });
                // List rows never show the drag handle (8 is View.GONE).
                holder.handleView.setVisibility(8);
            } else if (parent instanceof GridView) {
                holder = new ViewHolders.SortableRowHolder();
                int layoutId = R.layout.icon_small;
                // The grid cell layout follows the view type. Any value not listed here, for
                // example LIST_VIEW, keeps the small-icon layout set just above.
                switch (getViewType(this.activity.browserStyle)) {
                    case GRID_VIEW_SMALL_ICONS:
                        layoutId = R.layout.icon_small;
                        break;
                    case GRID_VIEW_MEDIUM_ICONS:
                        layoutId = R.layout.icon_medium;
                        break;
                    case GRID_VIEW_BIG_ICONS:
                        layoutId = R.layout.icon_big;
                        break;
                    case GRID_VIEW_BIGGER_ICONS:
                        layoutId = R.layout.icon_bigger;
                        break;
                }
                convertView = this.inflater.inflate(layoutId, null);
                holder.iconView = (ImageView) convertView.findViewById(R.id.image);
                holder.nameView = (TextView) convertView.findViewById(R.id.text);
                holder.statusView = (TextView) convertView.findViewById(R.id.txt_status);
            } else {
                holder = null;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolders.SortableRowHolder) convertView.getTag();
        }
        // Set on every call, so a recycled holder points at the entity for this position.
        holder.entity = item;
        if (parent instanceof ListView) {
            // In selector mode, only products can show details. Folders can be deleted only when
            // the activity filters by categories, the folder is not the currently selected one and
            // it is not an up-folder entry. Outside selector mode, anyone who may edit the catalog
            // gets enable/disable and edit on every entity except up-folders, and the role action
            // only when the app has a slide or TV.
            if (this.activity.browserStyle == CatalogBrowserFragmentActivity.BrowserStyle.SELECTOR) {
                if ((item instanceof Product) && !isCategoryUpFolder(item)) {
                    canShowEntityDetails = true;
                }
                if ((item instanceof Folder) && this.activity.entityFilter == MenuManager.ItemListFilter.CATEGORIES) {
                    if (this.activity.selectedFolder == null || !this.activity.selectedFolder.equals(item)) {
                        canDeleteEntity = !isCategoryUpFolder(item);
                    }
                }
            } else if (this.activity.canEditCatalog() && !isCategoryUpFolder(item)) {
                canEntityActionObtained = AppContext.getApp().hasSlideOrTv();
                canEntityEnableDisable = true;
                canEditEntity = true;
            }
            holder.nameView.setText(((IEntityWithName) item).getName());
            holder.descriptionView.setText(((IEntityWithDescription) item).getDescription());
            holder.checkBox.setChecked(item.isSelected);
            // ListRowHolder is safe to assume here because only ListView parents get that holder
            // type. Non-product rows hide the price block entirely.
            OrderItems.ProductViewHolder productViewHolder = ((ListRowHolder) holder).price;
            if (item instanceof Product) {
                OrderItems.updateProductPrice(productViewHolder, OrderItems.getTaxValue(), (Product) item);
            } else {
                productViewHolder.root.setVisibility(8);
            }
            if (isCategoryUpFolder(item)) {
                holder.descriptionView.setVisibility(8);
            } else {
                holder.descriptionView.setVisibility(0);
            }
            // The three listener arguments are built only when their flags allow it, otherwise
            // null is passed. canEntityEnableDisable gates both the open-entity listener and the
            // delete listener, and canEntityActionObtained gates the role-saving listener.
            CatalogItemViews.bindItemActions(this.activity, holder, canShowEntityDetails, canEntityEnableDisable ? new CatalogItemViews.EntityClickListener() {
                @Override // unnamed.CatalogItemViews.EntityClickListener
                public final void onEntityClicked(BaseEntity entity) {
                    AppContext.getCallbacks().getEntityOpener().openEntity(ProductListAdapter.this.activity, entity);
                }
            } : null, canEditEntity, canDeleteEntity, canEntityActionObtained ? new CatalogItemViews.CatalogItemListener() {
                @Override // unnamed.CatalogItemViews.CatalogItemListener
                public final void onCatalogItemAction(ICatalogItem item2) {
                    CatalogItemViews.saveItemWithRoles(ProductListAdapter.this.activity, item2, new Callable<Integer>() {
                        @Override // java.util.concurrent.Callable
                        public final Integer call() throws Exception {
                            // After roles are saved, the activity refreshes the whole browser so
                            // the changed item is reloaded. The Callable's return value is unused
                            // and left null.
                            ProductListAdapter.this.activity.refresh(true);
                            return null;
                        }
                    });
                }
            } : null, canEntityEnableDisable ? new CatalogItemViews.EntityActionListener() {
                @Override // unnamed.CatalogItemViews.EntityActionListener
                public final void onEntityAction(BaseEntity entity) {
                    // Deletion goes through CatalogItemViews with the same refresh-on-completion
                    // callback as role saving.
                    CatalogItemViews.deleteEntity(ProductListAdapter.this.activity, entity, new Callable<Integer>() {
                        @Override // java.util.concurrent.Callable
                        public final Integer call() throws Exception {
                            ProductListAdapter.this.activity.refresh(true);
                            return null;
                        }
                    });
                }
            } : null);
        } else if (parent instanceof GridView) {
            holder.nameView.setText(((IEntityWithName) item).getName());
        }
        DialogHelper.showUnavailableStatus(holder.statusView, item);
        // Whether the image type counts as large decides which size variant of each fallback icon
        // is used.
        boolean isLargeImage = ImageViewHelper.isLargeImageType(getClientImageType());
        // Up-folder entries get only the CATEGORY_UP icon, with no entity or image passed. Other
        // items get their own image when they have one, with an UNDEFINED icon fallback for
        // products and a CATEGORY icon for folders.
        if (isCategoryUpFolder(item)) {
            Drawable categoryDrawnerable = DrawableHelper.getTintedDrawable(this.activity, ItemTypes.ItemType.CATEGORY_UP.getIcon(isLargeImage), false);
            ImageViewHelper.setEntityImage(holder.iconView, null, null, getClientImageType(), categoryDrawnerable);
        } else {
            EntityImage image = item instanceof IEntityWithImage ? ((IEntityWithImage) item).getImage() : null;
            Drawable categoryDrawnerable2 = DrawableHelper.getTintedDrawable(this.activity, item instanceof Product ? ItemTypes.ItemType.UNDEFINED.getIcon(isLargeImage) : ItemTypes.ItemType.CATEGORY.getIcon(isLargeImage), false);
            ImageViewHelper.setEntityImage(holder.iconView, item, image, getClientImageType(), categoryDrawnerable2);
        }
        return convertView;
    }

    /**
     * Maps the current view type to an image size. BIGGER and every other unlisted value fall to
     * the default, BIGGER_ROUNDED.
     */
    private EntityImage.ClientImageType getClientImageType() {
        switch (getViewType(this.activity.browserStyle)) {
            case GRID_VIEW_SMALL_ICONS:
                return EntityImage.ClientImageType.SMALL_ROUNDED;
            case GRID_VIEW_MEDIUM_ICONS:
                return EntityImage.ClientImageType.MEDIUM_ROUNDED;
            case GRID_VIEW_BIG_ICONS:
                return EntityImage.ClientImageType.BIG_ROUNDED;
            case LIST_VIEW:
                return EntityImage.ClientImageType.THUMBNAIL_ROUNDED;
            default:
                return EntityImage.ClientImageType.BIGGER_ROUNDED;
        }
    }

    /**
     * Selector and designer styles each read their own setting. Any other style uses the standard
     * setting, except when that setting is TAKE_DEFAULT_FROM_BUSINESS. In that case the business
     * parameter is used as an index into the enum constants, so a value of 2 picks the third
     * constant, and a value outside the enum's range throws ArrayIndexOutOfBoundsException.
     */
    public static SettingsDTO.CatalogBrowserViewTypeEnum getViewType(CatalogBrowserFragmentActivity.BrowserStyle style) {
        return style == CatalogBrowserFragmentActivity.BrowserStyle.SELECTOR ? SettingsManager.getInstance().getSettings().catalogBrowserForSelectViewType : style == CatalogBrowserFragmentActivity.BrowserStyle.DESIGNER ? SettingsManager.getInstance().getSettings().catalogBrowserForDesignerViewType : SettingsManager.getInstance().getSettings().catalogBrowserViewType == SettingsDTO.CatalogBrowserViewTypeEnum.TAKE_DEFAULT_FROM_BUSINESS ? SettingsDTO.CatalogBrowserViewTypeEnum.values()[(int) BusinessManager.getCurrentBusinessParams().getLongParam(BusinessParamsDTO.ParamType.TYPE_VIEW_OF_ITEMS_OF_STANDARD_VIEW)] : SettingsManager.getInstance().getSettings().catalogBrowserViewType;
    }

    // Folders with a negative id are the "category up" entries.
    public static boolean isCategoryUpFolder(BaseEntity item) {
        // Non-folders, and folders with an id of zero or more, return false.
        return (item instanceof Folder) && ((Folder) item).id < 0;
    }

    @Override // android.widget.Filterable
    public final Filter getFilter() {
        // Created lazily, so one filter instance serves the adapter for its whole lifetime.
        if (this.filter == null) {
            this.filter = new EntityFilter();
        }
        return this.filter;
    }

    final class EntityFilter extends Filter {
        private EntityFilter() {
        }

        @Override // android.widget.Filter
        protected final Filter.FilterResults performFiltering(CharSequence constraint) {
            // Locks on the adapter for the whole computation and always starts from the full
            // entities list, so earlier filter results never narrow later ones.
            synchronized (ProductListAdapter.this) {
                Filter.FilterResults result = new Filter.FilterResults();
                List<BaseEntity> filteredEntities = ProductListAdapter.filterEntities(ProductListAdapter.this.entities, constraint);
                result.values = filteredEntities;
                result.count = filteredEntities.size();
                return result;
            }
        }

        @Override // android.widget.Filter
        protected final void publishResults(CharSequence constraint, Filter.FilterResults results) {
            synchronized (ProductListAdapter.this) {
                // Replaces the visible list and notifies observers while holding the lock, so
                // getCount and getItem never see the list halfway through the swap.
                ProductListAdapter.this.filteredEntities = (List) results.values;
                ProductListAdapter.this.notifyDataSetChanged();
            }
        }
    }

    private static List<BaseEntity> filterEntities(List<BaseEntity> entities, CharSequence filter) {
        MenuManager.ItemListFilter itemListFilter;
        // A null or empty source yields a new empty list rather than null, which lets
        // performFiltering call size() safely.
        if (entities == null || entities.size() <= 0) {
            return new ArrayList<>();
        }
        if (TextUtils.isEmpty(filter)) {
            // An empty filter returns the source list itself, not a copy.
            return entities;
        }
        List<BaseEntity> filteredEntities = new ArrayList<>();
        // The filter text is either a serialized ItemListFilter or a name to search for.
        Serializable myFilterSerializable = SerializationUtils.deserialize(filter.toString());
        // Any result other than an ItemListFilter leads to the name search below.
        if (myFilterSerializable instanceof MenuManager.ItemListFilter) {
            MenuManager.ItemListFilter itemListFilter2 = (MenuManager.ItemListFilter) myFilterSerializable;
            itemListFilter = itemListFilter2;
        } else {
            itemListFilter = null;
        }
        if (itemListFilter == null) {
            // The name match is a case-insensitive substring test, so "cof" matches "Coffee".
            // Every entity must implement IEntityWithName, or the cast fails.
            for (BaseEntity entity : entities) {
                IEntityWithName item = (IEntityWithName) entity;
                if (item.getName().toUpperCase().contains(filter.toString().toUpperCase())) {
                    filteredEntities.add((BaseEntity) item);
                }
            }
        } else {
            for (BaseEntity entity2 : entities) {
                // ALL keeps every entity, CATEGORIES keeps only folders and ITEMS keeps only
                // products. There is no default case, so any other filter value keeps nothing.
                switch (itemListFilter) {
                    case ALL:
                        filteredEntities.add(entity2);
                        break;
                    case CATEGORIES:
                        if (entity2 instanceof Folder) {
                            filteredEntities.add(entity2);
                            break;
                        } else {
                            break;
                        }
                    case ITEMS:
                        if (entity2 instanceof Product) {
                            filteredEntities.add(entity2);
                            break;
                        } else {
                            break;
                        }
                }
            }
        }
        return filteredEntities;
    }
}
