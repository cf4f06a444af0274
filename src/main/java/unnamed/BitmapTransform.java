package unnamed;

import android.graphics.Bitmap;

/**
 * One step of image processing (scale, round, blur, or a chain of them). An implementation returns
 * the processed bitmap, which may be the input itself when nothing had to change.
 */
public interface BitmapTransform {

    Bitmap transform(Bitmap bitmap);
}
