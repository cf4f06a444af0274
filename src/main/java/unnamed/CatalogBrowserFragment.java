/*
 * Shows the catalogue's root categories in a list under a header with the catalogue name and
 * business logo, and opens the chosen category either in a second panel beside the list or in a
 * separate activity. onCreateView looks up the views and decides once, from the hosting activity's
 * layout, whether the second panel is on screen. onResume then fills the list and, in two-panel
 * mode, selects the saved row again. selectCategory handles both clicks and that restore; it
 * updates currentChoice and the cached second-panel fragment that refresh forwards to, and the
 * adapter's static bindView draws a single row the same way for other screens.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlara.ecat.commonui.fragment.CatalogBrowserForCustomerFragmentActivity;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithDescription;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithImage;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithName;

import java.util.List;

/**
 * Root-category list that either drives a second panel in the same activity or starts a new
 * activity for the chosen category, depending on the hosting layout.
 */
public final class CatalogBrowserFragment extends Fragment implements Refreshable {
    /**
     * Views looked up once in onCreateView; onResume and selectCategory use them, so both depend
     * on onCreateView having run first.
     */
    private PanelViews headerViews;
    /**
     * Set once per view creation from the activity's layout, and it chooses every branch in
     * selectCategory: check the row and update the panel, or start an activity.
     */
    private boolean secondPanelVisible;
    /**
     * Position of the last selected row; 0 until a row is chosen, and kept across recreation under
     * the "curChoice" key.
     */
    private int currentChoice = 0;
    /**
     * Set only in two-panel mode, after a selection; it stays null in one-panel mode, so refresh
     * then does nothing.
     */
    private CategoryMenuFragment secondPanelFragment;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is not attached to the container here because the fragment manager adds it
        // itself.
        View rootView = inflater.inflate(R.layout.catalog_browser_for_customer_1_panel, container, false);
        headerViews = new PanelViews();
        headerViews.headerContainer = rootView.findViewById(R.id.lyt_header_container);
        headerViews.title = (TextView) rootView.findViewById(R.id.txt_catalog_title);
        headerViews.list = (ListView) rootView.findViewById(R.id.lst_categories);
        headerViews.header = rootView.findViewById(R.id.lyt_header);
        headerViews.headerIcon = (ImageView) rootView.findViewById(R.id.img_icon_header);
        Drawable headerContainerBackground = DrawableHelper.getTintedDrawable(getActivity(), R.drawable.bg_logo_customer_view_theme_gray);
        headerViews.headerContainer.setBackgroundDrawable(headerContainerBackground);
        Drawable listBackground = DrawableHelper.getTintedDrawable(getActivity(), R.drawable.bg_category_1_panel_theme_gray);
        headerViews.list.setBackgroundDrawable(listBackground);
        headerViews.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectCategory(position);
            }
        });
        // Two-panel layout: the category list keeps a checked row while the second panel is shown beside it.
        View secondPanel = getActivity().findViewById(R.id.lyt_second_panel);
        // The lookup goes through the activity, so the activity's own layout must already be
        // inflated when this view is created; a missing or hidden panel both mean one-panel mode.
        secondPanelVisible = secondPanel != null && secondPanel.getVisibility() == View.VISIBLE;
        if (secondPanelVisible) {
            headerViews.list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        if (savedInstanceState != null) {
            // Only the saved position is restored here; the row is checked and the panel filled
            // later, in onResume, once the adapter exists.
            currentChoice = savedInstanceState.getInt("curChoice", 0);
        }
        PickerStyler.setBackgroundColor(headerViews.header, PickerStyler.resolveColor(getActivity(), R.color.transparent));
        headerViews.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (getActivity() != null) {
                    // Tapping the header closes the hosting activity and acts as a back action.
                    getActivity().finish();
                }
            }
        });
        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        headerViews.title.setText(UrlHelper.getCatalogName());
        // The adapter is rebuilt on every resume, so changes to the category tree or business
        // parameters show when the user returns to this screen.
        List<BaseEntity> rootCategories = MenuManager.getMenuItemList(FolderUtils.getRootFolder(), MenuManager.ItemListFilter.CATEGORIES, true);
        // A hide flag is true when the business parameter is off; for example, SHOW_CATEGORY_ICON
        // false gives hideIcons true, and bindRow then removes the icon from every row.
        boolean hideIcons = !BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_CATEGORY_ICON);
        boolean hideDescriptions = !BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_CATEGORY_DESCRIPTION);
        CategoryAdapter adapter = new CategoryAdapter(getActivity(), rootCategories, hideIcons, hideDescriptions, false);
        headerViews.list.setAdapter(adapter);
        Drawable defaultForBusiness = getResources().getDrawable(AppInitializer.getAppConfig().getDefaultLogoResId());
        ImageViewHelper.setEntityImage(headerViews.headerIcon, BusinessManager.getCurrentBusiness(), BusinessManager.getCurrentBusiness().getImage(), EntityImage.ClientImageType.THUMBNAIL_ROUNDED, defaultForBusiness);
        if (secondPanelVisible) {
            // This restores the checked row and the panel contents after recreation; with a saved
            // curChoice of 2, row 2 is checked and its folder is shown beside the list.
            selectCategory(currentChoice);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreateView.
        outState.putInt("curChoice", currentChoice);
    }

    private void selectCategory(int position) {
        currentChoice = position;
        // getItemAtPosition returns null when the position is past the end of the list, for
        // example a saved choice from a longer list; in that case entity is null.
        Folder entity = (Folder) headerViews.list.getItemAtPosition(position);
        if (secondPanelVisible) {
            headerViews.list.setItemChecked(position, true);
            // The fragment is found by tag so that a panel the fragment manager restored after
            // recreation is reused instead of being replaced.
            secondPanelFragment = (CategoryMenuFragment) getFragmentManager().findFragmentByTag("SECOND_PANEL_FRAGMENT_TAG");
            if (secondPanelFragment == null) {
                secondPanelFragment = CategoryMenuFragment.newInstance(entity, null);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.lyt_second_panel, secondPanelFragment, "SECOND_PANEL_FRAGMENT_TAG");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                if (!getActivity().isFinishing()) {
                    try {
                        // This commit also works after the state has been saved, at the cost of
                        // possibly losing the change; any exception is reported instead of
                        // crashing, and a finishing activity skips the commit altogether.
                        fragmentTransaction.commitAllowingStateLoss();
                    } catch (Exception e) {
                        AppInitializer.reportSilentException(e);
                    }
                }
            } else {
                CategoryMenuFragment categoryMenuFragment = secondPanelFragment;
                // The subcategory index is cleared only when the folder really changes, so tapping
                // the current category again keeps the panel on the same subcategory; a null on
                // either side counts as a change.
                if (entity == null || categoryMenuFragment.folder == null || entity.id != categoryMenuFragment.folder.id) {
                    categoryMenuFragment.folder = entity;
                    categoryMenuFragment.subcategoryIndex = null;
                }
                categoryMenuFragment.updateCategories();
            }
        } else {
            Intent intent = new Intent();
            intent.setClass(getActivity(), CatalogBrowserForCustomerFragmentActivity.SecondPanelActivity.class);
            // The folder travels as a Parcelable extra keyed by the class's simple name, so the
            // receiving activity has to read it with the same key.
            intent.putExtra(Folder.class.getSimpleName(), (Parcelable) entity);
            startActivity(intent);
        }
    }

    @Override
    public final void refresh() {
        if (secondPanelFragment != null) {
            secondPanelFragment.refresh();
        }
    }

    /**
     * Adapter for category rows; the two display booleans are passed to bindRow as its hide flags,
     * and centerAlign picks the row alignment.
     */
    public static final class CategoryAdapter extends BaseAdapter {
        private List<BaseEntity> entities;
        private LayoutInflater inflater;
        private Context context;
        private boolean showIcons;
        private boolean showDescriptions;
        private boolean centerAlign;

        public CategoryAdapter(Context context, List<BaseEntity> entities, boolean showIcons, boolean showDescriptions, boolean centerAlign) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            this.entities = entities;
            this.showIcons = showIcons;
            this.showDescriptions = showDescriptions;
            this.centerAlign = centerAlign;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            CategoryViewHolder holder;
            // getItem is called before the view is built, so a position past the end gives a null
            // entity, which bindRow would then cast.
            BaseEntity entity = (BaseEntity) getItem(position);
            if (convertView == null) {
                holder = new CategoryViewHolder();
                // The state-list background is built only for new rows; recycled rows keep theirs
                // and take the holder back from the tag.
                convertView = inflater.inflate(R.layout.catalog_subcategory_row, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.txt_name);
                holder.description = (TextView) convertView.findViewById(R.id.txt_description);
                holder.status = (TextView) convertView.findViewById(R.id.txt_status);
                holder.container = (RelativeLayout) convertView.findViewById(R.id.lyt_main_container);
                Context context = this.context;
                // Each drawable is mutated so that the colour filter applied to it does not reach
                // other drawables loaded from the same resource; activated and checked each load
                // their own copy for this reason.
                Drawable bgCategory = context.getResources().getDrawable(R.drawable.bg_category_selected_1_panel_theme_gray).mutate();
                Drawable bgCategoryActivated = context.getResources().getDrawable(R.drawable.bg_category_selected_1_panel_theme_gray).mutate();
                Drawable bgCategorySelected = context.getResources().getDrawable(R.drawable.bg_category_focused_1_panel_theme_gray).mutate();
                Drawable bgCategoryFocused = context.getResources().getDrawable(R.drawable.bg_category_focused_1_panel_theme_gray).mutate();
                Drawable bgCategoryDefault = context.getResources().getDrawable(R.drawable.bg_category_unselected_1_panel_theme_gray).mutate();
                int themeColor = ThemeUtils.getThemeColor(context, R.attr.mdColorTheme100);
                int rippleColor = new ColorAlpha(themeColor).getColor();
                // Every row state is tinted with the theme colour.
                PorterDuffColorFilter backgroundFilter = new PorterDuffColorFilter(rippleColor, PorterDuff.Mode.MULTIPLY);
                TintStateDrawable bgStateList = new TintStateDrawable();
                // States are added from most to least specific: activated, checked, selected,
                // focused, and last the wild card, which matches any state and acts as the default
                // background.
                bgStateList.addStateWithFilter(new int[]{android.R.attr.state_activated}, bgCategoryActivated, backgroundFilter, 255);
                bgStateList.addStateWithFilter(new int[]{android.R.attr.state_checked}, bgCategory, backgroundFilter, 255);
                bgStateList.addStateWithFilter(new int[]{android.R.attr.state_selected}, bgCategorySelected, backgroundFilter, 255);
                bgStateList.addStateWithFilter(new int[]{android.R.attr.state_focused}, bgCategoryFocused, backgroundFilter, 255);
                bgStateList.addStateWithFilter(StateSet.WILD_CARD, bgCategoryDefault, backgroundFilter, 255);
                PickerStyler.applyBackgroundStates(convertView, bgStateList);
                convertView.setTag(holder);
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }
            // The entity is stored on the holder on every bind, because recycled rows move to
            // other positions.
            holder.entity = entity;
            bindRow(context, holder, entity, showIcons, showDescriptions, centerAlign);
            return convertView;
        }

        /**
         * Every entity must implement IEntityWithName and IEntityWithDescription, since both casts
         * are unconditional; an image is optional and checked with instanceof.
         */
        private static void bindRow(Context context, CategoryViewHolder holder, final BaseEntity entity, boolean hideIcon, boolean hideDescription, boolean centerAlign) {
            String name = ((IEntityWithName) entity).getName();
            holder.name.setText(name);
            String description = ((IEntityWithDescription) entity).getDescription();
            // TextUtils.isEmpty covers both null and "", so a category without a description
            // collapses its text view instead of leaving a blank line.
            if (hideDescription || TextUtils.isEmpty(description)) {
                holder.description.setVisibility(View.GONE);
            } else {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(description);
            }
            DialogHelper.showUnavailableStatus(holder.status, entity);
            if (hideIcon) {
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.icon.setVisibility(View.VISIBLE);
                int themeColor = ThemeUtils.getThemeColor(context, R.attr.mdColorTheme100);
                boolean lightColor = DrawableHelper.isColorLight(themeColor);
                EntityImage entityImage = null;
                if (entity instanceof IEntityWithImage) {
                    entityImage = ((IEntityWithImage) entity).getImage();
                }
                // When the entity has no image, a category icon tinted according to whether the
                // theme colour is light becomes the default shown.
                Drawable defaultImage = DrawableHelper.getTintedDrawable(context, ItemTypes.ItemType.CATEGORY.getIcon(false), !lightColor);
                ImageViewHelper.setEntityImage(holder.icon, entity, entityImage, EntityImage.ClientImageType.THUMBNAIL_ROUNDED, defaultImage);
            }
            if (centerAlign) {
                // New params built from the current ones carry over the size only, so a recycled
                // row bound earlier with the other alignment does not keep the old rule.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(holder.container.getLayoutParams());
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                holder.container.setLayoutParams(layoutParams);
            } else {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(holder.container.getLayoutParams());
                layoutParams.addRule(RelativeLayout.ALIGN_LEFT);
                holder.container.setLayoutParams(layoutParams);
            }
        }

        /**
         * This binds a row view that no adapter created and always centres it; a null view is
         * ignored, and the holder is neither tagged nor given the entity.
         */
        public static void bindView(View view, BaseEntity entity, boolean hideIcon, boolean hideDescription) {
            if (view != null) {
                CategoryViewHolder holder = new CategoryViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.name = (TextView) view.findViewById(R.id.txt_name);
                holder.description = (TextView) view.findViewById(R.id.txt_description);
                holder.status = (TextView) view.findViewById(R.id.txt_status);
                holder.container = (RelativeLayout) view.findViewById(R.id.lyt_main_container);
                bindRow(view.getContext(), holder, entity, hideIcon, hideDescription, true);
            }
        }

        /**
         * Per-row view cache kept in the row's tag, so findViewById runs only when a row is first
         * inflated.
         */
        public static final class CategoryViewHolder {
            public BaseEntity entity;
            public ImageView icon;
            public TextView name;
            public TextView description;
            public TextView status;
            public RelativeLayout container;
        }

        @Override
        public final long getItemId(int position) {
            // The id is the position, so ids change whenever the list contents shift.
            return position;
        }

        @Override
        public final int getCount() {
            synchronized (this) {
                return entities.size();
            }
        }

        @Override
        public final Object getItem(int position) {
            synchronized (this) {
                // With 3 entities, position 2 passes (2 >= 2) and position 3 returns null, which
                // selectCategory and getView receive as a null entity.
                if (entities != null && entities.size() - 1 >= position) {
                    return entities.get(position);
                }
                return null;
            }
        }
    }

    /**
     * View references gathered in onCreateView; the private constructor means only the enclosing
     * fragment creates it.
     */
    static final class PanelViews {
        public View headerContainer;
        public TextView title;
        public ListView list;
        public View header;
        public ImageView headerIcon;

        private PanelViews() {
        }
    }
}
