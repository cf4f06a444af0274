/*
 * Shrinks and fades pages together around their centre. Between -1 and 1 both values equal 1 minus
 * the distance, so position 0.3 gives a scale and alpha of 0.7.
 */
package unnamed;

import android.view.View;

public final class ScaleFadePageTransformer extends PageTransformerBase {

    @Override
    protected final void applyTransformation(final View page, final float position) {
        final float scale = position < 0F ? position + 1F : Math.abs(1F - position);
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setPivotX(page.getWidth() * 0.5F);
        page.setPivotY(page.getHeight() * 0.5F);
        if (position < -1F || position > 1F) {
            page.setAlpha(0F);
        } else {
            page.setAlpha(scale);
        }
    }
}
