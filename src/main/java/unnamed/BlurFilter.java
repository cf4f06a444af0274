/*
 * Makes a blurred ARGB_8888 copy of a bitmap with the RenderScript blur intrinsic, or returns null
 * for null input.
 */
package unnamed;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Blurs bitmaps using RenderScript.
 */
public final class BlurFilter implements BitmapTransform {

    private float radius = 15;

    @Override
    public final Bitmap transform(Bitmap bitmap) {
        Bitmap result = null;

        if (bitmap != null) {
            result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            // A new RenderScript context is made on each call and destroyed in the finally block,
            // so it is released even if a blur step throws.
            RenderScript rs = RenderScript.create(AppInitializer.getApplication());
            try {
                Allocation tmpIn = Allocation.createFromBitmap(rs, bitmap);
                // The output allocation takes the input's type, so it has the same width and
                // height as the result bitmap it is copied into.
                Allocation tmpOut = Allocation.createTyped(rs, tmpIn.getType());
                ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                // Every call uses the fixed radius of 15.
                theIntrinsic.setRadius(radius);
                theIntrinsic.setInput(tmpIn);
                theIntrinsic.forEach(tmpOut);
                tmpOut.copyTo(result);
            } finally {
                rs.destroy();
            }
        }

        return result;
    }

}
