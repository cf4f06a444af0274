/*
 * Leaves the current page and the left pages in place, while the right page fades and shrinks in
 * the centre slot as it moves away.
 */
package unnamed;

import android.view.View;

public final class FadeOutPageTransformer extends PageTransformerBase {

    @Override
    protected final boolean shouldClipNeighbors() {
        return true;
    }

    @Override
    protected final void applyTransformation(final View page, final float position) {
        if (position <= 0F) {
            page.setTranslationX(0F);
            page.setScaleX(1F);
            page.setScaleY(1F);
        } else if (position <= 1F) {
            // At position 0.5 the scale is 0.875 and alpha is 0.5; the counter-translation keeps
            // the page over the centre slot.
            final float scaleFactor = 0.75F + 0.25F * (1F - Math.abs(position));
            page.setAlpha(1F - position);
            page.setPivotY(0.5F * page.getHeight());
            page.setTranslationX(page.getWidth() * -position);
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        }
    }
}
