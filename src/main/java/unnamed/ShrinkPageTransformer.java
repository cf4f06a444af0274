/*
 * Shrinks neighbouring pages down to 85 percent, nudges them toward the centre and dims them to as
 * low as half opacity; pages more than a page away keep the base settings.
 */
package unnamed;

import android.view.View;

public final class ShrinkPageTransformer extends PageTransformerBase {

    @Override
    protected final void applyTransformation(final View page, final float position) {
        if (!(position >= -1F && position <= 1F)) {
            return;
        }
        final float h = page.getHeight();
        final float w = page.getWidth();
        final float scaleFactor = Math.max(0.85F, 1F - Math.abs(position));
        final float vertMargin = h * (1 - scaleFactor) / 2F;
        final float horizMargin = w * (1 - scaleFactor) / 2F;
        page.setPivotY(h * 0.5F);
        page.setPivotX(w * 0.5F);
        if (position < 0) {
            page.setTranslationX(horizMargin - vertMargin / 2F);
        } else {
            page.setTranslationX(-horizMargin + vertMargin / 2F);
        }
        page.setScaleX(scaleFactor);
        page.setScaleY(scaleFactor);
        // Alpha maps the scale range 0.85 to 1 onto 0.5 to 1; position 0.1 gives a scale of 0.9
        // and an alpha of about 0.67.
        page.setAlpha(0.5F + (scaleFactor - 0.85F) / (1F - 0.85F) * 0.5F);
    }
}
