/*
 * Lays out a catalogue folder as list rows: pages of item cells for the folder's own items, then,
 * for each subfolder holding items at any depth, a header row followed by pages of its flattened
 * items. rebuild fills the adapter with light row descriptors that hold only a folder and a page
 * index. getView later asks loadEntities for the matching list, slices out one page and hands the
 * cells to the GridProductAdapter to draw. Entity lists are cached per folder and kind, and the
 * cache is emptied on rebuild and on every notifyDataSetChanged.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FolderAdapter extends ArrayAdapter<ItemCount> implements ListenerContract {
    /**
     * Wraps the given context with viewType as its theme resource; inflation, colour lookups and
     * badge sizes use it.
     */
    private ContextThemeWrapper themedContext;
    private LayoutInflater inflater;
    private final GridProductAdapter itemPager;
    private Integer rowsPerCategory;
    private int viewType;
    /**
     * Entity lists keyed by folder guid, a separator and the kind name, filled lazily by
     * loadEntities.
     */
    private Map<String, List<BaseEntity>> entityCache;
    /**
     * Public flag that isLargeImageMode returns and onBind sets back to false.
     */
    public boolean dirty;

    /**
     * Chooses the MenuManager query: categories and items use getMenuItemList with the matching
     * filter, recursive items use its flattened variant.
     */
    enum ContentKind {
        CATEGORIES,
        ITEMS,
        ITEMS_RECURSIVE
    }

    private static final class CategoryViewHolder {
        public View headerView;
        public TextView titleView;
        public TextView quantityView;
    }

    /**
     * Row kinds are 1-based here; rows store them minus one, giving the zero-based view types
     * ArrayAdapter requires.
     */
    public static final class RowType {
        public static final int HEADER_TYPE = 1;
        public static final int ITEM_TYPE = 2;

        private static final int[] valueArray = new int[] {
            HEADER_TYPE,
            ITEM_TYPE
        };

        public static int[] getValues() {
            return valueArray.clone();
        }

        protected RowType() {}
    }

    public final class CategoryRow extends ItemCount {
        final Folder folder;
        private boolean expanded;

        public CategoryRow(Folder folder) {
            // Stores view type 0 and the header layout id, which getView reads back as tagId to
            // inflate.
            super(RowType.HEADER_TYPE - 1, R.layout.category_header);
            this.folder = folder;
            this.expanded = true;
        }
    }

    public final class ItemPageRow extends ItemCount {
        final Folder folder;
        final int pageIndex;
        boolean recursive;

        /**
         * recursive selects the subfolder's flattened list instead of the folder's direct items;
         * pageIndex picks which cellCount-sized slice the row shows.
         */
        public ItemPageRow(Folder folder, boolean recursive, int pageIndex) {
            super(RowType.ITEM_TYPE - 1);
            this.folder = folder;
            this.recursive = recursive;
            this.pageIndex = pageIndex;
        }
    }

    public FolderAdapter(Context context, int viewType, Folder folder) {
        super(context, viewType, -1);
        this.viewType = viewType;
        this.themedContext = new ContextThemeWrapper(context, this.viewType);
        this.inflater = (LayoutInflater) this.themedContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        this.inflater = this.inflater.cloneInContext(themedContext);
        // Rows of item pages allowed per category for the current business; 0 lifts the limit in
        // rebuild and hides the badge count in getView.
        this.rowsPerCategory = (int) BusinessManager.getCurrentBusinessParams().getLongParam(BusinessParamsDTO.ParamType.ROWS_OF_ITEMS_PER_CATEGORY);
        // The context must be a FragmentActivity, or this cast throws.
        this.itemPager = new GridProductAdapter((FragmentActivity) context, viewType, this);
        this.entityCache = new HashMap<>();
        this.rebuild(folder);
    }

    private void rebuild(final Folder folder) {
        clear();
        // After clear, adds no longer notify one by one; notification is switched back on once all
        // rows are in.
        setNotifyOnChange(false);
        this.entityCache.clear();
        List<BaseEntity> rootItems = loadEntities(folder, ContentKind.ITEMS);
        int index = 0;
        // The folder's own items become one page row per cellCount items, e.g. 10 items with 4
        // cells give pages 0, 1 and 2.
        while(index < rootItems.size()) {
            int pageIndex = index / itemPager.cellCount;
            this.add(new ItemPageRow(folder, false, pageIndex));
            index += itemPager.cellCount;
        }

        for (BaseEntity baseEntity : loadEntities(folder, ContentKind.CATEGORIES)) {
            Folder f2 = (Folder) baseEntity;

            List<BaseEntity> categoryRegion = loadEntities(f2, ContentKind.ITEMS_RECURSIVE);
            // Subfolders with no items anywhere below them get neither header nor pages.
            if (categoryRegion.size() > 0) {
                this.add(new CategoryRow(f2));
                index = 0;
                while (index < categoryRegion.size()) {
                    int pageIndex = index / itemPager.cellCount;
                    this.add(new ItemPageRow(f2, true, pageIndex));
                    index += itemPager.cellCount;
                    // a limit of 0 shows all rows of the category
                    if(rowsPerCategory != 0) {
                        // Trace with 10 items, 4 cells and a limit of 2: page 0 is added and the
                        // counter becomes 1, page 1 is added and it becomes 2, so the loop stops
                        // after two rows.
                        pageIndex++;
                        if(pageIndex == rowsPerCategory) break;
                    }
                }
            }
        }

        this.setNotifyOnChange(true);
    }

    /**
     * Returns the cached list for this folder and kind, querying MenuManager only on the first
     * request since the cache was last emptied; the returned list is shared between rebuild and
     * getView.
     */
    private synchronized List<BaseEntity> loadEntities(Folder folder, ContentKind kind) {
        String key = folder.guid + " - " + kind.name();
        if(!this.entityCache.containsKey(key)) {
            switch(kind) {
                case CATEGORIES: {
                    this.entityCache.put(key, MenuManager.getMenuItemList(
                            folder,
                            MenuManager.ItemListFilter.CATEGORIES,
                            true
                    ));
                    break;
                }
                case ITEMS: {
                    this.entityCache.put(key, MenuManager.getMenuItemList(
                            folder,
                            MenuManager.ItemListFilter.ITEMS,
                            true
                    ));
                    break;
                }
                case ITEMS_RECURSIVE: {
                    this.entityCache.put(key, MenuManager.getMenuItemListFlattened(
                            folder,
                            MenuManager.ItemListFilter.ITEMS,
                            true
                    ));
                    break;
                }
            }
        }
        return this.entityCache.get(key);
    }

    @Override
    public final void notifyDataSetChanged() {
        // Empties the cache first so the next getView reloads from MenuManager; ArrayAdapter's
        // clear and add also reach this override while notify-on-change is on.
        this.entityCache.clear();
        super.notifyDataSetChanged();
    }

// virtual methods

    @Override
    public final int getViewTypeCount() {
        return FolderAdapter.RowType.getValues().length;
    }

    @Override
    public final int getItemViewType(int position) {
        // count already holds the zero-based type: 0 for headers, 1 for item pages.
        return getItem(position).count;
    }

    @Override
    public final View getView(int position, View cv, ViewGroup parent) {
        ItemCount row = getItem(position);
        View resultView = cv;
        CategoryViewHolder holder = null;
        if(cv == null) {
            // Only headers get a holder; item page views come from GridProductAdapter.buildRow
            // below.
            if(row.count == RowType.HEADER_TYPE - 1) {
                int layoutId = row.tagId;
                resultView = this.inflater.inflate(layoutId, null);
                holder = new CategoryViewHolder();
                holder.headerView = resultView.findViewById(R.id.lyt_header);
                holder.titleView = (TextView) resultView.findViewById(R.id.txt_title);
                holder.quantityView = (TextView) resultView.findViewById(R.id.txt_quantity);

                PickerStyler.setBackground(
                        holder.headerView,
                        PickerStyler.loadColorDrawable(themedContext, android.R.color.transparent)
                );

                final TextView quantityView = holder.quantityView;
                final ContextThemeWrapper context = themedContext;
                // Badge background: the mdColorTheme100 colour as fill, a 1dp border of that
                // colour at 25% alpha, and a 2dp radius on all eight corner values.
                final int colorBg = ThemeUtils.getThemeColor(context, R.attr.mdColorTheme100);
                final int colorStroke = DrawableTints.colorWithAlphaPercent(colorBg, 25.0f);
                final int corners = (int) DisplayUtils.dpToPixels(context, 2.0f);
                GradientDrawable states = new GradientDrawable();
                states.setCornerRadii(new float[]{ corners, corners, corners, corners, corners, corners, corners, corners });
                states.setColor(colorBg);
                states.setStroke((int) DisplayUtils.dpToPixels(context, 1.0f), colorStroke);
                PickerStyler.setBackground(quantityView, states);
                // The row is read from the header's tag at click time, and getView re-tags it on
                // every bind, so a recycled header opens its current folder; the adapter's context
                // must implement FolderSelectListener.
                holder.headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CategoryRow row = (CategoryRow) view.getTag();
                        Folder folder = row.folder;
                        FolderAdapter adapter = FolderAdapter.this;
                        ((FolderSelectListener) adapter.getContext()).onFolderSelected(folder);
                    }
                });
                resultView.setTag(holder);
            } else if(row.count == RowType.ITEM_TYPE - 1) {
                // none
            }
        } else {
            if(row.count == RowType.HEADER_TYPE - 1) {
                holder = (CategoryViewHolder) resultView.getTag();
            } else if(row.count == RowType.ITEM_TYPE - 1) {
                // none
            }
        }

        if(row.count == RowType.HEADER_TYPE - 1) {
            CategoryRow catRow = (CategoryRow) row;
            holder.titleView.setText(catRow.folder.name);
            List<BaseEntity> categoryRegion = loadEntities(catRow.folder, ContentKind.ITEMS_RECURSIVE);

            // Items beyond the shown rows: 10 items, a limit of 2 and 4 cells give 10 - 8 = 2;
            // with no limit, or when everything fits, the badge is hidden.
            int quantity = rowsPerCategory == 0 ? 0 : categoryRegion.size() - rowsPerCategory * itemPager.cellCount;
            if(position == 0) {
                resultView.requestFocus();
            }
            holder.headerView.setTag(row);
            if(quantity > 0) {
                holder.quantityView.setVisibility(View.VISIBLE);
                // Shows the count, a space and the upper-cased R.string.more text.
                holder.quantityView.setText(String.valueOf(quantity) + " " + getContext().getString(R.string.more).toUpperCase());
            } else {
                holder.quantityView.setVisibility(View.GONE);
            }
        } else if(row.count == RowType.ITEM_TYPE - 1) {
            ItemPageRow itemRow = (ItemPageRow) row;
            ContentKind kind = itemRow.recursive ? ContentKind.ITEMS_RECURSIVE : ContentKind.ITEMS;
            List<BaseEntity> itemList = loadEntities(itemRow.folder, kind);

            List<BaseEntity> cellItems = new ArrayList<>();
            // The page's slice, clipped to the list: page 2 of 10 items with 4 cells covers
            // indices 8 to 9.
            int startRange = itemRow.pageIndex * itemPager.cellCount;
            int endRange = startRange + itemPager.cellCount;
            for (int index = startRange; index < endRange; index++) {
                if (index >= itemList.size()) {
                    break;
                }
                BaseEntity baseEntity = itemList.get(index);
                cellItems.add(baseEntity);
            }
            // The recycled view, if any, goes to GridProductAdapter, which returns the row to
            // show.
            resultView = itemPager.buildRow(resultView, cellItems);
        }

        return resultView;
    }

    @Override
    public final boolean isLargeImageMode() {
        return dirty;
    }

    @Override
    public final void onBind() {
        dirty = false;
    }
}
