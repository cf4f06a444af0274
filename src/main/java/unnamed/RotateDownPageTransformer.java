/*
 * Swings pages like a fan about their bottom centre, turning 18.75 degrees per page of distance,
 * so the page at position 1 is tilted 18.75 degrees clockwise.
 */
package unnamed;

import android.view.View;

public final class RotateDownPageTransformer extends PageTransformerBase {

    @Override
    protected final boolean shouldClipNeighbors() {
        return true;
    }

    @Override
    protected final void applyTransformation(final View page, final float position) {
        final float width = page.getWidth();
        final float height = page.getHeight();
        page.setPivotX(width * 0.5F);
        page.setPivotY(height);
        page.setRotation(-15F * position * -1.25F);
    }
}
