/*
 * Spins each page about its vertical centre axis like a cube face while shrinking it, and shows
 * only pages within half a page of the centre.
 */
package unnamed;

import android.support.v4.view.ViewPager;
import android.view.View;

public final class CubePageTransformer extends PageTransformerBase {

    @Override
    protected final void applyTransformation(final View page, final float position) {
        float scaleFactor = (1F - Math.abs(position));
        page.setPivotX(page.getWidth() * 0.5F);
        page.setPivotY(page.getHeight() * 0.5F);
        page.setCameraDistance(12000F);
        if (position <= 0.5F && position >= -0.5F) {
            page.setVisibility(View.VISIBLE);
        } else {
            page.setVisibility(View.INVISIBLE);
        }
        // Keep the page in place over the pager's current scroll position
        page.setTranslationX(((ViewPager) page.getParent()).getScrollX() - page.getLeft());
        // Scale the page towards center
        page.setScaleX((position == 0F || position == 1F) ? 1F : scaleFactor);
        page.setScaleY((position == 0F || position == 1F) ? 1F : scaleFactor);
        // Rotate the page
        if (position > 0F) {
            // At position 0.25 the scale is 0.75 and the rotation is -315 degrees; at 0 the else
            // branch gives 360, a full turn.
            page.setRotationY(-180F * (1F + scaleFactor));
        } else {
            page.setRotationY(180F * (1F + scaleFactor));
        }
    }
}
