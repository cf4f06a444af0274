/*
 * Flips pages about their horizontal centre line and hides each one once it has turned past 90
 * degrees.
 */
package unnamed;

import android.view.View;

public final class FlipPageTransformer extends PageTransformerBase {

    @Override
    protected final void applyTransformation(final View page, final float position) {
        final float rotation = -180F * position;
        // For example, position 0.6 gives -108 degrees, so that page is hidden.
        if (rotation > 90F || rotation < -90F) {
            page.setAlpha(0F);
        } else {
            page.setAlpha(1F);
        }
        page.setPivotX(page.getWidth() * 0.5F);
        page.setPivotY(page.getHeight() * 0.5F);
        page.setRotationX(rotation);
    }
}
