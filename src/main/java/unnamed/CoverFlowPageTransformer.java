/*
 * Tilts side pages around their vertical axis by up to 30 degrees and shifts each one sideways by
 * the horizontal width that the tilt removes.
 */
package unnamed;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;

public final class CoverFlowPageTransformer extends PageTransformerBase {

    /**
     * These are shared by every instance and overwritten on each call, so transformations must not
     * run at the same time.
     */
    private static final Matrix matrix = new Matrix();
    private static final Camera camera = new Camera();
    private static final float[] mappedPoints = new float[2];

    @Override
    protected final void applyTransformation(final View page, final float position) {
        // A page at position -0.5 gets a rotation of 15 degrees and one at 0.5 gets -15; the
        // camera itself always turns by the absolute value.
        final float maxAngle = position < 0F ? 30F : -30F;
        final float rotation = Math.abs(position) * maxAngle;
        final int width = page.getWidth();
        final int height = page.getHeight();
        matrix.reset();
        camera.save();
        camera.rotateY(Math.abs(rotation));
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-width * 0.5F, -height * 0.5F);
        matrix.postTranslate(width * 0.5F, height * 0.5F);
        // Map the page's far corner through the rotation to find how much it shrinks horizontally
        mappedPoints[0] = width;
        mappedPoints[1] = height;
        matrix.mapPoints(mappedPoints);
        page.setTranslationX((rotation > 0F ? 1F : -1F) * (width - mappedPoints[0]));
        page.setPivotX(page.getWidth() * 0.5F);
        page.setPivotY(0F);
        page.setRotationY(rotation);
    }
}
