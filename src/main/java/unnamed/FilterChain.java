package unnamed;

import android.graphics.Bitmap;

/**
 * Allows to apply more than one filter to an image.
 */
public final class FilterChain implements BitmapTransform {

    BitmapTransform[] filters;

    /**
     * Creates a new filter chain instance to perform chained filtering.
     *
     * @param filters the filters to apply in order.
     */
    public FilterChain(BitmapTransform... filters) {
        this.filters = filters;
    }

    @Override
    public final Bitmap transform(Bitmap bitmap) {
        // With no filters, the input bitmap is returned unchanged.
        Bitmap result = bitmap;

        for (BitmapTransform filter : filters) {
            result = filter.transform(result);

            // Whenever a filter returns a new bitmap, the previous one is recycled, including the
            // caller's input. A filter must not return null.
            if (!result.equals(bitmap)) {
                bitmap.recycle();
            }

            bitmap = result;
        }

        return result;
    }

}
