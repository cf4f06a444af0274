/*
 * Left pages shrink with distance, never below half size, and shift back by a quarter of their
 * offset; position -0.4 gives a scale of 0.6 and an offset of 0.1 width. Right pages keep full
 * size.
 */
package unnamed;

import android.view.View;

public final class ZoomInPageTransformer extends PageTransformerBase {

    @Override
    protected final void applyTransformation(final View page, final float position) {
        final float h = page.getHeight();
        final float w = page.getWidth();
        final float scaleFactor = position > 0 ? 1F : Math.abs(1F + position);

        page.setScaleX(clampScale(scaleFactor));
        page.setScaleY(clampScale(scaleFactor));
        page.setPivotX(w * 0.5F);
        page.setPivotY(h * 0.5F);
        page.setTranslationX(position > 0 ? w * position : -w * position * 0.25F);
    }
}
