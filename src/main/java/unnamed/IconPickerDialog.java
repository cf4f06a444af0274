/*
 * Shows sixteen fixed item-type icons in a grid inside an alert dialog, reports the tapped one to
 * a listener, then dismisses. The selected icon, tint colour and column count travel in the
 * fragment arguments at creation and in the saved-instance bundle on recreation, under the same
 * three keys. The adapter is built once and bound only when both it and the grid exist, which is
 * why setupAdapter is called at several lifecycle points. The column count is the stored value
 * when positive, otherwise width divided by the medium image size, recomputed before each draw.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import unnamed.ItemTypes.ItemType;

public final class IconPickerDialog extends ImmersiveDialogFragment {

    /**
     * Must be non-null when newInstance or onSaveInstanceState run, because both read its code.
     */
    protected ItemType selectedIcon;
    protected int selectedColor;
    /**
     * Null or non-positive means the column count is computed from width; newInstance replaces the
     * initial 2 with null.
     */
    private Integer columns = 2;
    private IconAdapter adapter;
    /**
     * Optional: when it is null, a tap still dismisses the dialog.
     */
    protected OnIconSelectedListener listener;
    private GridView gridView;

    public interface OnIconSelectedListener {
        void onIconSelected(ItemType iconId);
    }

    public static IconPickerDialog newInstance(ItemType selectedIcon) {
        IconPickerDialog fragment = new IconPickerDialog();
        fragment.selectedIcon = selectedIcon;
        // Colour 0 makes the adapter draw untinted icons.
        fragment.selectedColor = 0;
        // With columns null no COLUMNS_KEY is written, so onCreateDialog reads the missing key as
        // 0 and computes the columns from width.
        fragment.columns = null;
        Bundle args = new Bundle();
        args.putInt("SELECTED_ICON_KEY", fragment.selectedIcon.code);
        args.putInt("SELECTED_COLOR_KEY", fragment.selectedColor);
        if (fragment.columns != null) {
            args.putInt("COLUMNS_KEY", fragment.columns.intValue());
        }
        fragment.setArguments(args);
        return fragment;
    }

    public final void setOnIconSelectedListener(OnIconSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        setupAdapter();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = DialogHelper.wrapDialogContext((Context) getActivity());
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.built_in_gallery_picker, null);
        if (getArguments() != null) {
            // Arguments are read first and saved state second, so after recreation the saved
            // values win.
            this.selectedIcon = ItemType.fromCode(getArguments().getInt("SELECTED_ICON_KEY"));
            this.selectedColor = getArguments().getInt("SELECTED_COLOR_KEY");
            this.columns = Integer.valueOf(getArguments().getInt("COLUMNS_KEY"));
        }
        if (savedInstanceState != null) {
            this.selectedIcon = ItemType.fromCode(savedInstanceState.getInt("SELECTED_ICON_KEY"));
            this.selectedColor = savedInstanceState.getInt("SELECTED_COLOR_KEY");
            this.columns = Integer.valueOf(savedInstanceState.getInt("COLUMNS_KEY"));
            setupAdapter();
        }
        this.gridView = (GridView) layout.findViewById(R.id.grid_gallery);
        // This first pass uses the screen width from DisplayUtils before layout; the pre-draw
        // listener below replaces it with the grid's measured width.
        int numColumns = this.columns == null || this.columns.intValue() <= 0 ? computeColumns(
                DisplayUtils.getScreenWidthDp(getActivity()),
                (int) getActivity().getResources().getDimension(
                        R.dimen.image_size_medium)).intValue() : this.columns
                .intValue();
        this.gridView.setNumColumns(numColumns);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(
                    AdapterView<?> arg0,
                    View arg1,
                    int clickedIndex,
                    long id) {
                if (listener != null) {
                    // The clicked position maps through the adapter's list to an icon code, then
                    // back to its ItemType.
                    listener.onIconSelected(ItemType
                            .fromCode(adapter
                                    .getIconAt(clickedIndex).intValue()));
                }
                IconPickerDialog.this.dismiss();
            }
        });
        // Binding needs gridView, which exists only from this point on; the call also pushes the
        // current selectedIcon into the adapter.
        setupAdapter();
        ViewTreeObserver vto = this.gridView.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // Skips the work once the fragment is no longer added, when getActivity may
                    // return null.
                    if (IconPickerDialog.this.isAdded()) {
                        int width = IconPickerDialog.this.gridView.getWidth();
                        int numColumns = IconPickerDialog.this.columns == null || IconPickerDialog.this.columns.intValue() <= 0 ? IconPickerDialog.computeColumns(
                                width,
                                (int) IconPickerDialog.this.getActivity().getResources().getDimension(
                                        R.dimen.image_size_medium)).intValue()
                                : IconPickerDialog.this.columns.intValue();
                        IconPickerDialog.this.gridView.setNumColumns(numColumns);
                    }
                    // Returning true lets the frame draw. The listener stays registered, so the
                    // column count follows later width changes.
                    return true;
                }
            });
        }
        return new AlertDialog.Builder(context).setView(layout).setTitle(
                R.string.built_in_gallery).create();
    }

    /**
     * Float division truncated to int, never below 1. A width of 1080 with size 240 gives 4.5, so
     * 4 columns; a width of 100 gives about 0.42, raised to 1. A size of 0 gives infinity, which
     * the int cast turns into Integer.MAX_VALUE.
     */
    private static Integer computeColumns(float gridWidth, int imageSize) {
        float columnsFloat = gridWidth / imageSize;
        if (columnsFloat < 1.0f) {
            columnsFloat = 1.0f;
        }
        return (int) columnsFloat;
    }

    private void setupAdapter() {
        // Built at most once per fragment. The list order sets each grid position, while getItemId
        // returns the enum ordinal rather than the position.
        if (isAdded() && this.adapter == null) {
            List<ItemType> items = new ArrayList<>();
            items.add(ItemType.UNDEFINED);
            items.add(ItemType.BACKED);
            items.add(ItemType.BEVERAGE);
            items.add(ItemType.BREAKFAST);
            items.add(ItemType.BURGER);
            items.add(ItemType.CHICKEN);
            items.add(ItemType.DESSERT);
            items.add(ItemType.DRINKS);
            items.add(ItemType.EMPTY);
            items.add(ItemType.FISH);
            items.add(ItemType.MEAT);
            items.add(ItemType.PASTA);
            items.add(ItemType.PIZZA);
            items.add(ItemType.SUSHI);
            items.add(ItemType.TRAY);
            items.add(ItemType.WINE);
            this.adapter = new IconAdapter(items);
        }
        if (this.adapter != null && this.gridView != null) {
            IconAdapter iconAdapter = this.adapter;
            ItemType selected = this.selectedIcon;
            // Compares by identity and only refreshes the rows when the selection actually
            // changed.
            if (iconAdapter.selectedIcon != selected) {
                iconAdapter.selectedIcon = selected;
                iconAdapter.notifyDataSetChanged();
            }
            this.gridView.setAdapter(this.adapter);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("SELECTED_ICON_KEY", this.selectedIcon.code);
        savedInstanceState.putInt("SELECTED_COLOR_KEY", this.selectedColor);
        // columns is unboxed here, so it must be non-null by now; onCreateDialog sets it whenever
        // arguments or saved state are present.
        savedInstanceState.putInt("COLUMNS_KEY", this.columns);
    }

    final class IconAdapter extends BaseAdapter {
        private List<ItemType> items;
        /**
         * Written by setupAdapter and compared by identity in getView to decide which cell gets
         * the outline.
         */
        ItemType selectedIcon;

        final class ViewHolder {
            public View iconView;

            private ViewHolder() {
            }
        }

        private IconAdapter(List<ItemType> items) {
            this.items = items;
        }

        public final int getCount() {
            return this.items.size();
        }

        public final Object getItem(int position) {
            return getIconAt(position);
        }

        public final Integer getIconAt(int position) {
            return this.items.get(position).code;
        }

        public final long getItemId(int position) {
            return this.items.get(position).ordinal();
        }

        public final View getView(int position, View view, ViewGroup parent) {
            if (IconPickerDialog.this.isAdded()) {
                ViewHolder holder;
                // A recycled view reuses the holder stored in its tag, so findViewById runs only
                // when a view is first inflated.
                if (view == null) {
                    view = LayoutInflater.from(IconPickerDialog.this.getActivity())
                            .inflate(R.layout.grid_icon_gallery,
                                    parent,
                                    false);
                    holder = new ViewHolder();
                    holder.iconView = view.findViewById(R.id.img_icon);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                ItemType fromCode = ItemType.fromCode(getIconAt(position).intValue());
                // Colour 0 selects the plain drawable; any other value goes to getTintedDrawable
                // together with 255.
                Drawable img = IconPickerDialog.this.selectedColor == 0 ? DrawableHelper.getDrawable(IconPickerDialog.this.getActivity(), fromCode.getIcon(true), false)
                        : DrawableHelper.getTintedDrawable(IconPickerDialog.this.getActivity(), fromCode.getIcon(true), IconPickerDialog.this.selectedColor, Integer.valueOf(255));
                holder.iconView.setBackgroundDrawable(img);
                if (fromCode == this.selectedIcon) {
                    // Outline marks the currently selected icon
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    // Unit 1 is dip, so the stroke is 2 dp converted to pixels for this screen.
                    // Fill colour 0 leaves the inside transparent.
                    gradientDrawable.setStroke((int) TypedValue.applyDimension(1, 2.0f, IconPickerDialog.this.getResources()
                            .getDisplayMetrics()), 1714664933);
                    gradientDrawable.setColor(0);
                    view.setBackgroundDrawable(gradientDrawable);
                } else {
                    // Needed because views are recycled: without clearing, a reused view would
                    // keep the outline from an earlier selected row.
                    view.setBackgroundDrawable(null);
                }
            }
            return view;
        }
    }

}
