/*
 * Squeezes side pages horizontally toward their outer edge by their distance and leaves their
 * height unchanged.
 */
package unnamed;

import android.view.View;

public final class ZoomPageTransformer extends PageTransformerBase {

    @Override
    protected final void applyTransformation(final View page, final float position) {
        page.setPivotX(position < 0F ? 0F : page.getWidth());
        page.setScaleX(position < 0F ? 1F + position : 1F - position);
    }
}
