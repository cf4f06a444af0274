/*
 * Shows one folder of the menu in two panels: a horizontal strip of its subfolders and a list of
 * the items in the selected one. onCreateView restores the folder and the subcategory index, binds
 * and styles the views and builds an order broadcast receiver. onResume registers that receiver
 * and calls updateCategories, which fills the strip and selects the remembered index;
 * loadSelectedItems then fills the item list from the strip's selected child. The field
 * subcategoryIndex carries the selection between clicks, saved state and updateCategories, and
 * order broadcasts call refresh to redraw rows and the order button.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlara.ecat.commonui.activity.ItemViewV2SliderFragmentActivity;
import com.ixlara.ecat.commonui.widgets.CenterLockHorizontalScrollView;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.ItemModifier;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithDescription;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithImage;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithName;
import com.ixlara.md.core.data.domainentities.BaseLicense;

import java.util.List;

public class CategoryMenuFragment extends Fragment implements Refreshable {
	
	/**
	 * Log tag used when unregistering the receiver fails in onPause.
	 */
	private static final String TAG = CategoryMenuFragment.class.getSimpleName();

    /**
     * The same keys serve both the creation arguments and the saved instance state, so
     * onCreateView can look in either with one key.
     */
    private static final String FOLDER_KEY = Folder.class.getSimpleName(),
    		                    SUBCATEGORY_INDEX_KEY = "SUBCATEGORY_INDEX";
    
    /**
     * Set only in onCreateView, and only when a container is given; the other methods read it on
     * the assumption that the views exist.
     */
    private CatalogViews views;
    /**
     * Folder whose contents are shown; taken from saved state or arguments and replaced by the
     * result of EntityRepository.refreshEntity.
     */
    Folder folder;
    /**
     * Id of the strip child to select; a boxed Integer so that "no selection requested" survives
     * as null in the bundles.
     */
    Integer subcategoryIndex;
    
    /**
     * Packs the folder as a Parcelable and the index as a Serializable under the keys onCreateView
     * reads back; a null index is allowed.
     */
    public static CategoryMenuFragment newInstance(Folder folder, Integer subcategoryIndex) {
    	CategoryMenuFragment browser = new CategoryMenuFragment();
    	Bundle args = new Bundle();
		args.putParcelable(FOLDER_KEY, folder);
		args.putSerializable(SUBCATEGORY_INDEX_KEY, subcategoryIndex);
        browser.setArguments(args);
        return browser;    	
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// With no container the method builds nothing and returns null.
    	View rootView = null;
    	if(container != null) {
            rootView = inflater.inflate(R.layout.catalog_browser_for_customer_2_panel, container, false);

            final Bundle arguments = getArguments();
            // Saved state wins over arguments: after a recreation the saved folder is used, and
            // the argument is read only when the saved one is missing.
            folder = (savedInstanceState == null ? null : (Folder)savedInstanceState.getParcelable(FOLDER_KEY));
    		if(folder == null) {
    			folder = (arguments != null ? (Folder)arguments.get(FOLDER_KEY) : null);
    		}
            if(folder != null)
                folder = EntityRepository.refreshEntity(folder);
            
    		// Same precedence as the folder: a saved index of 3 beats an argument of 1, and the
    		// argument is used only when nothing was saved.
    		subcategoryIndex = (Integer)(savedInstanceState == null ? null : (Integer)savedInstanceState.getSerializable(SUBCATEGORY_INDEX_KEY));
    		if(subcategoryIndex == null) {
    			subcategoryIndex = (arguments != null ? (Integer)arguments.getSerializable(SUBCATEGORY_INDEX_KEY) : null);
    		}
                
            views = new CatalogViews();
            views.actionBarContainer = rootView.findViewById(R.id.lyt_action_bar_container);
    		views.searchButton = rootView.findViewById(R.id.btn_search);
    		views.orderButton = rootView.findViewById(R.id.btn_order);
            views.headerView = rootView.findViewById(R.id.lyt_header);
            views.categoryView = rootView.findViewById(R.id.lyt_catalog_category);
            views.subcategoryList = (CenterLockHorizontalScrollView)rootView.findViewById(R.id.lst_subcategories);
            views.subcategoryDescriptionContainer = rootView.findViewById(R.id.lyt_selected_subcategory_description);
            views.subcategoryDescriptionView = (TextView)rootView.findViewById(R.id.txt_selected_subcategory_description);            
            views.itemList = (ListView)rootView.findViewById(R.id.lst_items);

            Drawable tintedDrawable = DrawableHelper.getTintedDrawable(getActivity(), R.drawable.bg_search_2_panel_theme_gray);
            views.actionBarContainer.setBackgroundDrawable(tintedDrawable);

            // The category header is optional in the layout; only when it exists does it get the
            // selected background and the header a transparent one.
            if(views.categoryView != null) {
                tintedDrawable = DrawableHelper.getTintedDrawable(getActivity(), R.drawable.bg_category_selected_2_panel_theme_gray);
                views.categoryView.setBackgroundDrawable(tintedDrawable);
                PickerStyler.setBackgroundColor(views.headerView, PickerStyler.getColor(getActivity(), R.color.transparent));
            }

            tintedDrawable = DrawableHelper.getTintedDrawable(getActivity(), R.drawable.bg_subcategory_2_panel_theme_gray);
            views.subcategoryDescriptionContainer.setBackgroundDrawable(tintedDrawable);

            tintedDrawable = DrawableHelper.getTintedDrawable(getActivity(), R.drawable.bg_subcategory_selected_description_2_panel_theme_gray);
            views.subcategoryDescriptionView.setBackgroundDrawable(tintedDrawable);

            tintedDrawable = DrawableHelper.getTintedDrawable(getActivity(), R.drawable.bg_2_panel_theme_gray);
            views.itemList.setBackgroundDrawable(tintedDrawable);

            // Hidden until loadSelectedItems finds a subcategory description to show.
            views.subcategoryDescriptionContainer.setVisibility(View.GONE);

            views.itemList.setSelector(PickerStyler.getListSelector(getActivity()));

            PickerStyler.setBackgroundColor(views.searchButton, PickerStyler.getColor(getActivity(), R.color.transparent));
            PickerStyler.setBackgroundColor(views.orderButton, PickerStyler.getColor(getActivity(), R.color.transparent));

    		views.searchButton.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    	    	    getActivity().onSearchRequested();
    			}
    		});

            views.orderButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    OrderDialogFragment.show(getActivity(), BusinessHelper.getThemeResId());
                }
            });

            Drawable subcategoryBackground = DrawableHelper.getTintedDrawable(getActivity(), R.drawable.bg_subcategory_2_panel_theme_gray);
    		Drawable unselectedItemBackground = DrawableHelper.getTintedDrawable(getActivity(), R.drawable.bg_subcategory_unselected_2_panel_theme_gray);

            Drawable focusedItemBackground = DrawableHelper.getTintedDrawable(getActivity(), R.drawable.bg_subcategory_focused_2_panel_theme_gray);
    		Drawable selectedItemBackground = DrawableHelper.getTintedDrawable(getActivity(), R.drawable.bg_subcategory_selected_2_panel_theme_gray);

    		views.subcategoryList.setHeight((int)getResources().getDimension(R.dimen.customer_view_2_panel_header_height));
    		views.subcategoryList.setChildViewWidth((int)getResources().getDimension(R.dimen.customer_view_subcategory_view_width));
    		BackgroundImageHelper.setViewBackground(views.subcategoryList, subcategoryBackground);
    		views.subcategoryList.setBackgroundUnselectedItem(unselectedItemBackground);
    		views.subcategoryList.setBackgroundFocusedItem(focusedItemBackground);
    		views.subcategoryList.setBackgroundSelectedItem(selectedItemBackground);
    		// The strip reports the clicked child; its view id becomes the new index before the
    		// item list is reloaded.
    		views.subcategoryList.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    	    		subcategoryIndex = v.getId();
    	    		loadSelectedItems();
    			}
    		});    		

            // Created here but registered only in onResume and unregistered in onPause, so order
            // events are handled only while the fragment is resumed.
            broadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // The event is read from a serializable extra keyed by the enum's class name;
                    // intents without it are ignored.
                    OrderManager.OrderEvent event = (OrderManager.OrderEvent) intent.getSerializableExtra(OrderManager.OrderEvent.class.getName());
                    if (event == null)
                        return;

                    // Each of these six order events triggers refresh; any other event is ignored.
                    switch (event) {
                        case ORDER_DETAILS_HAVE_CHANGED:
                        case ORDER_HAS_BEEN_CREATED:
                        case ORDER_HAS_BEEN_CLOSED:
                        case ORDER_ITEM_HAS_CHANGED:
                        case ORDER_HAS_BEEN_SYNCHRONIZED:
                        case ORDER_HAS_BEEN_DISCARDED: {
                            refresh();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            };
            updateOrderButton();
        }
    	return rootView;
    }

    /**
     * The button is visible only when guest ordering is allowed and the cart holds at least one
     * item; with 0 items it is GONE. The options menu is then invalidated, and any Exception or
     * NoSuchMethodError from that call is swallowed.
     */
    private void updateOrderButton() {

        boolean shouldShow = UrlHelper.isGuestOrderingAllowed() && Cart.getInstance().orderManager.orderItems.size() > 0;
        views.orderButton.setVisibility(shouldShow ? View.VISIBLE : View.GONE);

        try {
            getActivity().invalidateOptionsMenu();
        }
        catch(Exception e){/*probably not supported on this platform*/}
        catch(NoSuchMethodError err){/*probably not supported on this platform*/}
    }

    private BroadcastReceiver broadcastReceiver;

    /**
     * The row's tag is the ItemViewHolder set in ItemAdapter.getView; its entity is cast to
     * Product and opened in the item slider activity.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(AdapterView<?> parentView, View clickedView, int itemIndex, long id) {
            final Product item = (Product)((ItemAdapter.ItemViewHolder)clickedView.getTag()).entity;
            Intent itemSlider = ItemViewV2SliderFragmentActivity.createIntent(getActivity(), item);
            getActivity().startActivity(itemSlider);
        }
    };

    /**
     * Hides the description first so it reappears only for a subcategory that has one. If the
     * strip has no selected child, the item list adapter is cleared.
     */
    private void loadSelectedItems() {

    	final View selectedView = views.subcategoryList.getSelectedView();
    	views.subcategoryDescriptionContainer.setVisibility(View.GONE);
    	
    	if(selectedView != null) {
    		// Re-reads the index from the selected view, so the stored value always matches what
    		// the strip shows.
    		subcategoryIndex = selectedView.getId();    	
	    	final Folder selectedCategory = (Folder)((CatalogBrowserFragment.CategoryAdapter.CategoryViewHolder)selectedView.getTag()).entity;
	    	List<BaseEntity> items;
	    	
	    	// A null entity or the synthetic id -1 lists the items directly in the parent folder;
	    	// any other subcategory lists its own items.
	    	if(selectedCategory != null && selectedCategory.id != -1) {
	    		items = MenuManager.getMenuItemList(selectedCategory, MenuManager.ItemListFilter.ITEMS, true);
	        	// The description is shown only when the business parameter is on and the
	        	// description is non-empty.
	        	if(BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_SUBCATEGORY_DESCRIPTION) 
	        			&& !TextUtils.isEmpty(selectedCategory.description)) {
	        		views.subcategoryDescriptionContainer.setVisibility(View.VISIBLE);
	        		views.subcategoryDescriptionView.setText(selectedCategory.description);        
	        	}
	    	} else {
	    		items = MenuManager.getMenuItemList(folder, MenuManager.ItemListFilter.ITEMS, true);
	    	}
	    	final ItemAdapter itemAdapter = new ItemAdapter(getActivity(), items);
	    	views.itemList.setAdapter(itemAdapter);
	    	// Set again with each new adapter; the listener itself is the shared field above.
	    	views.itemList.setOnItemClickListener(itemClickListener);
    	} else {
    		views.itemList.setAdapter(null);
    	}
    }
    
    static final class CatalogViews {
    	
    	public View actionBarContainer;
    	public View searchButton;
        public View orderButton;
    	public View headerView;
    	public View categoryView;
    	public CenterLockHorizontalScrollView subcategoryList;
    	public View subcategoryDescriptionContainer;
    	public TextView subcategoryDescriptionView;
    	public ListView itemList;
    }
    
    /**
     * notifyDataSetChanged makes the list call getView again for its rows, which rebinds their add
     * buttons; the order button is then updated to match the cart.
     */
    @Override
    public final void refresh() {

        final ItemAdapter adapter = (ItemAdapter)views.itemList.getAdapter();
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateOrderButton();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the refreshed folder and the current index under the same keys onCreateView reads
        // first.
        outState.putParcelable(FOLDER_KEY, folder);
        outState.putSerializable(SUBCATEGORY_INDEX_KEY, subcategoryIndex);
    	super.onSaveInstanceState(outState);
    }
    
    /**
     * Categories are rebuilt on every resume, so returning from the item slider shows the current
     * folder contents.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(OrderManager.ORDER_UPDATE_ACTION);
		LocalBroadcastHelper.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
        updateCategories();
    }
    
    /**
     * A failed unregister is logged rather than thrown, so onPause always reaches super.onPause.
     */
    @Override
    public void onPause() {
        try {
            LocalBroadcastHelper.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        } catch(Exception e) {
            Logger.logError(TAG, e);
        }
    	super.onPause();
    }

    /**
     * Does nothing without a folder. When the category header exists it is bound to the folder,
     * and tapping the header finishes the activity.
     */
    final void updateCategories() {

    	if(folder == null)
    		return;
    	
        if(views.categoryView != null) {
            boolean useEmptyIcon = !BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_CATEGORY_ICON);
            boolean useEmptyDescription = !BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_CATEGORY_DESCRIPTION);
            CatalogBrowserFragment.CategoryAdapter.bindView(views.categoryView, folder, useEmptyIcon, useEmptyDescription);
            views.headerView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }
        
        // Items directly in the folder; if there are any, an extra strip entry is needed to reach
        // them.
        final List<BaseEntity> items = MenuManager.getMenuItemList(folder, MenuManager.ItemListFilter.ITEMS, true);
        boolean hasItems = items.size() > 0;
        
        final List<BaseEntity> categories = MenuManager.getMenuItemList(folder, MenuManager.ItemListFilter.CATEGORIES, true);
        if(hasItems) {
        	
        	// Add unclassified category to list categories
        	Folder unclassifiedCategory = new Folder();
        	// The id -1 marks this entry as synthetic; loadSelectedItems sees it and lists the
        	// parent folder's own items.
        	unclassifiedCategory.id = -1;
        	unclassifiedCategory.name = getActivity().getString(R.string.unclassified_items);
        	unclassifiedCategory.setParent(folder);
        	categories.add(unclassifiedCategory);        	
        }
        
        // With SHOW_SUBCATEGORY_ICON off, subcategory entries use empty icons.
        boolean useEmptyIcon = !BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_SUBCATEGORY_ICON);
		final CatalogBrowserFragment.CategoryAdapter subcategoryAdapter = new CatalogBrowserFragment.CategoryAdapter(getActivity(), categories, useEmptyIcon, true, true);

        // The strip is hidden when there is nothing to choose: no entries, or only the
        // unclassified one. With 0 subfolders and some items the size is 1 and hasItems is true,
        // so it is GONE; with 1 subfolder and no items it stays VISIBLE.
        if(categories.size() == 0 || (categories.size() == 1 && hasItems))
        	views.subcategoryList.setVisibility(View.GONE);
        else
            views.subcategoryList.setVisibility(View.VISIBLE);

        views.subcategoryList.setAdapter(subcategoryAdapter);
        
		// When selectItem returns false, the item list is filled here from whatever the strip
		// reports as selected, or cleared if nothing is.
		if(!views.subcategoryList.selectItem(subcategoryIndex))
			loadSelectedItems();
    }

    /**
     * Builds one row per entity; getView casts each item to IEntityWithName,
     * IEntityWithDescription and Product, so the list must hold only such entities.
     */
    public static final class ItemAdapter extends BaseAdapter {

        /**
         * Kept by reference as passed in; the adapter never changes it.
         */
        private List<BaseEntity> items;
        private LayoutInflater inflater;
        private FragmentActivity activity;


        public ItemAdapter(FragmentActivity activity, List<BaseEntity> items) {
            this.activity = activity;
            this.inflater = LayoutInflater.from(activity);
            this.items = items;
        }

        @Override
        public final long getItemId(int index) {
            // The row id is just its position.
            return index;
        }

        @Override
        public final int getCount() {
            // getCount and getItem lock the same monitor, the adapter itself.
            synchronized (this) {
                return items.size();
            }
        }

        @Override
        public final Object getItem(int index) {
            synchronized (this) {
                return items.get(index);
            }
        }

        @Override
        public final View getView(int index, View convertView, ViewGroup parentView) {
            Integer placeHolderResId;

            final BaseEntity item = (BaseEntity) getItem(index);

            ItemViewHolder vh;
            // A new row is inflated and its child views are looked up once and cached in an
            // ItemViewHolder tag; a recycled row reuses that holder.
            if (convertView == null) {

                vh = new ItemViewHolder();

                convertView = inflater.inflate(R.layout.catalog_item_row, null);

                vh.imageView = (ImageView)convertView.findViewById(R.id.image);
                vh.nameView = (TextView)convertView.findViewById(R.id.txt_name);
                vh.descriptionView = (TextView)convertView.findViewById(R.id.txt_description);
                vh.limitedLicenseView = (TextView)convertView.findViewById(R.id.lbl_limited_license);
                vh.statusView = (TextView)convertView.findViewById(R.id.txt_status);
                vh.limitedLicenseView.setVisibility(View.GONE);

                vh.priceHolder.root = convertView.findViewById(R.id.lyt_price);
                vh.priceHolder.discountView = (TextView)convertView.findViewById(R.id.txt_price_without_discount);
                vh.priceHolder.priceView = (TextView)convertView.findViewById(R.id.txt_price);
                vh.priceHolder.addButton = (ImageView)convertView.findViewById(R.id.btn_add_order_item);
                vh.priceHolder.countView = (TextView)convertView.findViewById(R.id.txt_quantity);
                PickerStyler.setBackgroundColor(convertView, PickerStyler.getColor(activity, R.color.transparent));
                convertView.setTag(vh);

            }
            else {
                vh = (ItemViewHolder) convertView.getTag();
            }

            // Stored so the list's click listener can recover the entity from the row tag.
            vh.entity = item;
            vh.nameView.setText(((IEntityWithName) item).getName());
            vh.descriptionView.setText(((IEntityWithDescription) item).getDescription());

            DialogHelper.showUnavailableStatus(vh.statusView, item);

            final boolean isLightTheme = DrawableHelper.isColorLight(ThemeUtils.getThemeColor(activity, R.attr.mdColorTheme100));
            EntityImage image = (item instanceof IEntityWithImage ? ((IEntityWithImage)item).getImage() : null);

            // The placeholder always uses the UNDEFINED type icon; the tint flag is the inverse of
            // theme lightness, so a light theme passes false.
            final ItemTypes.ItemType itemType = ItemTypes.ItemType.UNDEFINED;
            final Drawable placeHolderDefaultDrawable = DrawableHelper.getTintedDrawableForTheme(activity, itemType.getIcon(true), !isLightTheme);

            // An image exists but the license does not allow showing it
            boolean isImageLimited = BackgroundImageHelper.hasClientImage(image, EntityImage.ClientImageType.BIG_ROUNDED) && !LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.IMAGE_SHOW);
            // A placeholder resource is passed only when the image is limited; otherwise null.
            placeHolderResId = (isImageLimited ? LayoutConstants.DEFAULT_CODE : null);

            vh.limitedLicenseView.setVisibility(isImageLimited ? View.VISIBLE : View.GONE);

            BackgroundImageHelper.setEntityImageWithAlpha(vh.imageView, item, image, EntityImage.ClientImageType.BIG_ROUNDED, placeHolderDefaultDrawable, placeHolderResId);

            // Binds the row's add button; adding a product to the cart that throws is reported
            // through the app callbacks' showError instead of propagating.
            OrderItems.updateAddButton(this.activity, vh.priceHolder, (Product) item, new OrderItems.ProductAddedListener() {

                @Override
                public void onProductAdded(Product product, Price price, int quantity, List<ItemModifier> selectedModifiers, String orderItemName) {

                    try {
                        Cart.getInstance().addItem(product, price, quantity, selectedModifiers, orderItemName);
                    } catch (Exception e) {
                        AppContext.getCallbacks().showError(ItemAdapter.this.activity, e);
                    }
                }
            });

            return convertView;
        }

        public static final class ItemViewHolder {

            public BaseEntity entity;
            public ImageView imageView;
            public TextView nameView;
            public TextView descriptionView;
            public TextView statusView;
            public TextView limitedLicenseView;
            /**
             * Created eagerly so getView can fill its fields right after inflating a row.
             */
            public OrderItems.ProductViewHolder priceHolder = new OrderItems.ProductViewHolder();
        }
    }
}
