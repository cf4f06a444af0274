/*
 * A LinearLayout of tab titles that draws its own tab decorations. Scroll state arrives through
 * setScrollPosition, which stores the index and offset and triggers onDraw. onDraw slides and
 * blends the indicator between the selected tab and the next one, then draws the bottom border and
 * the dividers. Colors come from customColorizer when one is set, otherwise from the built-in
 * TabColors.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.ixlara.ecat.widgets.SlidingTabLayout;

/**
 * Tab strip that draws the selection indicator, the bottom border and the
 * dividers between tabs.
 */
public final class TabIndicatorView extends LinearLayout {
    /**
     * Keeps the color's red, green and blue and sets alpha to 125 of 255, making it
     * semi-transparent.
     */
    private static int withAlpha(int color) {
        return Color.argb(125, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Mixes each channel with ratio as the weight of color1. Example: ratio 0.25 with red 200 and
     * 100 gives 200*0.25 + 100*0.75 = 125. The result is always fully opaque.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = Color.red(color1) * ratio + Color.red(color2) * inverseRatio;
        float g = Color.green(color1) * ratio + Color.green(color2) * inverseRatio;
        float b = Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio;
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * selectedIndex must be a valid child index while there are children, because onDraw reads
     * that child's edges.
     */
    private int selectedIndex;
    /**
     * Fraction of the way from the selected tab toward the next tab, from 0 to 1.
     */
    private float positionOffset;

    /**
     * Default colors; when customColorizer is set, it overrides them.
     */
    public final TabColors tabColors;
    public SlidingTabLayout.TabColorizer customColorizer;

    private final int bottomBorderHeight;
    private final Paint bottomPaint;

    private final int indicatorHeight;
    private final Paint indicatorPaint;

    private final float dividerHeightRatio;
    private final Paint dividerPaint;
    /**
     * The theme's colorPrimaryDark at alpha 125, used for the bottom border.
     */
    private final int selectedColor;

    public TabIndicatorView(Context context) {
        super(context);
        // Without this, LinearLayout skips onDraw when it has no background, and no decorations
        // would appear.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimaryDark, outValue, true);
        // Resolves the theme attribute so the border and dividers follow the current theme.
        selectedColor = withAlpha(outValue.data);
        tabColors = new TabColors();
        tabColors.indicatorColors = new int[] {0xFF33B5E5};
        tabColors.dividerColors = new int[]{withAlpha(outValue.data)};
        // Bottom border
        bottomBorderHeight = (int) (1 * density);
        // The bottom border is 1dp high; at density 2 that is 2px. The indicator is 4dp, so 8px.
        bottomPaint = new Paint();
        bottomPaint.setColor( selectedColor );
        // Indicator line
        indicatorHeight = (int) (4 * density);
        indicatorPaint = new Paint();

        // Vertical separators
        dividerHeightRatio = 0.5f;
        dividerPaint = new Paint();
        // The divider stroke width is 1dp converted to whole pixels.
        dividerPaint.setStrokeWidth((int) (1 * density));
    }

    /**
     * Stores the scroll state and redraws. Example: position 1 with offset 0.5 draws the indicator
     * halfway between tabs 1 and 2.
     */
    public void setScrollPosition(int position, float positionOffset) {
        selectedIndex = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // The ratio is clamped to the range 0 to 1 and scaled by the height. Example: 0.5 of 48px
        // gives a 24px divider.
        final int dividerHeightPx = (int)(Math.min(Math.max(0f, dividerHeightRatio), 1f)
        * height);
        // Draws through the same TabColorizer interface whichever color source is active.
        final SlidingTabLayout.TabColorizer tc = customColorizer != null
                ? customColorizer
                : tabColors;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            // This child must exist, so selectedIndex has to be below the child count.
            View selectedTitle = getChildAt(selectedIndex);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tc.getIndicatorColor(selectedIndex);

            // Interpolation happens only while scrolling toward a next tab that exists. The last
            // tab keeps its own edges.
            if (positionOffset > 0f && selectedIndex < (getChildCount() - 1)) {
                int nextColor = tc.getIndicatorColor(selectedIndex + 1);
                if (color != nextColor) {
                    // nextColor gets weight positionOffset. At offset 0.25 the result is 25% the
                    // next color and 75% the current one.
                    color = blendColors(nextColor, color, positionOffset);
                }
                View nextTitle = getChildAt(selectedIndex + 1);
                // The edges move linearly toward the next tab. Example: left 0, next left 100 and
                // offset 0.25 give 25.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }
            indicatorPaint.setColor(color);
            // The indicator fills the bottom indicatorHeight pixels between the interpolated
            // edges.
            canvas.drawRect(left, height - indicatorHeight, right,
                    height, indicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderHeight, getWidth(),
                height, bottomPaint);

        // Vertical separators between the titles
        final int separatorTop = (height - dividerHeightPx) / 2;
        // One divider sits at the right edge of each tab except the last. Three tabs give two
        // lines, vertically centred at separatorTop.
        for (int i = 0; i < childCount - 1; i++) {
            final View child = getChildAt(i);
            dividerPaint.setColor(tc.getDividerColor(i));
            canvas.drawLine( child.getRight(),
                    separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    /**
     * Color source used when customColorizer is null. Its private constructor means only
     * TabIndicatorView creates it.
     */
    public static final class TabColors implements SlidingTabLayout.TabColorizer {
        public int[] indicatorColors;

        public int[] dividerColors;

        private TabColors() {
        }

        @Override
        public final int getIndicatorColor(int position) {
            // The position wraps around the array with modulo, so a single color applies to every
            // tab. An empty array makes the modulo divide by zero and throw.
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }
    }
}
