/*
 * Swings pages about their top centre by 15 degrees per page of distance; the page at position -1
 * is turned 15 degrees clockwise.
 */
package unnamed;

import android.view.View;

public final class RotateUpPageTransformer extends PageTransformerBase {

    @Override
    protected final boolean shouldClipNeighbors() {
        return true;
    }

    @Override
    protected final void applyTransformation(final View page, final float position) {
        page.setPivotX(page.getWidth() * 0.5F);
        page.setPivotY(0);
        page.setTranslationX(0F);
        page.setRotation(-15F * position);
    }
}
