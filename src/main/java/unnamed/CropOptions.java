package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * The settings handed to the crop screen (com.android.camera.CropImage) as intent extras: the
 * shape of the crop frame, the size and format of the result and where it is written.
 */
public final class CropOptions {
    /** Proportions of the crop frame; 1:1 gives a square. */
    public int aspectX = 1;
    public int aspectY = 1;
    /** Size in pixels of the written result. */
    public int outputX = 256;
    public int outputY = 256;
    /** Where the cropped image is written. */
    public Uri output;
    /** The image to crop. */
    public Uri sourceUri;
    /** An image handed over directly instead of sourceUri. */
    public Bitmap data;
    public boolean scale = true;
    public boolean scaleUpIfNeeded = true;
    public boolean noFaceDetection = true;
    public boolean circleCrop = false;
    /** A Bitmap.CompressFormat name. */
    public String outputFormat = Bitmap.CompressFormat.JPEG.name();
    public int outputQuality = 90;
    public int outlineColor = 0xFF03A9F4;
    public int outlineCircleColor = 0xFF03A9F4;

    public CropOptions(Uri output) {
        this.output = output;
    }
}
