package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * Given a source image and a radius value, this {@link BitmapTransform}
 * will mask the corners of the image (using the Porter-Duff SRC_IN mode)
 * to create an anti-aliased rounded corners effect.
 */
public final class RoundedTransform implements BitmapTransform
{
    private static final int CIRCLE = 1;
    private static final int ROUNDED_RECT = 2;

    // Paints for drawing the bitmap and the corners
    private final Paint bitmapPaint, cornerPaint;

    // Vector path for using rounded rect clip
    private final Path path;

    // Cached mask bitmap
    private Bitmap mask;
    // Bounds of the full image
    private final RectF rect;
    // A uniform corner radius (of circle), in pixels
    private float radius;
    // A 8-element array of x and y, for each corner: top left, top right, bottom right, and left bottom
    private float[] radii;
    // Circle or rounded rect
    private int mode;

    public RoundedTransform(float radius)
    {
        // The bitmap paint
        this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The corner paint (mask)
        this.cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Only the coverage of this paint matters. With SRC_IN the bitmap shows only where this
        // shape was painted, so the corners stay transparent.
        this.cornerPaint.setColor(0xffff0000);
        this.bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Rounded rect
        this.path = new Path();
        this.mode = ROUNDED_RECT;

        // Negative radii are clamped to 0
        this.radius = (radius < 0 ? 0 : radius);

        // rect and path are reused across calls, so one instance must not transform on two threads
        // at once.
        this.rect = new RectF();
    }

    @Override
    public final Bitmap transform(Bitmap source)
    {
        if (source == null)
        {
            return null;
        }

        // Get the image bounds
        int width = source.getWidth();
        int height = source.getHeight();

        // Store image bounds for clipping purposes
        rect.set(0, 0, width, height);

        // Create a blank result bitmap
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        // Render the corner cap
        Canvas renderer = new Canvas(result);
        // Handle pre-render of corner avoidance
        switch (mode)
        {
            case CIRCLE:
                renderer.drawBitmap(mask, 0, 0, cornerPaint);
                break;
            case ROUNDED_RECT:
                // Everything else gets rounded corners
                if (radii != null)
                {
                    path.reset();
                    path.addRoundRect(rect, radii, Path.Direction.CW);
                    renderer.drawPath(path, cornerPaint);
                }
                else
                {
                    // Limit corner radius to take a maximum of half of smallest dimension
                    float limit = (radius > 0.5f * Math.min(width, height) ? 0.5f * Math.min(width, height) : radius);
                    // The radius is capped at half the shorter side. A radius of 30 on a 40x100
                    // image is drawn as 20, turning the short edges into semicircles.
                    renderer.drawRoundRect(rect, limit, limit, cornerPaint);
                }
                break;
        }

        // Render the original bitmap on top
        renderer.drawBitmap(source, 0, 0, bitmapPaint);

        // The result is a new ARGB_8888 bitmap whose alpha makes the corners transparent. The
        // source is not recycled here.
        return result;
    }
}
