/*
 * Reads a context's theme attributes as colours, booleans and drawables, resolving references to
 * their resources.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public final class ThemeUtils {
    public static int getThemeColor(Context inContext, int themeResColor) {
        TypedValue typedValue = new TypedValue();
        Theme theme = inContext.getTheme();
        theme.resolveAttribute(themeResColor, typedValue, true);
        // A resourceId of 0 means the attribute held a literal colour, so data is the ARGB value;
        // otherwise the referenced colour resource is loaded.
        if (typedValue.resourceId == 0) {
            return typedValue.data;
        }
        Resources resources = inContext.getResources();
        int color = resources.getColor(typedValue.resourceId);
        return color;
    }

    public static Boolean getThemeBoolean(Context inContext, int inResId) {
        TypedValue typedValue = new TypedValue();
        Theme theme = inContext.getTheme();
        theme.resolveAttribute(inResId, typedValue, true);
        Boolean value = null;
        // Returns null rather than false when the attribute is missing or not a boolean, so
        // callers face three outcomes.
        if (typedValue.type == TypedValue.TYPE_INT_BOOLEAN) {
            value = (typedValue.data != 0);
        }
        return value;
    }

    public static Drawable getThemeDrawable(Context inContext, int themeResId, boolean selected) {
        TypedValue typedValue = new TypedValue();
        Theme theme = inContext.getTheme();
        theme.resolveAttribute(themeResId, typedValue, true);
        Drawable d = inContext.getResources().getDrawable(typedValue.resourceId);
        // Selected drawables keep their own look; the rest get the weak theme tint, alpha 76 on
        // light themes or 102 on dark ones.
        if (! selected) {
            d = DrawableTints.applyThemeTint(inContext, d, false, selected);
        }
        return d;
    }

}
