package unnamed;

import android.view.View;

public final class CrossFadePageTransformer extends PageTransformerBase {

    @Override
    protected final void applyTransformation(final View page, final float position) {
        page.setScaleX(1F);
        page.setScaleY(1F);
        // Outside (-1,1) the page keeps its natural offset and is transparent. Inside, it is held
        // in place and fades with distance, so 0.3 gives alpha 0.7.
        if (position <= -1F || position >= 1F) {
            page.setTranslationX(page.getWidth() * position);
            page.setAlpha(0F);
        } else if (position == 0F) {
            page.setTranslationX(page.getWidth() * position);
            page.setAlpha(1F);
        } else { // (-1,1)
            // Counterbalance position in order to fully remove the parallax effect
            page.setTranslationX(page.getWidth() * -position);
            page.setAlpha(1F - Math.abs(position)); // fades out as the page moves away from the center
        }
    }
}
