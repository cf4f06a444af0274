/*
 * Turns pages about their inner vertical edge at mid height by 90 degrees per page of distance;
 * position -0.5 gives -45 degrees.
 */
package unnamed;

import android.view.View;

public final class RotateRightPageTransformer extends PageTransformerBase {

    @Override
    public final boolean shouldClipNeighbors() {
        return true;
    }

    @Override
    protected final void applyTransformation(final View page, final float position) {
        page.setPivotX(position < 0F ? page.getWidth() : 0F);
        page.setPivotY(page.getHeight() * 0.5F);
        page.setRotationY(90F * position);
    }
}
