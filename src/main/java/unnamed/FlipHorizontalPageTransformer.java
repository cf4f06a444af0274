package unnamed;

import android.view.View;

/**
 * Turns the page over around its vertical axis, like FlipPageTransformer does around the
 * horizontal one.
 */
public final class FlipHorizontalPageTransformer extends PageTransformerBase {

    @Override
    protected final void applyTransformation(final View page, final float position) {
        final float rotation = 180F * position;
        // Past edge-on the page shows its back, so it is hidden.
        if (rotation > 90F || rotation < -90F) {
            page.setAlpha(0F);
        } else {
            page.setAlpha(1F);
        }
        page.setPivotX(page.getWidth() * 0.5F);
        page.setPivotY(page.getHeight() * 0.5F);
        page.setRotationY(rotation);
    }
}
