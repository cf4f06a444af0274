/*
 * Adds nothing to the base reset, so pages slide with the pager and are hidden once they are a
 * full page away.
 */
package unnamed;

import android.view.View;

/**
 * Default "no-operator"
 */
public final class NoOpPageTransformer extends PageTransformerBase {

    @Override
    public final boolean shouldClipNeighbors() {
        return true;
    }

    @Override
    protected final void applyTransformation(final View page, final float position) {
    }
}
