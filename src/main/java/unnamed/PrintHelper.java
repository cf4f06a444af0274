/*
 * Print settings read by BitmapPrintAdapter: scale mode, factor and alignments, with defaults of
 * fill and centered. Its context is used to build the PDF.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;

@TargetApi(19)
public final class PrintHelper {

    BitmapFactory.Options decodeOptions = null;
    private final Object lock = new Object();
    int scaleMode = 2;
    float scaleFactor = 1.0f;
    int colorMode = 2;
    int orientation = 1;
    int horizontalAlignment = 2;
    int verticalAlignment = 2;
    final Context context;

    public PrintHelper(Context context) {
        this.context = context;
    }
}
