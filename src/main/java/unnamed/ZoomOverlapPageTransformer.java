/*
 * Enlarges pages around their centre by 1 plus the distance as they leave, while fading them;
 * position 0.5 gives a scale of 1.5 and an alpha of 0.5.
 */
package unnamed;

import android.view.View;

public final class ZoomOverlapPageTransformer extends PageTransformerBase {

    @Override
    protected final void applyTransformation(final View page, final float position) {
        final float scale = Math.abs(position) + 1F;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setPivotX(page.getWidth() * 0.5F);
        page.setPivotY(page.getHeight() * 0.5F);
        if (position < -1F || position > 1F) {
            page.setAlpha(0F);
        } else { // [-1, 1]: fades out as the page grows
            page.setAlpha(1F - (scale - 1F));
        }
        // The base has already hidden this page; the shift moves it one width to the left.
        if (position == -1F) {
            page.setTranslationX(page.getWidth() * -1);
        }
    }
}
