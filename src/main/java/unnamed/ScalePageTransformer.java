/*
 * Shrinks side pages toward their outer edge, with left pages pinned at the left and right pages
 * at the right, using a scale of 1 minus the distance.
 */
package unnamed;

import android.view.View;

public final class ScalePageTransformer extends PageTransformerBase {

    @Override
    protected final void applyTransformation(final View page, final float position) {
        page.setPivotX(position < 0F ? 0F : page.getWidth());
        page.setPivotY(page.getHeight() / 2.0f);
        final float scaleFactor = position < 0F ? 1F + position : 1F - position;
        page.setScaleX(scaleFactor);
        page.setScaleY(scaleFactor);
    }
}
