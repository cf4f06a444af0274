package unnamed;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Base class with common functionality for ViewPager transformers
 */
public abstract class PageTransformerBase implements ViewPager.PageTransformer {

    @Override
    public final void transformPage(View page, float position) {
        // Every property is reset on each call because subclasses set only some of them. Example:
        // width 1000 at position 0.5 gives translationX -500, cancelling the pager's offset.
        final float w = page.getWidth();
        // Reset page properties for all page transformers
        page.setRotationX(0F);
        page.setRotationY(0F);
        page.setRotation(0F);
        page.setScaleX(1F);
        page.setScaleY(1F);
        page.setPivotX(0F);
        page.setPivotY(0F);
        page.setTranslationY(0F);
        // Cancel the pager's horizontal offset unless the subclass opts out
        page.setTranslationX(shouldClipNeighbors() ? 0F : -w * position);
        // The bounds are inclusive, so a page at exactly ±1 is already transparent.
        if (position <= -1F || position >= 1F) {
            page.setAlpha(0F);
        } else { // (-1,1)
            page.setAlpha(1F);
        }
        page.setEnabled(false);
        // Pages fully off screen are hidden
        if (position <= -1F || position >= 1F) {
            page.setVisibility(View.INVISIBLE);
        } else { // (-1,1)
            page.setVisibility(View.VISIBLE);
        }
        // Runs last, so any property the subclass sets overrides the defaults above.
        applyTransformation(page, position);
    }

    /**
     * Whether to skip the default horizontal counter-translation of the page.
     */
    protected boolean shouldClipNeighbors() {
        return false;
    }

    /**
     * Apply transformation.
     *
     * @param view     current page
     * @param position positive values for right pages, negative values for left pages, 0 for the centered page
     */
    protected abstract void applyTransformation(final View view, float position);

    /**
     * Floors the scale at 0.5 with no upper bound: 0.3 becomes 0.5, 0.8 stays 0.8.
     */
    protected static final float clampScale(final float scale) {
        if (scale < 0.5F) {
            return 0.5F;
        } else {
            return scale;
        }
    }

}
