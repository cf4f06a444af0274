/*
 * Wraps a Bitmap as a Drawable that paints it unscaled at the canvas origin and reports the
 * bitmap's pixel size as both its intrinsic and its minimum dimensions, so layouts size it exactly
 * to the bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Drawable that draws a bitmap at its own size; alpha and color filters are ignored.
 */
public final class BitmapWrapperDrawable extends Drawable {

    public final Bitmap bitmap;
    
    public BitmapWrapperDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
    
    @Override
    public void draw(Canvas canvas) {
        // No Paint is used and getBounds() is ignored, so larger or offset bounds neither move nor
        // stretch the image.
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, whatever the bitmap holds, so views never treat it as
        // covering what lies beneath.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }
    
    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }
    
    @Override
    public int getMinimumWidth() {
        return bitmap.getWidth();
    }
    
    @Override
    public int getMinimumHeight() {
        return bitmap.getHeight();
    }
    
}
