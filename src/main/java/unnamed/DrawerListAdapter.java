/*
 * Feeds a drawer list from ItemCount rows of three kinds: header, item and divider. Each row
 * object carries its zero-based view type in its count field and the layout resource to inflate in
 * its tagId field. The nested HeaderItem, DrawerItem and DividerItem constructors fix both values,
 * so getItemViewType and getView read them straight from the row. getView inflates a layout and
 * caches a holder in the view's tag only when it is given no recycled view. It then binds the
 * row's text and icon and, for the header, a license label picked through LicenseChecker.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlara.md.core.data.domainentities.License;

import java.util.List;

public final class DrawerListAdapter extends ArrayAdapter<ItemCount> {

    /**
     * Built once from the constructor's context and used for every inflation in getView.
     */
    private final LayoutInflater inflater;

    public DrawerListAdapter(Context context, List<ItemCount> itemList) {
        // The base adapter's layout resource is passed as -1 because getView is overridden and
        // inflates each row's own layout.
        super(context, -1);

        inflater = LayoutInflater.from(context);

        setItems(itemList);
    }

    /**
     * Clears first and then re-adds each item in order, so the adapter ends up holding exactly the
     * given list; an empty list leaves it empty.
     */
    public final void setItems(List<ItemCount> itemList) {
        this.clear();
        for (ItemCount item : itemList) {
            this.add(item);
        }
    }

    @Override
    public final int getViewTypeCount() {
        // One view type per ViewType id (three), which covers the 0 to 2 range that
        // getItemViewType returns.
        return ViewType.copyTypes().length;
    }

    @Override
    public final int getItemViewType(int position) {
        // The row's count field already holds the zero-based type, e.g. a DrawerItem stores
        // TYPE_ITEM - 1 = 1.
        ItemCount item = getItem(position);
        return item.count;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        ItemCount item = getItem(position);

        int type = item.count;

        ItemViewHolder itemViewHolder = null;
        HeaderViewHolder headerViewHolder = null;

        // Only a fresh view is inflated and given a holder. A recycled view comes back only for
        // the same view type, so its tag holds the matching holder kind.
        if (view == null) {
            if (type == ViewType.TYPE_HEADER - 1) {
                int layoutId = item.tagId;
                view = inflater.inflate(layoutId, null);
                headerViewHolder = new HeaderViewHolder();
                headerViewHolder.container = view.findViewById(R.id.lyt_container);
                headerViewHolder.title = (TextView) view.findViewById(R.id.txt_title);
                headerViewHolder.description = (TextView) view.findViewById(R.id.txt_description);
                headerViewHolder.license = (TextView) view.findViewById(R.id.txt_license);
                view.setTag(headerViewHolder);
            } else if (type == ViewType.TYPE_ITEM - 1) {
                int layoutId = item.tagId;
                view = inflater.inflate(layoutId, null);
                itemViewHolder = new ItemViewHolder();
                itemViewHolder.icon = (ImageView) view.findViewById(R.id.icon);
                itemViewHolder.title = (TextView) view.findViewById(R.id.txt_title);
                itemViewHolder.description = (TextView) view.findViewById(R.id.txt_description);
                itemViewHolder.count = (TextView) view.findViewById(R.id.txt_count);
                view.setTag(itemViewHolder);
            } else if (type == ViewType.TYPE_DIVIDER - 1) {
                int layoutId = item.tagId;
                // Divider layouts get no holder and nothing is bound to them later.
                view = inflater.inflate(layoutId, null);
            }
        } else {
            // For a recycled divider neither branch matches, so both holders stay null; nothing
            // below reads them for that type.
            if (type == ViewType.TYPE_HEADER - 1) {
                headerViewHolder = (HeaderViewHolder) view.getTag();
            } else if (type == ViewType.TYPE_ITEM - 1) {
                itemViewHolder = (ItemViewHolder) view.getTag();
            }
        }

        if (type == ViewType.TYPE_HEADER - 1) {
            HeaderItem drawerItem = (HeaderItem) item;
            // The header icon is applied to the whole container through BusinessHelper, not to an
            // image view.
            BusinessHelper.applyBusinessImage(headerViewHolder.container, true, drawerItem.icon);
            headerViewHolder.title.setText(drawerItem.title);
            // Visibility is set on every bind because a recycled view may still carry the previous
            // row's state; GONE keeps an absent description from taking space.
            if (drawerItem.description != null) {
                headerViewHolder.description.setVisibility(View.VISIBLE);
                headerViewHolder.description.setText(drawerItem.description);
            } else {
                headerViewHolder.description.setVisibility(View.GONE);
            }
            if (!drawerItem.showLicense) {
                headerViewHolder.license.setVisibility(View.GONE);
            } else {
                headerViewHolder.license.setVisibility(View.VISIBLE);
                // Checks premium first, then lite, then trial, so the label shows the first tier
                // that has a valid license. With none valid, a fixed string resource is shown in
                // its own colour. Premium and trial use the same colour string.
                License premiumLicense = LicenseChecker.getValidPremiumLicense();
                if (premiumLicense != null) {
                    headerViewHolder.license.setText(LicenseChecker.getLicenseTypeLabel(premiumLicense));
                    headerViewHolder.license.setTextColor(Color.parseColor("#c800ff00"));
                } else {
                    License liteLicense = LicenseChecker.getValidLiteLicense();
                    if (liteLicense != null) {
                        headerViewHolder.license.setText(LicenseChecker.getLicenseTypeLabel(liteLicense));
                        headerViewHolder.license.setTextColor(Color.parseColor("#c8ffff00"));
                    } else {
                        License trialLicense = LicenseChecker.getValidTrialLicense();
                        if (trialLicense != null) {
                            headerViewHolder.license.setText(LicenseChecker.getLicenseTypeLabel(trialLicense));
                            headerViewHolder.license.setTextColor(Color.parseColor("#c800ff00"));
                        } else {
                            headerViewHolder.license.setText(R.string.license_extension);
                            headerViewHolder.license.setTextColor(Color.parseColor("#c8eeeeee"));
                        }
                    }
                }
                // Reattached on each bind while the label is visible; a tap opens the main screen
                // through the app callbacks with this adapter's context.
                headerViewHolder.license.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        AppContext.getCallbacks().openMain(getContext());
                    }
                });
            }
        } else if (type == ViewType.TYPE_ITEM - 1) {
            DrawerItem drawerItem = (DrawerItem) item;
            // The drawable is loaded from the row's resource id on every bind, so a recycled view
            // never keeps the previous row's icon.
            Drawable icon = DrawableHelper.loadThemedDrawable(getContext(), drawerItem.iconRes, true);
            itemViewHolder.icon.setImageDrawable(icon);
            itemViewHolder.title.setText(drawerItem.title);
            if (drawerItem.description != null) {
                itemViewHolder.description.setVisibility(View.VISIBLE);
                itemViewHolder.description.setText(drawerItem.description);
            } else {
                itemViewHolder.description.setVisibility(View.GONE);
            }
            // This is DrawerItem's own String count, which hides the int view-type count inherited
            // from ItemCount; getView reads the int through its ItemCount reference.
            if (drawerItem.count != null) {
                itemViewHolder.count.setVisibility(View.VISIBLE);
                itemViewHolder.count.setText(drawerItem.count);
            } else {
                itemViewHolder.count.setVisibility(View.GONE);
            }
        }

        return view;
    }

    // Row type ids; the adapter's view types are these values minus one.
    public static final class ViewType {
        /**
         * Ids start at 1, so every stored view type is id - 1.
         */
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_ITEM = 2;
        public static final int TYPE_DIVIDER = 3;

        private static final int[] values = {TYPE_HEADER, TYPE_ITEM, TYPE_DIVIDER};

        public static int[] copyTypes() {
            // Returns a copy so callers cannot change the shared array.
            return values.clone();
        }

        protected ViewType() {
        }
    }

    static final class ItemViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView description;
        public TextView count;

        private ItemViewHolder() {
        }
    }

    static final class HeaderViewHolder {
        public View container;
        public TextView title;
        public TextView description;
        public TextView license;

        private HeaderViewHolder() {
        }
    }

    /**
     * The private constructor fixes the header view type and layout, and the public one chains to
     * it before setting the content.
     */
    public final static class HeaderItem extends ItemCount {
        Drawable icon;
        String title;
        String description;
        boolean showLicense;

        private HeaderItem() {
            super(ViewType.TYPE_HEADER - 1, R.layout.drawer_list_header);
        }

        public HeaderItem(Drawable icon, String title, String description, boolean showLicense) {
            this();

            this.icon = icon;
            this.title = title;
            this.description = description;
            this.showLicense = showLicense;
        }
    }

    /**
     * The three-argument constructor leaves description and count null, so both views are hidden.
     * The four-argument one sets a description and keeps count null. No constructor here sets
     * count to a value.
     */
    public final static class DrawerItem extends ItemCount {
        public Enum<?> type;
        int iconRes;
        public String title;
        String description;
        String count;

        private DrawerItem() {
            super(ViewType.TYPE_ITEM - 1, R.layout.drawer_list_item);
        }

        public DrawerItem(Enum<?> type, int iconRes, String title) {
            this();

            this.type = type;
            this.iconRes = iconRes;
            this.title = title;
        }

        public DrawerItem(Enum<?> type, int iconRes, String title, String description) {
            this(type, iconRes, title);

            this.description = description;
            this.count = null;
        }
    }

    /**
     * Carries only its view type and divider layout; getView binds nothing for it.
     */
    public final static class DividerItem extends ItemCount{
        public DividerItem() {
            super(ViewType.TYPE_DIVIDER - 1, R.layout.drawer_list_divider);
        }
    }

}
