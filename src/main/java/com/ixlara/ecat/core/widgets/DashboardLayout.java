package com.ixlara.ecat.core.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The DashboardLayout is a special layout to display a set of views as an aligned matrix of items.
 * More precisely, the goal is to make maximum use of the space available as well as to make number of rows and number of columns equivalent.
 * The rules for alignment are known to play within the solution space that is composed of number of rows and number of columns that is
 * greater that 1.
 */
public class DashboardLayout extends ViewGroup {

    /**
     * Maximum width of a child within the dashboard layout
     */
    private int maxChildWidth = 0;
    /**
     * Maximum height of a child within the dashboard layout
     */
    private int maxChildHeight = 0;

    public DashboardLayout(Context context) {
        super(context, null);
    }

    public DashboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public DashboardLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Reset on every pass; onLayout relies on these sizes from the latest measure.
        this.maxChildWidth = 0;
        this.maxChildHeight = 0;

        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int widthMeasureSpecInternal = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        final int heightMeasureSpecInternal = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);

        final int childsCount = getChildCount();

        // Find biggest child.
        for (int i = 0; i < childsCount; i++) {
            // First pass: each visible child is measured at most at the available size to find the
            // largest width and height.
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(widthMeasureSpecInternal, heightMeasureSpecInternal);
                this.maxChildWidth = Math.max(this.maxChildWidth, child.getMeasuredWidth());
                this.maxChildHeight = Math.max(this.maxChildHeight, child.getMeasuredHeight());
            }
        }

        final int childWidthMeasureSpecInternal = MeasureSpec.makeMeasureSpec(this.maxChildWidth, MeasureSpec.EXACTLY);
        final int childHeightMeasureSpecInternal = MeasureSpec.makeMeasureSpec(this.maxChildHeight, MeasureSpec.EXACTLY);

        for (int i = 0; i < childsCount; i++) {
            // Second pass: every visible child is forced to exactly the largest size, so all cells
            // are equal.
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthMeasureSpecInternal, childHeightMeasureSpecInternal);
            }
        }

        // This layout asks for the largest child's size, resolved against the parent's specs.
        setMeasuredDimension(
                resolveSize(this.maxChildWidth, widthMeasureSpec),
                resolveSize(this.maxChildHeight, heightMeasureSpec));
    }

    /**
     * Chooses the number of columns and rows whose horizontal and vertical spacing are closest to each other,
     * penalizing combinations that leave an incomplete last row. When adding a column no longer improves the
     * result, the previous column count is used. The visible children are then laid out in that grid.
     * */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childLeft = 0;
        final int childTop = 0;
        int childRight = 0;
        int childBottom = 0;
        final int childsCount = getChildCount();
        int visibleChildsCount = 0;
        int childWidth = 0;
        int childHeight = 0;

        // How many children are visible?
        for (int i = 0; i < childsCount; i++) {
            if (getChildAt(i).getVisibility() != View.GONE) {
                visibleChildsCount++;
            }
        }

        // Nothing to lay out when all children are GONE.
        if (visibleChildsCount == 0) {
            return;
        }

        // Attempts to combine x columns.
        int lastDiff = Integer.MAX_VALUE;
        int cols = 1;
        int rows;
        while (true) {
            // Rows are rounded up: 7 children in 3 columns give (6 / 3) + 1 = 3 rows. Free space
            // is split into cols + 1 gaps, and an incomplete last row multiplies the gap
            // difference by 10.
            final int roundedHeight = ((visibleChildsCount - 1) / cols) + 1;
            final int horizontalSpacing = (r - l - (this.maxChildWidth * cols)) / (cols + 1);
            final int verticalSpacing = (b - t - (this.maxChildHeight * roundedHeight)) / (roundedHeight + 1);
            final int dropping = Math.abs(verticalSpacing - horizontalSpacing) * (cols * roundedHeight != visibleChildsCount ? 10 : 1);

            if (dropping < lastDiff) {
                rows = roundedHeight;
                // A single row ends the search, since more columns cannot help.
                if (rows == 1) {
                    break;
                }
                lastDiff = dropping;
                cols++;
            } else {
                // Goes back to the previous column count. Decrementing the count makes (n / cols)
                // + 1 the rounded-up row count for it. Example: 300 x 300 with four 100 x 100
                // children scores 120, 0, then 330 for 1, 2 and 3 columns, giving 2 x 2.
                cols--;
                visibleChildsCount--;
                rows = (visibleChildsCount / cols) + 1;
                break;
            }
        }

        // Based on cols and rows, define horizontal and vertical spacing
        int horizontalSpacing = (r - l - (this.maxChildWidth * cols)) / (cols + 1);
        int verticalSpacing = (b - t - (this.maxChildHeight * rows)) / (rows + 1);

        // Negative spacing, when children don't fit, is clamped to 0 and the cells shrink to share
        // the space.
        horizontalSpacing = Math.max(0, horizontalSpacing);
        verticalSpacing = Math.max(0, verticalSpacing);

        // Cells fill the space left after the gaps: 300 wide, 2 columns and spacing 33 give (300 -
        // 99) / 2 = 100.
        childWidth = (r - l - ((cols + 1) * horizontalSpacing)) / cols;
        childHeight = (b - t - ((rows + 1) * verticalSpacing)) / rows;

        int countItems = 0;

        // Apply to the items.
        for (int i = 0; i < childsCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Visible children fill the grid row by row in child order.
                final int row = countItems / cols;
                final int col = countItems % cols;

                final int cl = childLeft + (col * childWidth) + ((col + 1) * horizontalSpacing);
                final int ct = childTop + (row * childHeight) + ((row + 1) * verticalSpacing);

                childRight = (horizontalSpacing == 0 && col == (cols - 1)) ? (r - l) : (cl + childWidth);
                childBottom = (verticalSpacing == 0 && row == (rows - 1)) ? (b - t) : (ct + childHeight);

                child.layout(cl, ct, childRight, childBottom);

                countItems++;
            }
        }
    }
}
