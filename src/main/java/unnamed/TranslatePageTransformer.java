/*
 * Left pages slide with the pager, while right pages stay held in the centre slot.
 */
package unnamed;

import android.view.View;

public final class TranslatePageTransformer extends PageTransformerBase {

    @Override
    protected final void applyTransformation(final View page, final float position) {
        page.setTranslationX(position < 0F ? 0F : -page.getWidth() * position);
    }
}
