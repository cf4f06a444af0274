package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayUtils {

    public static float getScreenWidthDp(Context inContext) {
        float screenWidthPx = getScreenWidthPx(inContext);
        float density = inContext.getResources().getDisplayMetrics().density;
        return screenWidthPx / density;
    }

    public static float getScreenWidthPx(Context inContext) {
        DisplayMetrics metrics = inContext.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static float getScreenHeightPx(Context inContext) {
        DisplayMetrics metrics = inContext.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static float dpToPx(Context inContext, float dp) {
        float density = inContext.getResources().getDisplayMetrics().density;
        return dp * density;
    }

}
