package unnamed;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Provides view cells for grid rows.
 * Each row holds one or more cells, each wrapped in its own frame layout.
 */
public abstract class CellRowAdapter<T> {

    public Integer cellCount;
    protected FragmentActivity activity;
    private LayoutInflater inflater;
    private int styleResId;
    protected Context context;
    protected int cellMarginStart;
    protected int cellMarginEnd;

    /**
     * @param cellCount Number of cells to display in a single row
     */
    public CellRowAdapter(FragmentActivity activity, int styleResId, Integer cellCount, Integer cellWidthDpi) {
        this.activity = activity;
        // cellWidthDpi must be non-null and non-zero here. Null fails on unboxing, and zero throws
        // ArithmeticException.
        if (cellCount == null) {
            int width_dp = (int) DisplayUtils.getScreenWidthDp(this.activity);
            // This is integer division done before the float conversion. For example, 411 dp / 100
            // gives 4 cells, and 360 / 100 gives 3.
            float number = width_dp / cellWidthDpi;

            // Results below 4 collapse to a single cell and results above 6 are capped, so a
            // derived count is 1, 4, 5 or 6.
            if (number < 4) {
                number = 1;
            } else if (number > 6) {
                number = 6;
            }
            cellCount = (int) number;
        }
        this.cellCount = cellCount;
        // The 3 dp margins are applied only to the outer edge of the first and last cells.
        cellMarginStart = (int) (float) DisplayUtils.dpToPx(this.activity, 3);
        cellMarginEnd = (int) (float) DisplayUtils.dpToPx(this.activity, 3);
        this.styleResId = styleResId;
        // The themed wrapper makes inflated cells use styleResId. The inflater is cloned so it
        // inflates against that themed context, not the activity.
        ContextThemeWrapper cw = new ContextThemeWrapper(activity, this.styleResId);
        context = cw;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater = inflater.cloneInContext(context);
    }

    /**
     * @param rowView - row to recycle, or null to build a new one
     * @param items - items to show in the row's cells
     * @return view with one or more cells
     */
    public final View buildRow(View rowView, List<T> items) {
        LinearLayout row;
        // If no row was provided then we generate a new one
        // sometimes we may want to recycle a row, such as in recycler view
        if (rowView == null || !(rowView instanceof LinearLayout)) {
            row = new LinearLayout(activity);
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            row = (LinearLayout) rowView;
        }
        /*
         * For each cell wrap it in a frame layout;
         * only the first and last cells get outer margins
         */
        for (int rowCol = 0; rowCol < cellCount; rowCol++) {
            T item = null;
            if (rowCol < items.size()) {
                item = items.get(rowCol);
            }

            // See if the cell wrapper was already generated
            FrameLayout cellWrapper;
            boolean isNewlyGenerated;
            // Reused wrappers keep the margins and weight they were created with.
            if (row.getChildAt(rowCol) != null && row.getChildAt(rowCol) instanceof FrameLayout) {
                cellWrapper = (FrameLayout) row.getChildAt(rowCol);
                isNewlyGenerated = false;
            } else {
                cellWrapper = new FrameLayout(activity);
                // Width 0 with weight 1 splits the row width equally among the cells.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                cellWrapper.setLayoutParams(lp);
                ((LinearLayout.LayoutParams) cellWrapper.getLayoutParams()).setMargins(
                    rowCol == 0 ? cellMarginStart : 0,
                    0,
                    rowCol == (cellCount - 1) ? cellMarginEnd : 0,
                    0);
                isNewlyGenerated = true;
                // bindCell also receives null for empty slots, so implementations must accept a
                // null item.
                View cell = getCellView(null, item);
                if (item == null) {
                    cell.setVisibility(View.GONE);
                } else {
                    cell.setVisibility(View.VISIBLE);
                }
                cellWrapper.addView(cell);
                row.addView(cellWrapper);
            }
            if (!isNewlyGenerated) {
                View existingCell = cellWrapper.getChildAt(0);
                getCellView(existingCell, item);
                if (item == null) {
                    if (existingCell != null) {
                        existingCell.setVisibility(View.GONE);
                    }
                } else {
                    if (existingCell != null) {
                        existingCell.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        return row;
    }

    /**
     * @param recycledCell - the cell view to fill
     * @param item - the item shown in the cell, or null for an empty cell
     */
    protected abstract void bindCell(View recycledCell, T item);

    private View getCellView(View existingCell, T item) {
        View cellView = null;
        if (existingCell != null) {
            cellView = existingCell;
        }

        if (cellView == null) {
            // Only newly inflated cells get the white background and shadow. Recycled cells keep
            // what they were given.
            cellView = inflater.inflate(LayoutAndIdResources.LayoutResources.bucket_element, null);

            final View lyt_cell = cellView.findViewById(LayoutAndIdResources.IdResources.lyt_cell);
            final View lyt_cell_shadow = cellView.findViewById(LayoutAndIdResources.IdResources.lyt_cell_shadow);
            DisplayUtils.setBackgroundColor(lyt_cell, DisplayUtils.getColor(context, android.R.color.white));
            Context context = this.context;
            int shadow_top_color_int = ThemeUtils.getThemeColor(context, R.attr.mdColorTheme100);
            // The shadow fades from the theme colour at 50% alpha down to transparent.
            shadow_top_color_int = DrawableTints.colorWithAlphaPercent(shadow_top_color_int, 50);

            int shadow_bot_color_int = context.getResources().getColor(android.R.color.transparent);
            int shadow_corner_radius = (int) DisplayUtils.dpToPx(context,  3);
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { shadow_top_color_int, shadow_bot_color_int });
            // The pairs run top-left, top-right, bottom-right, bottom-left, so only the bottom
            // corners are rounded by 3 dp.
            gd.setCornerRadii(new float[]{0, 0, 0, 0, shadow_corner_radius, shadow_corner_radius, shadow_corner_radius, shadow_corner_radius});
            gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            DisplayUtils.setBackgroundDrawable(lyt_cell_shadow, gd);
        }
        bindCell(cellView, item);
        return cellView;
    }
}
