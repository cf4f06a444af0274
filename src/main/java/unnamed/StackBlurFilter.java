package unnamed;

import android.graphics.Bitmap;

/**
 * Blurs bitmaps in plain Java, for devices without the RenderScript blur (before API 17). Three
 * passes of a horizontal and vertical box blur approximate a Gaussian blur of the same radius as
 * BlurFilter. The result is a new ARGB_8888 bitmap; the input stays unchanged.
 */
public final class StackBlurFilter implements BitmapTransform {

    private int radius = 15;

    @Override
    public final Bitmap transform(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        final int passRadius = Math.max(1, radius / 3);
        for (int pass = 0; pass < 3; pass++) {
            blurLines(pixels, buffer, width, height, passRadius, 1, width);
            blurLines(buffer, pixels, height, width, passRadius, width, 1);
        }
        final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Box-blurs every line of the image: a line has `length` pixels that lie `step` apart, and
     * consecutive lines start `lineStep` apart.
     */
    private static void blurLines(int[] in, int[] out, int length, int lines, int r, int step, int lineStep) {
        final int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            final int start = line * lineStep;
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                final int p = in[start + clamp(i, length) * step];
                a += p >>> 24;
                red += (p >> 16) & 0xFF;
                green += (p >> 8) & 0xFF;
                blue += p & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / window) << 24) | ((red / window) << 16) | ((green / window) << 8) | (blue / window);
                final int leaving = in[start + clamp(i - r, length) * step];
                final int entering = in[start + clamp(i + r + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                red += ((entering >> 16) & 0xFF) - ((leaving >> 16) & 0xFF);
                green += ((entering >> 8) & 0xFF) - ((leaving >> 8) & 0xFF);
                blue += (entering & 0xFF) - (leaving & 0xFF);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
